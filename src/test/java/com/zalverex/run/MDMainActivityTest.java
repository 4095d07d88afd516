/*
 * Robolectric tests for the home screen `MDMainActivity`. In each test, `setUp` logs in the
 * fixture user and may store runs with `addRuns`. `start()` then builds the activity and blocks
 * until its first list load has settled. Assertions read list rows by binding fresh view holders
 * through `row`, drawer figures through `drawerAmount`, and launched screens through the shadow's
 * next started intent. `waitUntil` polls by idling the main looper, because loads finish on
 * background threads and post back. `tearDown` takes the controller down so a load still running
 * cannot reach the next test.
 */
package com.zalverex.run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.zalverex.run.data.RunningRecordData;
import com.zalverex.run.record.RunningActivity;
import com.zalverex.run.usersetup.DeviceSearchActivity;
import com.zalverex.run.usersetup.LogoutDialogActivity;
import com.zalverex.run.usersetup.SettingAboutActivity;
import com.zalverex.run.usersetup.UserInfoEditActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** The home screen: record list with ads, drawer stats, drawer items and delete. */
@RunWith(RobolectricTestRunner.class)
public class MDMainActivityTest {
    /**
     * Two points given to every stored run; the assertions here check distances, counts and
     * durations only, never the track.
     */
    private static final double[][] TRACK = {{39.90, 116.40}, {39.91, 116.41}};
    /**
     * Milliseconds in one day, 86,400,000; the `L` keeps `i * DAY` and the sum with `START` in
     * long arithmetic.
     */
    private static final long DAY = 24L * 3600 * 1000;
    /**
     * Base start time; run i starts at `START + i * DAY`, so a higher i is a newer run.
     */
    private static final long START = 1500000000000L;

    private Context mContext;
    private ActivityController<MDMainActivity> mController;
    private MDMainActivity mActivity;
    private RecyclerView mList;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        // The settings intent is expected to carry `Fixtures.USER_ID`, so every test starts with
        // that user logged in.
        Fixtures.loginUser(mContext);
    }

    /** Ends the screen, so a list load still under way is dropped rather than handed to the next test. */
    @After
    public void tearDown() {
        // Null when `start()` threw before assigning it, so cleanup is skipped rather than
        // throwing over the real failure.
        if (mController != null) {
            mController.pause().stop().destroy();
        }
    }

    private void start() throws Exception {
        // `setup()` drives the activity through create, start, resume and visible.
        mController = Robolectric.buildActivity(MDMainActivity.class,
                new Intent(mContext, MDMainActivity.class)).setup();
        mActivity = mController.get();
        mList = (RecyclerView) mActivity.findViewById(R.id.record_list);
        // Ends either on the empty view (no records) or on a non-empty adapter, so a test may read
        // rows as soon as `start()` returns.
        waitUntil(() -> mActivity.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE
                || mList.getAdapter().getItemCount() > 0);
    }

    /** Run i (1..6) is i km in (i + 1) * 5 minutes, one day after run i - 1. */
    private void addRuns(int count) {
        for (int i = 1; i <= count; i++) {
            // Example for i = 6: a 6 km run lasting 7 * 5 = 35 minutes (2,100,000 ms), starting
            // six days after `START`.
            Fixtures.addRecord(mContext, START + i * DAY, i, (i + 1) * 5 * 60000L, TRACK);
        }
    }

    /**
     * Polls up to 300 rounds, each idling the main looper and sleeping 10 ms, so results posted
     * from background threads get delivered. The closing assert turns a timeout into a test
     * failure instead of a hang.
     */
    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    /** The row the list's adapter makes for a position. */
    private View row(int position) {
        RecyclerView.Adapter adapter = mList.getAdapter();
        // A fresh holder of the position's own view type is bound off-screen, so any position can
        // be read whether laid out or not, and an ad position gets an ad row.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(mList, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Each milestone is an included layout with its own `milestone_amount` view, so the lookup
     * goes through the milestone id first.
     */
    private String drawerAmount(int milestoneId) {
        View navigation = mActivity.findViewById(R.id.navigation);
        return text(navigation.findViewById(milestoneId), R.id.milestone_amount);
    }

    @Test
    public void noRecordsShowsTheEmptyView() throws Exception {
        // No runs stored, so the wait in `start()` ended on the empty view.
        start();
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.empty_view).getVisibility());
        assertEquals(0, mList.getAdapter().getItemCount());
    }

    @Test
    public void recordsAreListedNewestFirstWithAnAdAfterTheFifth() throws Exception {
        addRuns(6);
        start();
        // Six runs plus one ad row make 7 adapter items.
        waitUntil(() -> mList.getAdapter().getItemCount() == 7);

        assertEquals(View.GONE, mActivity.findViewById(R.id.empty_view).getVisibility());
        // Newest first, so run 6 is at position 0. Position 5 is the ad row, which has no
        // distance, and that pushes run 1 to position 6.
        String[] distances = {"6.0km", "5.0km", "4.0km", "3.0km", "2.0km", null, "1.0km"};
        for (int i = 0; i < distances.length; i++) {
            if (distances[i] != null) {
                assertEquals(distances[i], text(row(i), R.id.record_distance));
            }
        }
        assertEquals("Ad 1", text(row(5), R.id.ad_title));
    }

    @Test
    public void drawerStatsMatchTheRecords() throws Exception {
        addRuns(6);
        start();

        // Total distance is 1 + 2 + 3 + 4 + 5 + 6 = 21.0 km over 6 runs.
        assertEquals("21.0", drawerAmount(R.id.milestone_distance));
        assertEquals("6", drawerAmount(R.id.milestone_count));
        // 6 km in 35 minutes: 5'50" a km
        assertEquals("5'50\"", drawerAmount(R.id.milestone_speed));
        // The longest single run is run 6: 6.0 km in (6 + 1) * 5 = 35 minutes, shown as 00:35:00.
        assertEquals("6.0", drawerAmount(R.id.milestone_onetime_distance));
        assertEquals("00:35:00", drawerAmount(R.id.milestone_onetime_duration));
    }

    @Test
    public void dataChangedBroadcastReloadsListAndDrawer() throws Exception {
        // Run 1 starts at `START + DAY`; the next added record reuses that start time.
        addRuns(1);
        start();
        assertEquals("1.0km", text(row(0), R.id.record_distance));

        // An update changes no row the provider reports, so only the task's broadcast reloads.
        Fixtures.addRecord(mContext, START + DAY, 4f, 10 * 60000L, TRACK);
        // Reloading is asynchronous, so this polls until row 0 shows the 4 km record written over
        // run 1.
        waitUntil(() -> "4.0km".equals(text(row(0), R.id.record_distance)));
        // The drawer total follows the same reload: 1.0 km becomes 4.0.
        assertEquals("4.0", drawerAmount(R.id.milestone_distance));
        // Still one row, because the second record with the same start time replaced the first
        // instead of adding one.
        assertEquals(1, mList.getAdapter().getItemCount());
    }

    @Test
    public void drawerItemsAndStartButtonOpenTheirScreens() throws Exception {
        start();
        NavigationView navigation = (NavigationView) mActivity.findViewById(R.id.navigation);

        // `performIdentifierAction` runs the item's handler as if tapped. `getNextStartedActivity`
        // takes the intent off the queue, so each later check sees only the next launch.
        navigation.getMenu().performIdentifierAction(R.id.navItem_about, 0);
        Intent about = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(SettingAboutActivity.class.getName(), about.getComponent().getClassName());
        // The about screen is built from the intent that was actually launched, to check the
        // version text it shows.
        SettingAboutActivity aboutScreen = Robolectric.buildActivity(SettingAboutActivity.class, about).setup().get();
        assertEquals("Version 1.0", text(aboutScreen.getWindow().getDecorView(), R.id.about_version));

        navigation.getMenu().performIdentifierAction(R.id.navItem_feedback, 0);
        // Feedback launches no screen, only a toast.
        assertEquals("Feedback is not available in this build", ShadowToast.getTextOfLatestToast());

        navigation.getMenu().performIdentifierAction(R.id.navItem_settings, 0);
        Intent settings = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(UserInfoEditActivity.class.getName(), settings.getComponent().getClassName());
        // The profile editor opens in edit mode for the logged-in user; the -1 default makes a
        // missing id fail the check.
        assertTrue(settings.getBooleanExtra("is_edit", false));
        assertEquals(Fixtures.USER_ID, settings.getLongExtra("login_id", -1));

        // Parallel arrays: item i must launch `screens[i]`.
        int[] items = {R.id.navItem_device, R.id.navItem_tabbed_home, R.id.navItem_logout};
        Class<?>[] screens = {DeviceSearchActivity.class, MainActivity.class, LogoutDialogActivity.class};
        for (int i = 0; i < items.length; i++) {
            navigation.getMenu().performIdentifierAction(items[i], 0);
            Intent next = shadowOf(mActivity).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
        }

        mActivity.findViewById(R.id.start_btn).performClick();
        Intent run = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(RunningActivity.class.getName(), run.getComponent().getClassName());
    }

    @Test
    public void deleteFromTheSlidePanelRemovesTheRecord() throws Exception {
        addRuns(2);
        start();
        // The long-click panel lives on the attached row, unlike the detached copies made by
        // `row`, so this waits for a laid-out child.
        waitUntil(() -> mList.findViewHolderForAdapterPosition(0) != null);
        View item = mList.findViewHolderForAdapterPosition(0).itemView;

        // A long click slides open the row's option panel with the delete button.
        item.performLongClick();
        assertEquals(View.VISIBLE, item.findViewById(R.id.option_panel).getVisibility());
        item.findViewById(R.id.delete_button).performClick();

        // Row 0 was run 2 (2 km, the newest), so only run 1 at 1.0 km remains.
        waitUntil(() -> mList.getAdapter().getItemCount() == 1);
        assertEquals("1.0km", text(row(0), R.id.record_distance));
        assertEquals("1", drawerAmount(R.id.milestone_count));
        // Queries the provider directly, so the record is shown to be gone from storage, not just
        // from the list.
        assertEquals(1, RunningRecordData.getDataListFromCursor(mContext.getContentResolver().query(
                RunningRecordData.CONTENT_URI, null, null, null, null)).size());
    }

    @Test
    public void recreatedHomeListsTheRecordsAgain() throws Exception {
        addRuns(2);
        start();
        waitUntil(() -> mList.getAdapter().getItemCount() == 2);

        // `recreate()` destroys and rebuilds the activity, so the old list reference is stale and
        // is looked up again.
        mActivity = mController.recreate().get();
        mList = (RecyclerView) mActivity.findViewById(R.id.record_list);
        waitUntil(() -> mList.getAdapter().getItemCount() == 2);
        // Newest first after the rebuild: run 2 at 2.0 km.
        assertEquals("2.0km", text(row(0), R.id.record_distance));
    }
}
