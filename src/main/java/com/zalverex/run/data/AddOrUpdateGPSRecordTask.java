/*
 * Writes a batch of GPS points to the gpsrecord content provider in the background. For each point
 * it updates the row that matches it, or inserts a new row when none matches. A point is matched
 * on its adding id, running start time and record time, so those three values act as the row's
 * key. The task returns the running start time of the first point, or 0 when the list is empty.
 */
package com.zalverex.run.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import com.zalverex.run.data.GPSRecordData.GPSRecordTable;

import java.util.ArrayList;

public class AddOrUpdateGPSRecordTask extends
		AsyncTask<Void, Void, Long> {

	private Context mContext;
	private ArrayList<GPSRecordData> mGPSDatas;

	public AddOrUpdateGPSRecordTask(Context context,
			ArrayList<GPSRecordData> gpsDatas) {
		mContext = context;
		mGPSDatas = gpsDatas;
	}	

	@Override
	protected Long doInBackground(Void... params) {

		ContentResolver contentResolver = mContext.getContentResolver();
		
		if (mGPSDatas.size() > 0) {
			// One ContentValues is reused for every point; clearing it on each pass stops a
			// capture URI from an earlier point carrying over into a later row that has none.
			ContentValues contentValues = new ContentValues();
			for (GPSRecordData gpsData : mGPSDatas) {
				contentValues.clear();

				contentValues.put(GPSRecordTable.ADDING_ID, gpsData.getAddingId());
				contentValues.put(GPSRecordTable.RECORD_LAT, gpsData.getGPSLat());
				contentValues.put(GPSRecordTable.RECORD_LNG, gpsData.getGPSLng());
				contentValues.put(GPSRecordTable.RECORD_TIME, gpsData.getRecordTime());
				contentValues.put(GPSRecordTable.RUNNING_START_TIME, gpsData.getRunningStartTime());
				contentValues.put(GPSRecordTable.SEGMENT_START_TIME, gpsData.getSegmentStartTime());
				contentValues.put(GPSRecordTable.RECORD_SPEED, gpsData.getSpeed());
				// Without a photo the capture column is left out of the values entirely rather
				// than put as null.
				if (gpsData.getCapturePhoto() != null) {
					contentValues.put(GPSRecordTable.RECORD_CAPTURE, gpsData.getCapturePhoto().toString());
				}
				
				String where = GPSRecordTable.ADDING_ID + " = "
						+ Long.toString((gpsData.getAddingId())) + " AND "
						+ GPSRecordTable.RUNNING_START_TIME + " = "
						+ gpsData.getRunningStartTime() + " AND "
						+ GPSRecordTable.RECORD_TIME + " = "
						+ gpsData.getRecordTime();

				int updateCount = contentResolver.update(
						GPSRecordData.CONTENT_URI, contentValues, where, null);

				// An update count of 0 means no row had this key, so the same values are inserted
				// as a new row.
				if (updateCount == 0) {
					contentResolver.insert(GPSRecordData.CONTENT_URI,
							contentValues);
				}
			}
			
			// The result reflects only the first point, so a caller gets one run start time per
			// batch.
			return mGPSDatas.get(0).getRunningStartTime();
		}
		
		return 0L;
	}
	
	@Override
	protected void onPostExecute(Long startTimeMillis) {		
		super.onPostExecute(startTimeMillis);
	}
}
