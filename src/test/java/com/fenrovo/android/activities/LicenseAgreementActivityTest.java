/*
 * Checks that the licence is asked only once. After sign-up, Agree starts disabled until the terms
 * page reports it has finished loading, and tapping it starts ValidationActivity. A new start from
 * SplashActivity then goes straight to ValidationActivity, skipping the licence.
 */
package com.fenrovo.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.fenrovo.android.R;
import com.fenrovo.android.TestSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The licence is asked once; a later start goes past it. */
@RunWith(RobolectricTestRunner.class)
public class LicenseAgreementActivityTest {

    @Test
    public void acceptingTheLicenceOnceIsEnough() throws Exception {
        TestSession.signUp();
        Activity licence = Robolectric.buildActivity(LicenseAgreementActivity.class).setup().get();
        WebView terms = (WebView) licence.findViewById(R.id.webView);
        assertFalse(licence.findViewById(R.id.agreeBtn).isEnabled());
        // The WebView loads nothing here, so the client's onPageFinished is called by hand with
        // the last loaded URL before Agree is tapped.
        shadowOf(terms).getWebViewClient().onPageFinished(terms, shadowOf(terms).getLastLoadedUrl());
        licence.findViewById(R.id.agreeBtn).performClick();
        assertEquals(ValidationActivity.class.getName(), TestSession.nextStartedActivity().getComponent().getClassName());

        // The next start logs in again from the stored session: the server's reply carries the acceptance.
        Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        // Lets the splash screen's posted work, including its login and routing, run before the
        // started activity is read.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(ValidationActivity.class.getName(), TestSession.nextStartedActivity().getComponent().getClassName());
    }
}
