package com.zalverex.run.data;

import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;

/**
 * Holder for one running_record row; getDataListFromCursor builds instances from a cursor.
 */
public class RunningRecordData {
	public static final Uri CONTENT_URI = Uri.parse("content://com.zalverex.run.provider/runningrecord");
	/**
	 * action need to send when runningdata changed 
	 */
	public static final String ACTION_DATA_CHANGED = "action_runningrecord_data_changed";
	
	private long mAddingId;
	private long mRunningStartTime;
	private long mRunningEndTime;
	private long mRunningDuration;
	private float mDistance;
	private int mSteps;
	private float mCalorieConsume;
	private int mLapCount;
	/**
	 * Stays false when the query projection leaves out local_deleted.
	 */
	private boolean mIsLocalDeleted = false;
	
	public static final class RunningRecordTable{
		public static final String TABLE_NAME = "running_record";
		public static final String ADDING_ID = "adding_id";
		public static final String START_TIME = "start_time";
		public static final String END_TIME = "end_time";
		public static final String DURATION = "duration";
		public static final String DISTANCE = "distance";
		public static final String STEPS = "steps";
		public static final String CALORIE_CONSUME = "calorie_consume";
		public static final String LAP_COUNT = "lap_count";
		public static final String LOCAL_DELETED = "local_deleted";
	}
	
	/**
	 * @return the addingId
	 */
	public long getAddingId() {
		return mAddingId;
	}
	
	/**
	 * @param addingId the addingId to set
	 */
	public void setAddingId(long addingId) {
		mAddingId = addingId;
	}

	/**
	 * @return the running start time
	 */
	public long getRunningStartTime() {
		return mRunningStartTime;
	}

	/**
	 * @param startTime the running start time to set
	 */
	public void setRunningStartTime(long startTime) {
		this.mRunningStartTime = startTime;
	}

	/**
	 * @return the running end time
	 */
	public long getRunningEndTime() {
		return mRunningEndTime;
	}

	/**
	 * @param endTime the running end time to set
	 */
	public void setRunningEndTime(long endTime) {
		this.mRunningEndTime = endTime;
	}

	/**
	 * @return the running duration
	 */
	public long getRunningDuration() {
		return mRunningDuration;
	}

	/**
	 * @param duration the running duration to set
	 */
	public void setRunningDuration(long duration) {
		this.mRunningDuration = duration;
	}
	

	public void setDistance (float distance)
	{
		mDistance = distance;
	}
	
	public float getDistance ()
	{
		return mDistance;
	}
	
	/**
	 * @param steps the steps to set
	 */
	public void setSteps (int steps)
	{
		mSteps = steps;
	}
	
	/**
	 * @return the steps
	 */
	public int getSteps ()
	{
		return mSteps;
	}
	
	/**
	 * @param cal the cal to set
	 */
	public void setCalorieConsume (float cal)
	{
		mCalorieConsume = cal;
	}
	
	/**
	 * @return the cal
	 */
	public float getCalorieConsume ()
	{
		return mCalorieConsume;
	}
	
	/**
	 * @param lapCount the lap count to set
	 */
	public void setLapCount (int lapCount)
	{
		mLapCount = lapCount;
	}
	
	/**
	 * @return the lap count
	 */
	public int getLapCount ()
	{
		return mLapCount;
	}
	
	/**
	 * @param isDeleted the local deleted flag to set
	 */
	public void setLocalDeleted (boolean isDeleted) {
		mIsLocalDeleted = isDeleted;
	}
	
	public boolean isLocalDeleted() {
		return mIsLocalDeleted;
	}

	/**
	 * @param cur cursor to get RunningRecordData list from, closed afterwards
	 * @return RunningRecordData list
	 */
	public static ArrayList<RunningRecordData> getDataListFromCursor(Cursor cur) {
		ArrayList<RunningRecordData> dataList = new ArrayList<RunningRecordData>();
		try {
			if (cur.moveToFirst()) {
				do {
					RunningRecordData recordData = new RunningRecordData();
					long addingId = cur.getLong(cur.getColumnIndex(RunningRecordTable.ADDING_ID));
					recordData.setAddingId(addingId);
					float cal = cur.getFloat(cur.getColumnIndex(RunningRecordTable.CALORIE_CONSUME));
					recordData.setCalorieConsume(cal);
					int lapCount = cur.getInt(cur.getColumnIndex(RunningRecordTable.LAP_COUNT));
					recordData.setLapCount(lapCount);
					int steps = cur.getInt(cur.getColumnIndex(RunningRecordTable.STEPS));
					recordData.setSteps(steps);
					float distance = cur.getFloat(cur.getColumnIndex(RunningRecordTable.DISTANCE));
					recordData.setDistance(distance);
					long startTime = cur.getLong(cur.getColumnIndex(RunningRecordTable.START_TIME));
					recordData.setRunningStartTime(startTime);
					long endTime = cur.getLong(cur.getColumnIndex(RunningRecordTable.END_TIME));
					recordData.setRunningEndTime(endTime);
					long duration = cur.getLong(cur.getColumnIndex(RunningRecordTable.DURATION));
					recordData.setRunningDuration(duration);
					// If reading local_deleted throws one of the caught exceptions, the record
					// keeps its default of false and the row is still added.
					try {
						int isLocalDeleted = cur.getInt(cur.getColumnIndex(RunningRecordTable.LOCAL_DELETED));
						// Any positive value counts as deleted; zero or a negative value counts as
						// not deleted.
						recordData.setLocalDeleted(isLocalDeleted > 0);
					} catch (IllegalArgumentException e) {
						/**
						 * Local Deleted isn't in this query
						 * so that can't get it
						 */
						e.printStackTrace();
					} catch (IllegalStateException e) {
						/**
						 * Local Deleted isn't in this query
						 * so that can't get it
						 */
						e.printStackTrace();
					}
					dataList.add(recordData);
					
				} while (cur.moveToNext());
			}
		} finally {
			// The cursor is closed even when a read throws, so callers must not use it after this
			// call.
			cur.close();
		}
		
		return dataList;
	}
}
