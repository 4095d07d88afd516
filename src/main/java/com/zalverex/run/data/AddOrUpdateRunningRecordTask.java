/*
 * Saves one run summary to the runningrecord provider in the background and records whether its
 * distance beats every stored non-deleted run of the same user. The check reads the stored rows
 * before the write. When a row with the same start time already exists, that row is part of the
 * comparison. After a successful update or insert it refreshes the user through
 * UserConfig.updateUserData. On the main thread it then sends a local ACTION_DATA_CHANGED
 * broadcast.
 */
package com.zalverex.run.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.zalverex.run.settings.UserConfig;

import java.util.ArrayList;

public class AddOrUpdateRunningRecordTask extends
		AsyncTask<Void, Void, Long> {

	private Context mContext;
	private RunningRecordData mData;
	/**
	 * Set only inside doInBackground, so read it after the task has run, for example from
	 * onPostExecute in a subclass.
	 */
	private boolean mIsDistanceRecordBroken = false;
	
	public AddOrUpdateRunningRecordTask(Context context,
			RunningRecordData data) {
		mContext = context;
		mData = data;
	}
	
	protected boolean isDistanceRecordBroken(){
		return mIsDistanceRecordBroken;
	}

	@Override
	protected Long doInBackground(Void... params) {

		ContentResolver contentResolver = mContext.getContentResolver();
						
		//check whether the history max distance record is broken
		String recordWhere = "adding_id = "+ mData.getAddingId() + " AND local_deleted = 0";
		Cursor recordCur = contentResolver.query(RunningRecordData.CONTENT_URI, null,
				recordWhere, null, null);
		ArrayList<RunningRecordData> recordResult = RunningRecordData.getDataListFromCursor(recordCur);
		// Starts at 0, so with no stored rows any distance above 0 counts as a new record, and a
		// distance of 0 never does.
		float maxOneTimeDistance = 0;
		for(RunningRecordData recordData : recordResult){
			if(maxOneTimeDistance < recordData.getDistance()){
				maxOneTimeDistance = recordData.getDistance();
			}			
		}
		// Strictly greater, so tying the best distance is not a record. Re-saving a run with an
		// unchanged distance compares it against its own stored row (5000 against 5000) and leaves
		// the flag false.
		if(mData.getDistance() > maxOneTimeDistance){
			mIsDistanceRecordBroken = true;
		}		
		
		ContentValues contentValues = new ContentValues();

		contentValues.put("adding_id", mData.getAddingId());
		contentValues.put("calorie_consume",
				mData.getCalorieConsume());
		contentValues.put("distance", mData.getDistance());
		contentValues.put("start_time",
				mData.getRunningStartTime());
		contentValues.put("end_time", mData.getRunningEndTime());
		contentValues.put("duration",
				mData.getRunningDuration());
		contentValues.put("lap_count", mData.getLapCount());
		contentValues.put("steps",
				mData.getSteps());
		contentValues.put("local_deleted",
				mData.isLocalDeleted() ? 1 : 0);

		// A run is keyed by user and start time; the update targets that row, and a count of 0
		// falls through to an insert.
		String where = "adding_id = "
				+ Long.toString((mData.getAddingId())) + " AND "
				+ "start_time = "
				+ mData.getRunningStartTime();

		int updateCount = contentResolver.update(RunningRecordData.CONTENT_URI,
				contentValues, where, null);

		Uri resultUri = null;
		if (updateCount == 0) {
			resultUri = contentResolver.insert(RunningRecordData.CONTENT_URI,
					contentValues);
		}
		
		// User data is refreshed only when a row was written; a failed insert returns a null Uri
		// and skips it.
		if(updateCount != 0 || resultUri != null){
			UserConfig.updateUserData(mContext, mData.getAddingId());
		}

		return mData.getRunningStartTime();
	}
	
	@Override
	protected void onPostExecute(Long startTimeMillis) {
		// The broadcast is sent whether or not anything was written, so listeners are notified
		// after every run of the task.
		Intent intent = new Intent(RunningRecordData.ACTION_DATA_CHANGED);
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
		super.onPostExecute(startTimeMillis);
	}
}
