/*
 * Checks two outcomes of a session key the server rejects. With the credentials that signUp
 * stored, an API call under a rejected key must end with the user holding a different key. With
 * the stored password emptied, pressing agree on the licence screen must send the user to the
 * splash screen with a toast and log them out.
 */
package com.fenrovo.android;

import android.app.Activity;
import android.webkit.WebView;

import com.fenrovo.android.activities.LicenseAgreementActivity;
import com.fenrovo.android.activities.SplashActivity;
import com.fenrovo.android.utils.FenrovoQuery;
import com.fenrovo.android.utils.SharePref;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** A rejected session is renewed silently with the stored password, else the user is sent to log in again. */
@RunWith(RobolectricTestRunner.class)
public class CrondroidTest {

    @Test
    public void rejectedSessionLogsInAgainSilentlyElseBackToTheStart() throws Exception {
        TestSession.signUp();
        int uid = FenrovoApplication.get().getUser_2().getUserId();
        // Keeps the real user id but swaps in a session key the server rejects.
        FenrovoQuery.setAuthentication(uid, "rejected");
        FenrovoQuery.apiV2("get_profile", new JSONObject());
        // A changed key shows the app logged in again with the stored password and kept the new
        // key.
        assertFalse("rejected".equals(FenrovoApplication.get().getUser_2().getSessionKey()));

        // Without a stored password the licence screen's save fails: log in again from the start.
        FenrovoQuery.setAuthentication(uid, "rejected");
        // An empty stored password leaves nothing for the silent renewal to log in with.
        SharePref.putString(RuntimeEnvironment.getApplication(), "pwd", "");
        Activity licence = Robolectric.buildActivity(LicenseAgreementActivity.class).setup().get();
        WebView terms = (WebView) licence.findViewById(R.id.webView);
        // The shadow WebView loads no page, so the page-finished callback is delivered by hand.
        shadowOf(terms).getWebViewClient().onPageFinished(terms, shadowOf(terms).getLastLoadedUrl());
        licence.findViewById(R.id.agreeBtn).performClick();
        // nextStartedActivity runs the main looper until the app starts an activity from any
        // context.
        assertEquals(SplashActivity.class.getName(), TestSession.nextStartedActivity().getComponent().getClassName());
        assertEquals("Authentication failed. Have to login again...", ShadowToast.getTextOfLatestToast());
        assertFalse(FenrovoApplication.get().getUser_2().isLoggedIn());
    }
}
