/*
 * Inflates the title_view layout into itself and keeps its left button and title text, which
 * callers set through the two setters.
 */
package com.zalverex.run.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalverex.run.R;

/**
 * Title bar with a left image button and a centred title.
 */
public class TitleView extends RelativeLayout {
	private ImageView mLeftButton;
	private TextView mTitle;

	public TitleView(Context context) {
		this(context, null);
	}

	public TitleView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TitleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// With attachToRoot true, the layout's views become children of this RelativeLayout, so
		// the findViewById calls below find them here.
		LayoutInflater.from(context).inflate(R.layout.title_view, this, true);
		mLeftButton = (ImageView) findViewById(R.id.title_left_button);
		mTitle = (TextView) findViewById(R.id.title_text);
	}

	public void updateLeftButton(int drawableRes, View.OnClickListener listener) {
		mLeftButton.setImageResource(drawableRes);
		mLeftButton.setOnClickListener(listener);
		// Whatever visibility the layout gives the button, it shows once an image and a listener
		// are set here.
		mLeftButton.setVisibility(View.VISIBLE);
	}

	public void setTitle(String title) {
		mTitle.setText(title);
	}
}
