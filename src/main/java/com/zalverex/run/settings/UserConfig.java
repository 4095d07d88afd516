/*
 * Holds the current user's data in a static field and recomputes that user's running milestones
 * from stored records. init, setUserData and restoreInstanceState replace the cached UserData, and
 * saveInstanceState writes it into a Bundle when one is cached. updateUserData queries the user
 * row and the non-deleted running records for an adding id and derives the milestones from those
 * records. It then writes them back to the user row and, if that succeeds, caches the updated
 * object.
 */
package com.zalverex.run.settings;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import com.zalverex.run.data.RunningRecordData;
import com.zalverex.run.data.UserData;

import java.util.ArrayList;

public class UserConfig {
	private static final boolean DEBUG = false;
	private final static String TAG = "UserConfig";
	
	private static UserData mUserData = null;

	public static synchronized void init(UserData userData) {
		mUserData = userData;
	}

	public static UserData getUserData() {
		return mUserData;
	}
	
	public static void setUserData(UserData userData) {
		mUserData = userData;
	}
	
	public static void saveInstanceState(Bundle savedInstanceState) {
		if (mUserData != null) {
			mUserData.saveInstanceState(savedInstanceState);
		}
	}
	
	public static UserData restoreInstanceState(Bundle savedInstance) {
		mUserData = UserData.restoreFromInstanceState(savedInstance);
		return mUserData;
	}
	
	/**
	 * Returns false when no user row matches the id or when the update changes no rows. Only the
	 * first matching user row is used. The id is a long, so the concatenated where clause holds
	 * only a number.
	 */
	public static boolean updateUserData(Context context, long addingId) {
		ContentResolver resolver = context.getContentResolver();

		//Get user data
		String userWhere = "adding_id = " + Long.toString(addingId);

		Cursor cursorUser = resolver.query(UserData.CONTENT_URI,
				null, userWhere, null, null);
		ArrayList<UserData> resultUser = UserData.getDataListFromCursor(cursorUser);
		if (resultUser == null || resultUser.size() == 0) return false;

		String recordWhere = "adding_id = " + addingId
				+ " AND local_deleted = 0";
		Cursor cursorRecord = resolver.query(RunningRecordData.CONTENT_URI,
				null, recordWhere, null, null);
		ArrayList<RunningRecordData> resultRecord = RunningRecordData.getDataListFromCursor(cursorRecord);

		// Starts at the current time so that the earliest record start replaces it. With no
		// records the first-run time stays at now, and every total, best and the count are zero.
		long milestoneFirstRunTime = System.currentTimeMillis();
		float milestoneOnetimeDistance = 0;
		long milestoneOnetimeDuration = 0;
		float milestoneOnetimeSpeed = 0;
		float milestoneTotalDistance = 0;
		long milestoneTotalDuration = 0;
		for (RunningRecordData record : resultRecord) {
			if (milestoneFirstRunTime > record.getRunningStartTime()) {
				milestoneFirstRunTime = record.getRunningStartTime();
			}
			if (milestoneOnetimeDistance < record.getDistance()) {
				milestoneOnetimeDistance = record.getDistance();
			}
			milestoneTotalDistance += record.getDistance();
			long duration = record.getRunningDuration();
			if (milestoneOnetimeDuration < duration) {
				milestoneOnetimeDuration = duration;
			}
			milestoneTotalDuration += duration;
			// Speed is distance times 60000 divided by duration; for distance 5000 and duration
			// 1500000 that gives 200.
			float speed = record.getDistance()*60*1000/(float)duration;
			if (milestoneOnetimeSpeed < speed) {
				milestoneOnetimeSpeed = speed;
			}
		}
		
		UserData userData = resultUser.get(0);
		userData.setMilestoneFirstRunMillis(milestoneFirstRunTime);
		userData.setMilestoneOnetimeDistance(milestoneOnetimeDistance);
		userData.setMilestoneOnetimeDuration(milestoneOnetimeDuration);
		userData.setMilestoneOnetimeSpeed(milestoneOnetimeSpeed);
		userData.setMilestoneTotalCount(resultRecord.size());
		userData.setMilestoneTotalDistance(milestoneTotalDistance);
		userData.setMilestoneTotalDuration(milestoneTotalDuration);
		
    	// Every column is written, not just the milestones, so the row is rewritten from the
    	// queried values plus the new milestones.
    	ContentValues values = new ContentValues();
		values.put("adding_id", userData.getAddingId());
		values.put("nick_name", userData.getNickName());
		values.put("birth_day", userData.getBirthDay());
		values.put("gender", userData.getGender());
		values.put("height", userData.getHeight());
		values.put("height_ratio", userData.getHeightRatio());
		values.put("weight", userData.getWeight());
		values.put("weight_ratio", userData.getWeightRatio());
		values.put("distance_ratio", userData.getDistanceRatio());

		values.put("milestone_first_start_time", userData.getMilestoneFirstRunMillis());
		values.put("milestone_onetime_distance", userData.getMilestoneOnetimeDistance());
		values.put("milestone_onetime_duration", userData.getMilestoneOnetimeDuration());
		values.put("milestone_onetime_speed", userData.getMilestoneOnetimeSpeed());
		values.put("milestone_total_count", userData.getMilestoneTotalCount());
		values.put("milestone_total_distance", userData.getMilestoneTotalDistance());
		values.put("milestone_total_duration", userData.getMilestoneTotalDuration());

		// Uses the same where clause as the query, so it updates the rows that were just read; the
		// cache changes only if at least one row was updated.
		int count = resolver.update(UserData.CONTENT_URI, values, userWhere, null);
		if (count > 0) {
			setUserData(userData);
			return true;
		}
		
		return false;
	}
	
	public interface OnUserDataChangeListener {
		public void onUserDataChanged();
	}
}
