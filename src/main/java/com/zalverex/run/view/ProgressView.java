/*
 * Shows a spinning image with an optional line of text, both inflated from a layout into this
 * RelativeLayout; the spin starts when the view is built, and setProgressText hides the text for
 * null or empty input.
 */
package com.zalverex.run.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalverex.run.R;

/**
 * Custom view
 */
public class ProgressView extends RelativeLayout {

    private TextView mTextView;

    private ImageView mProgressSpinner;

    public ProgressView(Context context) {
        super(context);
        initUI(context);
    }

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initUI(context);
    }

    public ProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initUI(context);
    }

    /**
     * Inflates with attachToRoot set to true so the children are added to this layout before
     * findViewById looks them up; the animation needs the spinner to be found first.
     */
    private void initUI(Context context) {
        LayoutInflater inflater =
                (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.progress_view_layout, this, true);
        mTextView = (TextView) findViewById(R.id.progress_text);
        mProgressSpinner = (ImageView) findViewById(R.id.progress_spinner);
        startAnimation();
    }

    public void setProgressText(String text) {
        if (TextUtils.isEmpty(text)) {
            mTextView.setVisibility(View.GONE);
        } else {
            mTextView.setVisibility(View.VISIBLE);
            mTextView.setText(text);
        }
    }

    /**
     * Loads a new spin animation on each call and gives it to the spinner, replacing any animation
     * it was running; the constructors already call this once.
     */
    public void startAnimation() {
        Animation spinAnimation =
                AnimationUtils.loadAnimation(getContext(), R.anim.alarm_spin);
        mProgressSpinner.startAnimation(spinAnimation);
    }
}
