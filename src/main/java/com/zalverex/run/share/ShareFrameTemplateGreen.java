/*
 * Fills the green share frame by choosing its layout and thumbnail and, in updateUI, writing the
 * run's distance, distance unit, calories and average speed into views found under mRootView. The
 * speed and calorie icons are tinted with the accent colour. updateUI calls the base class version
 * first and looks up every view again on each call before writing to it.
 */
package com.zalverex.run.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalverex.run.R;
import com.zalverex.run.settings.UserConfig;
import com.zalverex.run.utils.RunningUtils;

public class ShareFrameTemplateGreen extends ShareFrameTemplate {
	private TextView mDistanceTextView;
	private TextView mUnitTextView;
	private TextView mSpeedTextView;
	private TextView mCalTextView;
	private ImageView mSpeedIcon;
	private ImageView mCalIcon;

	public ShareFrameTemplateGreen(Context context) {
		super(context);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.share_frame_template_green;
	}

	@Override
	public Bitmap getFrameThumbnail() {
		Drawable drawable = mContext.getResources().getDrawable(
				R.drawable.share_template_green_thumbnail);

		// The thumbnail resource must be a bitmap drawable; for any other drawable type this cast
		// throws ClassCastException.
		return ((BitmapDrawable) drawable).getBitmap();
	}

	@Override
	protected void updateUI() {
		super.updateUI();
		// 显示公里数。
		float distance = Math.round(mRunningData.getDistance()
				* UserConfig.getUserData().getDistanceRatio() * 100) / 100.0f;
		String distanceString;

		// The distance was already rounded to two decimals, so 3.456 gives 3.46, and this branch
		// shows "03.46". From 100 up it is rounded again to one decimal, so 123.456 becomes 123.46
		// and then 123.5.
		if (distance < 10) {
			distanceString = "0" + Float.toString(distance);
		} else if (distance >= 100) {
			distanceString = Float.toString(Math.round(distance * 10) / 10.0f);
		} else {
			distanceString = Float.toString(distance);
		}
		mDistanceTextView = (TextView) mRootView
				.findViewById(R.id.record_distance_text);
		mDistanceTextView.setText(distanceString);
		mUnitTextView = (TextView) mRootView.findViewById(R.id.record_unit_text);
		mUnitTextView.setText(UserConfig.getUserData().getDistanceUnitString(
				mContext));

		mSpeedTextView = (TextView) mRootView.findViewById(R.id.record_speed);
		mCalTextView = (TextView) mRootView.findViewById(R.id.record_cal);
		mSpeedIcon = (ImageView) mRootView.findViewById(R.id.speed_icon);
		mCalIcon = (ImageView) mRootView.findViewById(R.id.cal_icon);
		int color = mContext.getResources()
				.getColor(R.color.accent_list_item_text_color);
		
		// SRC_IN keeps each icon's alpha shape and replaces its colours with the accent colour.
		mCalIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		mSpeedIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		// 显示卡路里。
		int cal = Math.round(mRunningData.getCalorieConsume());
		mCalTextView.setText(Integer.toString(cal)
				+ mContext.getResources().getString(R.string.calorie_short));

		// 显示平均速度。
		float speed = mRunningData.getDistance() * 60 * 1000
				/ mRunningData.getRunningDuration();

		// The speed is built from the unconverted distance, without the distance ratio. For
		// example, distance 5 over duration 1,500,000 gives 5 * 60000 / 1500000 = 0.2 before
		// formatting.
		mSpeedTextView.setText(RunningUtils.getSpeedString(mContext, speed));
	}
}
