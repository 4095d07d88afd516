/*
 * Records a run: it waits for a first successful AMap location fix, plays a 3-2-1-0 countdown, and
 * then adds up distance, calories and per-fix GPS records while updating a parameter page and a
 * map page inside a two-page view pager. One Handler drives both the once-a-second duration
 * refresh and the two-second countdown steps. Each accepted fix is appended to mGPSRecords and
 * written to the database by an async task. LoadTrackBitmapTask then redraws the track off the
 * main thread into a bitmap laid over the visible map, and photo pins and the user badge are
 * re-added afterwards. Running time is a sum of closed segments plus the open one, and together
 * with distance, calories and the pause flag it survives recreation through the saved-instance
 * bundle.
 */
package com.zalverex.run.record;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.AMapUtils;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.Projection;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.GroundOverlay;
import com.amap.api.maps2d.model.GroundOverlayOptions;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.LatLngBounds;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.zalverex.run.R;
import com.zalverex.run.data.AddOrUpdateGPSRecordTask;
import com.zalverex.run.data.AddOrUpdateRunningRecordTask;
import com.zalverex.run.data.CaptureData;
import com.zalverex.run.data.CaptureData.CapturePhotoLoadListener;
import com.zalverex.run.data.GPSRecordData;
import com.zalverex.run.data.GetGPSRecordAsyncTask;
import com.zalverex.run.data.GetUserDataAsyncTask;
import com.zalverex.run.data.LoadMaskedBitmapAsyncTask;
import com.zalverex.run.data.RunningRecordData;
import com.zalverex.run.data.UserData;
import com.zalverex.run.settings.UiConfig;
import com.zalverex.run.settings.UserConfig;
import com.zalverex.run.utils.ImageUtils;
import com.zalverex.run.utils.RunningUtils;
import com.zalverex.run.utils.ToastUtils;
import com.zalverex.run.view.ControlScrollViewPager;
import com.zalverex.run.view.SlideUnlocker;
import com.zalverex.run.view.SlideUnlocker.LockStatusChangeListener;
import com.zalverex.run.view.StopProgressView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Registered as its own AMapLocationListener in initLocation; the AMapLocation callback is the
 * only place where distance, calories and GPS records grow.
 */
public class RunningActivity extends Activity implements AMapLocationListener {
	// UI component for displaying active data
	private ImageView mNewPhotoBadge;// Image MapView badge indicating new photo is captured
	private ImageButton mCaptureButton;// button to capture photo
	/**
	 * Holds mParameterView as page 0 and mAMapView as page 1; the tab listener switches between
	 * them by index.
	 */
	private ControlScrollViewPager mRunningDetailsViewPager;// view to display running information in details, including map view and parameter view
	private RunningDetailsPagerAdapter mRunningDetailsPagerAdapter;// adapter for the above view pager
	private View mParameterView;// View of running parameter view
	private TextView mDurationText;
	private TextView mDistanceText;
	private TextView mDistanceUnit;
	private TextView mCalConsumeText;
	private TextView mSpeedText;
	private MapView mAMapView;
	private AMap mAMap;
	/**
	 * Non-null once an overlay has been added; while set, refreshTrack clears the whole map before
	 * adding the next overlay.
	 */
	private GroundOverlay mTrackOverlay;
	/**
	 * Kept so refreshPhotoMarker can spare it when removing markers and refreshUserBadgeMarker can
	 * remove the previous badge.
	 */
	private Marker mUserBadgeMarker;
	/**
	 * Null until the avatar task in onCreate finishes; until then refreshUserBadgeMarker adds no
	 * badge.
	 */
	private Bitmap mUserBadgeBitmap;
	private Bitmap mStartPointBitmap;
	/**
	 * At most one track render is kept: refreshMapOverlay cancels the previous task before
	 * starting a new one, and onDestroy cancels the last.
	 */
	private LoadTrackBitmapTask mLoadTrackBitmapTask;
	// widget for stopping the activity
	private StopProgressView mStopProgressView;
	private ImageButton mStopButton;
	// widget for controlling other running functions
	private ImageButton mPauseButton;
	private View mCalSpeedBorderViewCenter;
	// map tab buttons and indicators
	private ImageButton mParameterTab;
	private ImageButton mMapTab;
	private View mLocatingView;// layer to show when GPS locating
	private ImageButton mLocatingCancelButton;
	private ImageView mGpsSignalView;// image view, received GPS indicator
	private View mCountDownView;// view for count down
	private ImageButton mCountDownCancelButton;// button to cancel count down
	private Button mCountDownStartButton;// button to immidiately start running
	private ImageView mCountDownNumber;// image view for count down
	private SlideUnlocker mSlideUnlocker; // widget for locking all the button of this activity
	// location related
	private LocationManagerProxy mLocationManagerProxy;
	/**
	 * Accepted fixes in arrival order; the last element supplies the current speed, the location a
	 * captured photo is tagged with, and the seed for mLastLocation after restore.
	 */
	private ArrayList<GPSRecordData> mGPSRecords;
	/**
	 * One entry per captured photo; refreshPhotoMarker draws a pin for each entry whose pin bitmap
	 * has loaded.
	 */
	private ArrayList<CaptureData> mCapturePhotos;
	/**
	 * Zero means running has not started; refreshRunningUI stamps it on the first tick after GPS
	 * is found and the countdown is gone, and both save paths skip saving while it is zero.
	 */
	private long mRunningStartTime = 0;// system time when running starts
	private long mSegmentStartTime = 0;// system time when this running segment starts, a segment being the running time between pauses
	/**
	 * Elapsed time is mSumSegmentsTime plus (now - mSegmentStartTime) while running; e.g. 600000
	 * ms of closed segments and a segment opened 300000 ms ago give 900000 ms.
	 */
	private long mSumSegmentsTime = 0;// sum of all segments
	/**
	 * A second back press within 2000 ms of this time saves and exits.
	 */
	private long mExitTime;// system time of the last back press
	private boolean mIsPaused = false;// whether on resting
	// GPS found indicator, running is not started if GPS not found
	private boolean mIsGPSFound = false;
	/**
	 * Decremented after each countdown image; a value below 0 makes countDown start running, and
	 * restore sets it to -1.
	 */
	private int mStartCountDown = 3;// 3, 2, 1, start

	// running data parameter
	private float mDistance = 0;
	private float mCalConsume = 0;
	/**
	 * Updated on every successful fix, paused or not, so distance after a resume is measured from
	 * the latest position only.
	 */
	private LatLng mLastLocation = null;// latlng of last gps located place, used for distance and consume calculation
	private long mLastLocationMillis = 0;// system time of lat gps located place, used for distance and consume calculation

	// threshold for one time distance mile stone indication
	private static final float THRESHOLD_MILESTONE_CLOSED = 2.0f;
	private static final float THRESHOLD_MILESTONE_INDICATION_1 = 1.0f;
	private static final float THRESHOLD_MILESTONE_INDICATION_2 = 0.5f;

	// indicate whether milestone of one time distance is closed to user's input and indication toast has been displayed
	private boolean mIsDistanceMileStoneClosed = false;
	private boolean mIsDistanceMileStoneIndicationDisplayed1 = false;
	private boolean mIsDistanceMileStoneIndicationDisplayed2 = false;
	// indicate whether user's input one time distance has been broken
	private boolean mIsDistanceMileStoneBroken = false;
	// speed range of this record, used for speed specific color of track
	private float mMaxSpeed = Float.MIN_VALUE;
	private float mMinSpeed = Float.MAX_VALUE;

	/**
	 * Passed to ImageUtils.captureImage and matched in onActivityResult.
	 */
	private static final int REQUEST_CODE_CAPTURE = 100;

	// message id for counting down and refreshing
	private static final int MSG_ID_REFRESH = 1;// refresh running detail view every 1000ms
	private static final int MSG_ID_COUNT_DOWN = 2;

	// keys for storing and restoring instante state
	private static final String INSTANCE_RUNNING_START_TIME = "instance_running_start_time";
	private static final String INSTANCE_SEGMENT_START_TIME = "instance_segment_start_time";
	private static final String INSTANCE_SEGMENTS_SUM_TIME = "instance_segments_sum_time";
	private static final String INSTANCE_DISTANCE = "instance_distance";
	private static final String INSTANCE_CAL_CONSUME = "instance_cal_consume";
	private static final String INSTANCE_IS_PAUSED = "instance_is_paused";

	// paint for drawing track
	private Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

	/*
	 * (non-Javadoc)
	 * @see
	 * android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A null intent or a null URI leaves everything unchanged.
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_CODE_CAPTURE:
			if (null != data) {
				// get image uri string and save as ralated attribute for current GPSRecordData
				Uri imageUri = data.getData();
				// The photo is tied to the latest GPS record for its location, so a photo taken
				// before any fix is recorded is dropped.
				if (imageUri != null && mGPSRecords.size() > 0) {
					if (!mMapTab.isSelected()) {
						mNewPhotoBadge.setVisibility(View.VISIBLE);
					}
					// add photo to GPSRecord database
					GPSRecordData captureGPSRecord = mGPSRecords.get(mGPSRecords.size() - 1);
					ArrayList<GPSRecordData> gPSDatas = new ArrayList<GPSRecordData>();
					mGPSRecords.get(mGPSRecords.size() - 1).setCapturePhoto(imageUri);
					captureGPSRecord.setCapturePhoto(imageUri);// single pair of imageUri with gpsloc
					gPSDatas.add(captureGPSRecord);
					new AddOrUpdateGPSRecordTask(getApplicationContext(), gPSDatas).execute();

					// add new captured photo data to mCapturePhotos, this array contains all the captured
					// photo data of derrent record data
					CaptureData captureData = new CaptureData(this);
					captureData.loadCaptureBitmap(imageUri);
					captureData.setOnPhotoLoadListener(mCapturePhotoLoadListener);
					captureData.setCaptureLocation(new LatLng(captureGPSRecord.getGPSLat(), captureGPSRecord.getGPSLng()));
					mCapturePhotos.add(captureData);
				}
			}
			break;
		default:
			break;
		}
	}

	// start up activity
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.running_activity);

		// Created before restoreInstanceState, whose async result can later replace mGPSRecords
		// with the stored records.
		mGPSRecords = new ArrayList<GPSRecordData>();
		mCapturePhotos = new ArrayList<CaptureData>();

		// find user interaction component
		// map tab buttons
		mParameterTab = (ImageButton) findViewById(R.id.tab_parameter);
		// Starts on the parameter tab, matching pager item 0.
		mParameterTab.setSelected(true);
		mParameterTab.setOnClickListener(mTabClickListener);
		mMapTab = (ImageButton) findViewById(R.id.tab_map);
		mNewPhotoBadge = (ImageView) findViewById(R.id.new_photo_badge);
		mMapTab.setOnClickListener(mTabClickListener);
		// GPS signal indicator
		mGpsSignalView = (ImageView) findViewById(R.id.gps_signal);
		// Stays hidden until a failed fix shows the lost indicator.
		mGpsSignalView.setVisibility(View.GONE);
		// details view, including parameter and map view
		LayoutInflater inflater = LayoutInflater.from(this);
		mRunningDetailsViewPager = (ControlScrollViewPager) findViewById(R.id.running_info_details_view);
		// Both pages are inflated without a parent and added to the pager below; the adapter then
		// serves these same instances.
		mParameterView = inflater.inflate(R.layout.running_parameter_view, null);
		mDurationText = (TextView) mParameterView.findViewById(R.id.running_duration);
		mDistanceText = (TextView) mParameterView.findViewById(R.id.running_distance);
		mDistanceUnit = (TextView) mParameterView.findViewById(R.id.running_distance_unit);
		mCalConsumeText = (TextView) mParameterView.findViewById(R.id.running_cal);
		mSpeedText = (TextView) mParameterView.findViewById(R.id.running_speed);
		mCalSpeedBorderViewCenter = mParameterView.findViewById(R.id.border_speed_cal_center);
		mAMapView = (MapView) inflater.inflate(R.layout.running_map_view, null);
		// acquire location start point bitmap
		mStartPointBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.track_start)).getBitmap();
		// acquire user badge bitmap
		Bitmap maskBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.user_badge_mask_small)).getBitmap();
		// async task to acquire user badge bitmap
		File srcFile = new File(getFilesDir(), "/UserAvater.png");
		Uri avatarUri = Uri.fromFile(srcFile);
		// onPostExecute builds the badge on a mutable ARGB_8888 copy of the mask drawable, scales
		// the avatar to 86% and centres it; e.g. a 100 px mask and an 86 px avatar give a 7 px
		// offset on each side.
		LoadMaskedBitmapAsyncTask loadUserAvatarTask = new LoadMaskedBitmapAsyncTask(this, avatarUri, maskBitmap) {
			@Override
			protected void onPostExecute(Bitmap userAvatarBitmap) {
				super.onPostExecute(userAvatarBitmap);
				Bitmap userBadgeBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.user_badge_mask_small)).getBitmap().copy(Bitmap.Config.ARGB_8888, true);
				Canvas userBadgeCanvas = new Canvas(userBadgeBitmap);
				Bitmap bitmap = ImageUtils.resizeBitmapByScale(userAvatarBitmap, 0.86f, true);
				if (bitmap != null) {
					userBadgeCanvas.drawBitmap(bitmap, (userBadgeBitmap.getWidth() - bitmap.getWidth()) / 2, (userBadgeBitmap.getHeight() - bitmap.getHeight()) / 2, null);
				}
				mUserBadgeBitmap = userBadgeBitmap;
			}
		};
		loadUserAvatarTask.execute();
		// The MapView must get onCreate with the saved bundle before getMap is called; its
		// lifecycle is also forwarded in onResume, onPause, onSaveInstanceState and onDestroy.
		mAMapView.onCreate(savedInstanceState); // initiate AMapView
		mAMap = mAMapView.getMap();
		mAMap.getUiSettings().setZoomControlsEnabled(false);
		// attach running details view to view pager
		mRunningDetailsViewPager.addView(mParameterView, 0);
		mRunningDetailsViewPager.addView(mAMapView, 1);
		mRunningDetailsPagerAdapter = new RunningDetailsPagerAdapter();
		mRunningDetailsViewPager.setAdapter(mRunningDetailsPagerAdapter);
		// controlling buttons
		mStopButton = (ImageButton) findViewById(R.id.running_stop);
		mCaptureButton = (ImageButton) findViewById(R.id.running_capture);
		mCaptureButton.setOnClickListener(mOnCaptureButtonClicked);
		mPauseButton = (ImageButton) findViewById(R.id.running_pause);
		mPauseButton.setImageResource(R.drawable.pause);
		mPauseButton.setOnClickListener(mOnPauseButtonClicked);
		mStopProgressView = (StopProgressView) findViewById(R.id.stop_progress);
		mStopProgressView.setProgressListener(mStopProgressListener);
		// Stop uses touch instead of click: a press starts the StopProgressView, a release stops
		// it, and a finished progress calls saveRecordAndOpen.
		mStopButton.setOnTouchListener(mStopButtonTouchListener);
		// GPS locating layer and cancel button
		mLocatingCancelButton = (ImageButton) findViewById(R.id.locating_cancel);
		// Cancelling while locating or during the countdown goes through saveRecordAndOpen, which
		// just finishes when running never started.
		mLocatingCancelButton.setOnClickListener(mOnCancelButtonClicked);
		mLocatingView = findViewById(R.id.gps_searching_layer);
		// count down layer, cancel and immidiately start buttons
		mCountDownCancelButton = (ImageButton) findViewById(R.id.count_dwon_stop);
		mCountDownCancelButton.setOnClickListener(mOnCancelButtonClicked);
		mCountDownStartButton = (Button) findViewById(R.id.count_down_directly_start);
		mCountDownStartButton.setOnClickListener(mOnCountDownStartClicked);
		mCountDownNumber = (ImageView) findViewById(R.id.count_down_number);
		mCountDownView = findViewById(R.id.count_down_layer);
		mSlideUnlocker = (SlideUnlocker) findViewById(R.id.slide_unlocker);
		mSlideUnlocker.setLockStatusChangeListener(mLockStatusChangeListener);

		// retrieve data if activity is destroied in background
		restoreInstanceState(savedInstanceState);
		// update UI
		updateGPSRecordUI();
		// locate current location
		initLocation();
	}

	@SuppressWarnings("deprecation")
	private void refreshRunningUI() {
		// Removing any pending refresh before rescheduling keeps a single one-second chain, even
		// though onStart and runningStart both call this.
		mRefreshHandler.removeMessages(MSG_ID_REFRESH);
		// update duration text
		long duration;
		// The clock runs only after a fix has been found and the countdown layer is gone; the
		// first tick that passes this check stamps the run and first segment start.
		if (mIsGPSFound && mCountDownView.getVisibility() == View.GONE) {
			if (mRunningStartTime == 0) {
				mRunningStartTime = System.currentTimeMillis();
				mSegmentStartTime = mRunningStartTime;
			}
			if (!mIsPaused) {
				// Same formula as getRecordDataForSaving; while paused only the closed segments
				// count.
				duration = System.currentTimeMillis() - mSegmentStartTime + mSumSegmentsTime;
			} else
				duration = mSumSegmentsTime;
			mDurationText.setText(RunningUtils.getDurationString(this, duration));
		} else {
			mDurationText.setText(getResources().getString(R.string.locating));
		}
		// Reschedules itself; onStop breaks the chain and onStart restarts it.
		mRefreshHandler.sendEmptyMessageDelayed(MSG_ID_REFRESH, 1000);
	}

	@Override
	public void onBackPressed() {
		ExitRunning();
	}

	// exit this activity, save running detail to database
	private void ExitRunning() {
		// The first press only shows a toast; a second press within 2000 ms saves and exits.
		if ((System.currentTimeMillis() - mExitTime) > 2000) {
			Toast.makeText(RunningActivity.this, getString(R.string.exit_toast), Toast.LENGTH_SHORT).show();
			mExitTime = System.currentTimeMillis();
		} else {
			saveRecordAndExit();
		}
	}

	/**
	 * runningStart calls this to write an initial row right after the countdown, and the save
	 * paths call it again for the final values; the end time and the open segment are both taken
	 * at call time.
	 */
	private RunningRecordData getRecordDataForSaving() {
		RunningRecordData recordData = new RunningRecordData();
		recordData.setAddingId(UserConfig.getUserData().getAddingId());
		recordData.setRunningStartTime(mRunningStartTime);
		recordData.setRunningEndTime(System.currentTimeMillis());
		recordData.setDistance(mDistance);
		recordData.setCalorieConsume(mCalConsume);
		long duration;
		if (!mIsPaused) {
			duration = System.currentTimeMillis() - mSegmentStartTime + mSumSegmentsTime;
		} else
			duration = mSumSegmentsTime;
		recordData.setRunningDuration(duration);
		return recordData;
	}

	private void saveRecordAndExit() {
		// Nothing is saved when running never started or no fix was found; otherwise finish waits
		// for the save to complete.
		if (mRunningStartTime == 0 || !mIsGPSFound) {
			finish();
		} else {
			new AddOrUpdateRunningRecordTask(getApplicationContext(), getRecordDataForSaving()) {
				@Override
				protected void onPostExecute(Long startTimeMillis) {
					super.onPostExecute(startTimeMillis);
					finish();
				};
			}.execute();
		}
	}

	private void saveRecordAndOpen() {
		if (mRunningStartTime == 0 || !mIsGPSFound) {
			finish();
		} else {
			// Detaches the stop touch listener so further presses cannot start another progress
			// while the save runs.
			mStopButton.setOnTouchListener(null);
			// The detail screen is opened only after the save completes and receives the run's
			// start time.
			new AddOrUpdateRunningRecordTask(getApplicationContext(), getRecordDataForSaving()) {
				@Override
				protected void onPostExecute(Long startTimeMillis) {
					super.onPostExecute(startTimeMillis);
					Intent intent = new Intent(getApplicationContext(), RecordDetailAmapActivity.class);
					intent.putExtra(RecordDetailAmapActivity.EXTRA_RECORD_TIME, mRunningStartTime);
					intent.putExtra(RecordDetailAmapActivity.EXTRA_IS_NEW_DISTANCE_RECORD, isDistanceRecordBroken());
					startActivity(intent);
					finish();
				};
			}.execute();
		}
	}

	// return to original state if activity is destroied in background
	protected void restoreInstanceState(Bundle inState) {
		// Null on a fresh start, which leaves every field at its default.
		if (inState != null) {
			UserConfig.restoreInstanceState(inState);
			mRunningStartTime = inState.getLong(INSTANCE_RUNNING_START_TIME);
			mSegmentStartTime = inState.getLong(INSTANCE_SEGMENT_START_TIME);
			mSumSegmentsTime = inState.getLong(INSTANCE_SEGMENTS_SUM_TIME);
			mDistance = inState.getFloat(INSTANCE_DISTANCE);
			mCalConsume = inState.getFloat(INSTANCE_CAL_CONSUME);
			mIsPaused = inState.getBoolean(INSTANCE_IS_PAUSED);
			// Restores the resume icon that the pause listener would have shown.
			if (mIsPaused) {
				mPauseButton.setImageResource(R.drawable.start);
			}
			// default GPS found
			mLocatingView.setVisibility(View.GONE);
			mCountDownView.setVisibility(View.GONE);
			mStartCountDown = -1;
			// acquire user data if user information is null due to activity destroyed unexpectedly
			if (UserConfig.getUserData() == null) {
				GetUserDataAsyncTask getUserTask = new GetUserDataAsyncTask(getApplicationContext(), UiConfig.getLoginId()) {
					@Override
					protected void onPostExecute(UserData result) {
						super.onPostExecute(result);
						if (result != null) {
							UserConfig.init(result);
							updateGPSRecordUI();
						}
					}
				};
				getUserTask.execute();
			}
			// retrieve data from GPS Record Database
			GetGPSRecordAsyncTask restoreGPSTask = new GetGPSRecordAsyncTask(getApplicationContext(), mRunningStartTime, UiConfig.getLoginId()) {
				@Override
				protected void onPostExecute(ArrayList<GPSRecordData> result) {
					super.onPostExecute(result);
					mGPSRecords.clear();
					// null when no GPS row was stored yet (restored before the first fix)
					if (result != null) {
						mGPSRecords = result;
						mLastLocation = new LatLng(mGPSRecords.get(mGPSRecords.size() - 1).getGPSLat(), mGPSRecords.get(mGPSRecords.size() - 1).getGPSLng());
						mLastLocationMillis = mGPSRecords.get(mGPSRecords.size() - 1).getRecordTime();
					}
				}
			};
			restoreGPSTask.execute();
		}
	}

	// store application state in case of destroied in background
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The map view's state is saved into the same bundle that onCreate later hands back to
		// mAMapView.onCreate.
		mAMapView.onSaveInstanceState(outState);
		if (outState != null) {
			outState.putLong(INSTANCE_RUNNING_START_TIME, mRunningStartTime);
			outState.putLong(INSTANCE_SEGMENT_START_TIME, mSegmentStartTime);
			outState.putLong(INSTANCE_SEGMENTS_SUM_TIME, mSumSegmentsTime);
			outState.putFloat(INSTANCE_DISTANCE, mDistance);
			outState.putFloat(INSTANCE_CAL_CONSUME, mCalConsume);
			outState.putBoolean(INSTANCE_IS_PAUSED, mIsPaused);
			UserConfig.saveInstanceState(outState);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mAMapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mAMapView.onPause();
	}

	@Override
	protected void onStart() {
		super.onStart();
		refreshRunningUI();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Both message kinds are removed so neither the clock nor the countdown runs while the
		// activity is stopped.
		mRefreshHandler.removeMessages(MSG_ID_REFRESH);
		mRefreshHandler.removeMessages(MSG_ID_COUNT_DOWN);
	}

	@Override
	protected void onDestroy() {
		// Location updates are removed first; mAMapView is then nulled, which getTrackBitmap
		// checks before drawing.
		stopLocation();
		mAMapView.onDestroy();
		mAMapView = null;
		if (mLoadTrackBitmapTask != null) {
			mLoadTrackBitmapTask.cancel(true);
		}
		super.onDestroy();
	}

	// start GPS location
	private void initLocation() {
		mLocationManagerProxy = LocationManagerProxy.getInstance(this);
		// Requests updates from the "lbs" provider with a minimum interval of 2 * 1000 ms and a
		// minimum distance of 2, with this activity as the listener.
		mLocationManagerProxy.requestLocationData("lbs", 2 * 1000, 2, this);
		mLocationManagerProxy.setGpsEnable(true);
	}

	// stop GPS location
	private void stopLocation() {
		// Guarded so a second call only sets the proxy to null again.
		if (mLocationManagerProxy != null) {
			mLocationManagerProxy.removeUpdates(this);
		}
		mLocationManagerProxy = null;
	}

	/**
	 * Only the AMapLocation overload does any work.
	 */
	@Override
	public void onLocationChanged(Location location) {
	}

	// fade out the locating layer after GPS found, then start count down
	private void animateHideLocatingLayer() {
		// A 200 ms fade of the locating layer, after which the countdown starts.
		Animator dimOutAni = ObjectAnimator.ofFloat(mLocatingView, "alpha", 1.0f, 0.0f);
		dimOutAni.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				startCountDown();
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}
		});
		dimOutAni.setDuration(200);
		dimOutAni.start();
	}

	/**
	 * Resets the count to 3 so the countdown always begins with the first image.
	 */
	private void startCountDown() {
		mLocatingView.setVisibility(View.GONE);
		mStartCountDown = 3;
		countDown();
	}

	/**
	 * Shows the image for the current value, decrements it and schedules the next step 2000 ms
	 * later. Trace: 3, 2, 1, 0, then -1 reaches default, so running starts about 8 s after the
	 * first call.
	 */
	private void countDown() {
		switch (mStartCountDown) {
		case 3:
			mCountDownNumber.setImageResource(R.drawable.countdown_3);
			break;
		case 2:
			mCountDownNumber.setImageResource(R.drawable.countdown_2);
			break;
		case 1:
			mCountDownNumber.setImageResource(R.drawable.countdown_1);
			break;
		case 0:
			mCountDownNumber.setImageResource(R.drawable.countdown_0);
			break;
		default:
			runningStart();
			return;
		}
		mStartCountDown--;
		mRefreshHandler.sendEmptyMessageDelayed(MSG_ID_COUNT_DOWN, 2000);
	}

	private void runningStart() {
		// Reached either from the countdown or from the start-now button, so any pending countdown
		// step is removed.
		mRefreshHandler.removeMessages(MSG_ID_COUNT_DOWN);
		// The countdown layer must be hidden before refreshRunningUI, because that check is what
		// stamps mRunningStartTime before the record is written.
		mCountDownView.setVisibility(View.GONE);
		// initidalize related data
		refreshRunningUI();
		// intidalize running record database item
		new AddOrUpdateRunningRecordTask(getApplicationContext(), getRecordDataForSaving()).execute();
	}

	// amap GPS located callback
	@Override
	public void onLocationChanged(AMapLocation amapLocation) {
		// An error code of 0 means the fix succeeded; anything else, or a null location, takes the
		// lost-signal branch below.
		if (amapLocation != null && amapLocation.getAMapException().getErrorCode() == 0) {
			// Only the first successful fix triggers the fade and the countdown.
			if (!mIsGPSFound) {
				mIsGPSFound = true;
				animateHideLocatingLayer();
			}
			// modify GPS signal indicator
			mGpsSignalView.setImageResource(R.drawable.gps_found);
			mGpsSignalView.setVisibility(View.GONE);
			// calculate distance and callorie consume
			double geoLat = amapLocation.getLatitude();
			double geoLng = amapLocation.getLongitude();
			LatLng thisLocation = new LatLng(geoLat, geoLng);
			// While the countdown layer is visible only the last position is tracked, so the run
			// starts from the latest countdown fix with no distance added.
			if (mCountDownView.getVisibility() != View.GONE) {
				mLastLocation = thisLocation;
				mLastLocationMillis = System.currentTimeMillis();
				return;
			}
			// acquire speed at this location
			float speed = 0;
			// For the gps provider the speed comes from getSpeed in metres per second times 60 /
			// 1000; e.g. 3 m/s gives 0.18.
			if (amapLocation.getProvider().equalsIgnoreCase("gps")) {
				speed = amapLocation.getSpeed() * 60 / 1000;
			} else {
				// For other providers, once records exist, a fix with accuracy above 5 is dropped
				// entirely, including the milestone check; otherwise it reuses the last record's
				// speed. With no records yet the speed stays 0.
				if (mGPSRecords.size() != 0) {
					// check GPS signal, if signal strength(come from accuracy) is too weak then don't record
					if (amapLocation.getAccuracy() > 5) {
						return;
					} else {
						// acquire last speed
						speed = mGPSRecords.get(mGPSRecords.size() - 1).getSpeed();
					}
				}
			}
			// calculate distance
			if (mLastLocation != null && !mIsPaused) {
				mDistance += AMapUtils.calculateLineDistance(thisLocation, mLastLocation) / 1000;
			}
			// calculate caloryConsume
			if (mLastLocationMillis != 0 && !mIsPaused && UserConfig.getUserData() != null) {
				mCalConsume += RunningUtils.getCalConsume(UserConfig.getUserData().getWeight(), System.currentTimeMillis() - mLastLocationMillis, speed);
			}
			// set current location info as last location info
			mLastLocation = thisLocation;
			mLastLocationMillis = System.currentTimeMillis();
			// set up data for this GPS record
			if (!mIsPaused) {
				GPSRecordData gpsData = new GPSRecordData();
				gpsData.setAddingId(UiConfig.getLoginId());
				gpsData.setRunningStartTime(mRunningStartTime);
				gpsData.setSegmentStartTime(mSegmentStartTime);
				gpsData.setSpeed(speed);
				gpsData.setRecordTime(System.currentTimeMillis());
				gpsData.setGPSLocation(geoLat, geoLng);
				// add to GPSRecord array
				ArrayList<GPSRecordData> gPSDatas = new ArrayList<GPSRecordData>();
				gPSDatas.add(gpsData);
				mGPSRecords.add(gpsData);
				new AddOrUpdateGPSRecordTask(getApplicationContext(), gPSDatas).execute();
			}
			// refresh UI
			updateGPSRecordUI();
		} else if (amapLocation == null || amapLocation.getAMapException().getErrorCode() != 0) {
			// set GPS indicator
			mGpsSignalView.setVisibility(View.VISIBLE);
			mGpsSignalView.setImageResource(R.drawable.gps_lost);
		}
		// toast
		displayMileStoneIndicationToastIfNeeded();
	}

	// display new record hint toast in needed
	private void displayMileStoneIndicationToastIfNeeded() {
		// The broken check compares mDistance with getMilestoneOnetimeDistance, while the nearness
		// checks compare the ratio-scaled distance with the unit number. With ratio 1 and a 5-unit
		// milestone: 3.1 + 2 > 5 gives the distance toast, 4.1 + 1 > 5 gives the remaining toast,
		// 4.6 + 0.5 > 5 gives another, and more than 5 gives the broken toast.
		if (!mIsDistanceMileStoneBroken && UserConfig.getUserData() != null) {
			float displayedDistance = mDistance * UserConfig.getUserData().getDistanceRatio();
			if (mDistance > UserConfig.getUserData().getMilestoneOnetimeDistance()) {
				// new record got!
				mIsDistanceMileStoneBroken = true;
				mIsDistanceMileStoneIndicationDisplayed2 = true;
				mIsDistanceMileStoneIndicationDisplayed1 = true;
				mIsDistanceMileStoneClosed = true;
				ToastUtils.showMileStoneToast(getApplicationContext(), getResources().getString(R.string.broken_record_indication), null, Toast.LENGTH_SHORT, getResources()
						.getColor(R.color.new_record_toast_bg_color));
			} else if (!mIsDistanceMileStoneIndicationDisplayed2 && displayedDistance + THRESHOLD_MILESTONE_INDICATION_2 > UserConfig.getUserData()
					.getMilestoneOnetimeDistanceUnitNumber()) {
				// near to break record
				mIsDistanceMileStoneIndicationDisplayed2 = true;
				mIsDistanceMileStoneIndicationDisplayed1 = true;
				mIsDistanceMileStoneClosed = true;
				// The remaining distance is rounded to one decimal; e.g. 5 - 4.13 = 0.87,
				// round(8.7) = 9, shown as 0.9.
				float recordBrokenRemaining = Math.round((UserConfig.getUserData().getMilestoneOnetimeDistance() - mDistance) * 10) / 10.0f;
				ToastUtils.showMileStoneToast(getApplicationContext(), getResources().getString(R.string.break_record_indication), Float.toString(recordBrokenRemaining)
						+ UserConfig.getUserData().getDistanceUnitString(getApplicationContext()), Toast.LENGTH_SHORT, getResources().getColor(R.color.theme_accent_color));
			} else if (!mIsDistanceMileStoneIndicationDisplayed1 && displayedDistance + THRESHOLD_MILESTONE_INDICATION_1 > UserConfig.getUserData()
					.getMilestoneOnetimeDistanceUnitNumber()) {
				// within 1 distance unit of breaking record
				mIsDistanceMileStoneIndicationDisplayed1 = true;
				mIsDistanceMileStoneClosed = true;
				float recordBrokenRemaining = Math.round((UserConfig.getUserData().getMilestoneOnetimeDistance() - mDistance) * 10) / 10.0f;
				ToastUtils.showMileStoneToast(getApplicationContext(), getResources().getString(R.string.break_record_indication), Float.toString(recordBrokenRemaining)
						+ UserConfig.getUserData().getDistanceUnitString(getApplicationContext()), Toast.LENGTH_SHORT, getResources().getColor(R.color.theme_accent_color));
			} else if (!mIsDistanceMileStoneClosed && displayedDistance + THRESHOLD_MILESTONE_CLOSED > UserConfig.getUserData().getMilestoneOnetimeDistanceUnitNumber()) {
				// within 2 distance units of breaking record
				mIsDistanceMileStoneClosed = true;
				ToastUtils.showMileStoneToast(
						getApplicationContext(),
						getResources().getString(R.string.one_time_distance),
						Float.toString(UserConfig.getUserData().getMilestoneOnetimeDistanceUnitNumber())
								+ UserConfig.getUserData().getDistanceUnitString(getApplicationContext()), Toast.LENGTH_SHORT, getResources().getColor(R.color.theme_accent_color));
			}
		}
	}

	// update current running status in UI
	private void updateGPSRecordUI() {
		// User data is needed for the distance ratio and the unit string, so nothing is updated
		// without it.
		if (UserConfig.getUserData() != null) {
			// update distance
			float displayDistance = Math.round(mDistance * UserConfig.getUserData().getDistanceRatio() * 10) / 10.0f;// one decimal
			mDistanceText.setText(Float.toString(displayDistance));
			// update calorie consume
			int displayCal = Math.round(mCalConsume);
			// A rounded value of 0 shows "--" in place of a number.
			if (displayCal > 0) {
				mCalConsumeText.setText(Integer.toString(displayCal) + " " + getResources().getString(R.string.calorie_short));
			} else
				mCalConsumeText.setText("-- " + getResources().getString(R.string.calorie_short));
			// update speed
			float currentSpeed = 0;
			if (mGPSRecords.size() > 0) {
				currentSpeed = mGPSRecords.get(mGPSRecords.size() - 1).getSpeed();
			}
			mSpeedText.setText(RunningUtils.getSpeedString(this, currentSpeed));
			// update map view
			// distance unit
			mDistanceUnit.setText(UserConfig.getUserData().getDistanceUnitString(this));
			// draw track and camera position change
			if (mGPSRecords.size() > 0) {
				// set LatLonBounds
				LatLngBounds.Builder trackBoundsBuilder = new LatLngBounds.Builder();
				// acquire Builder of track bounds with max and min speeds
				for (GPSRecordData gpsData : mGPSRecords) {
					LatLng thisLatLng = new LatLng(gpsData.getGPSLat(), gpsData.getGPSLng());
					float speed = gpsData.getSpeed();
					if (speed > mMaxSpeed) {
						mMaxSpeed = speed;
					}
					if (speed < mMinSpeed && speed > 0) {
						mMinSpeed = speed;
					}
					{
						trackBoundsBuilder.include(thisLatLng);
					}
				}
				// add current position to the bounds
				trackBoundsBuilder.include(mLastLocation);
				mAMap.moveCamera(CameraUpdateFactory.newLatLngBounds(trackBoundsBuilder.build(), getResources().getDimensionPixelSize(R.dimen.map_track_padding)));
				// The render is started after the camera move.
				refreshMapOverlay();
			}
		}
	}

	private void refreshMapOverlay() {
		// Skipped while the map view has no size yet, since the track bitmap is sized to the map.
		if (mAMapView.getWidth() != 0 && mAMapView.getHeight() != 0) {
			if (mLoadTrackBitmapTask != null) {
				mLoadTrackBitmapTask.cancel(true);
			}

			mLoadTrackBitmapTask = new LoadTrackBitmapTask(mAMapView.getWidth(), mAMapView.getHeight());
			mLoadTrackBitmapTask.execute();
		}
	}

	// refresh track image
	private void refreshTrack(Bitmap trackBitmap) {
		// A null result, from a zero size, a destroyed map or a missing projection, keeps the
		// previous overlay.
		if (trackBitmap != null) {
			Bitmap addtrackBitmap = Bitmap.createBitmap(trackBitmap);
			// remove formal track overlay
			if (mTrackOverlay != null) {
				// clear removes every overlay and marker, which is why the task's onPostExecute
				// re-adds the photo pins and the badge afterwards.
				mAMap.clear();
			}
			// The bitmap was drawn in screen coordinates of the current projection, so it is
			// stretched over the visible region's bounds and anchored at its centre.
			mTrackOverlay = mAMap.addGroundOverlay(new GroundOverlayOptions().anchor(0.5f, 0.5f).image(BitmapDescriptorFactory.fromBitmap(addtrackBitmap))
					.positionFromBounds(mAMap.getProjection().getVisibleRegion().latLngBounds));
		}
	}

	private void refreshPhotoMarker() {
		// remove photo marker
		List<Marker> markers = mAMap.getMapScreenMarkers();
		// Every on-screen marker except the user badge is removed before the pins are rebuilt.
		for (Marker marker : markers) {
			// the map hands out new Marker objects, so the badge is told apart by equals
			if (!marker.equals(mUserBadgeMarker)) {
				marker.remove();
			}
		}
		// add new photo pin marker
		for (CaptureData capturePhoto : mCapturePhotos) {
			// Photos whose pin bitmap has not loaded yet are skipped; their load listener calls
			// this again later.
			if (capturePhoto.getPinBitmap() != null) {
				Bitmap pinBitmap = Bitmap.createBitmap(capturePhoto.getPinBitmap());
				// Anchored at the bottom centre so the tip of the pin sits on the capture
				// location.
				mAMap.addMarker(new MarkerOptions().anchor(0.5f, 1.0f).position(capturePhoto.getCaptureLocation()).icon(BitmapDescriptorFactory.fromBitmap(pinBitmap)).draggable(false));
			}
		}
	}

	// refresh user current location
	private void refreshUserBadgeMarker() {
		if (mUserBadgeBitmap != null) {
			if (mUserBadgeMarker != null) {
				mUserBadgeMarker.remove();
			}
			Bitmap userBadgeBitmap = Bitmap.createBitmap(mUserBadgeBitmap);
			// Centred on the latest fix position.
			mUserBadgeMarker = mAMap
					.addMarker(new MarkerOptions().anchor(0.5f, 0.5f).position(mLastLocation).icon(BitmapDescriptorFactory.fromBitmap(userBadgeBitmap)).draggable(false));
		}
	}

	/**
	 * Renders the track into a bitmap off the main thread and applies it to the map in
	 * onPostExecute.
	 */
	private class LoadTrackBitmapTask extends AsyncTask<Void, Void, Bitmap> {
		private int mapWidth;
		private int mapHeight;
		// A copy taken on the main thread, where new fixes are added, for the drawing thread.
		private ArrayList<GPSRecordData> gpsRecords;

		public LoadTrackBitmapTask(int width, int height) {
			super();
			mapWidth = width;
			mapHeight = height;
			gpsRecords = new ArrayList<GPSRecordData>(mGPSRecords);
		}

		@Override
		protected void onPreExecute() {
			// Gestures are disabled while rendering so the map cannot move between reading the
			// projection and placing the overlay over the visible region.
			mAMap.getUiSettings().setAllGesturesEnabled(false);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// The overlay goes first because refreshTrack may clear the map; the pins and the
			// badge are added after it.
			mAMap.getUiSettings().setAllGesturesEnabled(true);
			refreshTrack(result);
			refreshPhotoMarker();
			refreshUserBadgeMarker();
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			return getTrackBitmap(mapWidth, mapHeight);
		}

		// get track bitmap of current location based on @code GPSRecordData list
		private Bitmap getTrackBitmap(int width, int height) {
			Bitmap shadowBitmap = null;
			// Returns null when the size is zero or the map view has been destroyed.
			if (width != 0 && height != 0 && mAMapView != null) {
				Bitmap trackBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				Canvas trackCanvas = new Canvas(trackBitmap);
				Point thisPoint = new Point();
				{// draw base path
					Point startPoint = null;
					Path trackPath = new Path();
					Projection mapProjection = mAMap.getProjection();
					if (mapProjection != null) {
						// set track path paint color
						int strokeWidth = getResources().getDimensionPixelSize(R.dimen.map_track_width);
						mTrackPaint.setStrokeWidth(strokeWidth);
						mTrackPaint.setStyle(Paint.Style.STROKE);
						mTrackPaint.setShader(null);
						mTrackPaint.setStrokeCap(Paint.Cap.ROUND);
						mTrackPaint.setStrokeJoin(Paint.Join.ROUND);
						mTrackPaint.setXfermode(null);
						// The base path uses the speed color at the middle of the recorded range.
						int strokeColor = RunningUtils.getSpeedColor((mMaxSpeed + mMinSpeed) / 2, 0, mMaxSpeed, mMinSpeed);
						mTrackPaint.setColor(strokeColor);
						// set path and draw
						for (int i = 0; i < gpsRecords.size(); i++) {
							GPSRecordData gpsData = gpsRecords.get(i);
							LatLng thisLatLng = new LatLng(gpsData.getGPSLat(), gpsData.getGPSLng());
							thisPoint = mapProjection.toScreenLocation(thisLatLng);
							if (i > 0) {
								// A change in segment start between neighbouring records, meaning
								// a pause and resume, ends the current path and starts a new
								// subpath with no joining line; e.g. starts A, A, B draw one line
								// and begin afresh at the third point.
								if (gpsData.getSegmentStartTime() != gpsRecords.get(i - 1).getSegmentStartTime()) {
									trackCanvas.drawPath(trackPath, mTrackPaint);
									trackPath.reset();
									trackPath.moveTo(thisPoint.x, thisPoint.y);
								} else {
									trackPath.lineTo(thisPoint.x, thisPoint.y);
								}
							} else {
								// The first point is kept for the start icon.
								startPoint = thisPoint;
								trackPath.moveTo(thisPoint.x, thisPoint.y);
							}
						}
						// draw paths
						trackCanvas.drawPath(trackPath, mTrackPaint);
						// draw points using speed value as color
						int lastColor = 0;
						// The second pass puts a glow at each point: a radial gradient of the
						// point's speed color from alpha 30 to 0 over 3 * strokeWidth, with
						// SRC_ATOP so it only tints pixels the path already covers.
						for (int i = 0; i < gpsRecords.size(); i++) {
							GPSRecordData gpsData = gpsRecords.get(i);
							LatLng thisLatLng = new LatLng(gpsData.getGPSLat(), gpsData.getGPSLng());
							thisPoint = mapProjection.toScreenLocation(thisLatLng);
							float thisSpeed = gpsData.getSpeed();
							// The previous point's color is passed along to getSpeedColor.
							int thisColor = RunningUtils.getSpeedColor(thisSpeed, lastColor, mMaxSpeed, mMinSpeed);
							lastColor = thisColor;
							// set point path paint color
							mTrackPaint.setStrokeWidth(0);
							mTrackPaint.setStyle(Paint.Style.FILL);
							mTrackPaint.setColor(thisColor);
							mTrackPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
							// decorate color shader object
							int fromColor = Color.argb(30, Color.red(thisColor), Color.green(thisColor), Color.blue(thisColor));
							int toColor = Color.argb(0, Color.red(thisColor), Color.green(thisColor), Color.blue(thisColor));
							Shader pointShader = new RadialGradient(thisPoint.x, thisPoint.y, 3 * strokeWidth, new int[] { fromColor, toColor }, null, Shader.TileMode.CLAMP);
							mTrackPaint.setShader(pointShader);
							trackCanvas.drawCircle(thisPoint.x, thisPoint.y, 3 * strokeWidth, mTrackPaint);
						}
						// The start icon is drawn centred on the first point after the shadow
						// pass, on top of it.
						shadowBitmap = ImageUtils.getBitmapWithShadow(trackBitmap);
						Canvas shadowCanvas = new Canvas(shadowBitmap);
						if (startPoint != null && mStartPointBitmap != null)
							shadowCanvas.drawBitmap(mStartPointBitmap, startPoint.x - mStartPointBitmap.getWidth() / 2, startPoint.y - mStartPointBitmap.getHeight() / 2, null);
					}
				}
			}
			return shadowBitmap;
		}
	}

	private OnClickListener mOnCancelButtonClicked = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Used by both the locating and the countdown cancel buttons.
			saveRecordAndOpen();
		}
	};

	private OnClickListener mOnCaptureButtonClicked = new OnClickListener() {
		@Override
		public void onClick(View v) {
			ImageUtils.captureImage(RunningActivity.this, REQUEST_CODE_CAPTURE);
		}
	};

	/**
	 * Resuming opens a new segment; pausing adds the open segment to the sum. E.g. a segment
	 * opened at 60000 ms and paused at 180000 ms adds 120000 ms. The new segment start also splits
	 * the drawn track.
	 */
	private OnClickListener mOnPauseButtonClicked = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mIsPaused) {
				mIsPaused = false;
				mSegmentStartTime = System.currentTimeMillis();
				mPauseButton.setImageResource(R.drawable.pause);
			} else {
				mIsPaused = true;
				mSumSegmentsTime += (System.currentTimeMillis() - mSegmentStartTime);
				mPauseButton.setImageResource(R.drawable.start);
			}
		}
	};

	private ImageButton.OnClickListener mTabClickListener = new ImageButton.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v == mParameterTab) {
				mParameterTab.setSelected(true);
				mMapTab.setSelected(false);
				mRunningDetailsViewPager.setCurrentItem(0);
			} else if (v == mMapTab) {
				// Opening the map tab clears the new-photo badge.
				mNewPhotoBadge.setVisibility(View.GONE);
				mParameterTab.setSelected(false);
				mMapTab.setSelected(true);
				mRunningDetailsViewPager.setCurrentItem(1);
			}
		}
	};

	private OnClickListener mOnCountDownStartClicked = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Skips whatever remains of the countdown.
			runningStart();
		}
	};

	private StopProgressView.ProgressListener mStopProgressListener = new StopProgressView.ProgressListener() {
		@Override
		public void onProgressFinished() {
			// Reached when the stop button is held until the progress completes.
			saveRecordAndOpen();
		}

		@Override
		public void onProgressCanceled() {
			mStopProgressView.setVisibility(View.GONE);
		}
	};

	private CapturePhotoLoadListener mCapturePhotoLoadListener = new CapturePhotoLoadListener() {
		@Override
		public void onPhotoLoaded(Bitmap loadedBitmap) {
			// Photos that finish loading after finish has begun do not touch the map.
			if (!isFinishing())
				refreshPhotoMarker();
		}
	};

	@SuppressLint("ClickableViewAccessibility")
	private OnTouchListener mStopButtonTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// A press shows and starts the stop progress and a release stops it; returning false
			// lets the button handle the event as well.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				mStopProgressView.stopProgress();
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				mStopProgressView.setVisibility(View.VISIBLE);
				mStopProgressView.startProgress();
			}
			return false;
		}
	};

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	/**
	 * Created with the activity, so both message kinds run on the main thread alongside the UI
	 * code they change.
	 */
	private Handler mRefreshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_ID_REFRESH:
				refreshRunningUI();
				break;
			case MSG_ID_COUNT_DOWN:
				countDown();
				break;
			}
		}
	};

	private LockStatusChangeListener mLockStatusChangeListener = new LockStatusChangeListener() {

		@Override
		public void onLockStatusChanged(int lockStatus) {
			// Locking disables the readouts, the stop and pause buttons and both tabs together;
			// unlocking re-enables the same set.
			if (lockStatus == SlideUnlocker.STATUS_LOCKED) {
				mDurationText.setEnabled(false);
				mDistanceText.setEnabled(false);
				mCalConsumeText.setEnabled(false);
				mSpeedText.setEnabled(false);
				mStopButton.setEnabled(false);
				mPauseButton.setEnabled(false);
				mParameterTab.setEnabled(false);
				mMapTab.setEnabled(false);
				mCalSpeedBorderViewCenter.setEnabled(false);
			} else {
				mDurationText.setEnabled(true);
				mDistanceText.setEnabled(true);
				mCalConsumeText.setEnabled(true);
				mSpeedText.setEnabled(true);
				mStopButton.setEnabled(true);
				mPauseButton.setEnabled(true);
				mParameterTab.setEnabled(true);
				mMapTab.setEnabled(true);
				mCalSpeedBorderViewCenter.setEnabled(true);
			}
		}
	};

	private class RunningDetailsPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			// Two fixed pages: 0 is the parameter view and 1 is the map view.
			return 2;
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			return view == obj;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View detailsView;
			// The page views were already added in onCreate, so each is added only when its id is
			// not found in the container.
			if (position == 0) {
				detailsView = mParameterView;
				if (container.findViewById(R.id.running_parameter_view) == null)
					container.addView(detailsView, 0);
			} else {
				detailsView = mAMapView;
				if (container.findViewById(R.id.running_amap_view) == null)
					container.addView(detailsView, 1);
			}
			return detailsView;
		}

		/**
		 * Nothing is removed, so both pages stay attached for the life of the activity.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
		}

	}
}
