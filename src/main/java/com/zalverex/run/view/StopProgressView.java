/*
 * Shows a spinner image that is revealed as a growing pie wedge while progress runs from 0 to 100
 * percent, and hidden again when progress is stopped. startProgress animates mProgressPercentage
 * forward from its current value; every frame calls updateProgressView, and reaching the end
 * reports onProgressFinished. stopProgress first waits until progress has reached MIN_PERCENTAGE,
 * then animates back to 0 and reports onProgressCanceled 500 ms later. Both methods replace the
 * shared mUpdateAnimator, stripping the old animator's listeners before cancelling it, so only the
 * newest run reports to the listener.
 */
package com.zalverex.run.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalverex.run.R;
import com.zalverex.run.utils.SpannableStringUtil;

public class StopProgressView extends RelativeLayout {

	/**
	 * Stop requests below this percentage are postponed until the forward animation would have
	 * reached it.
	 */
	private static final int MIN_PERCENTAGE = 20;
	private static final int MAX_PERCENTAGE = 100;
	/**
	 * Milliseconds for a full 0 to 100 sweep; partial runs are scaled from it.
	 */
	private static final float MAX_DURATION = 2000;
	
	private ImageView mProgressSpinner;
	private TextView mTextView;
	
	/**
	 * Untouched source image; each frame erases from a copy, so erased areas never build up across
	 * frames.
	 */
	private Bitmap mFullProgressBitmap;
	
	private float mProgressPercentage = 0.0f;
	
	private ValueAnimator mUpdateAnimator;
	
	/**
	 * Created on the constructing thread's looper, so the delayed cancel and stop callbacks run on
	 * that thread.
	 */
	private Handler mHandler = new Handler();
	
	private Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	
	private ProgressListener mProgressListener = null;
	
	ValueAnimator.AnimatorUpdateListener mAnimatorUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
		
		@Override
		public void onAnimationUpdate(ValueAnimator animator) {
			mProgressPercentage = (Float)animator.getAnimatedValue();
			updateProgressView();
		}
	};
	
	Animator.AnimatorListener mAnimatorFinishListener = new Animator.AnimatorListener() {
		
		@Override
		public void onAnimationStart(Animator animation) {
			
		}
		
		@Override
		public void onAnimationRepeat(Animator animation) {
			
		}
		
		@Override
		public void onAnimationEnd(Animator animation) {
			if(mProgressListener != null) {
				mProgressListener.onProgressFinished();
			}
		}
		
		@Override
		public void onAnimationCancel(Animator animation) {
			
		}
	};
	
	private Runnable mCancelRunnable = new Runnable() {
		
		@Override
		public void run() {
			if(mProgressListener != null) {
				mProgressListener.onProgressCanceled();
			}
		}
	};
	
	private Runnable mStopProgressRunnable = new Runnable() {
		
		@Override
		public void run() {
			stopProgress();
		}
	};
	
	Animator.AnimatorListener mAnimatorCancelListener = new Animator.AnimatorListener() {
		
		@Override
		public void onAnimationStart(Animator animation) {
			
		}
		
		@Override
		public void onAnimationRepeat(Animator animation) {
			
		}
		
		@Override
		public void onAnimationEnd(Animator animation) {
			// The cancel is reported only after the reverse animation reaches 0 and a further 500
			// ms pause.
			mHandler.postDelayed(mCancelRunnable, 500);
		}
		
		@Override
		public void onAnimationCancel(Animator animation) {
			
		}
	};
	
	public StopProgressView(Context context) {
		super(context);
		
		initUI(context);
	}
	
	public StopProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initUI(context);
	}
	
	public StopProgressView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		initUI(context);
	}

	private void initUI(Context context) {
		LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.stop_progress_view_layout, this, true);

        mTextView = (TextView)findViewById(R.id.indication_text);
        mProgressSpinner = (ImageView)findViewById(R.id.progress_spinner);
        
        // The spinner's drawable in the layout must be a BitmapDrawable, or this cast fails.
        mFullProgressBitmap = ( (BitmapDrawable) mProgressSpinner.getDrawable() ).getBitmap();
        
        // DST_OUT removes destination pixels wherever the paint draws, so only the paint's alpha
        // matters; the opaque red colour just makes the erase complete.
        mProgressPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        mProgressPaint.setStyle(Paint.Style.FILL);
        mProgressPaint.setColor(0xFFFF0000);
        
        String displayText = getResources().getString(R.string.stop_indication);
		Drawable stopIcon = getResources().getDrawable(R.drawable.stop_indication);
		SpannableString holdHint = SpannableStringUtil.merge(displayText, stopIcon);
        mTextView.setText(holdHint);
        
        // At 0 percent the sweep is -360, so the spinner starts fully erased.
        updateProgressView();
	}
	
	public void setProgressText(String text) {
		// Null or empty text hides the hint instead of showing an empty line; any text replaces
		// the default hint with its icon.
		if(TextUtils.isEmpty(text)) {
			mTextView.setVisibility(View.GONE);
		} else {
			mTextView.setVisibility(View.VISIBLE);
			mTextView.setText(text);
		}
	}
	
	public void startProgress() {
		// Listeners are removed before cancel because cancel also fires onAnimationEnd. Otherwise
		// the old run could report finished or schedule a cancel. A stop still waiting for 20
		// percent is dropped too, so it cannot reverse this run.
		if(mUpdateAnimator != null) {
			mUpdateAnimator.removeAllListeners();
			mUpdateAnimator.cancel();
		}
		mHandler.removeCallbacks(mCancelRunnable);
		mHandler.removeCallbacks(mStopProgressRunnable);
		mUpdateAnimator = ValueAnimator.ofFloat(mProgressPercentage, MAX_PERCENTAGE);
		// Remaining time is proportional to remaining progress, e.g. from 40 percent the run takes
		// 2000 * 60 / 100 = 1200 ms.
		mUpdateAnimator.setDuration( (long)(MAX_DURATION * (MAX_PERCENTAGE - mProgressPercentage) / MAX_PERCENTAGE));
		mUpdateAnimator.addListener(mAnimatorFinishListener);
		mUpdateAnimator.addUpdateListener(mAnimatorUpdateListener);
		mUpdateAnimator.start();
	}
	
	public void stopProgress() {
		if(mProgressPercentage < MIN_PERCENTAGE) {
			// Re-runs stopProgress once the forward animation should have reached 20 percent, e.g.
			// at 5 percent the delay is 15 * 2000 / 100 = 300 ms; the forward animator keeps
			// running meanwhile.
			mHandler.postDelayed(mStopProgressRunnable, (int)( (MIN_PERCENTAGE - mProgressPercentage) * MAX_DURATION / MAX_PERCENTAGE));
		} else {
			if(mUpdateAnimator != null) {
				mUpdateAnimator.removeAllListeners();
				mUpdateAnimator.cancel();
			}
			mUpdateAnimator = ValueAnimator.ofFloat(mProgressPercentage, 0);
			// Reversing takes as long as reaching the current value did, e.g. from 60 percent it
			// lasts 1200 ms.
			mUpdateAnimator.setDuration( (long)(mProgressPercentage * MAX_DURATION / MAX_PERCENTAGE) );
			mUpdateAnimator.addListener(mAnimatorCancelListener);
			mUpdateAnimator.addUpdateListener(mAnimatorUpdateListener);
			mUpdateAnimator.start();
		}
	}
	
	public void setProgressListener(ProgressListener listener) {
		mProgressListener = listener;
	}
	
	private void updateProgressView() {
		Bitmap updateProgressBitmap = mFullProgressBitmap.copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(updateProgressBitmap);
		// Angles run clockwise from 3 o'clock, so the wedge starts at 6 o'clock and the negative
		// sweep erases counterclockwise; at 25 percent the sweep is -270, leaving a quarter wedge
		// visible clockwise from the bottom, and at 100 percent nothing is erased.
		canvas.drawArc(new RectF(-5, -5, mFullProgressBitmap.getWidth() + 5, mFullProgressBitmap.getHeight() + 5), 90, 360 * mProgressPercentage / MAX_PERCENTAGE - 360, true, mProgressPaint);
		mProgressSpinner.setImageBitmap(updateProgressBitmap);
	}
	
	/**
	 * onProgressFinished follows a forward run reaching its end; onProgressCanceled follows a
	 * completed reverse run.
	 */
	public interface ProgressListener {
		public void onProgressFinished();
		public void onProgressCanceled();
	}
}
