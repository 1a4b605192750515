/*
 * Checks the app's first screen without naming it. The launcher activity is looked up from the
 * manifest through the package manager, built with the launcher intent, and given 4 seconds of
 * main-looper time. The visible texts are printed for inspection, and the assertions require the
 * Log in and Sign up buttons to be shown.
 */
package com.fenrovo.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The program's start: the manifest's launcher with no stored session offers Log in and Sign up. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherWithoutSessionShowsLoginAndSignup() throws Exception {
        // setPackage limits the query to this app, so the single launcher found is its own.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        assertEquals(1, launchers.size());
        Class<? extends Activity> launcher = Class.forName(launchers.get(0).activityInfo.name).asSubclass(Activity.class);

        Activity splash = Robolectric.buildActivity(launcher, main).setup().get();
        // Four seconds of looper time is more than the 3 s delay used for the stored-session
        // login, so the screen has settled before it is checked.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);

        List<String> shown = new ArrayList<>();
        collectTexts(splash.getWindow().getDecorView(), shown);
        System.out.println("First screen (" + launcher.getSimpleName() + ") shows: " + shown);
        assertTrue(splash.findViewById(com.fenrovo.android.R.id.splash_login).isShown());
        assertTrue(splash.findViewById(com.fenrovo.android.R.id.splash_signup).isShown());
    }

    private static void collectTexts(View v, List<String> out) {
        // Returning on a hidden view also skips its whole subtree, so only visible text is
        // collected, in depth-first order.
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectTexts(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
