package com.zalverex.run.data;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import java.util.ArrayList;

/**
 * USER data load asynchronized,
 * takes no input and publishes no progress, result is the UserData or null
 */
public class GetUserDataAsyncTask extends AsyncTask<Void, Void, UserData>{
	protected Context mContext;
	private long mAddingId;
	
	
	/**
	 * constructor
	 * @param context
	 * context for content resolver
	 */
	public GetUserDataAsyncTask (Context context, long addingId) {
		mContext = context;
		mAddingId = addingId;
	}
	
	
	@Override
	protected UserData doInBackground(Void... params) {
		UserData data = null;
		// An id of ADDING_ID_INVALID skips the query entirely, so the task returns null without
		// touching the resolver.
		if (mAddingId != UserData.ADDING_ID_INVALID) {
			ContentResolver contentResolver = mContext.getContentResolver();
			String where = "adding_id" + " = " + Long.toString(mAddingId);
			Cursor cur = contentResolver.query(UserData.CONTENT_URI, null, where, null, null);
			
			ArrayList<UserData> result = UserData.getDataListFromCursor(cur);
			/**
			 * check result of search, 
			 * if there found any value, return the first one,
			 * otherwise return null 
			 */
			if (result.size() > 0) {
				// Only the first matching row is used; any other rows with the same adding_id are
				// ignored.
				data = result.get(0);
			}
		}
		return data;
	}

}
