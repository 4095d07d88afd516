/*
 * Robolectric tests for the tabbed home `MainActivity`. They check that tab clicks and pager
 * swipes stay in step, and that the record page groups runs by month. Each month gets a divider
 * row and a sticky header that follows deletes and scrolling. Other tests cover a recreated
 * activity whose record and profile pages still share updates, a recycled row whose open option
 * panel is shown at rest, and a profile load that ends after the activity is destroyed. Runs are
 * stored through `Fixtures` before the activity is built. `waitForRows` polls the list adapter
 * while idling the main looper.
 */
package com.zalverex.run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalverex.run.settings.UserConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The tabbed home: tabs and pages in step, and the record page grouped by month. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Two points stored with every run; only dates, distances and durations matter here.
     */
    private static final double[][] TRACK = {{39.90, 116.40}, {39.91, 116.41}};

    private Context mContext;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        Fixtures.loginUser(mContext);
    }

    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class, new Intent(mContext, MainActivity.class))
                .setup().get();
    }

    @Test
    public void tabsAndPagerStayInSync() {
        MainActivity activity = start();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.fragment_contenter);
        View[] tabs = {activity.findViewById(R.id.tab_user_info), activity.findViewById(R.id.tab_record),
                activity.findViewById(R.id.tab_setup)};
        // A fresh activity opens on page 0, and only its tab is selected.
        assertSelected(tabs, 0);

        tabs[1].performClick();
        // The click's effects are posted, so the looper is idled before the pager is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());
        assertSelected(tabs, 1);

        // Moving the pager directly must update the tabs too, the other direction of the sync.
        pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertSelected(tabs, 2);

        tabs[0].performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, pager.getCurrentItem());
        assertSelected(tabs, 0);
    }

    private static void assertSelected(View[] tabs, int selected) {
        for (int i = 0; i < tabs.length; i++) {
            // Exactly one tab may be selected; the "tab i" message names the one that fails.
            assertEquals("tab " + i, i == selected, tabs[i].isSelected());
        }
    }

    @Test
    public void recordListGroupsByMonthUnderAStickyHeader() throws Exception {
        // Twelve runs, stored out of order so the list must sort them. March has 3 + 2 = 5.0 km,
        // February has 4 + 15.5 = 19.5 km, and January has eight 1 km runs.
        Fixtures.addRecord(mContext, time(Calendar.MARCH, 20), 3f, 900000L, TRACK);
        Fixtures.addRecord(mContext, time(Calendar.FEBRUARY, 10), 4f, 1200000L, TRACK);
        Fixtures.addRecord(mContext, time(Calendar.MARCH, 5), 2f, 600000L, TRACK);
        Fixtures.addRecord(mContext, time(Calendar.FEBRUARY, 3), 15.5f, 5400000L, TRACK);
        for (int day = 1; day <= 8; day++) {
            Fixtures.addRecord(mContext, time(Calendar.JANUARY, day), 1f, 360000L, TRACK);
        }
        MainActivity activity = start();
        activity.findViewById(R.id.tab_record).performClick();
        ListView list = (ListView) activity.findViewById(R.id.running_record_list);
        // Twelve rows, one per run; a month's divider sits inside its first row rather than being
        // a row of its own.
        waitForRows(list, 12);

        // newest first; a divider with the month's total opens each month
        assertEquals("Mar 5.0km", divider(list.getAdapter().getView(0, null, list)));
        // Row 1 is Mar 5, in the same month as row 0, so its divider is hidden.
        assertEquals(null, divider(list.getAdapter().getView(1, null, list)));
        // Row 2, Feb 10, opens February: 4 + 15.5 = 19.5 km.
        assertEquals("Feb 19.5km", divider(list.getAdapter().getView(2, null, list)));

        // the sticky header is laid out over the list with the top month's totals
        View header = activity.findViewById(R.id.running_record_header);
        assertEquals(View.VISIBLE, header.getVisibility());
        // A positive height shows the header was laid out, not just made visible.
        assertTrue(header.getHeight() > 0);
        assertEquals("Mar 5.0km", text(header));

        // deleting a March run reloads the list, and the header recomputes that month
        View row = list.getChildAt(1);
        // Child 1 is the Mar 5 run of 2 km; a long click opens its panel, then delete is pressed.
        row.performLongClick();
        row.findViewById(R.id.delete_button).performClick();
        // One row fewer once the reload lands.
        waitForRows(list, 11);
        // March drops from 5.0 to 5 - 2 = 3.0 km.
        assertEquals("Mar 3.0km", text(header));

        // scrolled by hand to February, the header shows February
        while (list.getFirstVisiblePosition() < 1) {
            // Scrolls 10 px at a time, idling after each step, until position 1 is first visible.
            // After the delete that row is Feb 10, so the header must switch months.
            list.scrollListBy(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Feb 19.5km", text(header));
    }

    /**
     * Up to 200 rounds of a 20 ms sleep and a looper idle (about 4 s), then asserts the count so a
     * timeout fails the test.
     */
    private static void waitForRows(ListView list, int count) throws Exception {
        for (int i = 0; i < 200 && list.getAdapter().getCount() != count; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, list.getAdapter().getCount());
    }

    private static long time(int month, int day) {
        // `set` leaves the millisecond field as it was when the calendar was created, so stored
        // times are exact only to the second. The tests rely only on order and month.
        Calendar cal = Calendar.getInstance();
        cal.set(2024, month, day, 8, 0, 0);
        return cal.getTimeInMillis();
    }

    private static String divider(View row) {
        View divider = row.findViewById(R.id.record_list_devider_view);
        // Null when the row has no divider view or it is not visible; otherwise its "month
        // distance" text.
        return divider == null || divider.getVisibility() != View.VISIBLE ? null : text(divider);
    }

    /**
     * Divider rows and the sticky header use the same two text ids, so this reads either.
     */
    private static String text(View divider) {
        return ((TextView) divider.findViewById(R.id.divider_time)).getText() + " "
                + ((TextView) divider.findViewById(R.id.divider_distance)).getText();
    }

    @Test
    public void recreatedHomeKeepsTheShownPagesJoined() throws Exception {
        Fixtures.addRecord(mContext, time(Calendar.MARCH, 20), 3f, 900000L, TRACK);
        Fixtures.addRecord(mContext, time(Calendar.MARCH, 5), 2f, 600000L, TRACK);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(mContext, MainActivity.class)).setup();
        // `recreate()` destroys and rebuilds the activity along with its pages.
        controller.recreate();
        MainActivity activity = controller.get();
        // The profile page's run count after the rebuild: the two March runs.
        TextView count = (TextView) activity.findViewById(R.id.milestone_count).findViewById(R.id.milestone_amount);
        assertEquals("2", count.getText().toString());

        // a delete on the shown record page reaches the shown profile page
        activity.findViewById(R.id.tab_record).performClick();
        ListView list = (ListView) activity.findViewById(R.id.running_record_list);
        waitForRows(list, 2);
        // Child 0 is the Mar 20 run, the newest.
        View row = list.getChildAt(0);
        row.performLongClick();
        row.findViewById(R.id.delete_button).performClick();
        waitForRows(list, 1);
        // The same `TextView` now reads 1, so the delete on the rebuilt record page reached the
        // rebuilt profile page.
        assertEquals("1", count.getText().toString());
    }

    @Test
    public void recycledRowShowsItsOpenOptionPanelInPlace() throws Exception {
        Fixtures.addRecord(mContext, time(Calendar.MARCH, 20), 3f, 900000L, TRACK);
        Fixtures.addRecord(mContext, time(Calendar.MARCH, 5), 2f, 600000L, TRACK);
        MainActivity activity = start();
        activity.findViewById(R.id.tab_record).performClick();
        ListView list = (ListView) activity.findViewById(R.id.running_record_list);
        waitForRows(list, 2);
        View first = list.getChildAt(0);
        View second = list.getChildAt(1);
        // the first row's panel slides in and out again, the second row's stays open
        first.performLongClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // A second long click on the same row closes its panel again.
        first.performLongClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Leaves the second row's panel open.
        second.performLongClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View panel = first.findViewById(R.id.option_panel);
        // A positive width means the first row's panel has been laid out before the row is reused.
        assertTrue(panel.getWidth() > 0);

        // the first row recycled for the second record opens its panel without animation
        assertEquals(first, list.getAdapter().getView(1, first, list));
        assertEquals(View.VISIBLE, panel.getVisibility());
        // Visible with zero translation: the open panel is shown at rest, not sliding in.
        assertEquals(0f, panel.getTranslationX(), 0f);
    }

    @Test
    public void stickyHeaderKeepsEachYearsMonthApart() throws Exception {
        // Two runs this year (Mar 20, 3 km; Jan 8, 2 km) and one run last March (4 km).
        Fixtures.addRecord(mContext, time(Calendar.MARCH, 20), 3f, 900000L, TRACK);
        Fixtures.addRecord(mContext, time(Calendar.JANUARY, 8), 2f, 600000L, TRACK);
        Calendar lastYear = Calendar.getInstance();
        lastYear.setTimeInMillis(time(Calendar.MARCH, 12));
        // A run in the same month one year earlier; if months were matched without the year, the
        // header would read 7.0 km instead of 3.0.
        lastYear.add(Calendar.YEAR, -1);
        Fixtures.addRecord(mContext, lastYear.getTimeInMillis(), 4f, 1200000L, TRACK);
        MainActivity activity = start();
        activity.findViewById(R.id.tab_record).performClick();
        ListView list = (ListView) activity.findViewById(R.id.running_record_list);
        waitForRows(list, 3);
        assertEquals("Mar 3.0km", text(activity.findViewById(R.id.running_record_header)));
    }

    @Test
    public void profileLoadEndingAfterTheHomeClosesIsKept() {
        UserConfig.init(null);
        // holds the app's task queue so the profile's user load ends after the screen is gone
        final CountDownLatch gate = new CountDownLatch(1);
        // `SERIAL_EXECUTOR` runs its tasks one after another, so this blocker holds back every
        // task queued after it until the gate opens.
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Bounded wait, so a broken test cannot hang the run forever.
                    gate.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // Puts back the interrupt flag that catching cleared.
                    Thread.currentThread().interrupt();
                }
            }
        });
        // The activity is fully destroyed while its profile load is still held behind the gate.
        Robolectric.buildActivity(MainActivity.class, new Intent(mContext, MainActivity.class))
                .setup().pause().stop().destroy();
        // Opens the gate; the queued profile load can now run.
        gate.countDown();
        // The assertion below relies on the held profile load having ended by the time this empty
        // task has been run.
        Fixtures.run(new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }
        });
        // The loaded user's nickname reached `UserConfig` even though the screen that started the
        // load was already gone.
        assertEquals("Runner", UserConfig.getUserData().getNickName());
    }
}
