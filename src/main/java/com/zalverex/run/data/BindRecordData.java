/*
 * Holds a user's bind details: a bind type and token, an adding token with its refresh token, and
 * an invalidate time. It also maps rows of the bindrecord provider into these objects. The nested
 * table class names the columns that getDataListFromCursor reads, and CONTENT_URI is the provider
 * address used for queries.
 */
package com.zalverex.run.data;

import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;

public class BindRecordData {
	public static final Uri CONTENT_URI = Uri
			.parse("content://com.zalverex.run.provider/bindrecord");

	public static final class BindRecordTable {
		public static final String TABLE_NAME = "bind_table";
		public static final String ADDING_ID = "adding_id";
		public static final String BIND_TYPE = "bind_type";
		public static final String BIND_TOKEN = "bind_token";
		public static final String ADDING_TOKEN = "adding_token";
		public static final String ADDING_REFRESH_TOKEN = "adding_refresh_token";
		public static final String ADDING_TOKEN_INVALIDATE_TIME = "adding_token_invalidate_time";		
	}

		
	/**
	 * The string fields start as empty strings rather than null, so a record built from only an
	 * adding id returns empty strings from its getters until they are set.
	 */
	private String mBindType = "";
	private String mBindToken = "";
	private String mAddingToken = "";
	private String mAddingRefreshToken = "";
	/**
	 * Stays 0 until setInvalidateTime is called or a value is read from a cursor.
	 */
	private long mAddingTokenInvalidateTime = 0;
	private long mAddingId;
	
	public BindRecordData(long addingId){
		mAddingId = addingId;
	}
	
	public long getAddingId(){
		return mAddingId;
	}
	
	public void setAddingId(long id){
		mAddingId = id;
	}
	
	public void setBindType(String bindType){
		mBindType = bindType;
	}
	
	public String getBindType(){
		return mBindType;
	}	
	
	public void setBindToken(String bindToken){
		mBindToken = bindToken;
	}
	
	public String getBindToken(){
		return mBindToken;
	}
	
	public void setAddingToken(String addingToken){
		mAddingToken = addingToken;
	}
	
	public String getAddingToken(){
		return mAddingToken;
	}
		
	public void setAddingRefreshToken(String refreshToken){
		mAddingRefreshToken = refreshToken;
	}
	
	public String getAddingRefreshToken(){
		return mAddingRefreshToken;
	}
	
	public void setInvalidateTime(long invalidateTime){
		mAddingTokenInvalidateTime = invalidateTime;
	}
	
	public long getInvalidateTime(){
		return mAddingTokenInvalidateTime;
	}
	
	/**
	 * Walks the cursor from its first row and builds one object per row. Each column is looked up
	 * by name through getColumnIndex, so the column order in the query does not matter. An empty
	 * cursor yields an empty list. The cursor is closed in the finally block even when a read
	 * throws, so callers must not use it after this call.
	 */
	public static ArrayList<BindRecordData> getDataListFromCursor(Cursor cur) {
		ArrayList<BindRecordData> datas = new ArrayList<BindRecordData>();
		try {
			if (cur.moveToFirst()) {
				do {					
					long addingId = cur.getLong(cur
							.getColumnIndex(BindRecordTable.ADDING_ID));
					BindRecordData data = new BindRecordData(addingId);
					
					// From here on, each token and type field set in the constructor's defaults is
					// overwritten with the value from the current row.
					String addingToken = cur.getString(cur.getColumnIndex(BindRecordTable.ADDING_TOKEN));
					data.setAddingToken(addingToken);
					
					long invalidateTime = cur.getLong(cur.getColumnIndex(BindRecordTable.ADDING_TOKEN_INVALIDATE_TIME));
					data.setInvalidateTime(invalidateTime);
					
					String addingRefresh = cur.getString(cur.getColumnIndex(BindRecordTable.ADDING_REFRESH_TOKEN));
					data.setAddingRefreshToken(addingRefresh);
					
					String bindToken = cur.getString(cur.getColumnIndex(BindRecordTable.BIND_TOKEN));
					data.setBindToken(bindToken);

					String bindType = cur.getString(cur.getColumnIndex(BindRecordTable.BIND_TYPE));
					data.setBindType(bindType);
					
					datas.add(data);
				} while (cur.moveToNext());
			}
		} finally {
			cur.close();
		}

		return datas;
	}
}
