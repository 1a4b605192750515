/*
 * Checks e-mail login from the splash screen. An account is signed up and logged out, then
 * LoginActivity is opened through the splash Log in button. A wrong password must show the
 * server's error dialog. The right one must route to the licence screen and leave the encrypted
 * password, the token and the user id in SharePref, matching FenrovoQuery.getAuth.
 */
package com.fenrovo.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.fenrovo.android.R;
import com.fenrovo.android.TestSession;
import com.fenrovo.android.utils.FenrovoQuery;
import com.fenrovo.android.utils.SharePref;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;

/** Splash's Log in, e-mail and password against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void wrongPasswordShowsTheServerErrorAndTheRightOneRoutesOn() throws Exception {
        String email = TestSession.signUp();
        // Logging out makes the login below start from no session.
        FenrovoQuery.logout();
        Activity splash = Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        splash.findViewById(R.id.splash_login).performClick();
        Intent toLogin = TestSession.nextStartedActivity();
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());

        Activity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
        // The e-mail field comes prefilled with the address just signed up.
        assertEquals(email, ((EditText) login.findViewById(R.id.login_email)).getText().toString());
        EditText password = (EditText) login.findViewById(R.id.login_password);
        password.setText("wrong");
        login.findViewById(R.id.login_button).performClick();
        TestSession.dialogShowing("Invalid username or password");

        // The same activity is reused for the second attempt, so only the password field changes.
        password.setText(TestSession.PASSWORD);
        login.findViewById(R.id.login_button).performClick();
        // The new account has not accepted the licence yet: that comes next.
        assertEquals(LicenseAgreementActivity.class.getName(), TestSession.nextStartedActivity().getComponent().getClassName());
        Context c = RuntimeEnvironment.getApplication();
        // pwd holds the password in the form LoginActivity.decrypt turns back into PASSWORD.
        assertEquals(TestSession.PASSWORD, LoginActivity.decrypt(SharePref.getString(c, "pwd", "")));
        // authtoken and uid must equal the token and userId of the auth the login produced.
        assertEquals(FenrovoQuery.getAuth().getString("token"), SharePref.getString(c, "authtoken", null));
        assertEquals(FenrovoQuery.getAuth().getInt("userId"), SharePref.getInt(c, "uid", 0));
    }
}
