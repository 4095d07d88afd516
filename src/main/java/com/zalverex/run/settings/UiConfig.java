/*
 * Caches the app's UI-related settings in static fields for quick reads. init must run first: it
 * takes the Settings singleton and loads every cached value, using the defaults given here for
 * keys that neither the app nor the default settings resource has stored. Each setter updates its
 * field and writes through to preferences, so reads never touch preferences after init.
 */
package com.zalverex.run.settings;

import android.content.Context;

import com.zalverex.run.data.UserData;

public class UiConfig {
	private static final boolean DEBUG = false;
	private final static String TAG = "UiConfig";
	
	private static Context mContext = null;
	private static Settings mSettings = null;
	
	private static boolean mIsFirstEntryApp = true;
	private static long mLastCheckUpdateTime = 0;
	private static long mUpdateConfigPeriod = 0;
	private static String mIgnoreUpdateVersion;
	private static String mDeviceName;
    private static String mDeviceAddress;
	private static long mLoginId;
	private static String mInvitationUrl;

	public static synchronized void init(Context context) {
		init(context, null);
	}

	/**
	 * The context must be non-null, because Settings.getInstance returns null for a null context
	 * and the reads below would then fail.
	 */
	private static void init(Context context, Settings settings) {
		mContext = context;
		if (settings == null) {
			mSettings = Settings.getInstance(mContext);
		} else {
			mSettings = settings;
		}
		mIsFirstEntryApp = mSettings.getBoolean(Settings.KEY_FIRST_ENTRY_APP, true);
		mLastCheckUpdateTime = mSettings.getLong(Settings.KEY_LAST_UPDATE_TIME, 0);
		// Defaults to 720000 ms, which is 12 minutes, when no period is stored.
		mUpdateConfigPeriod = mSettings.getLong(Settings.KEY_UPDATE_CONFIG_PERIOD, 720000);
        mIgnoreUpdateVersion = mSettings.getString(Settings.KEY_IGNORE_UPDATE_VERSION, "1.0");
        mDeviceName = mSettings.getString(Settings.KEY_DEVICE_NAME, "");
        mDeviceAddress = mSettings.getString(Settings.KEY_DEVICE_ADDRESS, "");
	    mLoginId = mSettings.getLong(Settings.KEY_LOGIN_ID, UserData.ADDING_ID_INVALID);
	    mInvitationUrl = mSettings.getString(Settings.KEY_INVITATION_URL, "");
	}
	
	/**
	 * Getters return what init or a setter cached. Values written to preferences elsewhere are not
	 * seen until init runs again.
	 */
	public static boolean isFirstEntryApp() {
		return mIsFirstEntryApp;
	}
	
	/**
	 * Setters update the cache before persisting and rely on init having set mSettings.
	 */
	public static void setFirstEntryApp(boolean value) {
		mIsFirstEntryApp = value;
		mSettings.putBoolean(Settings.KEY_FIRST_ENTRY_APP, value);
	}

	public static long getLoginId() {
		return mLoginId;
	}

	public static void setLoginId(long loginId) {
		mLoginId = loginId;
		mSettings.putLong(Settings.KEY_LOGIN_ID, loginId);
	}

	/**
	 * The invitation server's generate url, or empty for the app's own default.
	 */
	public static String getInvitationUrl() {
		return mInvitationUrl;
	}

	public static long getLastCheckUpdateTime() {
		return mLastCheckUpdateTime;
	}
	
	public static void setLastCheckUpdateTime(long timeMillis) {
		mLastCheckUpdateTime = timeMillis;
		mSettings.putLong(Settings.KEY_LAST_UPDATE_TIME, timeMillis);
	}

	public static long getUpdateConfigPeriod() {
		return mUpdateConfigPeriod;
	}
	
	public static void setUpdateConfigPeriod(long timeMillis) {
		mUpdateConfigPeriod = timeMillis;
		mSettings.putLong(Settings.KEY_UPDATE_CONFIG_PERIOD, timeMillis);
	}
	public static String getIgnoreUpdateVersion() {
		return mIgnoreUpdateVersion;
	}

	public static void setIgnoreUpdateVersion(String version) {
		mIgnoreUpdateVersion = version;
		mSettings.putString(Settings.KEY_IGNORE_UPDATE_VERSION, version);
	}

	public static String getDeviceName() {
		return mDeviceName;
	}

	public void setDeviceName(String deviceName) {
		mDeviceName = deviceName;
        mSettings.putString(Settings.KEY_DEVICE_NAME, deviceName);
	}

	public static String getDeviceAddress() {
		return mDeviceAddress;
	}

	public void setDeviceAddress(String deviceAddress) {
		mDeviceAddress = deviceAddress;
        mSettings.putString(Settings.KEY_DEVICE_ADDRESS, deviceAddress);
	}

}
