package com.zalverex.run.application;

import com.zalverex.run.settings.Settings;

import java.lang.reflect.Field;

/**
 * Robolectric starts this in place of TonyWatchApplication (its "Test" prefix rule). Each test
 * gets a new application and empty preferences, but the Settings singleton would keep the
 * previous test's; it is dropped first, so every test starts as a fresh install.
 */
public class TestTonyWatchApplication extends TonyWatchApplication {

    @Override
    public void onCreate() {
        try {
            Field instance = Settings.class.getDeclaredField("sInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
