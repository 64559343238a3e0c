/*
 * Each call fetches the preferences again through the context held by CoreManager.
 * CoreManager.init must run first, because before that the context is null and any call throws
 * NullPointerException. Writes use apply, which changes the in-memory values at once and saves
 * them to disk in the background, so a read right after a put already sees the new value.
 */
package com.brilavan.core.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.brilavan.core.kinetic.api.CoreManager;

/**
 * Key-value storage of the SDK, kept in the context's SharedPreferences under MMKV's default id.
 */
public class MMKVUtils {
    private static SharedPreferences preferences() {
        return CoreManager.getInstance().getContext().getSharedPreferences("mmkv.default", Context.MODE_PRIVATE);
    }

    public static int getInt(String key, int defValue) {
        return preferences().getInt(key, defValue);
    }

    public static void putInt(String key, int value) {
        preferences().edit().putInt(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return preferences().getBoolean(key, defValue);
    }

    public static void putBoolean(String key, boolean value) {
        preferences().edit().putBoolean(key, value).apply();
    }

    public static void putString(String key, String value) {
        preferences().edit().putString(key, value).apply();
    }
}
