/*
 * Starts native crash capture by creating a new session directory and passing its canonical path
 * and the app's assets to the bridge. Later it gathers the directories of earlier sessions as
 * crash data, relying on listNativeDirectories putting the newest directory first so that the
 * current session can be dropped.
 */
package com.crashlytics.android.ndk;

import android.content.Context;

import com.crashlytics.android.core.NativeCrashData;

import kit.sdk.android.core.KitSdk;

import java.io.File;
import java.io.IOException;
import java.util.TreeSet;

class NdkInitializer implements NdkLifecycle {

    private final Context context;
    private final NdkBridge bridge;
    private final NdkDirectories directories;

    NdkInitializer(final Context context, final NdkBridge bridge, final NdkDirectories directories) {
        this.context = context;
        this.bridge = bridge;
        this.directories = directories;
    }

    @Override
    public boolean initialize(){
        boolean success = false;
        final File nativeFiles = directories.createSessionDirectory();

        // With no session directory, install is never attempted and false is returned.
        if (nativeFiles != null) {
            try {
                // getCanonicalPath can throw IOException; that is logged and initialize returns
                // false.
                final String nativeFilesPath = nativeFiles.getCanonicalPath();

                success = bridge.install(nativeFilesPath, context.getAssets());
            } catch (IOException e) {
                KitSdk.getLogger().error("CrashlyticsNdk", "Error initializing CrashlyticsNdk", e);
            }
        }

        return success;
    }

    @Override
    public NativeCrashData getNativeFiles(){
        final TreeSet<File> fileSet = directories.listNativeDirectories();

        // Skip most recent session directory
        if (!fileSet.isEmpty()) {
            fileSet.pollFirst();
        }

        // With directories 300, 200 and 100, the current session 300 has been removed and 200 and
        // 100 are passed on.
        return new NativeCrashData(fileSet);
    }
}
