/*
 * Shows a milestone screen whose number, unit, description text and badge image all come from the
 * launching Intent's extras. onCreate hands off to initView, which inflates the layout, looks up
 * the views, wires the dismiss button and then pushes each extra that is present through its
 * protected setter. Absent or empty extras leave the layout's own content in place. onResume and
 * onPause report the session start and end to MobclickAgent as a matched pair.
 */
package com.zalverex.run.record;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalverex.run.R;
import com.umeng.analytics.MobclickAgent;

public class NewRecordDialogActivity extends Activity {
	/**
	 * Keys a caller puts on the Intent: the three text keys carry Strings and the badge key
	 * carries an int drawable resource id.
	 */
	public static final String EXTRA_MILESTONE_TEXT = "mile_stone_text";
	public static final String EXTRA_MILESTONE_UNIT = "mile_stone_unit";
	public static final String EXTRA_MILESTONE_CONTENT = "mile_stone_content";
	public static final String EXTRA_MILESTONE_BADGE_BG_RES = "mile_stone_badge_bg";
	
	private TextView mMileStoneText;
	private TextView mUnitText;
	private TextView mContentText;
	private ImageView mBadgeImage;
	private ImageButton mDismissButton;
	
	/**
	 * Finishing the activity is the only way the dismiss button closes this screen.
	 */
	private View.OnClickListener mDismissButtonClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
	}
	
	/**
	 * setContentView must run before any findViewById call, or the lookups return null and the
	 * setters fail.
	 */
	protected void initView(){
		setContentView(R.layout.new_record_dialog_activity);
		mContentText = (TextView)findViewById(R.id.new_record_content_text);
		mMileStoneText = (TextView)findViewById(R.id.new_record_text);
		mUnitText = (TextView)findViewById(R.id.new_record_unit);
		mBadgeImage = (ImageView)findViewById(R.id.dialog_content_img);
		mDismissButton = (ImageButton)findViewById(R.id.btn_dismiss);
		mDismissButton.setOnClickListener(mDismissButtonClickListener);
		
		Intent intent = getIntent();
		String content = intent.getStringExtra(EXTRA_MILESTONE_TEXT);
		// A null or empty extra skips the setter, so the view keeps whatever text the layout
		// defines.
		if(!TextUtils.isEmpty(content)){
			setMileStoneText(content);
		}
		content = intent.getStringExtra(EXTRA_MILESTONE_UNIT);
		if(!TextUtils.isEmpty(content)){
			setUnitText(content);
		}
		
		content = intent.getStringExtra(EXTRA_MILESTONE_CONTENT);
		if(!TextUtils.isEmpty(content)){
			setContentText(content);
		}
		
		// A missing badge extra reads as 0, which the check below treats as "no badge" and leaves
		// the layout's image unchanged.
		int badgeResId = intent.getIntExtra(EXTRA_MILESTONE_BADGE_BG_RES, 0);
		if(badgeResId > 0){
			setBadgeRes(badgeResId);
		}
	}
	
	protected void setBadgeRes(int resId){
		mBadgeImage.setImageResource(resId);
	}
	
	protected void setContentText(String text){
		mContentText.setText(text);
	}
	protected void setMileStoneText(String text){
		mMileStoneText.setText(text);
	}
	
	protected void setUnitText(String text){
		mUnitText.setText(text);
	}
	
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
