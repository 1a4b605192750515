// Stand-in for Crashlytics (not served): com.crashlytics.android.core.CrashlyticsCore. Records and sends nothing.
package com.crashlytics.android.core;

public class CrashlyticsCore {
    public void log(String msg) {
    }

    public void logException(Throwable throwable) {
    }
}
