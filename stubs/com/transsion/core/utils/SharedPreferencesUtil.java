// Stand-in for the vendor SDK class com.transsion.core.utils.SharedPreferencesUtil, written for
// this library. It reads and writes through Android's SharedPreferences.
package com.transsion.core.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.transsion.core.CoreUtil;

public class SharedPreferencesUtil {
    private final SharedPreferences prefs;

    private SharedPreferencesUtil(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    /**
     * Wraps the private preferences file of that name. Android hands out one SharedPreferences
     * object per name, so listeners registered on it directly see the writes made here.
     */
    public static SharedPreferencesUtil getInstance(String name) {
        return new SharedPreferencesUtil(
                CoreUtil.getContext().getSharedPreferences(name, Context.MODE_PRIVATE));
    }

    /** The stored value, or "" when unset. */
    public String getString(String key) {
        return prefs.getString(key, "");
    }

    public String getString(String key, String def) {
        return prefs.getString(key, def);
    }

    /** The stored value, or false when unset. */
    public boolean getBoolean(String key) {
        return prefs.getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean def) {
        return prefs.getBoolean(key, def);
    }

    public int getInt(String key, int def) {
        return prefs.getInt(key, def);
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public void putStringImmediately(String key, String value) {
        prefs.edit().putString(key, value).commit();
    }

    public void putIntImmediately(String key, int value) {
        prefs.edit().putInt(key, value).commit();
    }

    public void clearImmediately() {
        prefs.edit().clear().commit();
    }
}
