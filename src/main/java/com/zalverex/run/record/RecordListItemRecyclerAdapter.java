/*
 * Feeds a RecyclerView with one list that mixes running records and native ad entries. setData and
 * setAD each store their list and rebuild the merged list, and each entry's runtime type then
 * picks the row layout and holder. Record rows show distance scaled by the user's distance ratio,
 * calories, speed, date and duration; a long press slides in an option panel whose delete button
 * runs a background delete and, on success, sends a local data-changed broadcast. Ad rows load a
 * cover through the shared image loader, fading it in the first time each URL loads, and report
 * exposure and clicks back to the ad object.
 */
package com.zalverex.run.record;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalverex.run.R;
import com.zalverex.run.data.DeleteRunningRecordTask;
import com.zalverex.run.data.RunningRecordData;
import com.zalverex.run.data.UserData;
import com.zalverex.run.settings.UserConfig;
import com.zalverex.run.utils.RunningUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.qq.e.ads.nativ.NativeADDataRef;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class RecordListItemRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
	
	/**
	 * Number of records between ad slots; public so other code can size ad requests against it.
	 */
	public final static int EACH_AD_BY_ITEM_COUNT = 5;
	private final static int LAYOUT_TYPE_RECORD = 1;
	private final static int LAYOUT_TYPE_AD = 2;
	private ArrayList<RunningRecordData> mRunningRecordList = new ArrayList<RunningRecordData>();
	private ArrayList<NativeADDataRef> mADDataList = new ArrayList<NativeADDataRef>();
	/**
	 * Holds RunningRecordData and NativeADDataRef objects in display order; rebuilt from scratch
	 * by every mergeData call.
	 */
	private ArrayList<Object> mDataList = new ArrayList<Object>();
	/**
	 * One listener instance is shared by every ad row, so its record of already-shown URLs spans
	 * the whole list.
	 */
	private ImageLoadingListener mCoverImageLoadListener = new AnimateFadeInDisplayListener();
	/**
	 * Cover thumbnails are cached in memory and on disk and stretched to exactly fill the view.
	 */
	private DisplayImageOptions mThumbnailDisplayOption = new DisplayImageOptions.Builder().considerExifParams(true).cacheInMemory(true)
	    .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
	    .cacheOnDisk(true).displayer(new SimpleBitmapDisplayer()).considerExifParams(true)
	    .build();	
	
	private ImageLoader mImageLoader = ImageLoader.getInstance();
	/**
	 * The list is kept by reference and cast, so it must be an ArrayList or the cast throws
	 * ClassCastException.
	 */
	public void setAD(List<NativeADDataRef> ad){
		mADDataList = (ArrayList<NativeADDataRef>)ad;
		mergeData();
	}
	
	/**
	 * Keeps the caller's list itself, not a copy, then rebuilds the merged list.
	 */
	public void setData(ArrayList<RunningRecordData> data){
		mRunningRecordList = data;
		mergeData();
	}
	
	// Inserts one ad after every EACH_AD_BY_ITEM_COUNT records while ads remain.
	private void mergeData(){
		mDataList.clear();
		int adIndex = 0;
		// Example: 12 records and 1 ad give r1–r5, ad, r6–r12 (13 entries); a second slot after
		// r10 finds no ad left and is skipped, and extra ads past the last full group of five are
		// never shown.
		for(int i = 0; i < mRunningRecordList.size(); ){
			mDataList.add(mRunningRecordList.get(i));
			// Incrementing before the modulo test means the test counts records already added, so
			// the ad lands after the fifth record rather than before the first.
			i++;
			if(i != 0 && i % EACH_AD_BY_ITEM_COUNT == 0 ){
				if(adIndex < mADDataList.size()){
					mDataList.add(mADDataList.get(adIndex));
					adIndex++;
				}
			}
		}
	}

	@Override
	public int getItemCount() {
		return mDataList.size();
	}
	
	@Override
	public int getItemViewType(int position) {
		Object data = mDataList.get(position);
		// Anything that is not a record is treated as an ad row.
		if(data instanceof RunningRecordData){
			return LAYOUT_TYPE_RECORD;
		}else{
			return LAYOUT_TYPE_AD;
		}
	}
	
	private Object getItem(int position) {
		return mDataList.get(position);
	}
	
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// The type is recomputed from the data, so the cast below matches the holder
		// onCreateViewHolder built for that same type.
		int type = getItemViewType(position);
		switch(type){
		case  LAYOUT_TYPE_RECORD:{
			RunningRecordHolder recordHolder = (RunningRecordHolder) holder;
			RunningRecordData recordData = (RunningRecordData) getItem(position);
			recordHolder.setData(recordData);
		}
		break;
		case LAYOUT_TYPE_AD:{
			ADRecordHolder adHolder = (ADRecordHolder)holder;
			adHolder.setData((NativeADDataRef)getItem(position));
		}
		break;
		default:
			break;
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
			int viewType) {
		switch(viewType){
			case LAYOUT_TYPE_RECORD:{
				View recordView = LayoutInflater.from(parent.getContext()).inflate(R.layout.record_list_item, parent, false);
				return new RunningRecordHolder(recordView);
			}
			case LAYOUT_TYPE_AD:{
				View adView = LayoutInflater.from(parent.getContext()).inflate(R.layout.ad_list_item, null);
				return new ADRecordHolder(adView);
			}
			default:
				// getItemViewType returns only the two types above, so this branch is not reached
				// through it.
				return null;
		}
	}
	
	/**
	 * Stores the bound ad as the row's tag so the click listener can find which ad was tapped.
	 */
	public class ADRecordHolder extends RecyclerView.ViewHolder{
		private TextView mADTitle;
		private TextView mADDescription;
		private ImageView mADCover;

		public ADRecordHolder(View itemView) {
			super(itemView);
			mADTitle = (TextView)itemView.findViewById(R.id.ad_title);
			mADDescription = (TextView)itemView.findViewById(R.id.ad_description);
			mADCover = (ImageView)itemView.findViewById(R.id.ad_cover);
			itemView.setOnClickListener(mOnAdClickListener);
		}
		
		private View.OnClickListener mOnAdClickListener = new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Reads the ad object that setData put in the tag and forwards the click to it.
				NativeADDataRef adData = (NativeADDataRef)v.getTag();
				adData.onClicked(v);
			}
			
		};

		public void setData(NativeADDataRef adData){
			if(adData != null){
				String coverUrl = adData.getImgUrl();
				// The placeholder is set first so a recycled row does not keep the previous ad's
				// cover while the new one loads or when the URL is empty.
				mADCover.setImageResource(R.drawable.share_logo);
				if(!TextUtils.isEmpty(coverUrl)){
					mImageLoader.displayImage(coverUrl, mADCover, mThumbnailDisplayOption, mCoverImageLoadListener);
				}
				
				mADTitle.setText(adData.getTitle());
				mADDescription.setText(adData.getDesc());

				itemView.setTag(adData);
				// Exposure is reported on every bind, so scrolling a row back into view reports it
				// again.
				adData.onExposured(itemView);
			}
		}
	}
	
	private class AnimateFadeInDisplayListener extends SimpleImageLoadingListener {

		/**
		 * Synchronized wrapper around a list that only grows: each distinct URI that completes is
		 * added and never removed.
		 */
		private List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					// A 500 ms fade runs only on a URI's first completed load; later loads of the
					// same URI, such as cache hits, appear at once.
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}
	
	public class RunningRecordHolder extends RecyclerView.ViewHolder{

		private TextView mDistanceTextView;
		private TextView mCalTextView;
		private ImageView mCalIcon;
		private TextView mSpeedTextView;
		private ImageView mSpeedIcon;
		private TextView mDateTextView;
		private TextView mDurationTextView;
		private ImageButton mDeleteButton;
		private ImageButton mEditButton;
		private View mInfoPanel;
		private View mOptionPanel;
		/**
		 * The delete listener reads the bound record from here, while the row click reads it from
		 * the view tag; setData sets both.
		 */
		private RunningRecordData mRecordData;
		
		private View.OnClickListener mOnItemClickListener = new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				RunningRecordData recordData = (RunningRecordData)v.getTag();
				if(recordData != null){
					Intent intent;
					// The detail screen is identified by the record's start time.
					intent = new Intent(v.getContext(), RecordDetailAmapActivity.class);
					intent.putExtra(RecordDetailAmapActivity.EXTRA_RECORD_TIME, recordData.getRunningStartTime());
					v.getContext().startActivity(intent);
				}
			}
			
		};
		
		private View.OnClickListener mOnDeleteClick = new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// The panel closes at once; the delete runs in the background and, when it reports
				// more than zero affected rows, broadcasts ACTION_DATA_CHANGED for receivers to
				// reload. The adapter does not remove the row itself.
				hideOptionPanel(true);
				DeleteRunningRecordTask task = new DeleteRunningRecordTask(v.getContext(),mRecordData.getRunningStartTime()){

					@Override
					protected void onPostExecute(Integer result) {
						super.onPostExecute(result);
						if(result.intValue() > 0 ){
							Intent intent = new Intent(RunningRecordData.ACTION_DATA_CHANGED);
							LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
						}
					}
					
				};
				task.execute();
			}
			
		};
		
		private View.OnLongClickListener mOnListItemLongClick = new View.OnLongClickListener(){

			@Override
			public boolean onLongClick(View v) {
				// Toggles the option panel; returning true consumes the long press so the ordinary
				// click handler does not also open the detail screen.
				if(mOptionPanel.getVisibility() == View.INVISIBLE){
					showOptionPanel(true);
				}else{
					hideOptionPanel(true);
				}
				return true;
			}
			
		};
		
		public RunningRecordHolder(View itemView) {
			super(itemView);

			mDistanceTextView = (TextView)itemView.findViewById(R.id.record_distance);
			mCalTextView = (TextView)itemView.findViewById(R.id.record_cal);
			mCalIcon = (ImageView)itemView.findViewById(R.id.cal_icon);
			mSpeedTextView = (TextView)itemView.findViewById(R.id.record_speed);
			mSpeedIcon = (ImageView)itemView.findViewById(R.id.speed_icon);
			mDateTextView = (TextView)itemView.findViewById(R.id.record_date);
			mDurationTextView = (TextView)itemView.findViewById(R.id.record_duration);
			mOptionPanel = itemView.findViewById(R.id.option_panel);
			mInfoPanel = itemView.findViewById(R.id.record_detial_item);
			
			itemView.setOnLongClickListener(mOnListItemLongClick);
			itemView.setOnClickListener(mOnItemClickListener);
			
			mDeleteButton = (ImageButton)itemView.findViewById(R.id.delete_button);
			mDeleteButton.setOnClickListener(mOnDeleteClick);
			mEditButton = (ImageButton)itemView.findViewById(R.id.edit_button);
		}
		
		public void setData(RunningRecordData recordData) {
			if (recordData != null) {
				itemView.setTag(recordData);
				mRecordData = recordData;
				
				// When no user data is available, none of the row's text is updated.
				UserData userData = UserConfig.getUserData();
				if(userData != null){
					float dis = mRecordData.getDistance() * userData.getDistanceRatio();
					// Rounds to one decimal: 3.456 becomes round(34.56) = 35, then 35/10 = 3.5.
					dis = Math.round( dis* 10)/10f;
					String unit = userData.getDistanceUnitString(itemView.getContext());
					mDistanceTextView.setText(new StringBuilder(Float.toString(dis)).append(unit).toString());
					
					int cal = Math.round(mRecordData.getCalorieConsume());
					mCalTextView.setText(new StringBuilder(Integer.toString(cal)).append(
							itemView.getResources().getString(R.string.calorie_short)).toString());
					// Distance times 60000 over a duration in milliseconds gives distance per
					// minute: 3000 over 1,200,000 ms gives 150.
					float speed = mRecordData.getDistance() * 60 * 1000 / mRecordData.getRunningDuration();
					mSpeedTextView.setText(RunningUtils.getSpeedString(itemView.getContext(), speed));
					
					// Formats the start time with the locale's long date pattern; the cast
					// requires that format to be a SimpleDateFormat so its pattern can be read.
					SimpleDateFormat sdmt = (SimpleDateFormat)DateFormat.getLongDateFormat(itemView.getContext());
					String pattern =  sdmt.toPattern();
					Date date = new Date(mRecordData.getRunningStartTime());
					CharSequence dateStr = DateFormat.format(pattern, date);
					mDateTextView.setText(dateStr.toString());
					
					long durationMillis = mRecordData.getRunningDuration();
					String timeString = RunningUtils.getDurationString(itemView.getContext(),durationMillis);
					mDurationTextView.setText(timeString);
				}
			}
		}
		
		/**
		 * Slides the option panel in from the right by its own width while the info panel moves
		 * left the same distance, both over 200 ms. With a width of 240, the option panel moves
		 * from 240 to 0 and the info panel from 0 to -240. The panel is made visible before the
		 * animation starts so the slide can be seen.
		 */
		public void showOptionPanel(boolean anim){
			if(mOptionPanel.getVisibility() == View.INVISIBLE){
				int translationX = mOptionPanel.getWidth();
				if(anim){
					ObjectAnimator optionTranIn = ObjectAnimator.ofFloat(mOptionPanel, "translationX", translationX, 0);
					ObjectAnimator infoTranOut = ObjectAnimator.ofFloat(mInfoPanel, "translationX", 0, -translationX);
					mOptionPanel.setVisibility(View.VISIBLE);
					optionTranIn.setDuration(200);
					infoTranOut.setDuration(200);
					optionTranIn.start();
					infoTranOut.start();
				}else{
					mInfoPanel.setTranslationX(-translationX);
					mOptionPanel.setVisibility(View.VISIBLE);
				}
			}
		}
		
		/**
		 * Reverses showOptionPanel. With animation, the panel becomes INVISIBLE only when its
		 * slide-out ends, so it stays visible while moving; without animation, the info panel
		 * snaps back and the option panel hides at once.
		 */
		public void hideOptionPanel(boolean anim){
			if(mOptionPanel.getVisibility() == View.VISIBLE){
				if(anim){
					int translationX = mOptionPanel.getWidth();
					ObjectAnimator optionTranOut = ObjectAnimator.ofFloat(mOptionPanel, "translationX", 0, translationX);
					ObjectAnimator infoTranIn = ObjectAnimator.ofFloat(mInfoPanel, "translationX", -translationX, 0);
					optionTranOut.setTarget(mOptionPanel);
					
					optionTranOut.addListener(new Animator.AnimatorListener(){

						@Override
						public void onAnimationCancel(Animator animation) {
						}

						@Override
						public void onAnimationEnd(Animator animation) {
							mOptionPanel.setVisibility(View.INVISIBLE);
						}

						@Override
						public void onAnimationRepeat(Animator animation) {
						}

						@Override
						public void onAnimationStart(Animator animation) {
						}
						
					});
					infoTranIn.setDuration(200);
					optionTranOut.setDuration(200);
					optionTranOut.start();
					infoTranIn.start();
				}else{
					mInfoPanel.setTranslationX(0);
					mOptionPanel.setVisibility(View.INVISIBLE);
				}
			}
		}
	}
}
