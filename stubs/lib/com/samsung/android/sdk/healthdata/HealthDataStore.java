// Stand-in for the Samsung Health data SDK (not served): com.samsung.android.sdk.healthdata.HealthDataStore.
// The data lives in this process (see HealthDataResolver), so connecting always succeeds.
package com.samsung.android.sdk.healthdata;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class HealthDataStore {
    private final Context context;
    private final ConnectionListener listener;

    public HealthDataStore(Context context, ConnectionListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /** Reports onConnected on the main thread, after this call returns, as the service binding would. */
    public void connectService() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onConnected();
            }
        });
    }

    public void disconnectService() {
    }

    Context getContext() {
        return context;
    }

    public interface ConnectionListener {
        void onConnected();

        void onConnectionFailed(HealthConnectionErrorResult error);

        void onDisconnected();
    }
}
