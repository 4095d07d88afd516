/*
 * Fills the red share frame: updateUI writes distance, duration, speed and calories, tints the two
 * stat icons white and looks up the share_track image. onPhotoSelected and onMapViewTrackLoaded
 * then load ShareMapView's single-colour track bitmap for the pager's current item into that
 * image. Both callbacks dereference mTrackView, so updateUI must run before either one. The stat
 * texts are written only when UserConfig returns user data, but the icons are tinted in every
 * case.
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
import com.zalverex.run.data.UserData;
import com.zalverex.run.settings.UserConfig;
import com.zalverex.run.utils.RunningUtils;

public class ShareFrameTemplateRed extends ShareFrameTemplate {
	private TextView mDistanceTextView;
	private TextView mDurationTextView;
	private TextView mSpeedTextView;
	private TextView mCalTextView;
	private ImageView mSpeedIcon;
	private ImageView mCalIcon;
	
	private ImageView mTrackView;
	
	private ImageView mLogoIcon;

	public ShareFrameTemplateRed(Context context) {
		super(context);
	}

	/**
	 * Shows the track bitmap for the pager's current page, not position. mTrackView is only assigned in
	 * updateUI, so that must have run first.
	 */
	@Override
	protected void onPhotoSelected(int position){
		super.onPhotoSelected(position);
		int index = mPhotoViewPager.getCurrentItem();
		mTrackView.setImageBitmap(ShareMapView.getSingleColorTrackBitmap(index));
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.share_frame_template_red;
	}
	
	@Override
	public Bitmap getFrameThumbnail(){
	    Drawable drawable  = mContext.getResources().getDrawable(R.drawable.share_template_red_thumbnail);

	    // The cast needs a bitmap drawable resource; any other drawable type throws
	    // ClassCastException.
	    return ((BitmapDrawable)drawable).getBitmap();
	}

	@Override
	protected void onMapViewTrackLoaded() {
		super.onMapViewTrackLoaded();
		// Once the map track has loaded, the image is refreshed for whatever page the pager
		// currently shows, not only the first page.
		int index = mPhotoViewPager.getCurrentItem();
		mTrackView.setImageBitmap(ShareMapView.getSingleColorTrackBitmap(index));
		
	}

	@Override
	protected void updateUI() {
		super.updateUI();
		mDistanceTextView = (TextView) mRootView
				.findViewById(R.id.record_distance);
		mDurationTextView = (TextView) mRootView
				.findViewById(R.id.record_duration);
		mSpeedTextView = (TextView) mRootView.findViewById(R.id.record_speed);
		mCalTextView = (TextView) mRootView.findViewById(R.id.record_cal);
		
		mSpeedIcon = (ImageView) mRootView.findViewById(R.id.speed_icon);
		mCalIcon = (ImageView) mRootView.findViewById(R.id.cal_icon);
		mLogoIcon = (ImageView)mRootView.findViewById(R.id.share_logo);
		mTrackView = (ImageView)mRootView.findViewById(R.id.share_track);
		
		
		int color = mContext.getResources()
				.getColor(R.color.white);
		
		mCalIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		mSpeedIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);		
		UserData data = UserConfig.getUserData();
		// With no user data, none of the four stat texts is set, so they keep whatever text the
		// layout gives them.
		if (data != null) {
			// Rounds to one decimal and appends the unit with no space. For example, a converted
			// 5.678 gives round(56.78) = 57, then 5.7, shown as "5.7" followed by the unit.
			float distance = Math.round(mRunningData.getDistance()
					* data.getDistanceRatio() * 10) / 10.0f;
			String unitString = data.getDistanceUnitString(mContext);
			mDistanceTextView.setText(Float.toString(distance) + unitString);

			
			// 显示卡路里。
			int cal = Math.round(mRunningData.getCalorieConsume());
			mCalTextView.setText(Integer.toString(cal)
					+ mContext.getResources().getString(R.string.calorie_short));

			// 显示平均速度。
			float speed = mRunningData.getDistance() * 60 * 1000
					/ mRunningData.getRunningDuration();

			// As in the other templates, speed is distance * 60 * 1000 / duration on the raw
			// distance, so distance 5 over duration 1,500,000 gives 0.2.
			mSpeedTextView.setText(RunningUtils.getSpeedString(mContext, speed));
			
			// The same running duration used as the speed divisor is formatted here as the shown
			// time.
			mDurationTextView.setText(RunningUtils.getDurationString(mContext, mRunningData.getRunningDuration()));
		}
		
	}
}
