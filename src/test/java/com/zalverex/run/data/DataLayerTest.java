/*
 * Robolectric tests for the data layer. They load a run and its GPS rows with
 * `GetRunningInfoAsyncTask`, recompute the user's milestones with `UserConfig.updateUserData`,
 * delete a run and its GPS rows with `DeleteRunningRecordTask`, and write steps back with
 * `AddOrUpdateRunningRecordTask`. Runs are stored through `Fixtures` after the fixture user logs
 * in, and results are checked through task getters or direct provider queries.
 */
package com.zalverex.run.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import org.robolectric.RuntimeEnvironment;

import com.zalverex.run.Fixtures;
import com.zalverex.run.settings.UserConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs, GPS rows and the user's milestones through the app's tasks and its content provider. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
    /**
     * Three points, so each stored run gets three GPS rows.
     */
    private static final double[][] TRACK = {{39.90, 116.40}, {39.91, 116.41}, {39.92, 116.42}};

    private Context mContext;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        Fixtures.loginUser(mContext);
    }

    @Test
    public void storedRunComesBackWithItsGpsRows() {
        Fixtures.addRecord(mContext, 1000000L, 3.5f, 1200000L, TRACK);
        GetRunningInfoAsyncTask task = new GetRunningInfoAsyncTask(mContext, 1000000L, Fixtures.USER_ID);

        // `Fixtures.run` returns the task's result, which is true when the run was found.
        assertTrue(Fixtures.run(task));
        assertEquals(3.5f, task.getRunningRecordData().getDistance(), 0.001f);
        assertEquals(1200000L, task.getRunningRecordData().getRunningDuration());
        assertEquals(3, task.getGPSRecordData().size());
        // The third GPS row carries the third track point, so the rows come back in track order.
        assertEquals(39.92, task.getGPSRecordData().get(2).getGPSLat(), 1e-9);
        // Same start time but another user id finds nothing, so the lookup also matches the user.
        assertFalse(Fixtures.run(new GetRunningInfoAsyncTask(mContext, 1000000L, Fixtures.USER_ID + 1)));
    }

    @Test
    public void milestonesFollowTheStoredRuns() {
        // Runs of 2 km in 10 minutes and 5 km in 30 minutes. The earlier one is stored second.
        Fixtures.addRecord(mContext, 2000000L, 2f, 600000L, TRACK);
        Fixtures.addRecord(mContext, 1000000L, 5f, 1800000L, TRACK);

        assertTrue(UserConfig.updateUserData(mContext, Fixtures.USER_ID));
        UserData user = UserConfig.getUserData();
        // Two runs, totalling 2 + 5 = 7 km.
        assertEquals(2, user.getMilestoneTotalCount());
        assertEquals(7f, user.getMilestoneTotalDistance(), 0.001f);
        // The one-run distance and duration both come from the 5 km run.
        assertEquals(5f, user.getMilestoneOnetimeDistance(), 0.001f);
        assertEquals(1800000L, user.getMilestoneOnetimeDuration());
        // The first run is the earliest start time, not the first one stored.
        assertEquals(1000000L, user.getMilestoneFirstRunMillis());
        // 2 km in 10 minutes is the faster pace: 0.2 km a minute
        assertEquals(0.2f, user.getMilestoneOnetimeSpeed(), 0.0001f);
        // An unknown user has no runs, and the update reports false.
        assertFalse(UserConfig.updateUserData(mContext, Fixtures.USER_ID + 1));
    }

    @Test
    public void deleteRemovesTheRunAndItsGpsRows() {
        Fixtures.addRecord(mContext, 1000000L, 3f, 900000L, TRACK);
        Fixtures.addRecord(mContext, 2000000L, 4f, 900000L, TRACK);

        // The task returns the number of runs deleted: one.
        assertEquals(1, (int) Fixtures.run(new DeleteRunningRecordTask(mContext, 1000000L)));
        assertEquals(0, count(RunningRecordData.CONTENT_URI, "start_time = 1000000"));
        // The deleted run's GPS rows go with it.
        assertEquals(0, count(GPSRecordData.CONTENT_URI, "running_start_time = 1000000"));
        // The other run keeps all three of its GPS rows.
        assertEquals(3, count(GPSRecordData.CONTENT_URI, "running_start_time = 2000000"));
        // The milestone count drops to 1 without a separate `updateUserData` call.
        assertEquals(1, UserConfig.getUserData().getMilestoneTotalCount());
    }

    private int count(android.net.Uri uri, String where) {
        // Counts matching rows; the cursor is closed in `finally` even if `getCount` throws.
        Cursor cursor = mContext.getContentResolver().query(uri, null, where, null, null);
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    @Test
    public void storedRunComesBackWithItsSteps() {
        // `addRecord` returns the stored run, which is changed and then written back under the
        // same start time.
        RunningRecordData record = Fixtures.addRecord(mContext, 1000000L, 3f, 900000L, TRACK);
        record.setSteps(4200);
        Fixtures.run(new AddOrUpdateRunningRecordTask(mContext, record));
        GetRunningInfoAsyncTask task = new GetRunningInfoAsyncTask(mContext, 1000000L, Fixtures.USER_ID);

        assertTrue(Fixtures.run(task));
        // The steps written by the update come back with the loaded run.
        assertEquals(4200, task.getRunningRecordData().getSteps());
    }
}
