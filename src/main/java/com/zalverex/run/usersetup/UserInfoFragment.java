/*
 * Shows the current user's avatar badge, nickname and five running milestones: total distance, run
 * count, fastest speed, and a single run's distance and duration. Each resume refreshes the views,
 * from the record cached in UserConfig when there is one, otherwise from GetUserDataAsyncTask,
 * whose result is cached first and then shown. Tapping the badge opens UserInfoEditActivity in
 * edit mode with the current login id, and the run button opens RunningActivity.
 */
package com.zalverex.run.usersetup;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalverex.run.R;
import com.zalverex.run.data.GetUserDataAsyncTask;
import com.zalverex.run.data.UserData;
import com.zalverex.run.record.RunningActivity;
import com.zalverex.run.settings.UiConfig;
import com.zalverex.run.settings.UserConfig;
import com.zalverex.run.utils.RunningUtils;
import com.zalverex.run.view.UserBadge;

import java.util.Calendar;

public class UserInfoFragment extends Fragment {

    private ImageView mTitleLogo;
    private UserBadge mUserBadge;
    private TextView mUserNickName;
    private MilestoneView mMilestoneDistance;
    private MilestoneView mMilestoneCount;
    private MilestoneView mMilestoneSpeed;
    private MilestoneView mMilestoneOneTimeDistance;
    private MilestoneView mMilestoneOneTimeDuration;
    private Button mRunButton;

    private View.OnClickListener mOnUserBadgeClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // EXTRA_IS_EDIT set to true makes that screen close after saving, returning here,
            // where onResume refreshes the views.
            Intent intent = new Intent(getActivity(), UserInfoEditActivity.class);
            intent.putExtra(UserInfoEditActivity.EXTRA_LOGIN_ID, UiConfig.getLoginId());
            intent.putExtra(UserInfoEditActivity.EXTRA_IS_EDIT, true);
            startActivity(intent);
        }
    };
    private View.OnClickListener mOnRunClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), RunningActivity.class);
            startActivity(intent);
        }
    };
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        View rootView = inflater.inflate(R.layout.user_info_fragment, null);
        mUserNickName = (TextView) rootView.findViewById(R.id.user_nick_name);
        mMilestoneDistance = (MilestoneView) rootView.findViewById(R.id.milestone_distance);
        // Only the total distance uses the big amount style; the other milestones keep their
        // default.
        mMilestoneDistance.setAmountStyle(MilestoneView.AMOUNT_STYLE_BIG);
        mMilestoneDistance.setTitle(inflater.getContext().getResources().getString(R.string.total_distance));
        mMilestoneCount = (MilestoneView) rootView.findViewById(R.id.milestone_count);
        mMilestoneCount.setTitle(inflater.getContext().getResources().getString(R.string.running_count));
        mMilestoneSpeed = (MilestoneView) rootView.findViewById(R.id.milestone_speed);
        mMilestoneSpeed.setTitle(inflater.getContext().getResources().getString(R.string.fastest_speed));
        mMilestoneOneTimeDistance = (MilestoneView) rootView.findViewById(R.id.milestone_onetime_distance);
        mMilestoneOneTimeDistance.setTitle(inflater.getContext().getResources().getString(R.string.one_time_distance));
        mMilestoneOneTimeDuration = (MilestoneView) rootView.findViewById(R.id.milestone_onetime_duration);
        mMilestoneOneTimeDuration.setTitle(inflater.getContext().getResources().getString(R.string.one_time_duration));
        mTitleLogo = (ImageView) rootView.findViewById(R.id.title_logo);
        int logoColor = getResources().getColor(R.color.activity_bg_color_darker);
        // SRC_IN keeps the logo's shape and paints it entirely in the darker background color.
        mTitleLogo.setColorFilter(logoColor, PorterDuff.Mode.SRC_IN);
        mRunButton = (Button) rootView.findViewById(R.id.run_button);
        mRunButton.setOnClickListener(mOnRunClick);
        mUserBadge = (UserBadge) rootView.findViewById(R.id.user_badget);
        mUserBadge.setOnClickListener(mOnUserBadgeClick);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing on every resume rather than once in onCreateView picks up changes made on
        // other screens, such as the profile editor.
        updateUserInfo();
    }

    public void updateUserInfo() {
        if(UserConfig.getUserData()==null) {
            GetUserDataAsyncTask getUserTask = new GetUserDataAsyncTask(getActivity().getApplicationContext(), UiConfig.getLoginId()) {
                @Override
                protected void onPostExecute(UserData result) {
                    super.onPostExecute(result);
                    // A null result leaves the views and cache as they were, so the next resume
                    // tries again. Once the fragment has left its activity, only the cache is
                    // filled; the next resume shows it.
                    if (result != null) {
                        UserConfig.init(result);
                        if (isAdded()) {
                            updateUserInfo(mContext, result);
                        }
                    }
                }
            };
            getUserTask.execute();
        }else{
            // A cached record is shown at once without starting a load.
            updateUserInfo(getActivity().getApplicationContext(), UserConfig.getUserData());
        }
    }
    private void updateUserInfo(Context context, UserData result){
        // Distance amounts and units both come from the record, so they follow its chosen distance
        // unit; the speed unit gets a leading slash so it reads as a rate per that unit.
        mUserBadge.refresh();
        mUserNickName.setText(result.getNickName());
        mMilestoneDistance.setAmount(Float.toString(result.getMilestoneTotalDistanceUnitNumber()));
        mMilestoneDistance.setUnit(result.getDistanceUnitString(context));
        mMilestoneCount.setAmount(Integer.toString(result.getMilestoneTotalCount()));
        mMilestoneSpeed.setAmount(RunningUtils.getSpeedMinuteString(context, result.getMilestoneOnetimeSpeed()));
        mMilestoneSpeed.setUnit("/"+result.getDistanceUnitString(context));
        mMilestoneOneTimeDistance.setAmount(Float.toString(result.getMilestoneOnetimeDistanceUnitNumber()));
        mMilestoneOneTimeDistance.setUnit(result.getDistanceUnitString(context));
        mMilestoneOneTimeDuration.setAmount(getDurationString(result.getMilestoneOnetimeDuration()));
    }

    private String getDurationString(long duration) {
        // Rounds milliseconds to whole seconds first, then splits them: 3725400 ms gives 3725 s,
        // hour 1, min (3725 - 3600) / 60 = 2 and sec 3725 % 60 = 5.
        long durationSeconds = Math.round(duration/1000.0);
        int hour = (int) (durationSeconds/60/60);
        int min = (int) (durationSeconds-hour*3600)/60;
        int sec = (int) (durationSeconds%60);
        return getResources().getString(R.string.duration_number,hour,min,sec);
    }
    // 计算年龄
    private int getAge(long birthDay){
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(birthDay);
        Calendar today = Calendar.getInstance();
        int age = today.get(Calendar.YEAR) - cal.get(Calendar.YEAR);
        //未到生日年龄减一
        int adjust = -1;
        if(today.get(Calendar.MONTH)>cal.get(Calendar.MONTH)){
            adjust = 0;
        }else if(today.get(Calendar.MONTH)==cal.get(Calendar.MONTH)&&today.get(Calendar.DAY_OF_MONTH)>cal.get(Calendar.DAY_OF_MONTH)){
            adjust = 0;
        }
        return age + adjust;
    }

    // 计算天数
    private int getDayCount(long startDay,long endDay){
        // Counts days from startDay through the day of endDay, both inclusive; a startDay of 0 or
        // less gives 0. endDay has its hour, minute and millisecond set to zero, and the gap to
        // startDay is rounded up to whole days before adding one: a startDay 36 hours earlier
        // gives ceil(1.5) + 1 = 3. A startDay at or after that point gives 1.
        int dayCount = 0;
        if (startDay > 0) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(endDay);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.MILLISECOND,0);
            long endDayStartMillis = cal.getTimeInMillis();
            if (endDayStartMillis > startDay) {
                dayCount = (int) Math.ceil((endDayStartMillis - startDay) / (1000.0 * 3600 * 24)) + 1;
            } else {
                dayCount = 1;
            }
        }
        return dayCount;
    }
}
