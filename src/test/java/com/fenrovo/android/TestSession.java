package com.fenrovo.android;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.fenrovo.android.activities.LoginActivity;
import com.fenrovo.android.model.Day;
import com.fenrovo.android.utils.FenrovoQuery;
import com.fenrovo.android.utils.SharePref;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import static org.robolectric.Shadows.shadowOf;

/** Test accounts made through the app's own FenrovoQuery on the backend stand-in, and waiting for background work. */
public final class TestSession {

    public static final String PASSWORD = "secret1";
    private static final AtomicInteger COUNT = new AtomicInteger();

    private TestSession() {
    }

    /** Signs a new user up and stores the credentials as the login screen does; returns the e-mail. */
    public static String signUp() throws Exception {
        String email = "user" + COUNT.incrementAndGet() + "." + System.nanoTime() + "@test.example";
        FenrovoQuery.createAccount(email, PASSWORD, "Female", "Normal", new Day(1990, 5, 17), "70", "170", "0",
                "Kilograms", "Centimeters");
        Context c = RuntimeEnvironment.getApplication();
        SharePref.putString(c, "username", email);
        SharePref.putString(c, "pwd", LoginActivity.encrypt(PASSWORD));
        SharePref.putInt(c, "uid", FenrovoApplication.get().getUser_2().getUserId());
        SharePref.putString(c, "authtoken", FenrovoApplication.get().getUser_2().getSessionKey());
        return email;
    }

    /** A new user who accepted the licence and followed the validation mail, logged in again: the diary is next. */
    public static String readyUser() throws Exception {
        String email = signUp();
        FenrovoQuery.setPref(FenrovoQuery.USER_PREF_LICENSE_KEY, "true");
        String mail = TestFenrovoApplication.SERVER.lastMail(email);
        try (InputStream in = new URL(mail.substring(mail.indexOf("http"))).openStream()) {
            while (in.read() >= 0) { }
        }
        FenrovoQuery.login(email, PASSWORD);
        FenrovoQuery.loadTargets();
        FenrovoQuery.loadMetrics();
        return email;
    }

    /** Runs the main looper until the condition holds (background threads post their results there). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        waitFor(30000, condition);
    }

    /** As waitFor, for work that starts on a timer (e.g. the diary's 15-second polling). */
    public static void waitFor(long millis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
    }

    /** Waits until the app starts an activity (from any context) and returns its intent. */
    public static Intent nextStartedActivity() throws Exception {
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * Waits until the main screen shows its starting tab (checked once nutrients have loaded, so an earlier tap is
     * undone), then taps the tab of that menu item.
     */
    public static void openTab(final android.app.Activity main, final int menuItemId) throws Exception {
        waitFor(() -> main.findViewById(menuItemId) != null && ((android.support.v4.app.FragmentActivity) main)
                .getSupportFragmentManager().findFragmentById(com.fenrovo.android.R.id.realtabcontent) != null);
        main.findViewById(menuItemId).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Waits until the latest dialog shows a message containing text, and returns that dialog. */
    public static Dialog dialogShowing(final String text) throws Exception {
        waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            TextView m = d == null ? null : (TextView) d.findViewById(android.R.id.message);
            return d != null && d.isShowing() && m != null && m.getText().toString().contains(text);
        });
        return ShadowDialog.getLatestDialog();
    }
}
