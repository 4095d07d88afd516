/*
 * Keeps one process-wide wrapper around the app's default SharedPreferences and seeds it from a
 * bundled XML resource of default settings. getInstance builds the singleton and runs init. init
 * compares the version attribute of the resource's settings tag with the version last stored in
 * preferences. Only when they differ, or on a master reset, does the inner parser walk each
 * setting element and stage typed values into one editor, which is then applied as a whole. Typed
 * getters and putters read and write single keys through the same preferences.
 */
package com.zalverex.run.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.zalverex.run.R;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@SuppressLint("NewApi") public class Settings {
	private static final String TAG = "Settings";
	
	protected Context mContext = null;
	/**
	 * Returned by getSettingsVersion when no defaults version is stored yet, so it differs from
	 * any resource version, including the 0 used when the resource has no settings tag.
	 */
	private final static int NO_VERSION = -1;
	private SharedPreferences mPrefs = null;
	
	private static Settings sInstance = null;
	
	private static final String KEY_DEFAULT_SETTINGS_VERSION = "key_default_settings_version";

	public static final String KEY_FIRST_ENTRY_APP = "key_first_entry_app";
	public static final String KEY_LAST_UPDATE_TIME = "key_last_update_config_time";
	public final static String KEY_IGNORE_UPDATE_VERSION = "key_ignore_update_version";
	public final static String KEY_UPDATE_CONFIG_PERIOD = "key_update_config_period";
	public static final String KEY_DEVICE_NAME = "key_device_name";
	public static final String KEY_DEVICE_ADDRESS = "key_device_address";
	public static final String KEY_LOGIN_ID = "key_login_in";
	public static final String KEY_INVITATION_URL = "key_invitation_url";
	
	/**
	 * Keeps the application context when there is one, so the long-lived singleton holds the
	 * app-wide context rather than the caller's; otherwise it falls back to the given context.
	 */
	protected Settings(Context context) {
		mContext = context.getApplicationContext();
        if (mContext == null) {
        	mContext = context;
        }
	}

	/**
	 * Returns null for a null context. The first successful call creates the instance and runs
	 * init, so later calls reuse the seeded instance and ignore their context argument.
	 */
	public synchronized static Settings getInstance(Context context) {
		if (context == null) {
			Log.i(TAG, "context is null");
			return null;
		}
		if (sInstance == null) {
			sInstance = createInstance(context);
			if (sInstance != null) {
				sInstance.init();
			} else {
				Log.i(TAG, "Create instance failed");
			}
		}
		return sInstance;
	}

	/**
	 * Unlike getInstance this does not call init first; masterReset loads the preferences itself
	 * and reapplies every default, even when the versions match.
	 */
	public synchronized static void masterReset(Context context) {
		if (context == null) {
			Log.i(TAG, "context is null");
			return;
		}
    	if (sInstance == null) {
    		sInstance = createInstance(context);
    	}
    	if (sInstance != null) {
    		sInstance.masterReset();
    	} else {
    		Log.w(TAG, "Can not do master reset for sInstance is null");
    	}
	}

	private static Settings createInstance(Context context) {
		return new Settings(context);
	}

	public void init() {
		init(mContext, false);
	}
	
	public void masterReset() {
		init(mContext, true);
	}
	
	/**
	 * Loads mPrefs first, since getSettingsVersion and the getters depend on it. All defaults go
	 * into one editor. If parsing fails part way, that editor is never applied, so no partial set
	 * is stored and the old version remains, which makes the next init try again. Example: stored
	 * 3 and resource 4 means the defaults are applied and 4 is stored; both 4 means nothing is
	 * written unless this is a master reset.
	 */
	protected void init(Context context, boolean isMasterReset) {
    	mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
    	SharedPreferences.Editor editor = mPrefs.edit();
		boolean appliedOk = false;
		boolean firstTime = false;
		XmlResourceParser xppDefault = null;
		try {
			xppDefault = getDefaultSettingsParser();
			SettingsParser parser = new SettingsParser(xppDefault, isMasterReset);
			int oldVersion = getSettingsVersion();
			int newVersion = parser.getVersion();
			if (oldVersion != newVersion || isMasterReset) {
				Log.v(TAG, "Applying default settings");
				parser.apply(mPrefs, editor);
				editor.putInt(KEY_DEFAULT_SETTINGS_VERSION, newVersion);
				appliedOk = true;
				if (oldVersion == NO_VERSION) {
					firstTime = true;
				}
			}
		} catch (SettingsException ex) {
			Log.e(TAG, "Applying default settings failed", ex);
			appliedOk = false;
		} catch (Resources.NotFoundException e) {
			Log.i(TAG, "Settings resource not found", e);
		} finally {
			if (xppDefault != null) {
				xppDefault.close();
			}
		}
		if (appliedOk || firstTime) {
			editor.apply();
			Log.v(TAG, "Settings committed");
		}
	}

	/**
	 * Falls back to defValue when the key is empty, when init has not run, or when the stored
	 * value has another type; the other getters follow the same rules.
	 */
	public boolean getBoolean(String key, boolean defValue) {
		boolean res = defValue;
		if (!TextUtils.isEmpty(key) && mPrefs != null) {
			try {
				res = mPrefs.getBoolean(key, defValue);
			} catch (ClassCastException e) {
				Log.w(TAG, "It is not a boolean setting item");
			}
		}
		return res;
	}
	
	/**
	 * Like the other putters this uses mPrefs directly, so init or masterReset must have run
	 * first.
	 */
	public void putBoolean(String key, boolean value) {
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putBoolean(key, value);
		editor.apply();
	}
	
	public int getInt(String key, int defValue) {
		int res = defValue;
		if (!TextUtils.isEmpty(key) && mPrefs != null) {
			try {
				res = mPrefs.getInt(key, defValue);
			} catch (ClassCastException e) {
				Log.w(TAG, "It is not a int setting item");
			}
		}
		return res;
	}
	
	public void putInt(String key, int value) {
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putInt(key, value);
		editor.apply();
	}
	
	public long getLong(String key, long defValue) {
		long res = defValue;
		if (!TextUtils.isEmpty(key) && mPrefs != null) {
			try {
				res = mPrefs.getLong(key, defValue);
			} catch (ClassCastException e) {
				Log.w(TAG, "It is not a long setting item");
			}
		}
		return res;
	}
	
	public void putLong(String key, long value) {
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putLong(key, value);
		editor.apply();
	}
	
	public String getString(String key, String defValue) {
		String res = defValue;
		if (!TextUtils.isEmpty(key) && mPrefs != null) {
			try {
				res = mPrefs.getString(key, defValue);
			} catch (ClassCastException e) {
				Log.w(TAG, "It is not a string setting item");
			}
		}
		return res;
	}
	
	public void putString(String key, String value) {
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putString(key, value);
		editor.apply();
	}
	
	
	protected synchronized int getSettingsVersion() {
		return mPrefs.getInt(KEY_DEFAULT_SETTINGS_VERSION, NO_VERSION);
	}

	class SettingsException extends Exception { };
	
	/**
	 * Reads one parser in two passes. The constructor reads the version, which leaves the parser
	 * on the settings start tag, and apply continues from there over the setting elements. A
	 * second apply would find the parser at the end and write nothing.
	 */
	private class SettingsParser {
		private static final String TAG_SETTINGS = "settings";
		private static final String ATTR_VERSION = "version";
		private static final String TAG_SETTING = "setting";
		private static final String ATTR_KEY = "key";
		private static final String ATTR_RUNTIME = "runtime";

		private XmlPullParser mXpp;
		private SharedPreferences mPrefs;
		private SharedPreferences.Editor mEditor;
		private int mVersion;
		private boolean mIsMasterReset = false;

		public SettingsParser(XmlPullParser xpp, boolean isMasterReset) throws SettingsException {
			mXpp = xpp;
			mVersion = parseVersion();
			mIsMasterReset = isMasterReset;
		}
		
		/**
		 * A missing or non-numeric version attribute makes parseInt throw, which becomes
		 * SettingsException; a document with no settings tag yields 0.
		 */
		private int parseVersion() throws SettingsException {
			int result = 0;
			try {
				int eventType = mXpp.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					String tag = null;
					if (eventType == XmlPullParser.START_TAG) {
						tag = mXpp.getName();
						if (tag.equals(TAG_SETTINGS)) {
							String version = mXpp.getAttributeValue(null, ATTR_VERSION);
							return Integer.parseInt(version);
						}
					}
					eventType = mXpp.next();
				}
			} catch (Exception e) {
				throw new SettingsException();
			}
			return result;
		}
		
		public int getVersion() {
			return mVersion;
		}
		
		/**
		 * The text right after a setting start tag is its value, so an empty element such as
		 * <setting key="a"/> is skipped. A bad number or boolean for one key is logged and
		 * skipped. XML errors and other runtime failures, such as a setting with no key attribute,
		 * abort the whole pass with SettingsException.
		 */
		public void apply(SharedPreferences prefs, SharedPreferences.Editor editor) throws SettingsException {
			mPrefs = prefs;
			mEditor = editor;
			try {
				int eventType = mXpp.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					String tag = null;
					if (eventType == XmlPullParser.START_TAG) {
						tag = mXpp.getName();
						if (tag.equals(TAG_SETTING)) {
							String key = mXpp.getAttributeValue(null, ATTR_KEY);
							String runtime = mXpp.getAttributeValue(null, ATTR_RUNTIME);
							String value = null;
							
							// Steps past the start tag to read its text; the loop's own next()
							// then moves beyond it.
							eventType = mXpp.next();
							if (eventType == XmlPullParser.TEXT) {
								value = mXpp.getText();
							}
							if (value != null) {
								try {
									applySetting(key, value, Boolean.parseBoolean(runtime));
								} catch (IllegalArgumentException ex) {
									Log.w(TAG, "Illegal value in cmz: " + key + " = " + value);
								}
							}
						}
					}
					eventType = mXpp.next();
				}
			} catch (XmlPullParserException e) {
				throw new SettingsException();
			} catch (IOException e) {
				throw new SettingsException();
			} catch (RuntimeException e) {
				throw new SettingsException();
			}
		}
		
		/**
		 * Picks each known key's type and converts the text; unknown keys are ignored. Text that
		 * does not parse as a long throws NumberFormatException, which apply catches as an
		 * IllegalArgumentException.
		 */
		private void applySetting(String key, String value, boolean runtime) throws IllegalArgumentException {
			if (key.equals(KEY_FIRST_ENTRY_APP)) {
				putBoolean(KEY_FIRST_ENTRY_APP, value, runtime);
			} else if (key.equals(KEY_LAST_UPDATE_TIME)) {
				putLong(KEY_LAST_UPDATE_TIME, value, runtime);
			} else if (key.equals(KEY_IGNORE_UPDATE_VERSION)) {
                putString(KEY_IGNORE_UPDATE_VERSION, value, runtime);
			} else if (key.equals(KEY_UPDATE_CONFIG_PERIOD)) {
				putLong(KEY_UPDATE_CONFIG_PERIOD, value, runtime);
            } else if (key.equals(KEY_DEVICE_ADDRESS)) {
                putString(KEY_DEVICE_ADDRESS, value, runtime);
			} else if (key.equals(KEY_DEVICE_NAME)) {
                putString(KEY_DEVICE_NAME, value, runtime);
			} else if (key.endsWith(KEY_LOGIN_ID)) {
				putLong(KEY_LOGIN_ID, value, runtime);
			} else if (key.equals(KEY_INVITATION_URL)) {
				putString(KEY_INVITATION_URL, value, runtime);
			}
		}
		
		private void putAndCommitString(String prefKey, String value, boolean runtime, SharedPreferences preferences) {
			if (!runtime || !preferences.contains(prefKey) || mIsMasterReset) {
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString(prefKey, value);
				editor.apply();
			}
		}
		
		/**
		 * A runtime setting only seeds a key that is not stored yet, so a value written later by
		 * the app survives a version bump. A non-runtime setting or a master reset always
		 * overwrites.
		 */
		private void putString(String prefKey, String value, boolean runtime) {
			if (!runtime || !mPrefs.contains(prefKey) || mIsMasterReset) {
				mEditor.putString(prefKey, value);
			}
		}
		
		private void putInt(String prefKey, String value, boolean runtime) throws IllegalArgumentException {
			if (!runtime || !mPrefs.contains(prefKey) || mIsMasterReset) {
				mEditor.putInt(prefKey, Integer.parseInt(value));
			}
		}
		
		private void putLong(String prefKey, String value, boolean runtime) throws IllegalArgumentException {
			if (!runtime || !mPrefs.contains(prefKey) || mIsMasterReset) {
				mEditor.putLong(prefKey, Long.parseLong(value));
			}
		}

		/**
		 * Accepts only true or false in any letter case, and anything else throws. The text is
		 * only checked when the key would actually be written.
		 */
		private void putBoolean(String prefKey, String value, boolean runtime) throws IllegalArgumentException {
			if (!runtime || !mPrefs.contains(prefKey) || mIsMasterReset) {
				boolean boolValue = false;
				if (value.equalsIgnoreCase("true")) {
					boolValue = true;
				} else if (value.equalsIgnoreCase("false")) {
					boolValue = false;
				} else {
					throw new IllegalArgumentException();
				}
				mEditor.putBoolean(prefKey, boolValue);
			}
		}
	}

	/**
	 * getXml throws Resources.NotFoundException when the resource is absent, and init catches it.
	 */
	XmlResourceParser getDefaultSettingsParser() {
		return mContext.getResources().getXml(R.xml.default_settings);
	}
}
