/*
 * Copies every profile and milestone field of a UserData into ContentValues on a background thread
 * and updates the user provider rows whose adding_id equals the data's id. The task's result is
 * the number of rows the update reports, and onPostExecute only calls the base implementation.
 */
package com.zalverex.run.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

public class UpdateUserTask extends AsyncTask<Void, Void, Integer>{
	
	private Context mContext;
	private UserData mData;
	
	/**
	 * constructor
	 * @param context
	 * context for content resolver
	 */
	public UpdateUserTask (Context context, UserData data) {
		mContext = context;
		mData = data;
	}

	@Override
	protected Integer doInBackground(Void... params) {
		ContentResolver contentResolver = mContext.getContentResolver();
		// Every field is written, so unchanged values are rewritten as well, and each key must
		// match a column of the user provider.
		ContentValues contentValues = new ContentValues();
		contentValues.put("nick_name", mData.getNickName());
		contentValues.put("birth_day", mData.getBirthDay());
		contentValues.put("gender", mData.getGender());
		contentValues.put("height", mData.getHeight());
		contentValues.put("height_ratio", mData.getHeightRatio());
		contentValues.put("weight", mData.getWeight());
		contentValues.put("weight_ratio", mData.getWeightRatio());
		contentValues.put("distance_ratio", mData.getDistanceRatio());
		contentValues.put("milestone_first_start_time", mData.getMilestoneFirstRunMillis());
		contentValues.put("milestone_onetime_distance", mData.getMilestoneOnetimeDistance());
		contentValues.put("milestone_onetime_duration", mData.getMilestoneOnetimeDuration());
		contentValues.put("milestone_onetime_speed", mData.getMilestoneOnetimeSpeed());
		contentValues.put("milestone_total_count", mData.getMilestoneTotalCount());
		contentValues.put("milestone_total_distance", mData.getMilestoneTotalDistance());
		contentValues.put("milestone_total_duration", mData.getMilestoneTotalDuration());
		// The id is concatenated into the selection, so no selection arguments are passed.
		String where = "adding_id" + " = " + Long.toString(mData.getAddingId());
		// A count of 0 means no row had this adding_id, and no row is inserted in that case.
		return contentResolver.update(UserData.CONTENT_URI, contentValues, where, null);
	}

	@Override
	protected void onPostExecute(Integer updateCount) {
		super.onPostExecute(updateCount);
	}

}
