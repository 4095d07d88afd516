/*
 * Deletes one run of the current user in the background: first its summary row, then all of its
 * GPS points, both matched on adding id and start time. It then refreshes the user data through
 * UserConfig and returns the number of summary rows removed.
 */
package com.zalverex.run.data;

import android.content.ContentResolver;
import android.content.Context;
import android.os.AsyncTask;

import com.zalverex.run.data.GPSRecordData.GPSRecordTable;
import com.zalverex.run.settings.UserConfig;

public class DeleteRunningRecordTask extends AsyncTask<Void, Void, Integer> {

	protected Context mContext;
	private long mRunningStartTime;
	private long mAddingId;

	public DeleteRunningRecordTask(Context context,
			long runningStartTime) {
		mContext = context;		
		mRunningStartTime = runningStartTime;
		// The user is fixed when the task is built, from UserConfig's user at that moment, not
		// when the task runs.
		mAddingId = UserConfig.getUserData().getAddingId();
	}

	@Override
	protected Integer doInBackground(Void... params) {
		
		ContentResolver contentResolver = mContext.getContentResolver();		

		String runningRecordWhere = "adding_id = "
				+ Long.toString((mAddingId)) + " AND "
				+ "start_time = " + mRunningStartTime;
		int deleteCount = contentResolver.delete(RunningRecordData.CONTENT_URI, 
				runningRecordWhere, null);
		
		String gpsRecordWhere = GPSRecordTable.ADDING_ID + " = "
				+ Long.toString((mAddingId)) + " AND "
				+ GPSRecordTable.RUNNING_START_TIME + " = " + mRunningStartTime;		
		// GPS point deletions are not counted in the returned result.
		contentResolver.delete(GPSRecordData.CONTENT_URI, gpsRecordWhere, null);	
		
		UserConfig.updateUserData(mContext, mAddingId);

		return deleteCount;
	}

	@Override
	protected void onPostExecute(Integer deleteCount) {		
		super.onPostExecute(deleteCount);
	}
}
