// Stand-in for Crashlytics (not served): com.crashlytics.android.Crashlytics. Records and sends nothing.
package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private static final Crashlytics instance = new Crashlytics();

    public final CrashlyticsCore core = new CrashlyticsCore();

    public static Crashlytics getInstance() {
        return instance;
    }
}
