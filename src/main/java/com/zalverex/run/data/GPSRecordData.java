/*
 * Holds one GPS point of a run: who recorded it, the run and segment it belongs to, its time,
 * position, speed and an optional photo URI. It also defines the gpsrecord provider address and
 * its column names. getDataListFromCursor turns a query result into a list of these points, and
 * the add, delete and query tasks in this package use the same column names. clone builds a new
 * object with equal field values.
 */
package com.zalverex.run.data;

import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;

public class GPSRecordData {
	
	/**
	 * Together with the running start time and the record time, this forms the key the
	 * add-or-update task matches rows on.
	 */
	private long mAddingId;	
	private long mRunningStartTime;
	private long mSegmentStartTime;
	private long mRecordTime;
	
	private double mGPSLat;
	private double mGPSLng;
	private float mSpeed;
    /**
     * Null when no photo belongs to this point; the cursor reader leaves it null when the capture
     * column is empty.
     */
    private Uri mCapturePhotoUri = null;	
	
	public long getAddingId() {
		return mAddingId;
	}

	public void setAddingId(long addingId) {
		this.mAddingId = addingId;
	}

	public long getRunningStartTime() {
		return mRunningStartTime;
	}

	public void setRunningStartTime(long runningStartTime) {
		this.mRunningStartTime = runningStartTime;
	}

	public long getSegmentStartTime() {
		return mSegmentStartTime;
	}

	public void setSegmentStartTime(long segmentStartTime) {
		mSegmentStartTime = segmentStartTime;
	}
	
	public void setRecordTime(long recordTime) {
		mRecordTime = recordTime;
	}
	
	public long getRecordTime() {
		return mRecordTime;
	}

	public double getGPSLng() {
		return mGPSLng;
	}
	
	public double getGPSLat(){
		return mGPSLat;
	}
	
	/**
	 * Latitude comes first here, while the cursor reader fetches longitude first, so keep the
	 * argument order when calling.
	 */
	public void setGPSLocation(double lat, double lng){
		mGPSLat = lat;
		mGPSLng = lng;
	}
	
	public void setSpeed(float speed){
		mSpeed = speed;
	}
	
	public float getSpeed(){
		return mSpeed;
	}
	
    public void setCapturePhoto(Uri uri) {
        mCapturePhotoUri = uri;
    }

    public Uri getCapturePhoto() {
        return mCapturePhotoUri;
    }
	
	/**
	 * Builds the copy through the setters without calling super.clone, so no
	 * CloneNotSupportedException can arise even though the class does not implement Cloneable. The
	 * copy holds the same Uri reference as the original.
	 */
	@Override
	public GPSRecordData clone(){
		GPSRecordData theCopy = new GPSRecordData();
		theCopy.setAddingId(mAddingId);
		theCopy.setRunningStartTime(mRunningStartTime);
		theCopy.setSegmentStartTime(mSegmentStartTime);
		theCopy.setRecordTime(mRecordTime);
		theCopy.setGPSLocation(mGPSLat, mGPSLng);
		theCopy.setSpeed(mSpeed);
		theCopy.setCapturePhoto(mCapturePhotoUri);
		return theCopy;
	}

	public static final Uri CONTENT_URI = Uri
			.parse("content://com.zalverex.run.provider/gpsrecord");

	public static final class GPSRecordTable {
		public static final String TABLE_NAME = "gps_record_table";
		public static final String ADDING_ID = "adding_id";		
		public static final String RUNNING_START_TIME = "running_start_time";
		public static final String SEGMENT_START_TIME = "segment_start_time";
		public static final String RECORD_TIME = "record_time";
		public static final String RECORD_LNG = "record_lng";
		public static final String RECORD_LAT = "record_lat";
		public static final String RECORD_SPEED = "record_speed";
		public static final String RECORD_CAPTURE = "capture";
	}

	/**
	 * Reads every row from the first onward into a new point, looking each column up by name. The
	 * cursor is closed in finally whether or not a read fails. An empty cursor gives an empty
	 * list.
	 */
	public static ArrayList<GPSRecordData> getDataListFromCursor(Cursor cur) {
		ArrayList<GPSRecordData> datas = new ArrayList<GPSRecordData>();
		try {
			if (cur.moveToFirst()) {
				do {

					GPSRecordData data = new GPSRecordData();

					long addingId = cur.getLong(cur
							.getColumnIndex(GPSRecordTable.ADDING_ID));
					data.setAddingId(addingId);
					
					long startTime = cur.getLong(cur
							.getColumnIndex(GPSRecordTable.RUNNING_START_TIME));
					data.setRunningStartTime(startTime);

					long segmentStartTime = cur.getLong(cur
							.getColumnIndex(GPSRecordTable.SEGMENT_START_TIME));
					data.setSegmentStartTime(segmentStartTime);

					long recordTime = cur.getLong(cur
							.getColumnIndex(GPSRecordTable.RECORD_TIME));
					data.setRecordTime(recordTime);
					
					double gpsLng = cur.getDouble(cur.getColumnIndex(GPSRecordTable.RECORD_LNG));					
					double gpsLat = cur.getDouble(cur.getColumnIndex(GPSRecordTable.RECORD_LAT));
					data.setGPSLocation(gpsLat, gpsLng);
					
					float speed = cur.getFloat(cur.getColumnIndex(GPSRecordTable.RECORD_SPEED));
					data.setSpeed(speed);
					
                    // TextUtils.isEmpty treats null and an empty string alike, so in either case
                    // the photo URI stays null instead of being parsed.
                    String uriString = cur.getString(cur.getColumnIndex(GPSRecordTable.RECORD_CAPTURE));                    
                    if(!TextUtils.isEmpty(uriString)){
                        Uri uri = Uri.parse(uriString);
                        data.setCapturePhoto(uri);
                    }				
					
					datas.add(data);
				} while (cur.moveToNext());
			}
		} finally {
			cur.close();
		}

		return datas;
	}
}
