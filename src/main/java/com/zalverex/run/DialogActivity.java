/*
 * Dialog-styled base activity: onCreate inflates dialog_activity, and initView caches the title,
 * content and button views so that subclasses can fill them through the protected setters. Each
 * title setter shows its own view and hides the other, so the title displays either text or an
 * image. Content text and the content image are set independently of each other. Both buttons
 * start with default listeners, and setOnButtonClickListener swaps them, falling back to those
 * defaults on null. onResume and onPause report to the analytics agent.
 */
package com.zalverex.run;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

public class DialogActivity extends Activity{
    private TextView mTitleText;
    private ImageView mTitleImage;
    
    private TextView mContentText;
    private ImageView mContentImage;

    private Button mPositiveButton;
    private Button mNegativeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_activity);
        // initView must run after setContentView, and the setters below all dereference the fields
        // it assigns, so calling a setter before onCreate has finished throws a
        // NullPointerException.
        initView();
    }

    protected void initView() {
        mTitleText = ((TextView) findViewById(R.id.dialog_title));
        mTitleImage = ((ImageView) findViewById(R.id.dialog_title_logo));
        
        mContentText = ((TextView) findViewById(R.id.dialog_content_text));
        mContentImage = ((ImageView) findViewById(R.id.dialog_content_img));
        
        mPositiveButton = ((Button) findViewById(R.id.btn_positive));
        mPositiveButton.setOnClickListener(mPositiveButtonClickListener);
        
        mNegativeButton = ((Button) findViewById(R.id.btn_nagative));
        mNegativeButton.setOnClickListener(mNegativeButtonClickListener);
    }
    
    /**
     * A null argument restores that button's default listener, so a subclass can replace one
     * button's action and keep the other. For example, (custom, null) leaves the negative button
     * finishing the activity.
     */
    protected void setOnButtonClickListener(View.OnClickListener positiveListener, View.OnClickListener negativeListener) {
        if (positiveListener != null) {
            mPositiveButton.setOnClickListener(positiveListener);
        } else {
            mPositiveButton.setOnClickListener(mPositiveButtonClickListener);
        }
        
        if (negativeListener != null) {
            mNegativeButton.setOnClickListener(negativeListener);
        } else {
            mNegativeButton.setOnClickListener(mNegativeButtonClickListener);
        }
    }
    
    protected void setTitleText(String text) {
        mTitleText.setText(text);
        
        mTitleText.setVisibility(View.VISIBLE);
        mTitleImage.setVisibility(View.GONE);
    }
    
    /**
     * This mirrors setTitleText: whichever title setter runs last decides whether the title area
     * shows text or an image.
     */
    protected void setTitleImage(Bitmap titleImage) {
        mTitleImage.setImageBitmap(titleImage);
        
        mTitleImage.setVisibility(View.VISIBLE);
        mTitleText.setVisibility(View.GONE);
    }
    
    /**
     * SRC_IN paints the given color over every opaque pixel of the title image and keeps its
     * alpha, so the image acts as a one-color mask.
     */
    protected void setTitleImageColor(int color) {
        mTitleImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
    
    protected void setContentText(String text) {
        mContentText.setText(text);
        mContentText.setVisibility(View.VISIBLE);
    }
    
    /**
     * A null bitmap hides the image view instead of clearing it, so the content area collapses to
     * the text alone.
     */
    protected void setContentImage(Bitmap contentImage) {
        if (contentImage != null) {
            mContentImage.setImageBitmap(contentImage);
            mContentImage.setVisibility(View.VISIBLE);
        } else {
            mContentImage.setVisibility(View.GONE);
        }
    }
    
    /**
     * The parameters come negative first, then positive, which is the reverse of the order in
     * which the buttons are set.
     */
    protected void setButtonText(String negativeText, String positiveText) {
        mPositiveButton.setText(positiveText);
        mNegativeButton.setText(negativeText);
    }
    
    private View.OnClickListener mPositiveButtonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
        }
    };
    
    /**
     * This is the default for the negative button: it finishes this activity, so cancel works
     * without any wiring in a subclass.
     */
    private View.OnClickListener mNegativeButtonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            finish();
        }
    };
    
    
    /**
     * Each resume report here is matched by the pause report below, bracketing the time the screen
     * is in the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
