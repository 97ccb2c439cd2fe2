/*
 * Wraps the app's private preference file named by PREFS_NAME behind a lazily created singleton.
 * Each read or write looks the file up again through MyApplication.getInstance(). Every put builds
 * an editor, stores one value and calls commit, which writes synchronously before returning.
 */
package com.kk.modmodo.teacher.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.kk.modmodo.teacher.activity.MyApplication;

/**
 * 应用的SharedPreferences, 写入立即提交。
 */
public class SharedPreferencesHelper {
    private static final String PREFS_NAME = "kk_teacher";

    private static SharedPreferencesHelper mInstance = null;

    private SharedPreferencesHelper() {
    }

    /**
     * synchronized so that two threads calling this first at the same time cannot both create an
     * instance. The class holds no other state.
     */
    public static synchronized SharedPreferencesHelper getInstance() {
        if (mInstance == null) {
            mInstance = new SharedPreferencesHelper();
        }
        return mInstance;
    }

    private SharedPreferences getPrefs() {
        return MyApplication.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public boolean getBoolean(String key) {
        // Falls back to false, as getInt falls back to 0, so an absent key reads the same as one
        // stored as false or 0.
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return getPrefs().getBoolean(key, defValue);
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    public int getInt(String key, int defValue) {
        return getPrefs().getInt(key, defValue);
    }

    /**
     * 没有时返回""。
     */
    public String getString(String key) {
        return getPrefs().getString(key, "");
    }

    public void putBoolean(String key, boolean value) {
        getPrefs().edit().putBoolean(key, value).commit();
    }

    public void putInt(String key, int value) {
        getPrefs().edit().putInt(key, value).commit();
    }

    public void putString(String key, String value) {
        getPrefs().edit().putString(key, value).commit();
    }
}
