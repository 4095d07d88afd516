package com.zalverex.run.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A first start applies res/xml/default_settings through the application class. */
@RunWith(RobolectricTestRunner.class)
public class DefaultSettingsTest {

    @Test
    public void firstStartAppliesDefaultSettings() {
        assertTrue(UiConfig.isFirstEntryApp());
        assertEquals(-1, UiConfig.getLoginId());
        assertEquals(720000, UiConfig.getUpdateConfigPeriod());
        assertEquals("1.0", UiConfig.getIgnoreUpdateVersion());
        assertEquals("", UiConfig.getDeviceName());
    }
}
