package com.zalverex.run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

/** The tabbed home: tabs and pages in step, and the record page grouped by month. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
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
        assertSelected(tabs, 0);

        tabs[1].performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());
        assertSelected(tabs, 1);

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
            assertEquals("tab " + i, i == selected, tabs[i].isSelected());
        }
    }

    @Test
    public void recordListGroupsByMonthUnderAStickyHeader() throws Exception {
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
        waitForRows(list, 12);

        // newest first; a divider with the month's total opens each month
        assertEquals("Mar 5.0km", divider(list.getAdapter().getView(0, null, list)));
        assertEquals(null, divider(list.getAdapter().getView(1, null, list)));
        assertEquals("Feb 19.5km", divider(list.getAdapter().getView(2, null, list)));

        // the sticky header is laid out over the list with the top month's totals
        View header = activity.findViewById(R.id.running_record_header);
        assertEquals(View.VISIBLE, header.getVisibility());
        assertTrue(header.getHeight() > 0);
        assertEquals("Mar 5.0km", text(header));

        // deleting a March run reloads the list, and the header recomputes that month
        View row = list.getChildAt(1);
        row.performLongClick();
        row.findViewById(R.id.delete_button).performClick();
        waitForRows(list, 11);
        assertEquals("Mar 3.0km", text(header));

        // scrolled by hand to February, the header shows February
        while (list.getFirstVisiblePosition() < 1) {
            list.scrollListBy(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Feb 19.5km", text(header));
    }

    private static void waitForRows(ListView list, int count) throws Exception {
        for (int i = 0; i < 200 && list.getAdapter().getCount() != count; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, list.getAdapter().getCount());
    }

    private static long time(int month, int day) {
        Calendar cal = Calendar.getInstance();
        cal.set(2024, month, day, 8, 0, 0);
        return cal.getTimeInMillis();
    }

    private static String divider(View row) {
        View divider = row.findViewById(R.id.record_list_devider_view);
        return divider == null || divider.getVisibility() != View.VISIBLE ? null : text(divider);
    }

    private static String text(View divider) {
        return ((TextView) divider.findViewById(R.id.divider_time)).getText() + " "
                + ((TextView) divider.findViewById(R.id.divider_distance)).getText();
    }
}
