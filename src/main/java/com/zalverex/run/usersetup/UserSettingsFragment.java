/*
 * Builds the settings screen as five rows that share one row layout. Each row gets a label, a
 * click action and, except the account row, an icon tinted with the theme accent colour. The rows
 * open the account editor, the about screen, the feedback screen and the invitation screen. The
 * update row only shows a toast and is hidden from view. After the host activity exists, the app's
 * version name is written into the update row's detail text, which relies on onCreateView having
 * already stored that row.
 */
package com.zalverex.run.usersetup;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalverex.run.R;
import com.zalverex.run.settings.UiConfig;
import com.zalverex.run.utils.ToastUtils;
import com.zalverex.run.wxapi.WXInvitationActivity;
import com.umeng.fb.FeedbackAgent;

public class UserSettingsFragment extends Fragment{
	private View mAccountSetting;
	private View mAboutSetting;
	private View mFeedBackSetting;
	private View mInviteSetting;
	private View mCheckUpdateSetting;
	
	private View.OnClickListener mOnAccountClick = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(), UserInfoEditActivity.class);
			// EXTRA_IS_EDIT marks editing of the current login's data.
			intent.putExtra(UserInfoEditActivity.EXTRA_LOGIN_ID, UiConfig.getLoginId());
			intent.putExtra(UserInfoEditActivity.EXTRA_IS_EDIT, true);
			startActivity(intent);
		}
		
	};
	
	private View.OnClickListener mOnAboutClick = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(), SettingAboutActivity.class);
			startActivity(intent);
		}
		
	};
	
	private View.OnClickListener mOnFeedBackClick = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			// A new agent is built on each click from the current activity, and it then starts its
			// feedback screen.
			FeedbackAgent agent = new FeedbackAgent(getActivity());
			agent.startFeedbackActivity();
		}
		
	};
	
	private View.OnClickListener mOnInviteClick = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(), WXInvitationActivity.class);
			startActivity(intent);
		}
		
	};
	
	private View.OnClickListener mOnCheckUpdateClick = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			// Shows a fixed no-new-version message without any network check.
			ToastUtils.showMyToast(getActivity(), getString(R.string.settings_no_new_version));
		}
		
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Each row is found by its id and its children are looked up inside that row, so the
		// shared child ids name a different view in each row.
		View rootView = inflater.inflate(R.layout.user_settings_fragment, null);
		// Read once and applied to every tinted icon; SRC_IN keeps each icon's shape and replaces
		// its colours with this one.
		int accentColor = getResources().getColor(R.color.theme_accent_color);
		
		// The account row keeps whatever icon its layout defines; only its label and click action
		// are set.
		mAccountSetting = rootView.findViewById(R.id.settings_item_account);
		((TextView)mAccountSetting.findViewById(R.id.settings_name)).setText(R.string.settings_account);
		mAccountSetting.setOnClickListener(mOnAccountClick);
		
		mAboutSetting = rootView.findViewById(R.id.settings_item_about);
		ImageView aboutIcon = (ImageView)mAboutSetting.findViewById(R.id.settings_icon);
		aboutIcon.setImageResource(R.drawable.settings_about);
		aboutIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		((TextView)mAboutSetting.findViewById(R.id.settings_name)).setText(R.string.settings_about);
		mAboutSetting.setOnClickListener(mOnAboutClick);
		
		mCheckUpdateSetting = rootView.findViewById(R.id.settings_item_checkupdate);
		ImageView checkUpdateIcon = (ImageView)mCheckUpdateSetting.findViewById(R.id.settings_icon);
		checkUpdateIcon.setImageResource(R.drawable.settings_checkupdate);
		checkUpdateIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		((TextView)mCheckUpdateSetting.findViewById(R.id.settings_name)).setText(R.string.settings_checkupdate);
		mCheckUpdateSetting.setOnClickListener(mOnCheckUpdateClick);
		// Hidden after setup, so its listener and the version text written later stay in place but
		// are not shown.
		mCheckUpdateSetting.setVisibility(View.GONE);
		
		mFeedBackSetting = rootView.findViewById(R.id.settings_item_feedback);
		ImageView feedBackIcon = (ImageView)mFeedBackSetting.findViewById(R.id.settings_icon);
		feedBackIcon.setImageResource(R.drawable.settings_feedback);
		feedBackIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		((TextView)mFeedBackSetting.findViewById(R.id.settings_name)).setText(R.string.settings_feedback);
		mFeedBackSetting.setOnClickListener(mOnFeedBackClick);
		
		mInviteSetting = rootView.findViewById(R.id.settings_item_invite);
		ImageView inviteIcon = (ImageView)mInviteSetting.findViewById(R.id.settings_icon);
		inviteIcon.setImageResource(R.drawable.settings_invite);
		inviteIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		((TextView)mInviteSetting.findViewById(R.id.settings_name)).setText(R.string.invite_friend);
		mInviteSetting.setOnClickListener(mOnInviteClick);
		
		return rootView;
	}
	
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Runs after onCreateView, so mCheckUpdateSetting is already set; flags of 0 ask for the
		// basic package info only.
		try {
			PackageManager manager = getActivity().getPackageManager();
			PackageInfo info = manager.getPackageInfo(getActivity().getPackageName(), 0);
			String version = info.versionName;
			TextView detailInfo = (TextView)mCheckUpdateSetting.findViewById(R.id.settings_detail);
			detailInfo.setText(version);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
}
