/*
 * Saves a user's profile, ratios and milestone totals to the user provider in the background. It
 * updates the row with the same adding id, or inserts one when none exists. The result is the
 * adding id on success, or UserData.ADDING_ID_INVALID when the insert fails. On the main thread
 * that value is passed to UiConfig.setLoginId.
 */
package com.zalverex.run.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.zalverex.run.settings.UiConfig;

public class AddOrUpdateUserTask extends
		AsyncTask<Void, Void, Long> {
	
	private Context mContext;
	/**
	 * Protected, so subclasses can read the user being saved.
	 */
	protected UserData mData;

	public AddOrUpdateUserTask(Context context,
			UserData data) {
		mContext = context;
		mData = data;
	}

	@Override
	protected Long doInBackground(Void... params) {

		ContentResolver contentResolver = mContext.getContentResolver();
		
		ContentValues contentValues = new ContentValues();

		contentValues.put("adding_id", mData.getAddingId());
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
		contentValues.put("last_cloud_sync_time", mData.getLastCloudSyncTime());

		// The adding id alone keys the user row.
		String where = "adding_id = "
				+ Long.toString((mData.getAddingId()));

		int updateCount = contentResolver.update(UserData.CONTENT_URI,
				contentValues, where, null);

		Long id;
		// An update count of 0 means no row had this id, so the same values are inserted instead.
		if (updateCount == 0) {
			Uri resultUri = contentResolver.insert(UserData.CONTENT_URI,
					contentValues);
			if(resultUri != null){
				id = mData.getAddingId();
			}else{
				// Only a failed insert yields the invalid id; a successful update or insert both
				// return the caller's own id.
				id = UserData.ADDING_ID_INVALID;
			}
		}else{
			id = mData.getAddingId();
		}

		return id;
	}
	
	@Override
	protected void onPostExecute(Long addingId) {		
		super.onPostExecute(addingId);
		
		// Runs even when the save failed, in which case the login id is set to
		// UserData.ADDING_ID_INVALID.
		UiConfig.setLoginId(addingId);
	}
}
