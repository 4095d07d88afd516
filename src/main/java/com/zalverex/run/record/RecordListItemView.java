/*
 * Shows one running record as a list row that can slide in an option panel with delete and edit
 * buttons, and can carry a month divider above it. setData fills in distance, calories, speed,
 * date and duration from the record, converting distance with the user's ratio and unit. The
 * divider is inflated from a stub the first time it is needed and filled with month totals that
 * the caller supplies. A long click slides the panel in or out, and the delete button runs a
 * background delete task; both report the record's start time to the registered
 * RecordDeleteListener. The long-click, click and delete handlers read the stored record, so
 * setData must run before any of them fires.
 */
package com.zalverex.run.record;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalverex.run.R;
import com.zalverex.run.data.DeleteRunningRecordTask;
import com.zalverex.run.data.RunningRecordData;
import com.zalverex.run.data.UserData;
import com.zalverex.run.settings.UserConfig;
import com.zalverex.run.utils.RunningUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class RecordListItemView extends RelativeLayout {
	/**
	 * Callbacks keyed by a record's start time. Show and hide follow the option panel. Deleted
	 * fires only after the delete task reports at least one removed row, and a hide for the same
	 * time comes just before it.
	 */
	public interface RecordDeleteListener {
		void onRecordDeleteButtonShow(long recordTime);
		void onRecordDeleteButtonHide(long recordTime);
		void onRecordDeleted(long recordTime);
	}
	private RecordDeleteListener mRecordDeleteListener;
	private View mInfoPanel;
	/**
	 * Its visibility is the panel's state: INVISIBLE means closed and VISIBLE means open. Show and
	 * hide check it before doing anything.
	 */
	private View mOptionPanel;
	/**
	 * Set by setData and read by the click handlers; it is null until the first non-null setData.
	 */
	private RunningRecordData mRecordData;
	private TextView mDateTextView;
	private TextView mDurationTextView;
	private TextView mSpeedTextView;
	private ImageView mSpeedIcon;
	private TextView mDistanceTextView;
	private ImageView mCalIcon;
	private TextView mCalTextView;
	private ImageButton mDeleteButton;
	private ImageButton mEditButton;

	public RecordListItemView(Context context){
		super(context);
		initUI(context);
	}
	
	public RecordListItemView(Context context, AttributeSet attrs){
		super(context, attrs);
		initUI(context);
	}
	
	public RecordListItemView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		initUI(context);
	}
	
	/**
	 * Inflates record_list_item with this view as its parent, so the children found below belong
	 * to this row.
	 */
	private void initUI(Context context){
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.record_list_item, this, true);
		mDistanceTextView = (TextView) findViewById(R.id.record_distance);
		mCalTextView = (TextView) findViewById(R.id.record_cal);
		mCalIcon = (ImageView) findViewById(R.id.cal_icon);
		mSpeedTextView = (TextView) findViewById(R.id.record_speed);
		mSpeedIcon = (ImageView) findViewById(R.id.speed_icon);
		mDateTextView = (TextView) findViewById(R.id.record_date);
		mDurationTextView = (TextView) findViewById(R.id.record_duration);
		mOptionPanel = findViewById(R.id.option_panel);
		mInfoPanel = findViewById(R.id.record_detial_item);
		setOnLongClickListener(mOnListItemLongClick);
		setOnClickListener(mOnItemClick);
		mDeleteButton = (ImageButton) findViewById(R.id.delete_button);
		mDeleteButton.setOnClickListener(mOnDeleteClick);
		mEditButton = (ImageButton) findViewById(R.id.edit_button);
		mEditButton.setOnClickListener(mOnEditClick);
	}
	
	/**
	 * Toggles the option panel with animation and reports the new state. Returning true consumes
	 * the long press, so the plain click does not also open the detail screen.
	 */
	private OnLongClickListener mOnListItemLongClick = new OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			if (mOptionPanel.getVisibility() == View.INVISIBLE) {
				showOptionPanel(true);
				if (mRecordDeleteListener != null) {
					mRecordDeleteListener.onRecordDeleteButtonShow(mRecordData.getRunningStartTime());
				}
			} else {
				hideOptionPanel(true);
				if (mRecordDeleteListener != null) {
					mRecordDeleteListener.onRecordDeleteButtonHide(mRecordData.getRunningStartTime());
				}
			}
			return true;
		}
	};
	
	private OnClickListener mOnItemClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Passes the start time, the same key that the delete task and the listener callbacks
			// use.
			Intent intent = new Intent(getContext(), RecordDetailAmapActivity.class);
			intent.putExtra(RecordDetailAmapActivity.EXTRA_RECORD_TIME, mRecordData.getRunningStartTime());
			getContext().startActivity(intent);		
		}
	};	

	private OnClickListener mOnDeleteClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The row may be recycled for another record before the delete ends.
			final long recordTime = mRecordData.getRunningStartTime();
			DeleteRunningRecordTask deleteTask = new DeleteRunningRecordTask(getContext(), recordTime) {
				@Override
				protected void onPostExecute(Integer deleteCount) {
					super.onPostExecute(deleteCount);
					// A count of zero leaves the panel state and the list untouched.
					if (deleteCount > 0 && mRecordDeleteListener != null) {
						mRecordDeleteListener.onRecordDeleteButtonHide(recordTime);
						mRecordDeleteListener.onRecordDeleted(recordTime);
					}
				}
			};
			deleteTask.execute();		
		}
	};	
	
	private OnClickListener mOnEditClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
		}
	};
	
	/**
	 * Shows the month divider above this row, using totals computed by the caller.
	 */
	public void showDivider(long dateOfFirstRecord, float speed, float distance) {
		View dividerView;
		// The stub exists only until its first inflate, which replaces it in the hierarchy. Later
		// calls, including those after hideDivider, find the inflated view by its id and make it
		// visible again.
		ViewStub dividerStub = (ViewStub) findViewById(R.id.record_list_divider);
		if (dividerStub != null) {
			dividerView = dividerStub.inflate();
		} else {
			dividerView = findViewById(R.id.record_list_devider_view);
			dividerView.setVisibility(View.VISIBLE);
		}
		UserData userData = UserConfig.getUserData();
		// Without user data the divider still appears, but its texts keep whatever they held
		// before.
		if (userData != null) {
			TextView timeText = (TextView) dividerView.findViewById(R.id.divider_time);
			Date runningMonth = new Date(dateOfFirstRecord);
			timeText.setText(DateFormat.format("MMM", runningMonth).toString());

			TextView speedText = (TextView) dividerView.findViewById(R.id.divider_speed);
			speedText.setText(RunningUtils.getSpeedString(getContext(), speed));

			TextView distanceText = (TextView) dividerView.findViewById(R.id.divider_distance);
			// Converts to the user's unit and keeps one decimal: ratio 1 and distance 5.27 give
			// round(52.7) = 53, shown as 5.3.
			float displayDistance = Math.round(userData.getDistanceRatio() * distance * 10) / 10.0f;
			String distanceUnit = userData.getDistanceUnitString(getContext());
			distanceText.setText(Float.toString(displayDistance) + distanceUnit);
		}
	}
	
	public void hideDivider() {
		View dividerView = findViewById(R.id.record_list_devider_view);
		if (dividerView != null) {
			dividerView.setVisibility(View.GONE);
		}
	}
		
	public void setDeleteListener(RecordDeleteListener listener) {
		mRecordDeleteListener = listener;
	}

	public void setData(RunningRecordData data) {
		// A null record is ignored, so the row keeps showing its previous record.
		if (data == null) {
			return;
		}
		mRecordData = data;
		UserData userData = UserConfig.getUserData();
		if (userData != null) {
			float displayDistance = Math.round(mRecordData.getDistance() * userData.getDistanceRatio() * 10) / 10.0f;
			String distanceUnit = userData.getDistanceUnitString(getContext());
			mDistanceTextView.setText(Float.toString(displayDistance) + distanceUnit);
			int cal = Math.round(mRecordData.getCalorieConsume());
			mCalTextView.setText(Integer.toString(cal) + getResources().getString(R.string.calorie_short));
			// Distance per minute from a duration in milliseconds: 5 over 1,500,000 ms gives
			// 5*60000/1500000 = 0.2. A zero duration yields an infinite or NaN float.
			float speed = mRecordData.getDistance() * 60 * 1000 / mRecordData.getRunningDuration() ;
			mSpeedTextView.setText(RunningUtils.getSpeedString(getContext(), speed));
			// Uses the locale's long date pattern, cast to SimpleDateFormat so its pattern string
			// can be read.
			SimpleDateFormat sdf = (SimpleDateFormat) DateFormat.getLongDateFormat(getContext());
			String dateFormat = sdf.toPattern();
			Date runningDate = new Date(mRecordData.getRunningStartTime());
			mDateTextView.setText(DateFormat.format(dateFormat, runningDate).toString());
			long durationMillis = mRecordData.getRunningDuration();
			mDurationTextView.setText(RunningUtils.getDurationString(getContext(), durationMillis));
		}
	}
	
	/**
	 * Slides the panel in from the right by its own width while the info panel moves left by the
	 * same amount. Does nothing if the panel is already visible.
	 */
	public void showOptionPanel(boolean anim) {
		if (mOptionPanel.getVisibility() == View.INVISIBLE) {
			int moveX = mOptionPanel.getWidth();
			Animator optionInAni;
			Animator infoOutAni;
			if (anim) {
				optionInAni = ObjectAnimator.ofFloat(mOptionPanel, "translationX", moveX, 0);
				infoOutAni = ObjectAnimator.ofFloat(mInfoPanel, "translationX", 0, -moveX);
				// Made visible before the animators start, so the slide is seen from its first
				// frame.
				mOptionPanel.setVisibility(VISIBLE);
				optionInAni.setDuration(200);
				infoOutAni.setDuration(200);
				optionInAni.start();
				infoOutAni.start();
			} else {
				// This unanimated path is the one the adapter uses when it rebinds a recycled row.
				mInfoPanel.setTranslationX(-moveX);
				// An animated hide leaves the panel moved off by its width.
				mOptionPanel.setTranslationX(0);
				mOptionPanel.setVisibility(VISIBLE);
			}
		}
	}
	
	/**
	 * The reverse of showOptionPanel; does nothing unless the panel is visible.
	 */
	public void hideOptionPanel(boolean anim) {
		if (mOptionPanel.getVisibility() == View.VISIBLE) {
			int moveX;
			Animator optionOutAni;
			Animator infoInAni;
			if (anim) {
				moveX = mOptionPanel.getWidth();
				optionOutAni = ObjectAnimator.ofFloat(mOptionPanel, "translationX", 0, moveX);
				infoInAni = ObjectAnimator.ofFloat(mInfoPanel, "translationX", -moveX, 0);
				optionOutAni.setTarget(mOptionPanel);
				optionOutAni.addListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animation) {}
					@Override
					public void onAnimationRepeat(Animator animation) {}
					@Override
					public void onAnimationEnd(Animator animation) {
						// The panel stays VISIBLE while it slides out and becomes INVISIBLE only
						// here, so a long press during the slide still treats it as open.
						mOptionPanel.setVisibility(View.INVISIBLE);
					}
					@Override
					public void onAnimationCancel(Animator animation) {}
				});
				infoInAni.setDuration(200);
				optionOutAni.setDuration(200);
				optionOutAni.start();
				infoInAni.start();
			} else {
				// Only the info panel's offset is reset here; showOptionPanel resets the option
				// panel's own offset when it next appears.
				mInfoPanel.setTranslationX(0);
				mOptionPanel.setVisibility(View.INVISIBLE);
			}
		}
	}
}
