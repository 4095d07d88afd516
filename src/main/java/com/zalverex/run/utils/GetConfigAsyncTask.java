/*
 * Fetches a remote JSON config in the background and reads the newest Android version, its
 * download link and a refresh period. It then compares that version with the installed one on the
 * main thread. Subclasses supply the two callbacks; onNewVersionDetected can read mVersion and
 * mDownloadUrl, which doInBackground filled. When ignoring is enabled and the remote version
 * equals the version stored as ignored in UiConfig, neither callback runs.
 */
package com.zalverex.run.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.zalverex.run.settings.UiConfig;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class GetConfigAsyncTask extends AsyncTask<Void, Void, Boolean>{
	private final String CHECK_UPDATE_URL = "https://api.runapp.example/runclock/get_conf";
	
	private Context mContext;
	protected String mVersion;
	protected String mDownloadUrl;
	private Boolean mNeedCheckIgnore = true;
	protected long mUpdateConfigPeriod;
	
	public GetConfigAsyncTask(Context context, Boolean checkIgnore){
		mContext = context;
		mNeedCheckIgnore = checkIgnore;
		// Starts from the stored period, so if the ttl cannot be read the same value is saved
		// back.
		mUpdateConfigPeriod = UiConfig.getUpdateConfigPeriod();
	}

	protected abstract void onNewVersionDetected();
	
	protected abstract void onNoNewVersionDetected();
	
	/**
	 * used to convert String type version such as 1.09.12 to float
	 * by keeping the first dot and dropping all later ones,
	 * e.g. 1.09.12 --> 1.0912
	 */
	private float fromVersionNumberToFloat(String versionNumber){
		// A version without a dot, such as "2", is read as a whole number.
		int firstDotPos = versionNumber.indexOf(".");
		if (firstDotPos < 0) {
			return Float.parseFloat(versionNumber);
		}
		String bigVersion = versionNumber.substring(0, firstDotPos);
		String smallVersion = versionNumber.substring(firstDotPos + 1, versionNumber.length());
		// For example 2.3.1 becomes 2.31 and 2.3.0 becomes 2.30, so the first compares higher.
		String version = bigVersion + "." + smallVersion.replaceAll("\\.", "");
	    return Float.parseFloat(version);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if(result){
			try {
				// The period is saved only on success; if the version check below throws, no
				// callback runs.
				UiConfig.setUpdateConfigPeriod(mUpdateConfigPeriod);

				PackageManager manager = mContext.getPackageManager();
				PackageInfo info = manager.getPackageInfo(mContext.getPackageName(), 0);
				String currentVersion = info.versionName;
				
				String ignoreVersion = UiConfig.getIgnoreUpdateVersion(); 
				if (!mNeedCheckIgnore || !mVersion.equals(ignoreVersion)){
					float curVersionNumber = fromVersionNumberToFloat(currentVersion);
					float targetVersionNumber = fromVersionNumberToFloat(mVersion);
					if (targetVersionNumber > curVersionNumber) {
						Log.d("Update", "New version detected, notice user to update");
						onNewVersionDetected();
					} else {
						onNoNewVersionDetected();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}else{
			onNoNewVersionDetected();
		}
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try{
    		JSONObject result = HttpUtils.httpGet(CHECK_UPDATE_URL, mContext);
        	try {
        		if(result != null && result instanceof JSONObject){	
        			JSONObject versionInfo = result.getJSONObject("version");
        			JSONObject androidUpdateInfo = versionInfo.getJSONObject("android");
        			JSONObject ttlInfo = result.getJSONObject("ttl");
        			if(androidUpdateInfo != null){		            			
						mVersion = (String)androidUpdateInfo.get("version");
						mDownloadUrl = (String)androidUpdateInfo.get("downloadUrl");
						mUpdateConfigPeriod = ttlInfo.getLong("ttl");
						// Scaled by 1000, so a ttl of 3600 is stored as 3600000.
						mUpdateConfigPeriod = mUpdateConfigPeriod * 1000;
        			}
        		} 
        	} catch (JSONException e) {
        		e.printStackTrace();
        	}
    	}catch(Throwable t){ }
    	
    	// A failure above, from the request or the JSON reads, leaves one of these empty and
    	// yields false, which sends onPostExecute straight to onNoNewVersionDetected.
    	if(TextUtils.isEmpty(mVersion) || TextUtils.isEmpty(mDownloadUrl)){
    		return false;
    	}
		return true;
	}
	
	
	
}
