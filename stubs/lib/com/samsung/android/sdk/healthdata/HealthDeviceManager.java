// Stand-in for the Samsung Health data SDK (not served): com.samsung.android.sdk.healthdata.HealthDeviceManager.
package com.samsung.android.sdk.healthdata;

import java.util.UUID;

public class HealthDeviceManager {
    /** This device, with one uuid for the life of the process (the store is in memory too). */
    private static final HealthDevice LOCAL_DEVICE = new HealthDevice(UUID.randomUUID().toString());

    public HealthDeviceManager(HealthDataStore store) {
    }

    public HealthDevice getLocalDevice() {
        return LOCAL_DEVICE;
    }
}
