package com.fenrovo.android.utils;

import android.util.Log;

import com.fenrovo.android.BuildConfig;

/**
 * Debug log with a fixed tag; silent in release builds.
 */
public class Logger {

    private static final String TAG = "Fenrovo";

    public static void d(String msg) {
        if (BuildConfig.DEBUG) {
            Log.d(TAG, msg);
        }
    }
}
