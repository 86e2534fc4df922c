/*
 * Reads and writes a few flags and the user id in one private SharedPreferences file, with every
 * accessor going through the four generic get and put helpers at the bottom. Booleans fall back to
 * per-key defaults and the user id to null. Writes use apply, so the disk write is queued in the
 * background while reads in the same process see the new value at once.
 */
package com.galtelix.roar.settings;

import android.content.Context;
import android.support.annotation.NonNull;

public class PrefsHelper {

    public static boolean isAutoFocusEnabled(@NonNull Context context) {
        // Defaults to true, so autofocus is on until a value is stored.
        return getBoolean(context, "AUTO_FOCUS_ENABLED", true);
    }

    public static boolean isFlashEnabled(@NonNull Context context) {
        // Defaults to false, so flash is off until enabled.
        return getBoolean(context, "FLASH_ENABLED", false);
    }

    public static boolean isFirstLaunch(@NonNull Context context) {
        // Reports true until setFirstLaunch(false) has been stored.
        return getBoolean(context, "IS_FIRST_LAUNCH", true);
    }

    public static void setAutoFocusEnabled(@NonNull Context context, boolean isEnabled) {
        putBoolean(context, "AUTO_FOCUS_ENABLED", isEnabled);
    }

    public static void setFlashEnabled(@NonNull Context context, boolean isEnabled) {
        putBoolean(context, "FLASH_ENABLED", isEnabled);
    }

    public static void setFirstLaunch(@NonNull Context context, boolean isFirstLaunch) {
        putBoolean(context, "IS_FIRST_LAUNCH", isFirstLaunch);
    }

    public static void setAudioRecordEnabled(@NonNull Context context, boolean isEnabled) {
        // Has no typed getter here; the value is readable through getBoolean with the same key.
        putBoolean(context, "AUDIO_RECORD_ENABLED", isEnabled);
    }

    public static String getUserId(@NonNull Context context) {
        // Returns null when no id has been stored.
        return getString(context, "user_id");
    }

    public static void setUserId(@NonNull Context context, String userId) {
        putString(context, "user_id", userId);
    }

    public static boolean getBoolean(@NonNull Context context, String key, boolean defValue) {
        return context.getSharedPreferences("roar_native_scanner_pref", Context.MODE_PRIVATE)
                .getBoolean(key, defValue);
    }

    public static String getString(@NonNull Context context, String key) {
        return context.getSharedPreferences("roar_native_scanner_pref", Context.MODE_PRIVATE)
                .getString(key, null);
    }

    /**
     * apply returns nothing and gives no success result; the change is visible in memory right
     * away.
     */
    public static void putBoolean(@NonNull Context context, String key, boolean value) {
        context.getSharedPreferences("roar_native_scanner_pref", Context.MODE_PRIVATE)
                .edit()
                .putBoolean(key, value)
                .apply();
    }

    public static void putString(@NonNull Context context, String key, String value) {
        context.getSharedPreferences("roar_native_scanner_pref", Context.MODE_PRIVATE)
                .edit()
                .putString(key, value)
                .apply();
    }
}
