/*
 * Checks that the application class writes the default settings on first start, as seen through
 * SharedPreferences and the UiConfig getters, and that Settings.masterReset puts a changed value
 * back to its default.
 */
package com.zalverex.run.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A first start applies res/xml/default_settings through the application class. */
@RunWith(RobolectricTestRunner.class)
public class DefaultSettingsTest {

    @Test
    public void firstStartAppliesDefaultSettings() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // The version key reads 1 once the defaults are applied; the -1 fallback would mean it was
        // never written.
        assertEquals(1, prefs.getInt("key_default_settings_version", -1));
        // 720000 ms is twelve minutes.
        assertEquals(720000L, prefs.getLong(Settings.KEY_UPDATE_CONFIG_PERIOD, 0));
        assertEquals(-1L, prefs.getLong(Settings.KEY_LOGIN_ID, 0));
        assertTrue(UiConfig.isFirstEntryApp());
        assertEquals(-1, UiConfig.getLoginId());
        assertEquals(720000, UiConfig.getUpdateConfigPeriod());
        assertEquals("1.0", UiConfig.getIgnoreUpdateVersion());
    }

    @Test
    public void masterResetRestoresRuntimeDefaults() {
        Settings settings = Settings.getInstance(RuntimeEnvironment.getApplication());
        settings.putString(Settings.KEY_IGNORE_UPDATE_VERSION, "2.0");

        Settings.masterReset(RuntimeEnvironment.getApplication());
        // The value is read through the Settings instance obtained before the reset, so the reset
        // has to reach that same instance.
        assertEquals("1.0", settings.getString(Settings.KEY_IGNORE_UPDATE_VERSION, null));
    }
}
