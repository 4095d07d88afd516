/*
 * Shows the details of one stored run: the start time in the intent selects the record, and
 * background tasks load the run summary, its GPS points and the user's avatar. The summary fills
 * the text views; the GPS points feed the speed chart, the camera bounds, the speed colour range
 * and the capture-photo pins. Once the map has a size, the camera is fitted to the track.
 * LoadTrackBitmapTask then draws the track in the current screen coordinates and lays the result
 * over the map as a ground overlay. Moving the chart cursor sets mCursorLocatedTime and moves the
 * avatar badge marker to the matching GPS point.
 */
package com.zalverex.run.record;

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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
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
import com.zalverex.run.data.CaptureData;
import com.zalverex.run.data.GPSRecordData;
import com.zalverex.run.data.GetRunningInfoAsyncTask;
import com.zalverex.run.data.LoadMaskedBitmapAsyncTask;
import com.zalverex.run.data.RunningRecordData;
import com.zalverex.run.data.UserData;
import com.zalverex.run.settings.UiConfig;
import com.zalverex.run.settings.UserConfig;
import com.zalverex.run.share.ShareActivity;
import com.zalverex.run.utils.ImageUtils;
import com.zalverex.run.utils.RunningUtils;
import com.zalverex.run.view.GPSDataChartView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RecordDetailAmapActivity extends AppCompatActivity {

	/**
	 * The run's start time identifies the record; a missing extra reads as 0, and onCreate then
	 * calls finish().
	 */
	public static final String EXTRA_RECORD_TIME = "record_start_time";
	public static final String EXTRA_IS_NEW_DISTANCE_RECORD = "is_new_distance_record";
	private Toolbar mTitleToolbar;
	private AMap mAMap;
	private MapView mAMapView;
	private Bitmap mStartPointBitmap;
	private Bitmap mEndPointBitmap;
	private TextView mDistanceTextView;
	private TextView mCalTextView;
	private TextView mSpeedTextView;
	private TextView mDateTextView;
	private TextView mDurationTextView;
	private ImageView mCalIcon;
	private ImageView mSpeedIcon;
	private GPSDataChartView mGPSDataChartView;
	private Marker mUserBadgeMarker;
	private Bitmap mUserBadgeBitmap;
	/**
	 * Time chosen on the chart cursor; the badge sits on the first GPS record whose time is
	 * strictly later than this, so the starting value 0 places it at the first record with a
	 * positive time.
	 */
	private long mCursorLocatedTime = 0;

	private RunningRecordData mRunningData;
	private LoadTrackBitmapTask mLoadTrackBitmapTask = null;
	private GroundOverlay mTrackOverlay = null;

	/**
	 * Float.MIN_VALUE is the smallest positive float, so the first positive speed replaces it; the
	 * minimum below only ever takes speeds above zero.
	 */
	private float mMaxSpeed = Float.MIN_VALUE;
	private float mMinSpeed = Float.MAX_VALUE;

	/**
	 * Shared by every drawing pass, so getTrackBitmap resets stroke, style, shader and xfermode
	 * first; the point loop leaves FILL, a gradient shader and SRC_ATOP behind.
	 */
	private Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG
			| Paint.FILTER_BITMAP_FLAG);

	private ArrayList<GPSRecordData> mGPSRecords = new ArrayList<GPSRecordData>();
	private ArrayList<CaptureData> mCapturePhotos = new ArrayList<CaptureData>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// restore user configuration from save instance
			UserConfig.restoreInstanceState(savedInstanceState);
		}
		
		Intent intent = getIntent();
		final long startRunningTime = intent.getLongExtra(EXTRA_RECORD_TIME, 0);
		
		// finish() only asks for the activity to close; the rest of onCreate still runs with a
		// start time of 0.
		if (startRunningTime == 0) {
			finish();
		}

		setContentView(R.layout.running_record_detail_amap_activity);

		mTitleToolbar = (Toolbar) findViewById(R.id.record_title);
		mTitleToolbar.setTitle(getResources().getString(
				R.string.record_details));
		mTitleToolbar.setOnMenuItemClickListener(mToolbarItemClick);
		mTitleToolbar.inflateMenu(R.menu.share_items);
		mTitleToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RecordDetailAmapActivity.this.finish();
			}
		});

		mAMapView = (MapView) findViewById(R.id.amap_view);
		// The map view needs the activity lifecycle forwarded to it: here, and in
		// onSaveInstanceState, onResume, onPause and onDestroy below.
		mAMapView.onCreate(savedInstanceState);
		mAMap = mAMapView.getMap();
		mAMap.getUiSettings().setZoomControlsEnabled(false);
		// Any marker with a non-empty snippet opens as a photo; the badge marker is added without
		// a snippet.
		mAMap.setOnMarkerClickListener(mOnPhotoMarkerClick);

		mStartPointBitmap = ((BitmapDrawable) getResources().getDrawable(
				R.drawable.track_start)).getBitmap();
		mEndPointBitmap = ((BitmapDrawable) getResources().getDrawable(
				R.drawable.track_end)).getBitmap();
		Bitmap badgeMaskBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.user_badge_mask_small)).getBitmap();
		Uri iconUri = Uri.fromFile(new File(getFilesDir(), "/UserAvater.png"));
		LoadMaskedBitmapAsyncTask loadUserAvatarTask = new LoadMaskedBitmapAsyncTask(this, iconUri, badgeMaskBitmap){

			@Override
			protected void onPostExecute(Bitmap iconBitmap) {
				super.onPostExecute(iconBitmap);
				
				// The resource bitmap is copied to a mutable ARGB_8888 bitmap because a Canvas can
				// only draw into a mutable one.
				Bitmap badgeBitmap = ((BitmapDrawable) RecordDetailAmapActivity.this.getResources().getDrawable(R.drawable.user_badge_mask_small)).getBitmap()
						.copy(Bitmap.Config.ARGB_8888, true);
				Canvas badgeCanvas = new Canvas(badgeBitmap);
				
				Bitmap scaledIcon = ImageUtils.resizeBitmapByScale(iconBitmap, 0.86f, true);
				// The avatar, scaled by the factor 0.86, is centred on the badge: a 100 px badge
				// with an 86 px icon gives an offset of (100 - 86) / 2 = 7.
				badgeCanvas.drawBitmap(scaledIcon, (badgeBitmap.getWidth() - scaledIcon.getWidth()) / 2, 
						(badgeBitmap.getHeight() - scaledIcon.getHeight()) / 2, null);
				
				mUserBadgeBitmap = badgeBitmap;
				// This returns early while the track overlay does not exist yet; the track task
				// calls it again when it finishes, so the avatar and track can arrive in either
				// order.
				refreshUserBadgeMarker();
			}
		};
		
		loadUserAvatarTask.execute();

		mDistanceTextView = (TextView) findViewById(R.id.record_distance);
		mCalTextView = (TextView) findViewById(R.id.record_cal);
		mSpeedTextView = (TextView) findViewById(R.id.record_speed);
		mDateTextView = (TextView) findViewById(R.id.record_date);
		mDurationTextView = (TextView) findViewById(R.id.record_duration);

		mGPSDataChartView = (GPSDataChartView) findViewById(R.id.gps_data_chart);

		int barIconPressed = getResources().getColor(R.color.white);

		mCalIcon = (ImageView) findViewById(R.id.cal_icon);
		mCalIcon.setColorFilter(barIconPressed, PorterDuff.Mode.SRC_IN);

		mSpeedIcon = (ImageView) findViewById(R.id.speed_icon);
		mSpeedIcon.setColorFilter(barIconPressed, PorterDuff.Mode.SRC_IN);

		GetRunningInfoAsyncTask getRunningInfoAsyncTask = new GetRunningInfoAsyncTask(
				this, startRunningTime,
				UiConfig.getLoginId()) {
			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				// The map view is null once the screen is destroyed.
				if (result && mAMapView != null) {
					// The summary is set before the GPS data; the share menu stays inactive until
					// mRunningData is filled here.
					setRunningRecordData(getRunningRecordData());
					setGPSRecordData(getGPSRecordData());
				}
			}
		};

		getRunningInfoAsyncTask.execute();
		
		boolean newRecordFlag = intent.getBooleanExtra(EXTRA_IS_NEW_DISTANCE_RECORD, false);
		if (newRecordFlag) {
			if (UserConfig.getUserData() != null) {
				//show message for new record
				float displayDistance = Math.round(UserConfig.getUserData().getMilestoneOnetimeDistance() * 
						UserConfig.getUserData().getDistanceRatio() * 
						100f) / 100f;
				
				String mileStoneString;
				// Values below 10 get a leading zero, e.g. 5.25 becomes "05.25". Values of 100 and
				// above drop to one decimal, e.g. 123.45 becomes 123.5.
				if (displayDistance < 10) {
					mileStoneString = "0" + Float.toString(displayDistance);
				}
				else if (displayDistance >= 100) {
					mileStoneString = Float.toString(Math.round(displayDistance * 10) / 10f);
				}
				else {
					mileStoneString = Float.toString(displayDistance);
				}
				
				Intent newRecordIntent = new Intent(getApplicationContext(), NewRecordDialogActivity.class);
				newRecordIntent.putExtra(NewRecordDialogActivity.EXTRA_MILESTONE_TEXT, mileStoneString);
				newRecordIntent.putExtra(NewRecordDialogActivity.EXTRA_MILESTONE_UNIT, UserConfig.getUserData().getDistanceUnitString(this));
				startActivity(newRecordIntent);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Map state is saved together with the user configuration, which onCreate restores from
		// the same bundle.
		mAMapView.onSaveInstanceState(outState);

		// store configuration data
		UserConfig.saveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mAMapView.onDestroy();
		// A null map view marks the screen as destroyed; the info task's callback and
		// getTrackBitmap both check for it.
		mAMapView = null;

		if (mLoadTrackBitmapTask != null) {
			mLoadTrackBitmapTask.cancel(true);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		mAMapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		mAMapView.onPause();
	}

	private void setRunningRecordData(RunningRecordData data) {
		if (data != null) {
			mRunningData = data;

			UserData userData = UserConfig.getUserData();
			if (userData == null) {
				finish();
			}
			else
			{
				// One decimal after the unit ratio is applied: e.g. 5.234 becomes 52.34, then 52,
				// then 5.2.
				float displayDistance = (Math.round(mRunningData.getDistance()
						* userData.getDistanceRatio() * 10f) / 10f);
				String distanceUnit = userData.getDistanceUnitString(this);
				mDistanceTextView.setText(Float.toString(displayDistance)
						+ distanceUnit);

				int cal = Math.round(mRunningData.getCalorieConsume());

				mCalTextView.setText(Integer.toString(cal)
						+ getResources().getString(R.string.calorie_short));

				// Distance times 60000 divided by the duration, e.g. 3000 and 900000 give 200;
				// being float division, a zero duration gives Infinity or NaN rather than an
				// exception.
				float speed = mRunningData.getDistance() * 60000f
						/ mRunningData.getRunningDuration();
				mSpeedTextView
						.setText(RunningUtils.getSpeedString(this, speed));

				// The cast assumes the locale's long date format is a SimpleDateFormat; only its
				// pattern is used, through Android's DateFormat.format.
				SimpleDateFormat sdf = (SimpleDateFormat) DateFormat
						.getLongDateFormat(this);

				String dateFormat = sdf.toPattern();
				Date runningDate = new Date(mRunningData.getRunningStartTime());

				mDateTextView.setText(DateFormat.format(dateFormat, runningDate)
						.toString());

				mDurationTextView.setText(RunningUtils.getDurationString(this,
						mRunningData.getRunningDuration()));

			}
		}
	}

	private void setGPSRecordData(ArrayList<GPSRecordData> gpsDatas) {
		mGPSRecords = gpsDatas;
		mGPSDataChartView.setData(mGPSRecords);
		mGPSDataChartView.setOnCursorMoveListener(mCursorMoveListener);

		LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
		// A single pass collects the camera bounds and the speed range, and starts loading each
		// capture photo.
		for (GPSRecordData gpsData : mGPSRecords) {
			LatLng thisLatLng = new LatLng(gpsData.getGPSLat(), gpsData
					.getGPSLng());
			float speed = gpsData.getSpeed();
			if (speed > mMaxSpeed) {
				mMaxSpeed = speed;
			}
			if (speed < mMinSpeed && speed > 0) {
				mMinSpeed = speed;
			}
			boundsBuilder.include(thisLatLng);
			
			if (gpsData.getCapturePhoto() != null) {
				// Each photo loads asynchronously; whenever one finishes, the listener rebuilds
				// all photo pins.
				CaptureData captureData = new CaptureData(this);
				captureData.setOnPhotoLoadListener(mCapturePhotoLoadListener);
				captureData.setCaptureLocation(thisLatLng);
				captureData.loadCaptureBitmap(gpsData.getCapturePhoto());
				mCapturePhotos.add(captureData);
			}
		}
		//init bounds
		final LatLngBounds trackBounds = boundsBuilder.build();
		// Fitting bounds with padding and drawing the track need the map's size, so before the
		// first layout this waits for it, once.
		if (mAMapView.getWidth() == 0) {
			mAMapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					// The listener removes itself first, so the camera is fitted only after the
					// first layout.
					mAMapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					fitTrack(trackBounds);
				}
			});
		} else {
			fitTrack(trackBounds);
		}
	}

	private void fitTrack(LatLngBounds trackBounds) {
		// Fitting bounds with padding needs the view's size, which is why setGPSRecordData waits
		// for layout.
		mAMap.moveCamera(CameraUpdateFactory.newLatLngBounds(
				trackBounds, getResources()
						.getDimensionPixelSize(R.dimen.map_track_padding)));
		// The track is drawn only after the camera has moved, because the bitmap uses the
		// projection of the current camera.
		refreshMapOverlay();
	}

	private void refreshTrack(Bitmap bitmap) {
		if (bitmap != null) {
			Bitmap addtrackBitmap = Bitmap.createBitmap(bitmap);
			if (mTrackOverlay == null) {
				// The overlay is placed over the visible region at the time of the first drawing,
				// so the bitmap's pixels line up with the screen points used to draw it; later
				// calls only swap the image and keep those bounds.
				mTrackOverlay = mAMap
						.addGroundOverlay(new GroundOverlayOptions()
								.anchor(0.5f, 0.5f)
								.image(BitmapDescriptorFactory
										.fromBitmap(addtrackBitmap))
								.positionFromBounds(
										mAMap.getProjection()
												.getVisibleRegion().latLngBounds));
			} else {
				mTrackOverlay.setImage(BitmapDescriptorFactory
						.fromBitmap(addtrackBitmap));
			}
		}
	}

	private void refreshPhotoMarker() {
		// Every marker except the badge is removed, then a pin is added for each photo that has
		// loaded; photos still loading are skipped until their listener fires. The snippet holds
		// the photo URI for the click handler.
		List<Marker> markers = mAMap.getMapScreenMarkers();
		for (Marker marker : markers) {
			if (marker != mUserBadgeMarker) {
				marker.remove();
			}
		}
		for (CaptureData capturePhoto : mCapturePhotos) {
			if (capturePhoto.getPinBitmap() == null) {
				continue;
			}

			// draw pin
			Bitmap pinBitmap = Bitmap.createBitmap(capturePhoto.getPinBitmap());
			mAMap.addMarker(new MarkerOptions().anchor(0.5f, 1)
					.position(capturePhoto.getCaptureLocation())
					.icon(BitmapDescriptorFactory.fromBitmap(pinBitmap))
					.snippet(capturePhoto.getCapturePhotoUri().toString())
					.draggable(false));
		}
	}
	
	private void refreshUserBadgeMarker() {
		if (mTrackOverlay == null) {
			return;
		}
		
		// Both branches pick the first record later than the cursor time; if the cursor is past
		// the last record, the marker is neither moved nor created.
		if (mUserBadgeMarker != null) {
			//current badge marker already exists, move it
			for (GPSRecordData gpsRecord : mGPSRecords) {
		        if (gpsRecord.getRecordTime() <= mCursorLocatedTime) {
		        	continue;
		        }
		        mUserBadgeMarker.setPosition(new LatLng(gpsRecord.getGPSLat(), gpsRecord.getGPSLng()));
		        
		        // The map is redrawn so that the moved marker shows at once.
		        mAMap.postInvalidate();
		        break;
		    }
		}
		else if (mUserBadgeBitmap != null) {
			for (GPSRecordData gpsRecord : mGPSRecords) {
		        if (gpsRecord.getRecordTime() <= mCursorLocatedTime) {
		        	continue;
		        }
		        
		        // add badge marker
		 		Bitmap userBadgeBitmap = Bitmap.createBitmap(mUserBadgeBitmap);
		 		mUserBadgeMarker = mAMap.addMarker(new MarkerOptions().anchor(0.5f, 0.5f)
		 				.position(new LatLng(gpsRecord.getGPSLat(), gpsRecord.getGPSLng()))
		 				.icon(BitmapDescriptorFactory.fromBitmap(userBadgeBitmap))
		 				.draggable(false));
		 		
		 		break;
		    }
		}
	}

	/**
	 * Renders the whole track into a bitmap the size of the map view, which is captured when the
	 * task is created; the drawing reads the shared GPS list, speed range and map projection.
	 */
	private class LoadTrackBitmapTask extends AsyncTask<Void, Void, Bitmap> {

		private int mapWidth;
		private int mapHeight;

		public LoadTrackBitmapTask(int width, int height) {
			mapWidth = width;
			mapHeight = height;
		}

		@Override
		protected Bitmap doInBackground(Void... arg) {
			return getTrackBitmap(mapWidth, mapHeight);
		}

		/**
		 * While the drawing runs, the camera must not move: the overlay is placed from the visible
		 * region when the result arrives.
		 */
		@Override
		protected void onPreExecute() {
			// disable all gestures while drawing
			mAMap.getUiSettings().setAllGesturesEnabled(false);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// enable all gestures after drawing completed
			mAMap.getUiSettings().setAllGesturesEnabled(true);
			// The overlay is refreshed first, because refreshUserBadgeMarker does nothing until it
			// exists.
			refreshTrack(result);
			refreshPhotoMarker();
			refreshUserBadgeMarker();
		}

		private Bitmap getTrackBitmap(int width, int height) {
			Bitmap outBitmap = null;
			// A zero size or a destroyed view yields null, which refreshTrack ignores.
			if (width != 0 && height != 0 && mAMapView != null) {
				Bitmap trackBitmap = Bitmap.createBitmap(width, height,
						Bitmap.Config.ARGB_8888);
				Point startPoint = null;
				Point endPoint = null;
				Canvas canvas = new Canvas(trackBitmap);
				Point centerPoint = new Point();

				Projection projection = mAMap.getProjection();
				if (projection != null) {
					int lastColor = 0;
					int strokeWidth = getResources().getDimensionPixelSize(
							R.dimen.map_track_width);
					mTrackPaint.setStrokeWidth(strokeWidth);
					mTrackPaint.setStyle(Paint.Style.STROKE);
					mTrackPaint.setShader(null);
					mTrackPaint.setStrokeCap(Paint.Cap.ROUND);
					mTrackPaint.setStrokeJoin(Paint.Join.ROUND);
					mTrackPaint.setXfermode(null);

					// The connecting line takes a single colour, the one for the middle of the
					// speed range.
					int strokeColor = RunningUtils.getSpeedColor(
							(mMaxSpeed + mMinSpeed) / 2, 0, mMaxSpeed,
							mMinSpeed);
					mTrackPaint.setColor(strokeColor);
					Path path = new Path();
					for (int i = 0; i < mGPSRecords.size(); i++) {
						GPSRecordData gpsData = mGPSRecords.get(i);
						LatLng gpsLatLng = new LatLng(gpsData.getGPSLat(),
								gpsData.getGPSLng());
						Point screenPoint = projection
								.toScreenLocation(gpsLatLng);
						if (i > 0) {
							// The end point is only set for indices above 0, so a one-point track
							// gets only the start icon.
							if (i == mGPSRecords.size() - 1) {
								endPoint = screenPoint;
							}
							// Points with the same segment start time are joined. A new segment
							// time draws the current path and starts a new one, so with times A,
							// A, B only the first two points are connected and a gap is left.
							if (gpsData.getSegmentStartTime() == mGPSRecords
									.get(i - 1).getSegmentStartTime()) {
								path.lineTo(screenPoint.x, screenPoint.y);
							} else {
								canvas.drawPath(path, mTrackPaint);
								path.reset();
								path.moveTo(screenPoint.x, screenPoint.y);
							}
						} else {
							startPoint = screenPoint;
							path.moveTo(screenPoint.x, screenPoint.y);
						}
					}
					canvas.drawPath(path, mTrackPaint);

					// draw points on the track
					for (int i = 0; i < mGPSRecords.size(); i++) {
						GPSRecordData gpsData = mGPSRecords.get(i);
						LatLng gpsLatLng = new LatLng(gpsData.getGPSLat(),
								gpsData.getGPSLng());
						Point screenPoint = projection
								.toScreenLocation(gpsLatLng);

						float speed = gpsData.getSpeed();
						// Each point's colour is computed with the previous point's colour passed
						// in; lastColor starts at 0.
						int thisColor = RunningUtils.getSpeedColor(speed,
								lastColor, mMaxSpeed, mMinSpeed);
						lastColor = thisColor;

						mTrackPaint.setStrokeWidth(0);
						mTrackPaint.setStyle(Paint.Style.FILL);

						mTrackPaint.setColor(thisColor);
						// With SRC_ATOP the glow only tints pixels already drawn, so each circle
						// colours the line under it and nothing outside it.
						mTrackPaint
								.setXfermode(new PorterDuffXfermode(
										PorterDuff.Mode.SRC_ATOP));

						// draw the point, using gradient color
						int colorStart = Color.argb(100, Color.red(thisColor),
								Color.green(thisColor), Color.blue(thisColor));
						int colorEnd = Color.argb(0, Color.red(thisColor),
								Color.green(thisColor), Color.blue(thisColor));
						Shader shader = new RadialGradient(screenPoint.x,
								screenPoint.y, strokeWidth * 3, new int[] {
										colorStart, colorEnd }, null,
								Shader.TileMode.CLAMP);
						mTrackPaint.setShader(shader);
						canvas.drawCircle(screenPoint.x, screenPoint.y,
								strokeWidth * 3, mTrackPaint);
					}
					// The start and end icons are drawn onto the result after the shadow is added,
					// centred on the first and last track points.
					outBitmap = ImageUtils.getBitmapWithShadow(trackBitmap);

					Canvas outCanvas = new Canvas(outBitmap);
					if (startPoint != null) {
						outCanvas
								.drawBitmap(
										mStartPointBitmap,
										startPoint.x
												- mStartPointBitmap.getWidth()
												/ 2, startPoint.y
												- mStartPointBitmap.getHeight()
												/ 2, null);
					}
					if (endPoint != null) {
						outCanvas
								.drawBitmap(
										mEndPointBitmap,
										endPoint.x
												- mEndPointBitmap.getWidth() / 2,
										endPoint.y
												- mEndPointBitmap.getHeight()
												/ 2, null);
					}
				}
			}

			return outBitmap;
		}
	}

	private Toolbar.OnMenuItemClickListener mToolbarItemClick = new Toolbar.OnMenuItemClickListener() {
		@Override
		public boolean onMenuItemClick(MenuItem item) {

			switch (item.getItemId()) {
			case R.id.action_share:
				// Sharing does nothing until the run summary has loaded; the handler always
				// returns true.
				if (mRunningData != null) {

					Intent intent = new Intent(getApplicationContext(),
							ShareActivity.class);
					intent.putExtra(ShareActivity.EXTRA_RECORD_TIME,
							mRunningData.getRunningStartTime());
					startActivity(intent);
				}

				break;
			default:
				break;
			}

			return true;
		}
	};
	
	private CaptureData.CapturePhotoLoadListener mCapturePhotoLoadListener = new CaptureData.CapturePhotoLoadListener(){
		@Override
		public void onPhotoLoaded(Bitmap bitmap) {
			// Pins are not rebuilt once the activity is finishing, since a photo can finish
			// loading after the user leaves.
			if(!isFinishing()){
				refreshPhotoMarker();
			}
		}
    };
	
	private AMap.OnMarkerClickListener mOnPhotoMarkerClick = new AMap.OnMarkerClickListener(){

		@Override
		public boolean onMarkerClick(Marker photoMarker) {
			// Clicks on the badge marker are ignored because it has no snippet; returning true
			// consumes every marker click.
			if (!TextUtils.isEmpty(photoMarker.getSnippet())) {
				Uri photoUri = Uri.parse(photoMarker.getSnippet());
				Intent viewPhotoIntent = new Intent();
				viewPhotoIntent.setAction(android.content.Intent.ACTION_VIEW);
				viewPhotoIntent.setData(photoUri);
	            startActivity(viewPhotoIntent);
			}
			return true;
		}
	};

	private GPSDataChartView.OnCursorMoveListener mCursorMoveListener = new GPSDataChartView.OnCursorMoveListener() {
		@Override
		public void onCursorMove(long moveToTime) {
			// The cursor time is stored first, because refreshUserBadgeMarker reads it to pick the
			// GPS point.
			mCursorLocatedTime = moveToTime;
			refreshUserBadgeMarker();
		}
	};

	private void refreshMapOverlay() {
		// A map view without a size cannot be drawn into, so nothing happens until layout. A
		// running task is cancelled so that only the newest drawing reaches onPostExecute.
		if (mAMapView.getWidth() == 0 || mAMapView.getHeight() == 0) {
			return;
		}
		if (mLoadTrackBitmapTask != null) {
			mLoadTrackBitmapTask.cancel(true);
		}
		mLoadTrackBitmapTask = new LoadTrackBitmapTask(mAMapView.getWidth(),
				mAMapView.getHeight());
		mLoadTrackBitmapTask.execute();
	}
}
