// Stand-in for the Samsung Health data SDK (not served): com.samsung.android.sdk.healthdata.HealthResultHolder.
package com.samsung.android.sdk.healthdata;

import android.os.Handler;

/** Holds a finished result and hands it to the listener on the holder's handler. */
public class HealthResultHolder<T extends HealthResultHolder.BaseResult> {
    private final T result;
    private final Handler handler;

    HealthResultHolder(T result, Handler handler) {
        this.result = result;
        this.handler = handler;
    }

    public void setResultListener(final ResultListener<T> listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onResult(result);
            }
        });
    }

    public interface ResultListener<T extends BaseResult> {
        void onResult(T result);
    }

    public static class BaseResult {
        public static final int STATUS_SUCCESSFUL = 1;

        private final int status;
        private final int count;

        public BaseResult(int status, int count) {
            this.status = status;
            this.count = count;
        }

        public int getStatus() {
            return status;
        }

        public int getCount() {
            return count;
        }
    }
}
