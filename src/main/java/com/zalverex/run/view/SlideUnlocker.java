/*
 * Provides a lock toggle that is dragged sideways. A touch that starts on the button moves it by
 * setting its right margin, kept within the padding bounds, and a release animates it to one end.
 * When that animation ends, the final margin sets the status: a margin at the padding means
 * unlocked, and any other means locked. Only on a change is the listener told and are the
 * background and button images swapped. mSlideStatus goes from idle to slide on a press on the
 * button, to release on lift or cancel, and back to idle when the animation ends.
 */
package com.zalverex.run.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zalverex.run.R;

@SuppressLint("ClickableViewAccessibility")
public class SlideUnlocker extends RelativeLayout {

    /**
     * Status values passed to the listener and returned by getLockStatus; a new view starts
     * unlocked.
     */
    public static final int STATUS_UNLOCKED = 0;

    public static final int STATUS_LOCKED = 1;

    private static final int SLIDE_STATUS_IDLE = 0;

    private static final int SLIDE_STATUS_SLIDE = 1;

    private static final int SLIDE_STATUS_RELEASE = 2;

    /**
     * A drag starts only from idle, and idle comes back only at the end of the release animation,
     * so a press during that animation does not start a drag.
     */
    private int mSlideStatus = SLIDE_STATUS_IDLE;

    private ImageView mDirectionBg;

    private ImageView mSlideButton;

    private View rootView;

    /**
     * Pixel gap kept between the button and each end of the track.
     */
    private int mSlidePadding = 0;

    /**
     * Button width in pixels, used for the hit area, the drag clamp and the travel length.
     */
    private int mSlideButtonSize = 0;

    private LockStatusChangeListener mStatusChangeListener = null;

    private int mLockStatus = STATUS_UNLOCKED;

    public SlideUnlocker(Context context) {
        super(context);
        initUI(context);
    }

    public SlideUnlocker(Context context, AttributeSet attrs) {
        super(context, attrs);
        initUI(context);
    }

    public SlideUnlocker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initUI(context);
    }

    private void initUI(Context context) {
        LayoutInflater inflater =
                (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = inflater.inflate(R.layout.slide_unlocker, this, true);
        mDirectionBg = (ImageView) findViewById(R.id.slider_diraction_bg);
        mSlideButton = (ImageView) findViewById(R.id.slider_button);
        mSlidePadding =
                context.getResources().getDimensionPixelSize(R.dimen.slide_unlocker_padding);
        mSlideButtonSize =
                context.getResources().getDimensionPixelSize(R.dimen.slide_unlocker_button_size);
        // A clickable view's onTouchEvent claims the down event, so the move and up events of the
        // same gesture also reach this view.
        this.setClickable(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                if (mSlideStatus == SLIDE_STATUS_IDLE) {
                    LayoutParams lp = (LayoutParams) mSlideButton.getLayoutParams();
                    // The hit area is worked out from the right margin, so it matches where the
                    // button is placed even before a new layout pass: with a 600 pixel width, a
                    // margin of 20 and a size of 100, it spans x 480 to 580.
                    Rect buttonRect = new Rect(
                            rootView.getWidth() - lp.rightMargin - mSlideButtonSize,
                            mSlideButton.getTop(),
                            rootView.getWidth() - lp.rightMargin,
                            mSlideButton.getBottom()
                    );
                    if (buttonRect.contains((int) (event.getX()), (int) (event.getY()))) {
                        mSlideStatus = SLIDE_STATUS_SLIDE;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Every release or cancel snaps the button to an end, even when no drag started.
                mSlideStatus = SLIDE_STATUS_RELEASE;
                releaseButton();
                break;
            case MotionEvent.ACTION_MOVE:
                if (mSlideStatus == SLIDE_STATUS_SLIDE) {
                    // Puts the button centre under the finger: at width 600, x 300 and size 100,
                    // the margin is 250. It is then clamped so the button stays at least
                    // mSlidePadding from either end.
                    int curRightMargin = (int) (rootView.getWidth() - event.getX() -
                            mSlideButtonSize / 2);
                    if (curRightMargin < mSlidePadding) {
                        curRightMargin = mSlidePadding;
                    } else if (curRightMargin >
                            rootView.getWidth() - mSlideButtonSize - mSlidePadding) {
                        curRightMargin = rootView.getWidth() - mSlideButtonSize - mSlidePadding;
                    }
                    LayoutParams lp = (LayoutParams) mSlideButton.getLayoutParams();
                    lp.rightMargin = curRightMargin;
                    // Setting the layout params again requests a layout, so the new margin shows.
                    mSlideButton.setLayoutParams(lp);
                    invalidate();
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * The position along the track runs from 0 at the right end to 1 at the left. With width 600,
     * padding 20 and size 100, the travel is 460, so a margin of 250 gives 230 / 460 = 0.5. Below
     * 0.4 the button snaps right and above 0.6 it snaps left, both in 300 ms, decelerating.
     */
    private void releaseButton() {
        LayoutParams lp = (LayoutParams) mSlideButton.getLayoutParams();
        float buttonPos = (float) (lp.rightMargin - mSlidePadding) /
                (rootView.getWidth() - mSlidePadding * 2 - mSlideButtonSize);
        if (buttonPos < 0.4) {
            // release to unlock
            ValueAnimator anim = ValueAnimator.ofInt(lp.rightMargin, mSlidePadding);
            anim.setDuration(300);
            anim.setInterpolator(new DecelerateInterpolator());
            anim.addUpdateListener(mAnimatorUpdateListener);
            anim.addListener(mAnimatorListener);
            anim.start();
        } else if (buttonPos > 0.6) {
            // release to lock
            ValueAnimator anim = ValueAnimator.ofInt(lp.rightMargin,
                    rootView.getWidth() - mSlidePadding - mSlideButtonSize);
            anim.setDuration(300);
            anim.setInterpolator(new DecelerateInterpolator());
            anim.addUpdateListener(mAnimatorUpdateListener);
            anim.addListener(mAnimatorListener);
            anim.start();
        } else {
            // Between 0.4 and 0.6 the button returns to the end for the current status over 500
            // ms, so the status stays as it was.
            if (mLockStatus == STATUS_LOCKED) {
                // released to lock
                ValueAnimator anim = ValueAnimator.ofInt(lp.rightMargin,
                        rootView.getWidth() - mSlidePadding - mSlideButtonSize);
                anim.setDuration(500);
                anim.setInterpolator(new AccelerateInterpolator());
                anim.addUpdateListener(mAnimatorUpdateListener);
                anim.addListener(mAnimatorListener);
                anim.start();
            } else {
                // released to unlock
                ValueAnimator anim = ValueAnimator.ofInt(lp.rightMargin, mSlidePadding);
                anim.setDuration(500);
                anim.setInterpolator(new AccelerateInterpolator());
                anim.addUpdateListener(mAnimatorUpdateListener);
                anim.addListener(mAnimatorListener);
                anim.start();
            }
        }
    }

    /**
     * Each animation frame moves the button by writing the animated value into its right margin.
     */
    ValueAnimator.AnimatorUpdateListener mAnimatorUpdateListener =
            new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    int currentMargin = (Integer) animator.getAnimatedValue();
                    LayoutParams lp = (LayoutParams) mSlideButton.getLayoutParams();
                    lp.rightMargin = currentMargin;
                    mSlideButton.setLayoutParams(lp);
                    invalidate();
                }
            };

    Animator.AnimatorListener mAnimatorListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animator) {
        }

        @Override
        public void onAnimationEnd(Animator animator) {
            // Back to idle so the next press on the button can start a drag.
            mSlideStatus = SLIDE_STATUS_IDLE;
            LayoutParams lp = (LayoutParams) mSlideButton.getLayoutParams();
            // Only a margin at or below the padding counts as unlocked; every other stopping
            // point, including the left end, counts as locked.
            int nextStatus = lp.rightMargin <= mSlidePadding ? STATUS_UNLOCKED : STATUS_LOCKED;
            if (nextStatus != mLockStatus) {
                // status changed
                mLockStatus = nextStatus;
                // The listener is optional; a status change with no listener set only swaps the
                // images.
                if (mStatusChangeListener != null) {
                    mStatusChangeListener.onLockStatusChanged(mLockStatus);
                }
                if (mLockStatus == STATUS_LOCKED) {
                    mDirectionBg.setBackgroundResource(R.drawable.slide_right_bg);
                    mSlideButton.setImageResource(R.drawable.lock_locked);
                } else {
                    mDirectionBg.setBackgroundResource(R.drawable.slide_left_bg);
                    mSlideButton.setImageResource(R.drawable.lock_unlocked);
                }
            }
        }

        @Override
        public void onAnimationCancel(Animator animator) {
        }

        @Override
        public void onAnimationRepeat(Animator animator) {
        }
    };

    /**
     * Reflects the last finished release animation, not where the button is during a drag.
     */
    public int getLockStatus() {
        return mLockStatus;
    }

    /**
     * Passing null stops notifications; the end handler checks for it.
     */
    public void setLockStatusChangeListener(LockStatusChangeListener listener) {
        mStatusChangeListener = listener;
    }

    /**
     * Receives STATUS_LOCKED or STATUS_UNLOCKED after a release animation settles on a new status.
     */
    public interface LockStatusChangeListener {
        public void onLockStatusChanged(int lockStatus);
    }

}
