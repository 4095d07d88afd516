/*
 * Robolectric tests for `RecordDetailAmapActivity`, opened by an intent carrying
 * `record_start_time`. Native graphics and a fixed 360×640 dp screen let the map be drawn into a
 * bitmap and checked by pixel colour. `setUp` logs in, writes an avatar PNG and stores one 3.5 km,
 * 20-minute run along five points. `open` builds the screen and waits for the avatar marker, since
 * the run, images and track load on background threads. The tests cover the stats, the drawn track
 * and photo pin, chart-driven marker moves, the new-record dialog in miles, sharing, the badge
 * dialog, and destruction before loading.
 */
package com.zalverex.run.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.zalverex.run.Fixtures;
import com.zalverex.run.R;
import com.zalverex.run.data.GPSRecordData;
import com.zalverex.run.data.GPSRecordData.GPSRecordTable;
import com.zalverex.run.data.UserData;
import com.zalverex.run.settings.UserConfig;
import com.zalverex.run.share.ShareActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/** The detail screen of a stored run, opened by intent as the lists and the run screen open it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class RecordDetailAmapActivityTest {
    /**
     * Start time of the one stored run; intents and GPS row lookups use it.
     */
    private static final long START = 1500000000000L;
    /**
     * Five points 0.005° apart in both latitude and longitude.
     */
    private static final double[][] TRACK = {{39.900, 116.400}, {39.905, 116.405}, {39.910, 116.410},
            {39.915, 116.415}, {39.920, 116.420}};

    private Context mContext;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        Fixtures.loginUser(mContext);
        // the profile editor saves only with an avatar
        writePng(new File(mContext.getFilesDir(), "UserAvater.png"), Color.BLUE);
        // 3.5 km over 1,200,000 ms, which is 20 minutes.
        Fixtures.addRecord(mContext, START, 3.5f, 1200000L, TRACK);
    }

    private static void writePng(File file, int color) throws Exception {
        // A 48×48 bitmap filled with one colour and saved losslessly at quality 100.
        Bitmap bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    private RecordDetailAmapActivity open(boolean newRecord) throws InterruptedException {
        Intent intent = new Intent(mContext, RecordDetailAmapActivity.class)
                .putExtra("record_start_time", START);
        if (newRecord) {
            intent.putExtra("is_new_distance_record", true);
        }
        RecordDetailAmapActivity activity = Robolectric.buildActivity(RecordDetailAmapActivity.class, intent)
                .setup().get();
        // The message explains a null: the avatar marker only appears once the track has been
        // drawn.
        assertNotNull("the avatar marker rides the drawn track", await(activity, false));
        return activity;
    }

    /** Waits for the avatar marker or a photo pin: the run, the images and the track load on background threads. */
    private static Marker await(RecordDetailAmapActivity activity, boolean photo) throws InterruptedException {
        // Up to 1000 rounds of a 20 ms sleep plus 20 ms of main looper time. It returns null on
        // timeout, and callers assert on it.
        for (int i = 0; i < 1000 && marker(activity, photo) == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        return marker(activity, photo);
    }

    /** Photo pins carry the photo in their snippet, the avatar marker nothing. */
    private static Marker marker(RecordDetailAmapActivity activity, boolean photo) {
        MapView map = (MapView) activity.findViewById(R.id.amap_view);
        for (Marker marker : map.getMap().getMapScreenMarkers()) {
            // With `photo` true, the first marker with a non-empty snippet; with `photo` false,
            // the first with a null or empty snippet.
            if (photo != (marker.getSnippet() == null || marker.getSnippet().isEmpty())) {
                return marker;
            }
        }
        return null;
    }

    private static Marker badge(RecordDetailAmapActivity activity) {
        return marker(activity, false);
    }

    private static String text(RecordDetailAmapActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Pixels near one colour: the overlay is scaled onto the map. */
    private static int countPixels(Bitmap bitmap, int rgb) {
        int count = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                int pixel = bitmap.getPixel(x, y);
                // Within 40 on each channel; for 0x43A047, red passes from 28 to 106 (0x43 is 67).
                if (Math.abs(Color.red(pixel) - Color.red(rgb)) < 40 && Math.abs(Color.green(pixel) - Color.green(rgb)) < 40
                        && Math.abs(Color.blue(pixel) - Color.blue(rgb)) < 40) {
                    count++;
                }
            }
        }
        return count;
    }

    @Test
    public void storedRunShowsItsStatsTrackAndPhoto() throws Exception {
        File photo = new File(mContext.getFilesDir(), "photo.png");
        writePng(photo, Color.MAGENTA);
        ContentValues values = new ContentValues();
        values.put(GPSRecordTable.RECORD_CAPTURE, Uri.fromFile(photo).toString());
        // Attaches the photo's file URI to the GPS row at `START + 600000`, which the test expects
        // to be the third point, 39.910.
        mContext.getContentResolver().update(GPSRecordData.CONTENT_URI, values,
                GPSRecordTable.RECORD_TIME + " = ?", new String[] {Long.toString(START + 600000L)});
        RecordDetailAmapActivity activity = open(false);

        assertEquals("3.5km", text(activity, R.id.record_distance));
        assertEquals("245kcal", text(activity, R.id.record_cal));
        // 3.5 km in 20 minutes: 5'43" a km
        assertEquals("5'43\"/km", text(activity, R.id.record_speed));
        assertEquals("00:20:00", text(activity, R.id.record_duration));

        View map = activity.findViewById(R.id.amap_view);
        // A bitmap the map's size; `draw` renders the map into it.
        Bitmap shot = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
        map.draw(new Canvas(shot));
        // More than 50 near-green pixels for the start icon, then near-red for the end icon and
        // yellow for the track.
        assertTrue("start icon", countPixels(shot, 0x43A047) > 50);
        assertTrue("end icon", countPixels(shot, 0xE53935) > 50);
        // one speed all along: the middle colour of the speed scale
        assertTrue("track", countPixels(shot, 0xFFFF32) > 50);

        // The photo pin comes from a background load, so it is awaited separately.
        Marker pin = await(activity, true);
        assertEquals(39.910, pin.getPosition().latitude, 1e-6);
        // Projects the pin to screen pixels. Down and up 50 ms apart, 20 px above that point, form
        // one tap.
        Point at = ((MapView) map).getMap().getProjection().toScreenLocation(pin.getPosition());
        long now = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at.x, at.y - 20, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at.x, at.y - 20, 0));
        // Lets the click handler's posted work run before the started intent is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The photo opens in a view intent on its own file URI.
        assertEquals(Uri.fromFile(photo), view.getData());
    }

    @Test
    public void chartCursorMovesTheMarker() throws Exception {
        RecordDetailAmapActivity activity = open(false);
        View chart = activity.findViewById(R.id.gps_data_chart);
        // the cursor starts mid-run: the marker is on the first point after the middle time
        assertEquals(39.915, badge(activity).getPosition().latitude, 1e-6);

        long now = SystemClock.uptimeMillis();
        // A touch at the chart's right edge moves the marker to the last point, 39.920.
        chart.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, chart.getWidth(), 10, 0));
        assertEquals(39.920, badge(activity).getPosition().latitude, 1e-6);
        // Dragging to the left edge moves it to the second point, 39.905.
        chart.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 0, 10, 0));
        LatLng start = badge(activity).getPosition();
        assertEquals(39.905, start.latitude, 1e-6);
        assertEquals(116.405, start.longitude, 1e-6);
    }

    @Test
    public void newDistanceRecordOpensTheDialogInTheUsersUnit() throws Exception {
        // Makes this 3.5 km run equal to the user's best single distance, in miles.
        UserConfig.getUserData().setMilestoneOnetimeDistance(3.5f);
        UserConfig.getUserData().setDistanceRatio(UserData.DISTANCE_RATIO_MILE);
        RecordDetailAmapActivity activity = open(true);
        // In miles, 3.5 km shows as 2.2 with one decimal.
        assertEquals("2.2mi", text(activity, R.id.record_distance));

        // The `is_new_distance_record` flag makes the detail screen launch the dialog.
        Intent dialogIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewRecordDialogActivity.class.getName(), dialogIntent.getComponent().getClassName());
        NewRecordDialogActivity dialog = Robolectric.buildActivity(NewRecordDialogActivity.class, dialogIntent)
                .setup().get();
        // 3.5 km is 2.17 miles
        assertEquals("02.17", ((TextView) dialog.findViewById(R.id.new_record_text)).getText().toString());
        assertEquals("mi", ((TextView) dialog.findViewById(R.id.new_record_unit)).getText().toString());
        dialog.findViewById(R.id.btn_dismiss).performClick();
        // Dismiss finishes the dialog.
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void shareItemOpensShareWithTheRun() throws Exception {
        RecordDetailAmapActivity activity = open(false);
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.record_title);
        // `performIdentifierAction` returns true only when the item was handled.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_share, 0));

        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        // Share gets the same run's start time.
        assertEquals(START, share.getLongExtra("record_start_time", 0));
    }

    @Test
    public void newRecordDialogShowsContentTextAndBadge() {
        Intent intent = new Intent(mContext, NewRecordDialogActivity.class)
                .putExtra(NewRecordDialogActivity.EXTRA_MILESTONE_CONTENT, "Longest run yet")
                .putExtra(NewRecordDialogActivity.EXTRA_MILESTONE_BADGE_BG_RES, R.drawable.track_end);
        NewRecordDialogActivity dialog = Robolectric.buildActivity(NewRecordDialogActivity.class, intent)
                .setup().get();

        assertEquals("Longest run yet", ((TextView) dialog.findViewById(R.id.new_record_content_text)).getText().toString());
        Bitmap badge = ((BitmapDrawable) ((ImageView) dialog.findViewById(R.id.dialog_content_img)).getDrawable()).getBitmap();
        // `sameAs` compares pixels, so the image view must show exactly the given drawable.
        assertTrue(badge.sameAs(((BitmapDrawable) dialog.getResources().getDrawable(R.drawable.track_end)).getBitmap()));
    }

    @Test
    public void leavingBeforeTheRunLoadsClosesQuietly() {
        final ArrayList<Runnable> held = new ArrayList<Runnable>();
        // From here, executed AsyncTasks are added to `held` instead of running.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        Intent intent = new Intent(mContext, RecordDetailAmapActivity.class).putExtra("record_start_time", START);
        ActivityController<RecordDetailAmapActivity> controller =
                Robolectric.buildActivity(RecordDetailAmapActivity.class, intent).setup();
        // Destroyed before any load has run.
        controller.pause().stop().destroy();

        // Iterates over a copy, so tasks that queue more work during the loop do not disturb it;
        // work added here is not run.
        for (Runnable task : new ArrayList<Runnable>(held)) {
            task.run();
        }
        // Delivers the held results to the destroyed activity; the test passes if nothing throws.
        ShadowLooper.idleMainLooper();
        assertTrue(controller.get().isDestroyed());
    }
}
