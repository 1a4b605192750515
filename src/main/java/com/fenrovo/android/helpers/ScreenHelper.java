/*
 * Converts dp to pixels by the display density; 8 dp at density 2.0 gives 16.0.
 */
package com.fenrovo.android.helpers;

import android.content.Context;

/**
 * Screen unit conversions.
 */
public class ScreenHelper {

    public static float dpToPx(Context ctx, int dp) {
        return dp * ctx.getResources().getDisplayMetrics().density;
    }
}
