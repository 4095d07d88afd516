package com.zalverex.run;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;

import com.zalverex.run.data.AddOrUpdateGPSRecordTask;
import com.zalverex.run.data.AddOrUpdateRunningRecordTask;
import com.zalverex.run.data.AddOrUpdateUserTask;
import com.zalverex.run.data.GPSRecordData;
import com.zalverex.run.data.RunningRecordData;
import com.zalverex.run.data.UserData;
import com.zalverex.run.settings.UserConfig;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/** Test data written through the app's own tasks, as the app writes it. */
public final class Fixtures {
    public static final long USER_ID = 1001;

    private Fixtures() {
    }

    /** Creates the user row, sets the login id and loads the user, as sign-in does. */
    public static long loginUser(Context context) {
        UserData user = new UserData(USER_ID);
        user.setNickName("Runner");
        run(new AddOrUpdateUserTask(context, user));
        UserConfig.init(user);
        return USER_ID;
    }

    /** Stores a run (distance in km) of the logged-in user with one GPS row per point, evenly spaced in time. */
    public static RunningRecordData addRecord(Context context, long startTime, float distanceKm,
            long durationMillis, double[][] latLngs) {
        ArrayList<GPSRecordData> rows = new ArrayList<GPSRecordData>();
        for (int i = 0; i < latLngs.length; i++) {
            GPSRecordData row = new GPSRecordData();
            row.setAddingId(USER_ID);
            row.setRunningStartTime(startTime);
            row.setSegmentStartTime(startTime);
            row.setRecordTime(startTime + (latLngs.length > 1 ? durationMillis * i / (latLngs.length - 1) : 0));
            row.setGPSLocation(latLngs[i][0], latLngs[i][1]);
            // km per minute, as RunningActivity stores it
            row.setSpeed(durationMillis > 0 ? distanceKm * 60000f / durationMillis : 0);
            rows.add(row);
        }
        run(new AddOrUpdateGPSRecordTask(context, rows));
        RunningRecordData record = new RunningRecordData();
        record.setAddingId(USER_ID);
        record.setRunningStartTime(startTime);
        record.setRunningEndTime(startTime + durationMillis);
        record.setRunningDuration(durationMillis);
        record.setDistance(distanceKm);
        record.setCalorieConsume(distanceKm * 70);
        run(new AddOrUpdateRunningRecordTask(context, record));
        return record;
    }

    /** Runs an app task to the end, its onPostExecute included. */
    public static <T> T run(AsyncTask<Void, Void, T> task) {
        try {
            T result = task.execute().get(10, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
            return result;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
