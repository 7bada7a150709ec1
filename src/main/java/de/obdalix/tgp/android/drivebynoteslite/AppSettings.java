/*
 * Holds a static application context, a logger keyed by a level letter, and three boolean settings
 * plus a first-use flag, all kept in the private "settings" preferences file. setAppContext must
 * run before any getter or setter, because every preference access goes through the stored context
 * and fails while it is still null.
 */
package de.obdalix.tgp.android.drivebynoteslite;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * App-wide context, logging and the settings kept across restarts in the app's preferences.
 */
public class AppSettings {

    private static final String KEY_START_AFTER_BOOT = "start_after_boot";
    private static final String KEY_SHOW_TIMESTAMPS = "show_timestamps";
    private static final String KEY_USE_VIBRATION_FEEDBACK = "use_vibration_feedback";
    private static final String KEY_FIRST_USAGE = "first_usage";

    private static final AppSettings instance = new AppSettings();
    private static Context appContext;

    public static AppSettings getInstance() {
        return instance;
    }

    public static void setAppContext(Context context) {
        // Keeping the application context rather than the caller means no activity or service is
        // held after it ends.
        appContext = context.getApplicationContext();
    }

    /**
     * Logs onto android.util.Log by the level letter: 'v', 'd', 'i', 'w' or 'e'.
     */
    public static void log(char level, String tag, String message) {
        switch (level) {
            case 'v': Log.v(tag, message); break;
            case 'd': Log.d(tag, message); break;
            case 'i': Log.i(tag, message); break;
            case 'w': Log.w(tag, message); break;
            // Any other letter, including 'e' and upper-case ones such as 'W', logs at error
            // level.
            default: Log.e(tag, message); break;
        }
    }

    private SharedPreferences preferences() {
        return appContext.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    private void set(String key, boolean value) {
        // apply updates the in-memory preferences at once and writes the file in the background,
        // so a read right after this sees the new value.
        preferences().edit().putBoolean(key, value).apply();
    }

    public boolean isStartAfterBoot() {
        return preferences().getBoolean(KEY_START_AFTER_BOOT, false);
    }

    public void setStartAfterBoot(boolean startAfterBoot) {
        set(KEY_START_AFTER_BOOT, startAfterBoot);
    }

    public boolean isShowTimestamps() {
        return preferences().getBoolean(KEY_SHOW_TIMESTAMPS, false);
    }

    public void setShowTimestamps(boolean showTimestamps) {
        set(KEY_SHOW_TIMESTAMPS, showTimestamps);
    }

    public boolean isUseVibrationFeedback() {
        return preferences().getBoolean(KEY_USE_VIBRATION_FEEDBACK, false);
    }

    public void setUseVibrationFeedback(boolean useVibrationFeedback) {
        set(KEY_USE_VIBRATION_FEEDBACK, useVibrationFeedback);
    }

    /**
     * True once, on the app's first use, and false ever after.
     */
    public boolean consumeFirstUsage() {
        // Defaults to true, so a missing key means first use; the key is then stored as false, so
        // a fresh install gets true on the first call and false on every later one.
        boolean firstUsage = preferences().getBoolean(KEY_FIRST_USAGE, true);
        set(KEY_FIRST_USAGE, false);
        return firstUsage;
    }
}
