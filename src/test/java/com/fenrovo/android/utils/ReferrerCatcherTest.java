/*
 * Takes the magic-login link from a password-reset mail and sends its query as an install-referrer
 * broadcast. It then checks that the next launcher start opens MainActivity with action "2".
 */
package com.fenrovo.android.utils;

import android.content.Intent;
import android.net.Uri;

import com.fenrovo.android.TestFenrovoApplication;
import com.fenrovo.android.TestSession;
import com.fenrovo.android.activities.MainActivity;
import com.fenrovo.android.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;

/** The install referrer's magic login, taken on the next start of the launcher. */
@RunWith(RobolectricTestRunner.class)
public class ReferrerCatcherTest {

    @Test
    public void installReferrerLogsInOnTheNextStart() throws Exception {
        String email = TestSession.signUp();
        FenrovoQuery.resetPassword(email);
        // Logging out first means only the referrer can log the user in again.
        FenrovoQuery.logout();
        String mail = TestFenrovoApplication.SERVER.lastMail(email);
        String query = Uri.parse(mail.substring(mail.indexOf("fenrovo://"))).getEncodedQuery();

        // The query is URL-encoded once more inside the "referrer" extra, so the receiver must
        // decode it.
        Intent install = new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra("referrer", URLEncoder.encode(query, "UTF-8"));
        RuntimeEnvironment.getApplication().sendBroadcast(install);
        // Idling the main looper lets the receiver run before the app starts.
        ShadowLooper.idleMainLooper();

        Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        // The one-second idle lets the splash screen's delayed work start the next activity.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent diary = TestSession.nextStartedActivity();
        assertEquals(MainActivity.class.getName(), diary.getComponent().getClassName());
        assertEquals("2", diary.getStringExtra("action"));
    }
}
