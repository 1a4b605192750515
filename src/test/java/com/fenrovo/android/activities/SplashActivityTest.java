/*
 * Tests the launcher screen's login paths. The stored-session login and the upgrade check run
 * through launch, which idles the main looper for 3 seconds so that delayed work on the splash
 * screen runs. The reset-link test instead builds the splash screen without idling and follows the
 * intents it starts into MainActivity and ChangePasswordActivity, feeding results back by hand.
 * One test lowers the static FenrovoQuery.PROTOCOL_VERSION and must put it back, because the field
 * outlives the test.
 */
package com.fenrovo.android.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.fenrovo.android.FenrovoApplication;
import com.fenrovo.android.R;
import com.fenrovo.android.TestFenrovoApplication;
import com.fenrovo.android.TestSession;
import com.fenrovo.android.utils.FenrovoQuery;
import com.fenrovo.android.utils.SharePref;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher's logins: the stored session and the upgrade request, the password-reset link. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * Idling 3 seconds of main-looper time runs posts delayed by up to 3 seconds, such as the
     * stored-session login.
     */
    private static Activity launch(Intent intent) {
        Activity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        return splash;
    }

    @Test
    public void relaunchLogsInWithTheStoredSessionUnlessTheServerDroppedIt() throws Exception {
        TestSession.readyUser();
        launch(new Intent(Intent.ACTION_MAIN));
        // With the session left by readyUser, the splash screen goes straight to MainActivity.
        assertEquals(MainActivity.class.getName(), TestSession.nextStartedActivity().getComponent().getClassName());

        // A session the server no longer knows, with no password to log in again: Log in / Sign up.
        SharePref.putString(RuntimeEnvironment.getApplication(), "authtoken", "dropped");
        // An empty stored password leaves no way to log in again once the server rejects the
        // token.
        SharePref.putString(RuntimeEnvironment.getApplication(), "pwd", "");
        final Activity splash = launch(new Intent(Intent.ACTION_MAIN));
        TestSession.waitFor(() -> splash.findViewById(R.id.splash_login).isShown());
        assertTrue(splash.findViewById(R.id.splash_signup).isShown());
        // The failed relaunch must leave the user logged out, not only show the two buttons.
        assertFalse(FenrovoApplication.get().getUser_2().isLoggedIn());
    }

    @Test
    public void resetMailLinkLogsInAndSetsANewPassword() throws Exception {
        String email = TestSession.readyUser();
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_email)).setText(email);
        login.findViewById(R.id.login_forgot_password).performClick();
        TestSession.dialogShowing("reset e-mail was sent to " + email);

        String mail = TestFenrovoApplication.SERVER.lastMail(email);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(mail.substring(mail.indexOf("fenrovo://"))));
        // Checks that the manifest routes the link to SplashActivity, so tapping it in a mail app
        // opens the launcher.
        assertEquals(SplashActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(link, 0).activityInfo.name);
        // Only setup() is called and the looper is not idled, so the link is handled before the
        // delayed stored-session login can start MainActivity instead.
        Robolectric.buildActivity(SplashActivity.class, link).setup(); // before the stored-session login, due in 3 s
        Intent diary = TestSession.nextStartedActivity();
        assertEquals(MainActivity.class.getName(), diary.getComponent().getClassName());
        // The started MainActivity carries action "2", which the next step relies on.
        assertEquals("2", diary.getStringExtra("action"));

        // Action 2 opens the Profile tab and asks for a new password without the old one.
        Activity main = Robolectric.buildActivity(MainActivity.class, diary).setup().get();
        // A one-element array lets the lambda keep the intent it polled, since captured locals
        // must be effectively final. getNextStartedActivity also removes the intent, so it could
        // not simply be read again afterwards.
        final Intent[] started = new Intent[1];
        TestSession.waitFor(() -> {
            // Each poll advances the main looper by 100 ms so that MainActivity's delayed work can
            // start the next screen.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;
        });
        Intent ask = started[0];
        assertEquals(ChangePasswordActivity.class.getName(), ask.getComponent().getClassName());
        Activity change = Robolectric.buildActivity(ChangePasswordActivity.class, ask).setup().get();
        // The current-password field is hidden because the reset link stands in for it.
        assertFalse(change.findViewById(R.id.edt_current_password).isShown());
        ((EditText) change.findViewById(R.id.edt_new_password)).setText("brandnew1");
        ((EditText) change.findViewById(R.id.edt_confirm_password)).setText("brandnew1");
        change.findViewById(R.id.tv_change_password_button).performClick();
        assertTrue(change.isFinishing());
        // The change screen's result is passed to MainActivity, which then shows the success
        // dialog.
        shadowOf(main).receiveResult(ask, Activity.RESULT_OK, shadowOf(change).getResultIntent());
        TestSession.dialogShowing("Password changed successfully.");

        // The last step logs in with the new password.
        FenrovoQuery.login(email, "brandnew1");
    }

    @Test
    public void aProfessionalsClientSeesTheProsBrandingBeforeTheDiary() throws Exception {
        String email = TestSession.readyUser();
        TestFenrovoApplication.SERVER.setProClient(email, 9, "Dr. Ames");
        launch(new Intent(Intent.ACTION_MAIN));
        // A ProgressDialog is also an AlertDialog, so it is excluded here to wait for the branding
        // dialog itself.
        TestSession.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        android.app.AlertDialog branding = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Dr. Ames", shadowOf(branding).getTitle().toString());
        // No activity may start while the branding dialog is open; the diary opens only after the
        // positive button is tapped.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        branding.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent diary = TestSession.nextStartedActivity();
        assertEquals(MainActivity.class.getName(), diary.getComponent().getClassName());
    }

    @Test
    public void serverOfANewerProtocolAsksForAnUpgrade() throws Exception {
        TestSession.readyUser();
        // PROTOCOL_VERSION is static, so lowering it affects every later test in the JVM; the
        // finally block sets it back to 1 even when an assertion fails.
        FenrovoQuery.PROTOCOL_VERSION = 0;
        try {
            launch(new Intent(Intent.ACTION_MAIN));
            AlertDialog upgrade = (AlertDialog) TestSession.dialogShowing("A new version of this app is required");
            upgrade.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Intent store = TestSession.nextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            // The upgrade button opens an http link with ACTION_VIEW.
            assertEquals("http", store.getData().getScheme());
        } finally {
            FenrovoQuery.PROTOCOL_VERSION = 1;
        }
    }
}
