/*
 * Builds the share screen for one run stored by Fixtures.addRecord and checks its three frames,
 * the frame, filter and stamp pickers, adding a photo, and sharing the picture. Bitmap and file
 * work runs on AsyncTasks, so tests either poll with waitFor(), which sleeps and drains the main
 * looper, or queue a marker on AsyncTask.SERIAL_EXECUTOR and wait for it. The marker works because
 * that executor runs tasks one at a time, in order. frame(), tool() and pager() reach into the
 * view tree by child index and id, so they depend on the layout's order of frames and pickers.
 */
package com.zalverex.run.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalverex.run.Fixtures;
import com.zalverex.run.R;
import com.zalverex.run.view.ControlScrollViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The share screen on a stored run: frames, stamps, an added photo and the shared PNG. */
@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {
    /**
     * This is the stored run's start time and also the key passed as EXTRA_RECORD_TIME; the second
     * run uses START plus one day.
     */
    private static final long START = 1500000000000L;

    private Context mContext;
    private ShareActivity mActivity;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        Fixtures.loginUser(mContext);
        // 5 km in 30 minutes
        Fixtures.addRecord(mContext, START, 5f, 1800000L,
                new double[][] {{39.90, 116.40}, {39.91, 116.41}, {39.92, 116.40}});
        // The host's part: a device with OpenGL ES 2, which GPUImage asks for.
        ConfigurationInfo gl = new ConfigurationInfo();
        // reqGlEsVersion keeps the major version in the high 16 bits, so 0x20000 means OpenGL ES
        // 2.0.
        gl.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE))
                .setDeviceConfigurationInfo(gl);
        Intent intent = new Intent(mContext, ShareActivity.class)
                .putExtra(ShareActivity.EXTRA_RECORD_TIME, START);
        mActivity = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        // The frames are built off the main thread, so setup() returning does not mean they exist
        // yet.
        waitFor(() -> frames().getChildCount() == 3);
    }

    @Test
    public void storedRunShowsItsFrames() {
        assertEquals(View.VISIBLE, frame(0).getVisibility());
        assertEquals(View.INVISIBLE, frame(1).getVisibility());
        assertEquals(3, tool(0).getChildCount());
        // 5f km shows with one decimal and a unit, and 1800000 ms shows as 00:30:00.
        assertEquals("5.0km", text(frame(0), R.id.record_distance));
        assertEquals("00:30:00", text(frame(0), R.id.record_duration));
        // The third frame pads the distance to two whole-number digits.
        assertEquals("05.0", text(frame(2), R.id.record_distance_text));
        // Page 0 is the map; the track drawn on it comes back to the frame's track thumbnail.
        ControlScrollViewPager pager = pager(frame(0));
        // Before any photo is added, the pager has two pages: the map and one more.
        assertEquals(2, pager.getAdapter().getCount());
        assertTrue(pager.getChildAt(0) instanceof ShareMapView);
        waitFor(() -> ((ImageView) frame(0).findViewById(R.id.share_track)).getDrawable() != null);
    }

    @Test
    public void stampsAndFramesSwitch() {
        mActivity.findViewById(R.id.tool_tab_stamp).performClick();
        assertEquals(View.VISIBLE, tool(2).getVisibility());
        assertEquals(View.GONE, tool(0).getVisibility());

        // Stamp 2 is applied to all three frames, and stamp 0 clears it again.
        tool(2).getChildAt(2).performClick();
        for (int i = 0; i < 3; i++) {
            assertNotNull(((ImageView) frame(i).findViewById(R.id.share_stamp_view)).getDrawable());
        }
        tool(2).getChildAt(0).performClick();
        assertNull(((ImageView) frame(1).findViewById(R.id.share_stamp_view)).getDrawable());

        mActivity.findViewById(R.id.tool_tab_frame).performClick();
        tool(0).getChildAt(2).performClick();
        // Picking frame 2 shows that frame, hides the first and moves the selection to the picked
        // item.
        assertEquals(View.VISIBLE, frame(2).getVisibility());
        assertEquals(View.INVISIBLE, frame(0).getVisibility());
        assertTrue(tool(0).getChildAt(2).isSelected());
        assertFalse(tool(0).getChildAt(0).isSelected());
    }

    @Test
    public void pickedPhotoAddsAnEditablePage() throws Exception {
        File photo = new File(mContext.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        frame(0).findViewById(R.id.share_pick_photo).performClick();
        ShadowActivity shadow = shadowOf(mActivity);
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Sending the result back is what starts the photo load.
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        ControlScrollViewPager pager = pager(frame(0));
        // The photo becomes a third page and is selected at index 1.
        waitFor(() -> pager.getAdapter().getCount() == 3 && pager.getCurrentItem() == 1);
        // The pagers of the other frames get the new page too.
        assertEquals(3, pager(frame(2)).getAdapter().getCount());
        ShareBackgroundEditorView page = null;
        // The loop keeps the last editor view found among the pager's children.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i) instanceof ShareBackgroundEditorView) {
                page = (ShareBackgroundEditorView) pager.getChildAt(i);
            }
        }
        assertNotNull(page);
        // A tap enters edit mode: the pager stops paging and the photo takes the gestures.
        page.performClick();
        assertFalse(pager.isScrollable());
        assertTrue(page.isTouchAble());
        // Picking a filter leaves edit mode.
        mActivity.findViewById(R.id.tool_tab_filter).performClick();
        // FILTER_INKWELL doubles as the child index in the filter picker.
        tool(1).getChildAt(ShareFilter.FILTER_INKWELL).performClick();
        assertTrue(pager.isScrollable());
        assertFalse(page.isTouchAble());
    }

    @Test
    public void shareItemWritesPngAndSendsIt() throws Exception {
        Toolbar toolbar = (Toolbar) mActivity.findViewById(R.id.share_title);
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_share, 0));
        ShadowActivity shadow = shadowOf(mActivity);
        // The PNG is saved in the background, and the chooser starts only after that.
        waitFor(() -> shadow.peekNextStartedActivity() != null);

        // The started intent is a wrapper, and the SEND intent is its EXTRA_INTENT.
        Intent send = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        Uri png = send.getParcelableExtra(Intent.EXTRA_STREAM);
        byte[] head = new byte[4];
        try (FileInputStream in = new FileInputStream(new File(png.getPath()))) {
            assertEquals(4, in.read(head));
        }
        // Every PNG file starts with the byte 0x89 followed by "PNG", and ISO-8859-1 maps each
        // byte to the char of the same value.
        assertEquals("\u0089PNG", new String(head, "ISO-8859-1"));
    }

    private ViewGroup frames() {
        return (ViewGroup) mActivity.findViewById(R.id.preview_view_container);
    }

    private View frame(int index) {
        return frames().getChildAt(index);
    }

    /** 0 frame, 1 filter, 2 stamp pickers. */
    private ViewGroup tool(int index) {
        return (ViewGroup) ((ViewGroup) mActivity.findViewById(R.id.tool_container)).getChildAt(index);
    }

    private static ControlScrollViewPager pager(View frame) {
        return (ControlScrollViewPager) frame.findViewById(R.id.share_photo_pager);
    }

    private static String text(View frame, int id) {
        return ((TextView) frame.findViewById(id)).getText().toString();
    }

    /** Lets background tasks finish and the main looper run their results. */
    private static void waitFor(BooleanSupplier done) {
        // This allows at most 300 rounds of a 10 ms sleep, about three seconds, draining the
        // looper after each sleep so that posted results land.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        // If time runs out, the test fails on the condition's last value.
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void durationRoundsUpIntoTheNextMinute() {
        // 59.6 s shows as a whole minute on both frames that show the duration
        Fixtures.addRecord(mContext, START + 86400000L, 0.2f, 59600L,
                new double[][] {{39.90, 116.40}, {39.91, 116.41}});
        // A second record, one day later, is opened on a new activity that replaces mActivity.
        mActivity = Robolectric.buildActivity(ShareActivity.class, new Intent(mContext, ShareActivity.class)
                .putExtra(ShareActivity.EXTRA_RECORD_TIME, START + 86400000L)).setup().get();
        waitFor(() -> frames().getChildCount() == 3);
        assertEquals("00:01:00", text(frame(0), R.id.record_duration));
        assertEquals("00:01:00", text(frame(1), R.id.record_duration));
    }

    @Test
    public void photoReturnedBeforeTheRunLoadsIsKept() throws Exception {
        // As when the screen was recreated while the camera was open: the result comes first.
        File photo = new File(mContext.getCacheDir(), "early.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ActivityController<ShareActivity> controller = Robolectric.buildActivity(ShareActivity.class,
                new Intent(mContext, ShareActivity.class).putExtra(ShareActivity.EXTRA_RECORD_TIME, START))
                .create().start();
        mActivity = controller.get();
        // The result arrives directly with the CAPTURE request code, before the frames exist.
        mActivity.onActivityResult(ShareActivity.CAPTURE, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The photo is loaded before the frames are built.
        CountDownLatch loaded = new CountDownLatch(1);
        // The serial executor runs this marker after the photo load that the result queued.
        AsyncTask.SERIAL_EXECUTOR.execute(loaded::countDown);
        assertTrue(loaded.await(10, TimeUnit.SECONDS));
        // Delivers the load's result to the main thread before the rest of the lifecycle runs.
        shadowOf(Looper.getMainLooper()).idle();

        controller.postCreate(null).resume().visible();
        // The early photo must still show up as the third page once the frames are built.
        waitFor(() -> frames().getChildCount() == 3 && pager(frame(0)).getAdapter().getCount() == 3);
    }

    @Test
    public void shareTappedTwiceSendsOnePicture() throws Exception {
        Toolbar toolbar = (Toolbar) mActivity.findViewById(R.id.share_title);
        toolbar.getMenu().performIdentifierAction(R.id.action_share, 0);
        // The second tap comes right after the first, before either save has finished.
        toolbar.getMenu().performIdentifierAction(R.id.action_share, 0);
        // Both save tasks have run once this marker runs after them.
        CountDownLatch saved = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(saved::countDown);
        assertTrue(saved.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity shadow = shadowOf(mActivity);
        assertNotNull(shadow.getNextStartedActivity());
        // Only one chooser was started.
        assertNull(shadow.getNextStartedActivity());
    }
}
