/*
 * Loads one run's summary and its GPS points in the background and reports whether both were
 * found. The summary must not be marked locally deleted, and the points are sorted by record time.
 * The results are kept in fields and read through the protected getters, so a subclass can use
 * them once the task has finished, for example in onPostExecute.
 */
package com.zalverex.run.data;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.zalverex.run.data.GPSRecordData.GPSRecordTable;

import java.util.ArrayList;

public class GetRunningInfoAsyncTask extends
		AsyncTask<Void, Void, Boolean> {

	private long mStartTime;
	private long mAddingId;
	private RunningRecordData mRunningRecord;
	private ArrayList<GPSRecordData> mGpsRecords;

	protected Context mContext;

	public GetRunningInfoAsyncTask(Context context,
			long startTime, long addingId) {
		mContext = context;
		mStartTime = startTime;
		mAddingId = addingId;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		
		//1. get running records
		ContentResolver contentResolver = mContext.getContentResolver();
		String recordWhere = "start_time = "
				+ Long.toString(mStartTime) + " AND "
				+ "adding_id = " + mAddingId
				+ " AND local_deleted = 0";

		Cursor recordCur = contentResolver.query(RunningRecordData.CONTENT_URI, null,
				recordWhere, null, null);
		ArrayList<RunningRecordData> recordResult = RunningRecordData.getDataListFromCursor(recordCur);
		
		boolean succeed = false;		
		if(recordResult.size() > 0){
			// If several summary rows match, only the first one is kept.
			mRunningRecord = recordResult.get(0);
			
			//2. get gps records
			String gpsWhere = GPSRecordTable.RUNNING_START_TIME + " = "
					+ Long.toString(mStartTime) + " AND "
					+ GPSRecordTable.ADDING_ID + " = " + mAddingId;

			Cursor gpsCur = contentResolver.query(GPSRecordData.CONTENT_URI, null,
					gpsWhere, null,GPSRecordTable.RECORD_TIME);			
			ArrayList<GPSRecordData> gpsResult = GPSRecordData.getDataListFromCursor(gpsCur);
			
			// A summary without any GPS points counts as failure: the result stays false and the
			// points stay null, although the summary field is already set.
			if(gpsResult.size() >0)
			{
				mGpsRecords = gpsResult;				
				succeed = true;
			}
		}		

		return succeed;
	}
		
	protected RunningRecordData getRunningRecordData(){
		return mRunningRecord;
	}

	protected ArrayList<GPSRecordData> getGPSRecordData(){
		return mGpsRecords;
	}
}
