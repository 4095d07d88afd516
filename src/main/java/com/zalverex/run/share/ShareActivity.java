/*
 * Runs the screen that turns a finished run into a picture to share. onCreate checks the
 * start-time extra and builds three picker rows (frames, filters, stamps) inside one tool
 * container. It then waits for the first layout pass before loading the run in the background.
 * When loading succeeds, each frame template gets the run data, a hidden preview view in the
 * template container and the GPS records, and the records' photos load asynchronously into every
 * template. Click listeners keep one picker per row selected, and mSelectedFrame decides which
 * preview shows, which frame the arrows and filters act on, and which frame is shared.
 */
package com.zalverex.run.share;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.Toolbar.OnMenuItemClickListener;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.amap.api.maps2d.model.LatLng;
import com.zalverex.run.R;
import com.zalverex.run.data.CaptureData;
import com.zalverex.run.data.CaptureData.CapturePhotoLoadListener;
import com.zalverex.run.data.GPSRecordData;
import com.zalverex.run.data.GetRunningInfoAsyncTask;
import com.zalverex.run.settings.UiConfig;
import com.zalverex.run.settings.UserConfig;
import com.zalverex.run.utils.ImageUtils;
import com.zalverex.run.view.ProgressView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class ShareActivity extends Activity {

	/**
	 * Intent extra key for the run's start time as a long; a missing or zero value makes onCreate
	 * finish at once.
	 */
	public static final String EXTRA_RECORD_TIME = "record_start_time";
	
	/**
	 * Request codes handed to ImageUtils for picking and capturing; onActivityResult acts only on
	 * results carrying one of these two.
	 */
	protected static final int PICK = 0;
	protected static final int CAPTURE = 1;

	private Toolbar mTitleToolbar;
	private RelativeLayout mToolContainer;
	private LinearLayout mFramePickerContainer;
	private LinearLayout mFilterPickerContainer;
	private LinearLayout mStampPickerContainer;
	private ImageView mNiceBadge;
	private ProgressView mLoadingProgressView;

	private RelativeLayout mTemplateContainer;
	private long mStartRunningTime;
	/**
	 * Replaced as a whole by setGPSRecordData, so it stays empty until the background load
	 * succeeds, which onActivityResult checks before reading the last record.
	 */
	private ArrayList<GPSRecordData> mGPSRecords = new ArrayList<GPSRecordData>();
	/**
	 * Holds every photo loader started, from GPS records and from picked or captured images;
	 * entries are only ever added.
	 */
	private ArrayList<CaptureData> mCapturePhotos = new ArrayList<CaptureData>();
	/**
	 * Starts as the first template and changes only through mTemplatePickerClick.
	 */
	private ShareFrameTemplate mSelectedFrame;
	/**
	 * Order matters: frame pickers and, after loading, preview views are created in this same
	 * order, so index 0 of each refers to the first template.
	 */
	private ArrayList<ShareFrameTemplate> mShareFrameTemplates = new ArrayList<ShareFrameTemplate>();
	private ArrayList<View> mShareFramePickers = new ArrayList<View>();
	private ArrayList<View> mShareFilterPickers = new ArrayList<View>();
	private ArrayList<View> mShareStampsPickers = new ArrayList<View>();
	private ArrayList<View> mShareFramePreviewViews = new ArrayList<View>();

	private View mPhotoPrev;
	private View mPhotoNext;

	private View mTabFrame;
	private View mTabFilter;
	private View mTabStamp;

	/**
	 * Created while the activity is constructed on the main thread, so posted runnables run there;
	 * used for the delayed progress indicator and delayed filter application.
	 */
	private Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Settings saved by onSaveInstanceState are restored before anything below reads them.
		if (savedInstanceState != null) {
			UserConfig.restoreInstanceState(savedInstanceState);
		}
		mStartRunningTime = getIntent().getLongExtra(EXTRA_RECORD_TIME, 0);
		// Without a start time there is no run to load, so the screen closes before any layout is
		// inflated, and the return keeps the rest of onCreate from touching views that were never
		// created.
		if (mStartRunningTime == 0) {
			finish();
			return;
		}
		setContentView(R.layout.share_activity);
		mTitleToolbar = (Toolbar) findViewById(R.id.share_title);
		mTitleToolbar.setTitle(getResources().getString(R.string.share_title));
		mTitleToolbar.setOnMenuItemClickListener(mToolbarItemClick);
		mTitleToolbar.inflateMenu(R.menu.share_items);
		mTitleToolbar.setNavigationOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mTabFrame = findViewById(R.id.tool_tab_frame);
		mTabFilter = findViewById(R.id.tool_tab_filter);
		mTabStamp = findViewById(R.id.tool_tab_stamp);
		mTabFrame.setOnClickListener(mTabClickListener);
		mTabFilter.setOnClickListener(mTabClickListener);
		mTabStamp.setOnClickListener(mTabClickListener);
		// The frame tab starts selected to match the frame picker row, the only row left visible
		// after the init methods run.
		mTabFrame.setSelected(true);

		mPhotoPrev = findViewById(R.id.share_photo_prev);
		mPhotoPrev.setOnClickListener(mOnPhotoPrevButtonClick);

		mPhotoNext = findViewById(R.id.share_photo_next);
		mPhotoNext.setOnClickListener(mOnPhotoNextButtonClick);

		mNiceBadge = (ImageView) findViewById(R.id.nice_badget);

		// Looked up before the three init methods, since each adds its picker row to this
		// container.
		mToolContainer = (RelativeLayout) findViewById(R.id.tool_container);

		// Must run before the layout listener below is registered, because it assigns
		// mTemplateContainer.
		initTemplateFrames();

		initFilters();

		initStamps();

		mLoadingProgressView = (ProgressView) findViewById(R.id.share_loading_progress);
		mLoadingProgressView
				.setProgressText(getResources().getString(R.string.loading));
		// The indicator appears only if loading takes longer than 200 ms; a successful load
		// removes the pending runnable, so a fast load never shows it.
		mHandler.postDelayed(mShowProgressRunnable, 200);
		// Waits for the first layout pass so the container has its measured size before previews
		// are added; the listener removes itself so the load starts only once.
		mTemplateContainer.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						mTemplateContainer.getViewTreeObserver()
								.removeOnGlobalLayoutListener(this);
						GetRunningInfoAsyncTask getRunningInfoAsyncTask = new GetRunningInfoAsyncTask(
								getApplicationContext(), mStartRunningTime,
								UiConfig.getLoginId()) {
							@Override
							protected void onPostExecute(Boolean result) {
								super.onPostExecute(result);
								// A false result builds no previews and leaves mGPSRecords empty.
								if (result) {
									mHandler.removeCallbacks(mShowProgressRunnable);
									mLoadingProgressView
											.setVisibility(View.GONE);
									// Every template gets the same run data and adds its preview
									// hidden; only the first, which matches the initial
									// mSelectedFrame, is then shown.
									for (ShareFrameTemplate shareFrameTemplate : mShareFrameTemplates) {
										shareFrameTemplate
												.setRunningData(getRunningRecordData());
										View previewView = shareFrameTemplate
												.addFramePreviewView(mTemplateContainer);
										previewView
												.setVisibility(View.INVISIBLE);
										mShareFramePreviewViews
												.add(previewView);
									}
									mShareFramePreviewViews.get(0)
											.setVisibility(View.VISIBLE);
									setGPSRecordData(getGPSRecordData());
								}
							}
						};
						getRunningInfoAsyncTask.execute();
					}
				});
	}

	/**
	 * Creates the three frame templates, selects the first, and builds one thumbnail picker per
	 * template in a horizontal row. Each picker's tag holds its template, which
	 * mTemplatePickerClick reads back. Each template also receives the pick and capture listeners,
	 * so its own buttons can start the image requests handled in onActivityResult.
	 */
	private void initTemplateFrames() {

		mTemplateContainer = (RelativeLayout) findViewById(R.id.preview_view_container);

		mShareFrameTemplates.add(new ShareFrameTemplateRed(this));
		mShareFrameTemplates.add(new ShareFrameTemplateYellow(this));
		mShareFrameTemplates.add(new ShareFrameTemplateGreen(this));
		mSelectedFrame = mShareFrameTemplates.get(0);

		RelativeLayout.LayoutParams toolLp = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		mFramePickerContainer = new LinearLayout(this);
		mFramePickerContainer.setLayoutParams(toolLp);
		mFramePickerContainer.setOrientation(LinearLayout.HORIZONTAL);
		mToolContainer.addView(mFramePickerContainer);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int toolPickerMargin = getResources().getDimensionPixelSize(
				R.dimen.share_tool_panel_picker_margin);
		int framePickerCount = 3;
		// Three pickers each take two side margins (six) plus the row's left and right padding
		// (two), hence eight margins; for example a 1080 px screen with a 12 px margin gives (1080
		// - 96) / 3 = 328 px per picker.
		int framePickerWidth = (dm.widthPixels - toolPickerMargin * 8)
				/ framePickerCount;

		mFramePickerContainer.setPadding(toolPickerMargin, 0, toolPickerMargin,
				0);
		LinearLayout.LayoutParams pickerLp = new LinearLayout.LayoutParams(
				framePickerWidth, LayoutParams.MATCH_PARENT);
		pickerLp.setMargins(toolPickerMargin, toolPickerMargin,
				toolPickerMargin, toolPickerMargin);
		LayoutInflater inflater = LayoutInflater.from(this);
		for (ShareFrameTemplate shareFrameTemplate : mShareFrameTemplates) {
			// Inflated without a parent, so the layout params are set explicitly on the next line.
			View templatePicker = inflater.inflate(
					R.layout.share_frame_picker_layout, null);
			templatePicker.setLayoutParams(pickerLp);

			ImageView pickerIcon = (ImageView) templatePicker
					.findViewById(R.id.picker_thumbnail);
			pickerIcon.setImageBitmap(shareFrameTemplate.getFrameThumbnail());

			templatePicker.setTag(shareFrameTemplate);
			mFramePickerContainer.addView(templatePicker);
			mShareFramePickers.add(templatePicker);
			templatePicker.setOnClickListener(mTemplatePickerClick);
			shareFrameTemplate.setOnPickPhotoClickListener(mOnPhotoPickButtonClick);
			shareFrameTemplate.setOnCapturePhotoClickListener(mOnPhotoCaptureButtonClick);
		}
		// Highlights the picker of the first template, matching mSelectedFrame.
		mShareFramePickers.get(0).setSelected(true);

	}
	
	/**
	 * Builds the filter row with one square picker for each filter type from 0 through
	 * ShareFilter.FILTER_LAST inclusive; each picker's tag holds its type index for
	 * mFilterPickerClick.
	 */
	private void initFilters() {
		RelativeLayout.LayoutParams toolLp = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		mFilterPickerContainer = new LinearLayout(this);
		mFilterPickerContainer.setLayoutParams(toolLp);
		mFilterPickerContainer.setOrientation(LinearLayout.HORIZONTAL);
		mToolContainer.addView(mFilterPickerContainer);

		int toolPickerMargin = getResources().getDimensionPixelSize(
				R.dimen.share_tool_panel_picker_margin);
		// Subtracting the top and bottom margins makes the square fit the bar; a 56 px bar with a
		// 4 px margin gives 48 px pickers.
		int filterPickerSize = getResources().getDimensionPixelSize(
				R.dimen.share_tool_panel_tool_bar_height) - toolPickerMargin * 2;

		mFilterPickerContainer.setPadding(toolPickerMargin, 0, toolPickerMargin, 0);
		
		LinearLayout.LayoutParams pickerLp = new LinearLayout.LayoutParams(filterPickerSize, 
		filterPickerSize);
		pickerLp.setMargins(toolPickerMargin, toolPickerMargin,
				toolPickerMargin, toolPickerMargin);
		
		LayoutInflater inflater = LayoutInflater.from(this);
		for (int i = 0; i <= ShareFilter.FILTER_LAST; i++) {
			View filterPicker = inflater.inflate(R.layout.share_filter_picker_layout, null);
			ImageView filterIcon = (ImageView) filterPicker.findViewById(R.id.picker_filter_thumbnail);
			int filterThumbnail = ShareFilter.getFilterThumbnail(i);
			// A zero result means there is no thumbnail, and the picker keeps whatever its layout
			// shows.
			if (filterThumbnail != 0) {
				filterIcon.setImageResource(filterThumbnail);
			}
			filterPicker.setTag(Integer.valueOf(i));
			filterPicker.setLayoutParams(pickerLp);
			filterPicker.setOnClickListener(mFilterPickerClick);
			mFilterPickerContainer.addView(filterPicker);
			mShareFilterPickers.add(filterPicker);
		}
		mShareFilterPickers.get(0).setSelected(true);
		// Hidden until the filter tab is chosen.
		mFilterPickerContainer.setVisibility(View.GONE);
		
	}
	
	/**
	 * Builds the stamp row with one picker per resource id from ShareStamps, sized with the same
	 * formula as the frame pickers. Each tag holds the resource id, and icons are tinted white.
	 * Selecting index 0 at the end assumes the stamp list is not empty.
	 */
	private void initStamps() {
		RelativeLayout.LayoutParams toolLp = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		mStampPickerContainer = new LinearLayout(this);
		mStampPickerContainer.setLayoutParams(toolLp);
		mStampPickerContainer.setOrientation(LinearLayout.HORIZONTAL);
		mToolContainer.addView(mStampPickerContainer);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int toolPickerMargin = getResources().getDimensionPixelSize(
				R.dimen.share_tool_panel_picker_margin);
		int stampPickerCount = 3;
		int stampPickerWidth = (dm.widthPixels - toolPickerMargin * 8)
				/ stampPickerCount;

		mStampPickerContainer.setPadding(toolPickerMargin, 0, toolPickerMargin,
				0);
		LinearLayout.LayoutParams pickerLp = new LinearLayout.LayoutParams(
				stampPickerWidth, LayoutParams.MATCH_PARENT);
		pickerLp.setMargins(toolPickerMargin, toolPickerMargin,
				toolPickerMargin, toolPickerMargin);
		LayoutInflater inflater = LayoutInflater.from(this);
		ArrayList<Integer> stamps = ShareStamps.getStampsResIds();
		for (int stampRes : stamps) {
			View stampPicker = inflater.inflate(
					R.layout.share_stamp_picker_layout, null);
			stampPicker.setLayoutParams(pickerLp);
			stampPicker.setTag(Integer.valueOf(stampRes));

			ImageView stampIcon = (ImageView) stampPicker
					.findViewById(R.id.picker_thumbnail);
			stampIcon.setColorFilter(Color.WHITE);
			stampIcon.setImageResource(stampRes);
			stampPicker.setOnClickListener(mStampPickerClick);
			mShareStampsPickers.add(stampPicker);

			mStampPickerContainer.addView(stampPicker);
		}
		mShareStampsPickers.get(0).setSelected(true);
		mStampPickerContainer.setVisibility(View.GONE);
	}

	/**
	 * Stores the records and starts an asynchronous load for every record that has a photo,
	 * tagging each with that record's coordinates; each loaded bitmap reaches all templates
	 * through mCapturePhotoLoadListener. All templates then receive the full record list.
	 */
	private void setGPSRecordData(ArrayList<GPSRecordData> gpsDatas) {
		mGPSRecords = gpsDatas;
		for (GPSRecordData data : mGPSRecords) {
			if (data.getCapturePhoto() != null) {
				LatLng thisLatLng = new LatLng(data.getGPSLat(), data.getGPSLng());
				CaptureData captureData = new CaptureData(this);
				captureData.setLoadMode(CaptureData.LOAD_PHOTO);
				captureData.setOnPhotoLoadListener(mCapturePhotoLoadListener);
				captureData.setCaptureLocation(thisLatLng);
				captureData.loadCaptureBitmap(data.getCapturePhoto());
				mCapturePhotos.add(captureData);
			}
		}
		for (ShareFrameTemplate frame : mShareFrameTemplates) {
			frame.setGPSData(mGPSRecords);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if ((requestCode == PICK || requestCode == CAPTURE) && data != null) {
			Uri imageUri = data.getData();
			if (imageUri != null) {
				// The new photo is placed at the last GPS record's position. A result that comes
				// before the records have loaded (the screen was recreated meanwhile) has none.
				GPSRecordData newPhotoRecord = mGPSRecords.isEmpty() ? null : mGPSRecords.get(mGPSRecords.size() - 1);
				LatLng thisLatLng = newPhotoRecord == null ? null : new LatLng(newPhotoRecord.getGPSLat(), newPhotoRecord.getGPSLng());
				CaptureData captureData = new CaptureData(this);
				captureData.setLoadMode(CaptureData.LOAD_PHOTO);
				captureData.setOnPhotoLoadListener(mNewPhotoAddedListener);
				captureData.setCaptureLocation(thisLatLng);
				captureData.loadCaptureBitmap(imageUri);
				mCapturePhotos.add(captureData);
			}
		}
	}

	/**
	 * Adds each loaded run photo to every template, so switching frames shows the same photo set;
	 * nothing is added once the activity is finishing.
	 */
	private CapturePhotoLoadListener mCapturePhotoLoadListener = new CapturePhotoLoadListener() {
		@Override
		public void onPhotoLoaded(Bitmap photoBitmap) {
			if (!isFinishing()) {
				for (ShareFrameTemplate shareFrameTemplate : mShareFrameTemplates) {
					shareFrameTemplate.addPhoto(photoBitmap);
				}
			}
		}
	};
	
	/**
	 * Like mCapturePhotoLoadListener, but each template also moves to the newly appended photo,
	 * and the filter is reapplied after a delay to the photo now shown.
	 */
	private CapturePhotoLoadListener mNewPhotoAddedListener = new CapturePhotoLoadListener() {
		@Override
		public void onPhotoLoaded(Bitmap photoBitmap) {
			if (!isFinishing()) {
				for (ShareFrameTemplate shareFrameTemplate : mShareFrameTemplates) {
					shareFrameTemplate.addPhoto(photoBitmap);
					shareFrameTemplate.switchToLastPhoto();
					postApplyFilter();
				}
			}
		}
	};
	
	/**
	 * The arrows change the photo only in the selected frame; mTemplatePickerClick carries the
	 * index over when another frame is chosen.
	 */
	private OnClickListener mOnPhotoPrevButtonClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mSelectedFrame != null) {
				mSelectedFrame.switchToPrevPhoto();
			}
		}
	};
	
	private OnClickListener mOnPhotoNextButtonClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mSelectedFrame != null) {
				mSelectedFrame.switchToNextPhoto();
			}
		}
	};
	
	private OnClickListener mOnPhotoCaptureButtonClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			ImageUtils.captureImage(ShareActivity.this, CAPTURE);
		}
	};

	private OnClickListener mOnPhotoPickButtonClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			ImageUtils.pickImage(ShareActivity.this, PICK);
		}
	};
	
	/**
	 * Shows exactly one picker row and marks the matching tab; the badge is hidden whichever tab
	 * is clicked.
	 */
	private OnClickListener mTabClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v == mTabFrame) {
				mTabFrame.setSelected(true);
				mTabFilter.setSelected(false);
				mTabStamp.setSelected(false);
				mNiceBadge.setVisibility(View.GONE);
				mFramePickerContainer.setVisibility(View.VISIBLE);
				mFilterPickerContainer.setVisibility(View.GONE);
				mStampPickerContainer.setVisibility(View.GONE);
			} else if (v == mTabFilter) {
				mTabFrame.setSelected(false);
				mTabFilter.setSelected(true);
				mTabStamp.setSelected(false);
				mNiceBadge.setVisibility(View.GONE);
				mFramePickerContainer.setVisibility(View.GONE);
				mFilterPickerContainer.setVisibility(View.VISIBLE);
				mStampPickerContainer.setVisibility(View.GONE);
			} else if (v == mTabStamp) {
				mTabFrame.setSelected(false);
				mTabFilter.setSelected(false);
				mTabStamp.setSelected(true);
				mNiceBadge.setVisibility(View.GONE);
				mFramePickerContainer.setVisibility(View.GONE);
				mFilterPickerContainer.setVisibility(View.GONE);
				mStampPickerContainer.setVisibility(View.VISIBLE);
			}
		}
	};
	
	private OnClickListener mTemplatePickerClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			for (View temp : mShareFramePickers) {
				temp.setSelected(false);
			}
			v.setSelected(true);
			
			// Carries the photo index across frames so the same photo stays in view; for example,
			// viewing index 2 in the current frame and choosing another sets that frame to index
			// 2.
			int lastFrameHighlightPhoto = mSelectedFrame.getCurrentPhotoIndex();
			mSelectedFrame = (ShareFrameTemplate) v.getTag();
			mSelectedFrame.setCurrentPhotoIndex(lastFrameHighlightPhoto);
			// Compared by identity with the view the template added; before loading finishes the
			// list is empty and no preview changes.
			for (View view : mShareFramePreviewViews) {
				if (view == mSelectedFrame.getFramePreviewView()) {
					view.setVisibility(View.VISIBLE);
				} else {
					view.setVisibility(View.INVISIBLE);
				}
			}
			postApplyFilter();
		}
	};

	private OnClickListener mFilterPickerClick = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Edit mode is left before filtering. The chosen type is kept in the ShareFilter
			// singleton shared by all templates, but only the selected frame re-renders now;
			// others pick it up through postApplyFilter when selected.
			mSelectedFrame.setEditMode(false);
			for (View temp : mShareFilterPickers) {
				temp.setSelected(false);
			}
			v.setSelected(true);
			int filterType = ((Integer)v.getTag()).intValue();
			ShareFilter.getInstance().setCurrentFilterType(filterType);
			mSelectedFrame.applyFilter();
		}
	};
	
	private OnClickListener mStampPickerClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			for (View temp : mShareStampsPickers) {
				temp.setSelected(false);
			}
			v.setSelected(true);
			int stampRes = ((Integer)v.getTag()).intValue();
			// Every template gets the stamp, so it stays the same after switching frames.
			for (ShareFrameTemplate shareFrameTemplate : mShareFrameTemplates) {
				shareFrameTemplate.setStampRes(stampRes);
			}
		}
	};
	
	private Runnable mShowProgressRunnable = new Runnable() {
		
		@Override
		public void run() {
			mLoadingProgressView.setVisibility(View.VISIBLE);
		}
	};
	
	private OnMenuItemClickListener mToolbarItemClick = new OnMenuItemClickListener() {
		
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			// Every item click is reported as handled, but only the share action does anything.
			switch (item.getItemId()) {
			case R.id.action_share:
				doneEditAndShare();
				break;
			}
			return true;
		}
	};
	
	private void doneEditAndShare() {
		mSelectedFrame.createSharePictureAndStartShare(this);
	}
	
	/**
	 * Applies the filter to whichever frame is selected when the runnable fires 200 ms later, not
	 * the one selected when it was posted.
	 */
	private void postApplyFilter() {
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				mSelectedFrame.applyFilter();
			}
		}, 200);
	}
	
	/**
	 * Saves user settings, which onCreate restores, and lets each template save its own state into
	 * the same bundle.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		UserConfig.saveInstanceState(outState);
		for (ShareFrameTemplate shareFrameTemplate : mShareFrameTemplates) {
			shareFrameTemplate.onSaveInstanceState(outState);
		}
	}
	
	@Override
	protected void onDestroy() {
		for (ShareFrameTemplate shareFrameTemplate : mShareFrameTemplates) {
			shareFrameTemplate.onDestroy();
		}
		// Resets the shared filter type so a later share screen starts unfiltered.
		ShareFilter.getInstance().setCurrentFilterType(ShareFilter.FILTER_NONE);
		super.onDestroy();
	}
	
	/**
	 * Templates resume after the framework and the analytics session; onPause undoes these steps
	 * in reverse order.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		for (ShareFrameTemplate shareFrameTemplate : mShareFrameTemplates) {
			shareFrameTemplate.onResume();
		}
	}
	
	@Override
	protected void onPause() {
		for (ShareFrameTemplate shareFrameTemplate : mShareFrameTemplates) {
			shareFrameTemplate.onPause();
		}
		MobclickAgent.onPause(this);
		super.onPause();
	}
}
