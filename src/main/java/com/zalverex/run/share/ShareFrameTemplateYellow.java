/*
 * Fills the yellow share frame: updateUI underlines the distance text, writes distance, duration,
 * speed and calories, tints the two stat icons with the accent colour and looks up the share_track
 * image. onPhotoSelected and onMapViewTrackLoaded then swap in ShareMapView's single-colour track
 * bitmap for the pager's current item. Both of those callbacks need updateUI to have run first.
 * The stats are written only when UserConfig returns user data.
 */
package com.zalverex.run.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalverex.run.R;
import com.zalverex.run.data.UserData;
import com.zalverex.run.settings.UserConfig;
import com.zalverex.run.utils.RunningUtils;

public class ShareFrameTemplateYellow extends ShareFrameTemplate {
	private TextView mDistanceTextView;
	private TextView mDurationTextView;
	private TextView mSpeedTextView;
	private TextView mCalTextView;
	private ImageView mSpeedIcon;
	private ImageView mCalIcon;

	private ImageView mTrackView;

	public ShareFrameTemplateYellow(Context context) {
		super(context);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.share_frame_template_yellow;
	}

	@Override
	public Bitmap getFrameThumbnail() {
		Drawable drawable = mContext.getResources().getDrawable(
				R.drawable.share_template_yellow_thumbnail);

		// The thumbnail resource must be a bitmap drawable, or this cast throws
		// ClassCastException.
		return ((BitmapDrawable) drawable).getBitmap();
	}

	/**
	 * Shows the track bitmap for the pager's current page, not position. It needs updateUI to have run
	 * first, since that assigns mTrackView.
	 */
	@Override
	protected void onPhotoSelected(int position) {
		super.onPhotoSelected(position);
		int index = mPhotoViewPager.getCurrentItem();
		mTrackView.setImageBitmap(ShareMapView
				.getSingleColorTrackBitmap(index));
	}

	@Override
	protected void onMapViewTrackLoaded() {
		super.onMapViewTrackLoaded();
		// After the track loads, the image shows the bitmap for the page the pager is on now. Like
		// onPhotoSelected, this uses mTrackView, which only updateUI assigns.
		int index = mPhotoViewPager.getCurrentItem();
		mTrackView.setImageBitmap(ShareMapView
				.getSingleColorTrackBitmap(index));
	}

	@Override
	protected void updateUI() {
		super.updateUI();
		// Each updateUI call ORs the underline flag in again. Since OR is idempotent, repeated
		// calls leave the flags unchanged.
		mDistanceTextView = (TextView) mRootView
				.findViewById(R.id.record_distance);
		// The underline is added to the view's Paint flags, so it covers all text this view draws.
		mDistanceTextView.getPaint().setFlags(mDistanceTextView.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);
		mDurationTextView = (TextView) mRootView
				.findViewById(R.id.record_duration);
		mSpeedTextView = (TextView) mRootView.findViewById(R.id.record_speed);
		mCalTextView = (TextView) mRootView.findViewById(R.id.record_cal);

		mSpeedIcon = (ImageView) mRootView.findViewById(R.id.speed_icon);
		mCalIcon = (ImageView) mRootView.findViewById(R.id.cal_icon);
		mTrackView = (ImageView) mRootView.findViewById(R.id.share_track);

		int color = mContext.getResources().getColor(
				R.color.accent_list_item_text_color);
		mCalIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		mSpeedIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);

		UserData data = UserConfig.getUserData();
		// Without user data the text views keep their layout text, but the icons above are already
		// tinted.
		if (data != null) {
			// Rounded to one decimal, so a converted 5.678 becomes round(56.78) = 57, then 5.7.
			float distance = Math.round(mRunningData.getDistance()
					* data.getDistanceRatio() * 10) / 10.0f;
			String unitString = data.getDistanceUnitString(mContext);
			// The leading and trailing spaces make the underline run past the number and unit, for
			// example " 5.7" + unit + " ".
			mDistanceTextView.setText(" " + Float.toString(distance) + unitString + " ");

			// 显示卡路里。
			int cal = Math.round(mRunningData.getCalorieConsume());
			mCalTextView.setText(Integer.toString(cal)
					+ mContext.getResources().getString(R.string.calorie_short));

			// 显示平均速度。
			float speed = mRunningData.getDistance() * 60 * 1000
					/ mRunningData.getRunningDuration();

			// Speed uses the raw distance: distance 5 over duration 1,500,000 gives 5 * 60000 /
			// 1500000 = 0.2, and getSpeedString formats that value.
			mSpeedTextView.setText(RunningUtils.getSpeedString(mContext, speed));

			// The duration text comes from the same running duration that divides the speed above.
			mDurationTextView.setText(RunningUtils.getDurationString(mContext,
					mRunningData.getRunningDuration()));
		}

	}
}
