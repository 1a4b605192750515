// Stand-in for the Samsung Health data SDK (not served): com.samsung.android.sdk.healthdata.HealthConnectionErrorResult.
// The in-process store never fails to connect, so nothing creates one.
package com.samsung.android.sdk.healthdata;

import android.app.Activity;

public final class HealthConnectionErrorResult {
    public static final int PLATFORM_NOT_INSTALLED = 2;
    public static final int OLD_VERSION_PLATFORM = 4;
    public static final int PLATFORM_DISABLED = 6;
    public static final int USER_AGREEMENT_NEEDED = 9;

    private final int errorCode;

    HealthConnectionErrorResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /** There is no platform app to install or enable here. */
    public boolean hasResolution() {
        return false;
    }

    public void resolve(Activity activity) {
    }
}
