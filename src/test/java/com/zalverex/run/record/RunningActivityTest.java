/*
 * Drives the run screen under Robolectric with simulated GPS fixes and checks what the run stores.
 * Each test logs a user in and walks points of PATH through fix(), which advances the main
 * looper's clock before handing a Location to the shadow LocationManager. The run then ends by
 * holding stop or by pressing back twice. Saves run on the app's background tasks, so flush() must
 * follow every end before onlyRecord() and assertRows() read the content provider. Expected
 * distances come from km(), which sums the same AMap line distances along PATH that the screen is
 * expected to add.
 */
package com.zalverex.run.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.amap.api.maps2d.AMapUtils;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.LatLng;
import com.zalverex.run.Fixtures;
import com.zalverex.run.R;
import com.zalverex.run.data.GPSRecordData;
import com.zalverex.run.data.GPSRecordData.GPSRecordTable;
import com.zalverex.run.data.RunningRecordData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** A run recorded from fixes that the host feeds to Android's LocationManager. */
@RunWith(RobolectricTestRunner.class)
public class RunningActivityTest {
    /**
     * Each point is 0.001 degree north and east of the one before, which at this latitude is
     * roughly 140 m, so km(0, 3) is about 0.42 km.
     */
    private static final double[][] PATH = {{39.900, 116.400}, {39.901, 116.401}, {39.902, 116.402},
            {39.903, 116.403}, {39.904, 116.404}, {39.905, 116.405}};

    private Context mContext;
    private ShadowLocationManager mLocationManager;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        Fixtures.loginUser(mContext);
        // Fixes reach the app only through this shadow's simulateLocation, so every position the
        // app sees is one that fix() chose.
        mLocationManager = shadowOf((LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE));
    }

    /**
     * A restored run starts its countdown again on the next fix; it is let run out here, so its
     * save lands in this test's data and not in the next test's.
     */
    @After
    public void tearDown() {
        // Ten seconds is longer than the nine that startRun() allows the countdown.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        flush();
    }

    /** Opens the run screen, gives the first fix and lets the countdown run out. */
    private ActivityController<RunningActivity> startRun() {
        ActivityController<RunningActivity> controller = Robolectric.buildActivity(RunningActivity.class,
                new Intent(mContext, RunningActivity.class)).setup();
        RunningActivity activity = controller.get();
        // Before any fix the screen shows its GPS search layer, and the first fix swaps it for the
        // countdown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.gps_searching_layer).getVisibility());
        fix(0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.count_down_layer).getVisibility());
        // Nine seconds of looper time is what the test allows the countdown, and the layer must be
        // gone afterwards.
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
        assertEquals(View.GONE, activity.findViewById(R.id.count_down_layer).getVisibility());
        return controller;
    }

    /** A GPS fix at PATH[i], three seconds after the last one (the request asks for 2 s). */
    private void fix(int i) {
        // Advancing the clock first makes the elapsed-realtime stamp below later than the previous
        // fix's.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(PATH[i][0]);
        location.setLongitude(PATH[i][1]);
        // Speed and accuracy are the same for every fix, so fixes differ only in position and
        // time.
        location.setSpeed(3);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        mLocationManager.simulateLocation(location);
        // Runs the location callback and anything it posts, so the views are current when fix()
        // returns.
        ShadowLooper.idleMainLooper();
    }

    /** Distance in km along PATH, from point `from` to `to`. */
    private static float km(int from, int to) {
        // When from equals to, the loop does nothing and the result is 0.
        float metres = 0;
        for (int i = from; i < to; i++) {
            metres += AMapUtils.calculateLineDistance(new LatLng(PATH[i][0], PATH[i][1]),
                    new LatLng(PATH[i + 1][0], PATH[i + 1][1]));
        }
        return metres / 1000;
    }

    /** Waits for the app's queued tasks (one serial executor) and their onPostExecute. */
    private static void flush() {
        Fixtures.run(new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }
        });
    }

    private void backTwice(RunningActivity activity) {
        // Back is pressed twice in a row, then flush() lets the save finish before isFinishing is
        // checked.
        activity.onBackPressed();
        activity.onBackPressed();
        flush();
        assertTrue(activity.isFinishing());
    }

    private RunningRecordData onlyRecord() {
        List<RunningRecordData> records = RunningRecordData.getDataListFromCursor(
                mContext.getContentResolver().query(RunningRecordData.CONTENT_URI, null, null, null, null));
        // Every test saves exactly one run, so a second row means a run was stored twice or an
        // earlier test's save leaked in.
        assertEquals(1, records.size());
        return records.get(0);
    }

    /** The stored GPS rows of a run, in time order, checked against PATH points. */
    private List<GPSRecordData> assertRows(long startTime, int... points) {
        // Rows are filtered by the run's start time and sorted by RECORD_TIME, so points gives
        // PATH indexes in the order they were recorded.
        List<GPSRecordData> rows = GPSRecordData.getDataListFromCursor(mContext.getContentResolver().query(
                GPSRecordData.CONTENT_URI, null, GPSRecordTable.RUNNING_START_TIME + " = ?",
                new String[] {Long.toString(startTime)}, GPSRecordTable.RECORD_TIME));
        assertEquals(points.length, rows.size());
        for (int i = 0; i < points.length; i++) {
            // The 1e-9 tolerance means coordinates must be stored exactly as given, not rounded.
            assertEquals(PATH[points[i]][0], rows.get(i).getGPSLat(), 1e-9);
            assertEquals(PATH[points[i]][1], rows.get(i).getGPSLng(), 1e-9);
        }
        return rows;
    }

    @Test
    public void runFromStartToStopIsSavedAndOpensDetail() throws Exception {
        RunningActivity activity = startRun().get();
        for (int i = 1; i <= 3; i++) {
            fix(i);
        }
        TextView distance = (TextView) activity.findViewById(R.id.running_distance);
        // The screen shows km rounded to one decimal: about 0.42 km gives round(4.2) = 4, then
        // 0.4, shown as "0.4".
        assertEquals(Float.toString(Math.round(km(0, 3) * 10) / 10.0f), distance.getText().toString());
        assertNotEquals(activity.getString(R.string.locating),
                ((TextView) activity.findViewById(R.id.running_duration)).getText().toString());

        // a photo from the camera becomes a pin beside the badge that the track render puts on the map
        File photo = new File(mContext.getFilesDir(), "photo.png");
        FileOutputStream out = new FileOutputStream(photo);
        // A 40×40 PNG is written so that the result intent points at a readable image.
        Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        activity.findViewById(R.id.running_capture).performClick();
        Intent capture = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        flush();
        assertEquals(2, ((MapView) activity.findViewById(R.id.running_amap_view)).getMap().getMapScreenMarkers().size());

        // hold stop until the progress is full
        View stop = activity.findViewById(R.id.running_stop);
        // Only ACTION_DOWN is sent, never ACTION_UP, so the button stays held while three seconds
        // pass.
        stop.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        flush();
        assertTrue(activity.isFinishing());

        RunningRecordData record = onlyRecord();
        assertEquals(km(0, 3), record.getDistance(), 1e-4);
        assertTrue(record.getRunningDuration() > 0);
        // Rows start at PATH[1], not PATH[0], and the photo belongs to the row for PATH[3], the
        // latest fix when the photo came back.
        assertEquals(Uri.fromFile(photo), assertRows(record.getRunningStartTime(), 1, 2, 3).get(2).getCapturePhoto());
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(RecordDetailAmapActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(record.getRunningStartTime(), detail.getLongExtra("record_start_time", 0));
        // With no earlier run saved, this run counts as the longest distance.
        assertTrue(detail.getBooleanExtra("is_new_distance_record", false));
    }

    @Test
    public void fixesDuringPauseAddNoDistance() {
        RunningActivity activity = startRun().get();
        // fix(0) came from startRun(), so this fix adds km(0, 1) before the pause.
        fix(1);
        View pause = activity.findViewById(R.id.running_pause);
        pause.performClick();
        // Fixes 2 and 3 arrive while the run is paused and add neither distance nor rows.
        fix(2);
        fix(3);
        pause.performClick();
        fix(4);
        backTwice(activity);

        RunningRecordData record = onlyRecord();
        // The resumed part counts from PATH[3], the last fix seen while paused, so the stretch
        // from PATH[1] to PATH[3] never enters the distance.
        assertEquals(km(0, 1) + km(3, 4), record.getDistance(), 1e-4);
        List<GPSRecordData> rows = assertRows(record.getRunningStartTime(), 1, 4);
        // The row after the pause belongs to a later segment than the row before it.
        assertTrue(rows.get(1).getSegmentStartTime() > rows.get(0).getSegmentStartTime());
    }

    @Test
    public void restoredRunKeepsGoing() {
        ActivityController<RunningActivity> controller = Robolectric.buildActivity(RunningActivity.class,
                new Intent(mContext, RunningActivity.class)).setup();
        // restored before the first fix: no GPS rows yet
        controller.recreate();
        flush();
        fix(0);
        fix(1);
        fix(2);
        // restored mid-run: the rows give the last location back
        controller.recreate();
        flush();
        fix(3);
        backTwice(controller.get());

        RunningRecordData record = onlyRecord();
        // The total only reaches km(0, 3) if the second instance continues from PATH[2]; starting
        // fresh at PATH[3] would drop km(2, 3).
        assertEquals(km(0, 3), record.getDistance(), 1e-4);
        assertRows(record.getRunningStartTime(), 1, 2, 3);
    }

    @Test
    public void pausedRunStaysPausedWhenRestored() {
        ActivityController<RunningActivity> controller = startRun();
        fix(1);
        controller.get().findViewById(R.id.running_pause).performClick();
        // A second passes after pausing, so any further change in the duration would already show.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        String pausedDuration = ((TextView) controller.get().findViewById(R.id.running_duration)).getText().toString();
        controller.recreate();
        flush();
        fix(2);
        fix(3);
        RunningActivity activity = controller.get();
        // The paused time did not move across the recreation or the two fixes after it.
        assertEquals(pausedDuration, ((TextView) activity.findViewById(R.id.running_duration)).getText().toString());
        // the pause button now resumes the run
        activity.findViewById(R.id.running_pause).performClick();
        fix(4);
        backTwice(activity);

        RunningRecordData record = onlyRecord();
        // As in fixesDuringPause, the resumed distance counts from PATH[3].
        assertEquals(km(0, 1) + km(3, 4), record.getDistance(), 1e-4);
        assertRows(record.getRunningStartTime(), 1, 4);
    }

    @Test
    public void stopHeldAgainAfterAQuickReleaseStillSaves() {
        RunningActivity activity = startRun().get();
        fix(1);
        // a short tap on stop, then holding it again before the early release would have run;
        // frames come only as the clock moves, so the progress stays low between the touches
        View stop = activity.findViewById(R.id.running_stop);
        ShadowChoreographer.setPaused(true);
        stop.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // The release comes after 100 ms, far short of the three-second hold.
        stop.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 0, 0, 0));
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        // The second press comes 50 ms after the release, at event time 150.
        stop.dispatchTouchEvent(MotionEvent.obtain(150, 150, MotionEvent.ACTION_DOWN, 0, 0, 0));
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        flush();
        assertTrue(activity.isFinishing());
        // The saved run holds the single step of distance it had covered.
        assertEquals(km(0, 1), onlyRecord().getDistance(), 1e-4);
    }
}
