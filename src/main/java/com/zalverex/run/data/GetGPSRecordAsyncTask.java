/*
 * Loads every GPS point of one run for one user in the background. No sort order is passed, so the
 * points come back in whatever order the provider returns them. When no point matches, the result
 * is null rather than an empty list, so callers must check for null.
 */
package com.zalverex.run.data;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.zalverex.run.data.GPSRecordData.GPSRecordTable;

import java.util.ArrayList;

public class GetGPSRecordAsyncTask extends
		AsyncTask<Void, Void, ArrayList<GPSRecordData>> {

	private long mStartTime;
	private long mAddingId;

	protected Context mContext;

	public GetGPSRecordAsyncTask(Context context,
			long startTime, long addingId) {
		mContext = context;
		mStartTime = startTime;
		mAddingId = addingId;
	}

	@Override
	protected ArrayList<GPSRecordData> doInBackground(Void... params) {

		ContentResolver contentResolver = mContext.getContentResolver();
		String where = GPSRecordTable.RUNNING_START_TIME + " = "
				+ Long.toString(mStartTime) + " AND "
				+ GPSRecordTable.ADDING_ID + " = " + mAddingId;

		Cursor cur = contentResolver.query(GPSRecordData.CONTENT_URI, null,
				where, null,null);
		ArrayList<GPSRecordData> result = GPSRecordData.getDataListFromCursor(cur);

		if(result.size() >0)
		{
			return result;
		}
		else
		{
			return null;
		}
	}
}
