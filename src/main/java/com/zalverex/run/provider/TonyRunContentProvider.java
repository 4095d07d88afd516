/*
 * Serves a local SQLite database of user profile, account binding, running record and GPS point
 * tables through a ContentProvider. A static UriMatcher maps four collection paths and one numeric
 * user path to match codes. query, insert, update and delete each take a database from the lazily
 * opened DatabaseHelper, switch on that code to pick a table, and notify the ContentResolver after
 * a change so that cursors registered by query can refresh. When the stored schema version differs
 * from DATABASE_VERSION in either direction, the helper copies every row into data objects,
 * rebuilds all four tables and writes the rows back.
 */
package com.zalverex.run.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.zalverex.run.data.BindRecordData;
import com.zalverex.run.data.GPSRecordData;
import com.zalverex.run.data.RunningRecordData;
import com.zalverex.run.data.UserData;

import java.util.ArrayList;

public class TonyRunContentProvider extends ContentProvider{
	
	private static final String TAG = "TonyRunContentProvider";
	
	/**
	 * Every path below is registered under this authority, so a uri with any other authority
	 * matches nothing.
	 */
	private static final String AUTHORITY = "com.zalverex.run.provider";
	
	private static final String USER_DATA_URI = "user";
	private static final String BIND_RECORD_DATA_URI = "bindrecord";
	private static final String RUNNING_RECORD_DATA_URI = "runningrecord";
	private static final String GPS_RECORD_DATA_URI = "gpsrecord";
	
	/**
	 * The # wildcard matches one segment of digits only: user/42 gives USER_DATA_ID, while
	 * user/abc gives NO_MATCH.
	 */
	private static final String USER_DATA_ID_URI = "user/#";
	
	/**
	 * Match codes returned by sMatcher; each CRUD method switches on these, so they must stay
	 * distinct.
	 */
	private static final int USER_DATA = 1;
	private static final int USER_DATA_ID = 2;
	private static final int BIND_RECORD_DATA = 3;
	private static final int RUNNING_RECORD_DATA = 4;
	private static final int GPS_RECORD_DATA = 5;
	
	/**
	 * Any change to this number, up or down, makes the helper run the full copy, drop and recreate
	 * path rather than incremental ALTER statements.
	 */
	private static final int DATABASE_VERSION = 3;
	
	/**
	 * NO_MATCH is returned for the bare authority and for any path not added in the static block.
	 */
	private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	
	private static final String DATABASE_NAME = "tonyrun.db";
	
	/**
	 * Assigned once in onCreate; every CRUD method opens the database through it.
	 */
	private DatabaseHelper mDbHelper;
	
	static {
		
		sMatcher.addURI(AUTHORITY, USER_DATA_URI, USER_DATA);
		sMatcher.addURI(AUTHORITY, USER_DATA_ID_URI, USER_DATA_ID);
		sMatcher.addURI(AUTHORITY, BIND_RECORD_DATA_URI, BIND_RECORD_DATA);
		sMatcher.addURI(AUTHORITY, RUNNING_RECORD_DATA_URI, RUNNING_RECORD_DATA);
		sMatcher.addURI(AUTHORITY, GPS_RECORD_DATA_URI, GPS_RECORD_DATA);
	}
	
	private static class DatabaseHelper extends SQLiteOpenHelper {
		
		DatabaseHelper(Context context) {
			
			// A null factory gives default cursors; the file itself is opened or created only on
			// the first getReadableDatabase or getWritableDatabase call.
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			
			// No primary key is declared, so each row is keyed only by SQLite's implicit rowid,
			// which insert returns and which is used in the item uris.
			db.execSQL("CREATE TABLE user_info (adding_id LONG, nick_name STRING, birth_day LONG, gender INTEGER, height DOUBLE, height_ratio DOUBLE, weight DOUBLE, weight_ratio DOUBLE, distance_ratio DOUBLE, milestone_onetime_distance FLOAT, milestone_onetime_speed FLOAT, milestone_onetime_duration LONG, milestone_first_start_time LONG, milestone_total_count INTEGER, milestone_total_duration LONG, milestone_total_distance FLOAT, last_cloud_sync_time LONG)");
			db.execSQL("CREATE TABLE bind_table (adding_id LONG, adding_token STRING, adding_refresh_token STRING, adding_token_invalidate_time LONG, bind_type STRING, bind_token STRING )");
			db.execSQL("CREATE TABLE running_record (adding_id LONG, start_time LONG, end_time LONG, duration LONG, distance FLOAT, steps INTEGER, lap_count INTEGER, calorie_consume INTEGER, local_deleted INTEGER)");
			db.execSQL("CREATE TABLE gps_record_table (adding_id LONG, running_start_time LONG, segment_start_time LONG, record_time LONG, record_lng DOUBLE, record_lat DOUBLE, record_speed FLOAT, capture STRING )");
			
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
			
			// SQLiteOpenHelper runs this inside a transaction, so an exception during the rebuild
			// rolls back the drops and inserts.
			onDatabaseUpgradeOrDowngrade(db);
		}
		
		@Override
		public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion){
			
			onDatabaseUpgradeOrDowngrade(db);
		}
		
		// Reads all existing rows, recreates the tables and inserts the rows again.
		public void onDatabaseUpgradeOrDowngrade(SQLiteDatabase db){
			
			SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
			qb.setTables("user_info");
			Cursor userCursor = qb.query(db, null, null,null,null,null, null);
			
			// All four tables are read into memory before any table is dropped; reordering these
			// steps would lose the rows.
			ArrayList<UserData> userRecords = UserData.getDataListFromCursor(userCursor);
			
			qb.setTables("bind_table");
			Cursor bindCursor = qb.query(db,null,null,null,null,null, null);
			ArrayList<BindRecordData> bindRecords = BindRecordData.getDataListFromCursor(bindCursor);
			
			qb.setTables("running_record");
			Cursor runningCursor = qb.query(db,null,null,null,null,null, null);
			ArrayList<RunningRecordData> runningRecords = RunningRecordData.getDataListFromCursor(runningCursor);
			
			qb.setTables("gps_record_table");
			Cursor gpsCursor = qb.query(db,null,null,null,null,null, null);
			ArrayList<GPSRecordData> gpsRecords = GPSRecordData.getDataListFromCursor(gpsCursor);
			
			db.execSQL("DROP TABLE IF EXISTS user_info");
			db.execSQL("DROP TABLE IF EXISTS bind_table");
			db.execSQL("DROP TABLE IF EXISTS running_record");
			db.execSQL("DROP TABLE IF EXISTS gps_record_table");
			
			// Recreates the tables with the schema of the current version, whatever the old
			// version was.
			onCreate(db);
			
			// Rows are written back user, bind, running, then GPS, and get new rowids because the
			// old rowid is not copied.
			for(UserData ud: userRecords){
				insertUserDataWhenUpgrade(ud, db);
			}
			
			for(BindRecordData brd: bindRecords){
				insertBindRecordDataWhenUpgrade(brd, db);
			}
			
			for(RunningRecordData rrd: runningRecords){
				insertRunningRecordDataWhenUpgrade(rrd, db);
			}
			
			for(GPSRecordData grd: gpsRecords){
				insertGPSRecordDataWhenUpgrade(grd, db);
			}
			
		}
		
		private void insertGPSRecordDataWhenUpgrade(GPSRecordData data,
				SQLiteDatabase sqlDB) {
			ContentValues contentValues = new ContentValues();
			
			contentValues.put("adding_id", data.getAddingId());
			contentValues.put("record_lat", data.getGPSLat());
			contentValues.put("record_lng", data.getGPSLng());
			contentValues.put("record_time", data.getRecordTime());
			contentValues.put("running_start_time" , data.getRunningStartTime());
			contentValues.put("segment_start_time" , data.getSegmentStartTime());
			contentValues.put("record_speed", data.getSpeed());
			// When there is no capture, the key is left out and the column stays NULL; otherwise
			// the object's toString form is stored.
			if(data.getCapturePhoto() != null){
				contentValues.put("capture", data.getCapturePhoto().toString());
			}
			
			sqlDB.insert("gps_record_table", "", contentValues);
			
		}


		private void insertRunningRecordDataWhenUpgrade(RunningRecordData data,
				SQLiteDatabase sqlDB) {
			
			ContentValues contentValues = new ContentValues();
			
			contentValues.put("adding_id", data.getAddingId());
			contentValues.put("calorie_consume", data.getCalorieConsume());
			contentValues.put("distance", data.getDistance());
			contentValues.put("start_time", data.getRunningStartTime());
			contentValues.put("end_time", data.getRunningEndTime());
			contentValues.put("duration", data.getRunningDuration());
			contentValues.put("lap_count", data.getLapCount());
			
			contentValues.put("steps", data.getSteps());
			
			// The boolean is stored as 1 or 0 in the INTEGER column.
			contentValues.put("local_deleted", data.isLocalDeleted() ? 1 : 0);
			
			sqlDB.insert("running_record", "", contentValues);
			
		}

		private void insertBindRecordDataWhenUpgrade(BindRecordData data,
				SQLiteDatabase sqlDB) {
			
			ContentValues contentValues = new ContentValues();
			
			contentValues.put("adding_id", data.getAddingId());
			contentValues.put("bind_token", data.getBindToken());
			contentValues.put("bind_type", data.getBindType());
			contentValues.put("adding_token", data.getAddingToken());
			contentValues.put("adding_token_invalidate_time", data.getInvalidateTime());
			contentValues.put("adding_refresh_token", data.getAddingRefreshToken());

			sqlDB.insert("bind_table", "", contentValues);
		}


		private void insertUserDataWhenUpgrade(UserData info, SQLiteDatabase sqlDb){
			
			ContentValues  contentValues = new ContentValues();
			
			contentValues.put("adding_id", info.getAddingId());
			contentValues.put("nick_name", info.getNickName());
			contentValues.put("birth_day", info.getBirthDay());
			contentValues.put("gender", info.getGender());
			contentValues.put("height", info.getHeight());
			contentValues.put("height_ratio", info.getHeightRatio());
			contentValues.put("weight", info.getWeight());
			contentValues.put("weight_ratio", info.getWeightRatio());
			contentValues.put("distance_ratio", info.getDistanceRatio());
			
			// The first-run getter feeds the milestone_first_start_time column; the names differ
			// but the value is the same.
			contentValues.put("milestone_first_start_time", info.getMilestoneFirstRunMillis());
			contentValues.put("milestone_onetime_distance", info.getMilestoneOnetimeDistance());
			contentValues.put("milestone_onetime_duration", info.getMilestoneOnetimeDuration());
			contentValues.put("milestone_onetime_speed", info.getMilestoneOnetimeSpeed());
			contentValues.put("milestone_total_count", info.getMilestoneTotalCount());
			contentValues.put("milestone_total_distance", info.getMilestoneTotalDistance());
			contentValues.put("milestone_total_duration", info.getMilestoneTotalDuration());
			contentValues.put("last_cloud_sync_time", info.getLastCloudSyncTime());
			
			sqlDb.insert("user_info", "", contentValues);
		}
		
	}
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		
		
		int count;
		
		// Only the four collection paths are accepted. user/# and unknown paths throw
		// IllegalArgumentException.
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		
		switch(sMatcher.match(uri))
		{
		
		case USER_DATA:
			count = db.delete("user_info", selection,
					selectionArgs);
			break;
		case BIND_RECORD_DATA:
			count = db.delete("bind_table", selection, 
					selectionArgs);
			break;
		case RUNNING_RECORD_DATA:
			count = db.delete("running_record", selection,
					selectionArgs);
			break;
		case GPS_RECORD_DATA:
			count = db.delete("gps_record_table", selection,
					selectionArgs);
			break;
			
		default:
			throw new IllegalArgumentException("Unknow Uri:" + uri);
		}
		
		// Only when rows were removed is the change announced, on the collection uri passed in. A
		// null selection deletes every row in the table and returns that count.
		if (count > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return count;
		
	}

	@Override
	public String getType(Uri uri) {
		
		// Returns null for every uri, so callers get no MIME type from this provider.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		
		 SQLiteDatabase sqlDB = mDbHelper.getWritableDatabase();

	        long rowId = 0;
	        Uri insertUri = null;

	        // user/# and unknown paths fall to default and reach the SQLException below, as does
	        // any insert that returns a rowid of 0 or less.
	        switch (sMatcher.match(uri)) {
	        
	        case USER_DATA:
	        	
	        	rowId = sqlDB.insert("user_info", "", values);
	        	
	        	if (rowId > 0) {
	        		
	        		// The appended id is the new rowid, not adding_id; for example, rowId 7 yields
	        		// CONTENT_URI/7, and listeners are notified on that item uri.
	        		insertUri = ContentUris.appendId(UserData.CONTENT_URI.buildUpon(), rowId).build();
	        		getContext().getContentResolver().notifyChange(insertUri, null);
	        		return insertUri;
	        	}
	    
	        	break;
	        	
	            
	        case BIND_RECORD_DATA:
	        	
	        	rowId = sqlDB.insert("bind_table", "", values);
	        	
	        	if (rowId > 0) {
	            	
	            	insertUri = ContentUris.appendId(BindRecordData.CONTENT_URI.buildUpon(), rowId).build();
	        		getContext().getContentResolver().notifyChange(insertUri, null);
	        		return insertUri;
	            }
	            break;
	            
	        case RUNNING_RECORD_DATA:
	        	
	         	rowId = sqlDB.insert("running_record", "", values);
	         	
	               if (rowId > 0) {
	            	   
	            	insertUri = ContentUris.appendId(RunningRecordData.CONTENT_URI.buildUpon(), rowId).build();
	        	    getContext().getContentResolver().notifyChange(insertUri, null);
	        	    return insertUri;
	               }
	               break;
	              
	        case GPS_RECORD_DATA:
	        	
	        	rowId = sqlDB.insert("gps_record_table", "", values);
	        	
	            if (rowId > 0) {
	            	
	            	insertUri = ContentUris.appendId(GPSRecordData.CONTENT_URI.buildUpon(), rowId).build();
	    	        getContext().getContentResolver().notifyChange(insertUri, null);
	    	        return insertUri;
	            }
	            break;
	            
	            default:
	                break;
	            }

	        throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public boolean onCreate() {
		
		// Building the helper opens no database, so this stays cheap; the schema is created or
		// migrated on first use.
		mDbHelper = new DatabaseHelper(getContext());
		
		return mDbHelper != null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		Cursor cur = null;

		
		// Each branch registers the cursor for notifications on the queried uri, so a later
		// notifyChange on that uri lets observers re-query. Unknown paths leave cur null, and null
		// is returned.
		switch(sMatcher.match(uri))
		{
			case USER_DATA:
				
				qb.setTables("user_info");
				cur = qb.query(db, projection, selection, selectionArgs, null,
						null, sortOrder);
				cur.setNotificationUri(getContext().getContentResolver(), uri);
				break;
			case USER_DATA_ID:
				
				// The numeric last segment is bound as a parameter against adding_id, not rowid:
				// user/42 selects rows whose adding_id equals 42. The caller's selection and
				// selectionArgs are ignored here.
				String whereClause = "adding_id = ?";
				
				qb.setTables("user_info");
				cur = qb.query(db, projection, whereClause,
						new String[] { uri.getLastPathSegment() }, null,
						null, sortOrder);
				cur.setNotificationUri(getContext().getContentResolver(), uri);
				break;
			case BIND_RECORD_DATA:
				
				qb.setTables("bind_table");
				cur = qb.query(db, projection, selection, selectionArgs, null,
						null, sortOrder);
				cur.setNotificationUri(getContext().getContentResolver(), uri);
				break;
			case RUNNING_RECORD_DATA:
				
				qb.setTables("running_record");
				cur = qb.query(db, projection, selection, selectionArgs, null,
						null, sortOrder);
				cur.setNotificationUri(getContext().getContentResolver(), uri);
				break;
			case GPS_RECORD_DATA:
				
				qb.setTables("gps_record_table");
				cur = qb.query(db, projection, selection, selectionArgs, null,
						null, sortOrder);
				cur.setNotificationUri(getContext().getContentResolver(), uri);
				break;
			default:
				break;
		}

		return cur;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		
		int updatedCount = 0;
		
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		
		// user/# and unknown paths leave the count at 0, so no exception is thrown and no change
		// is notified.
		switch(sMatcher.match(uri))
		{
		
		case USER_DATA:
			
			updatedCount = db.update("user_info", values, 
					selection, selectionArgs);
			break;
		case BIND_RECORD_DATA:
			
			updatedCount = db.update("bind_table", values, 
					selection, selectionArgs);
			break;
		case RUNNING_RECORD_DATA:
			
			updatedCount = db.update("running_record", values, 
					selection, selectionArgs);
			break;
		case GPS_RECORD_DATA:
			
			updatedCount = db.update("gps_record_table", values, 
					selection, selectionArgs);
			break;
		default:
			break;
		}
		
		// Observers are notified on the collection uri passed in, and only when at least one row
		// changed.
		if (updatedCount > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return updatedCount;
		
	}

}
