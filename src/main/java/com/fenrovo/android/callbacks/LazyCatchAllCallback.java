package com.fenrovo.android.callbacks;

/**
 * Work run on the UI thread once a background call succeeds; the caller wraps it in a catch-all.
 */
public interface LazyCatchAllCallback {
    void execute();
}
