// Stand-in for the Samsung Health data SDK (not served): com.samsung.android.sdk.healthdata.HealthDevice.
package com.samsung.android.sdk.healthdata;

public class HealthDevice {
    private final String uuid;

    HealthDevice(String uuid) {
        this.uuid = uuid;
    }

    public String getUuid() {
        return uuid;
    }
}
