/*
 * Shows a header with the user's badge and two milestone figures, total distance and one-time
 * distance, each with its distance unit. Every constructor inflates the header layout into this
 * view and fills it at once through initUI. The figures come from the user data cached in
 * UserConfig. When that cache is empty, a background task loads the data, stores it in UserConfig
 * and then fills the views, so later calls read the cache directly. refresh never loads and needs
 * the cache to be filled.
 */
package com.zalverex.run.usersetup;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.zalverex.run.R;
import com.zalverex.run.data.GetUserDataAsyncTask;
import com.zalverex.run.data.UserData;
import com.zalverex.run.settings.UiConfig;
import com.zalverex.run.settings.UserConfig;
import com.zalverex.run.view.UserBadge;

import java.util.Calendar;

public class UserInfoHeaderView extends RelativeLayout {
	private MilestoneView mMilestoneDistance;
	private MilestoneView mMilestoneOneTimeDistance;
	private UserBadge mUserBadge;
	
	
	public UserInfoHeaderView(Context context){
		super(context);
		initUI(context);
	}
	
	public UserInfoHeaderView(Context context, AttributeSet attrs) {  
		super(context, attrs);
		initUI(context);
	}  
	 
	public UserInfoHeaderView(Context context, AttributeSet attrs, int defStyle) {  
		super(context, attrs, defStyle);
		initUI(context);
	}  
	
	public void initUI(Context context){
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Attaching to this view makes the returned root this view itself, so the lookups below
		// search the children just inflated.
		View rootView = inflater.inflate(R.layout.user_info_header, this, true);
		
		mMilestoneDistance = (MilestoneView)rootView.findViewById(R.id.milestone_distance);
		mMilestoneDistance.setAmountStyle(MilestoneView.AMOUNT_STYLE_HEADER);
		mMilestoneDistance.setTitle(inflater.getContext().getResources().getString(R.string.total_distance));
		
		mMilestoneOneTimeDistance = (MilestoneView)rootView.findViewById(R.id.milestone_onetime_distance);
		mMilestoneOneTimeDistance.setAmountStyle(MilestoneView.AMOUNT_STYLE_HEADER);
		mMilestoneOneTimeDistance.setTitle(inflater.getContext().getResources().getString(R.string.one_time_distance));
		mUserBadge = (UserBadge)rootView.findViewById(R.id.user_badget);
		
		// Runs last, after every view field is assigned, because both update paths write to the
		// milestones and the badge.
		updateUserInfo();
	}
	
	public void updateUserInfo(){
		// A null cache means the data is not loaded yet; the views keep their inflated content
		// until the task finishes.
		if(UserConfig.getUserData() == null){
			GetUserDataAsyncTask getUserTask = new GetUserDataAsyncTask(getContext().getApplicationContext(), UiConfig.getLoginId()){

				@Override
				protected void onPostExecute(UserData result) {
					super.onPostExecute(result);
					// A null result from the task leaves both the cache and the views unchanged,
					// so a later call tries the load again.
					if(result != null){
						UserConfig.init(result);
						UserInfoHeaderView.this.updateUserInfo(mContext, result);
					}
				}
			};
			getUserTask.execute();
		}else{
			// The application context is only used here to resolve the unit string.
			updateUserInfo(getContext().getApplicationContext(), UserConfig.getUserData());
		}
	}
	
	private void updateUserInfo(Context context, UserData result) {
		mUserBadge.refresh();
		
		mMilestoneDistance.setAmount(Float.toString(result.getMilestoneTotalDistanceUnitNumber()));
		// Both milestones show the same unit string, taken from the user data; amounts are printed
		// with Float.toString, so 12.5 shows as 12.5 and 10 as 10.0.
		mMilestoneDistance.setUnit(result.getDistanceUnitString(context));
		mMilestoneOneTimeDistance.setAmount(Float.toString(result.getMilestoneOnetimeDistanceUnitNumber()));
		mMilestoneOneTimeDistance.setUnit(result.getDistanceUnitString(context));
	}
	
	/**
	 * Reads the cache without loading it, so call it only once UserConfig holds user data, since
	 * the private update reads every field from that value.
	 */
	public void refresh(){
		updateUserInfo(getContext().getApplicationContext(), UserConfig.getUserData());
	}
	
	private String getDurationString(long duration){
		long durationSeconds = Math.round(duration / 1000.0);
		int hour, min, sec;
		hour = (int) (durationSeconds / 60 / 60);
		min = (int) (durationSeconds - hour * 60 * 60) / 60;
		sec = (int) (durationSeconds % 60);
		
		return getResources().getString(R.string.duration_number, hour, min, sec);
	}
	
	private int getAge(long birthDay){
		Calendar birthCal = Calendar.getInstance();
		birthCal.setTimeInMillis(birthDay);
		Calendar current = Calendar.getInstance();
		int age =  current.get(Calendar.YEAR) - birthCal.get(Calendar.YEAR);
		int adjust = -1;
		if(current.get(Calendar.MONTH) > birthCal.get(Calendar.MONTH)){
			adjust = 0;
		}else if (current.get(Calendar.MONTH) == birthCal.get(Calendar.MONTH) &&
				current.get(Calendar.DATE) >= birthCal.get(Calendar.DATE)){
			adjust = 0;
		}
		return age + adjust;
	}
	
	private int getDayCount(long startDay, long endDay) {
		if (startDay > 0) {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(endDay);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.MILLISECOND, 0);
			long endDayStartMillis = cal.getTimeInMillis();
			if (endDayStartMillis > startDay) {
				// 8.64E07 milliseconds per day
				return (int) Math.ceil((endDayStartMillis - startDay) / 8.64E07) + 1;
			} else {
				return 1;
			}
		}
		return 0;
	}

}
