/*
 * Reads and writes typed values by key in one private SharedPreferences file named by
 * FenrovoQuery.PREFS, fetching it again through prefs on every call, so any Context works.
 */
package com.fenrovo.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Device-local settings in one app-wide SharedPreferences file (FenrovoQuery.PREFS).
 * Typed getters throw ClassCastException when the stored value has another type.
 */
public class SharePref {

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(FenrovoQuery.PREFS, Context.MODE_PRIVATE);
    }

    public static String getString(Context ctx, String key, String def) {
        // Returns def only when key is absent.
        return prefs(ctx).getString(key, def);
    }

    public static void putString(Context ctx, String key, String value) {
        // apply updates memory at once and disk in the background, so a later get sees the value,
        // but a process killed before the write can lose it.
        prefs(ctx).edit().putString(key, value).apply();
    }

    public static int getInt(Context ctx, String key, int def) {
        return prefs(ctx).getInt(key, def);
    }

    public static void putInt(Context ctx, String key, int value) {
        prefs(ctx).edit().putInt(key, value).apply();
    }

    public static boolean getBoolean(Context ctx, String key, boolean def) {
        return prefs(ctx).getBoolean(key, def);
    }

    public static void putBoolean(Context ctx, String key, boolean value) {
        prefs(ctx).edit().putBoolean(key, value).apply();
    }

    public static long getLong(Context ctx, String key, long def) {
        return prefs(ctx).getLong(key, def);
    }

    public static void putLong(Context ctx, String key, long value) {
        prefs(ctx).edit().putLong(key, value).apply();
    }

    public static void remove(Context ctx, String key) {
        // After removal, each getter returns its def.
        prefs(ctx).edit().remove(key).apply();
    }
}
