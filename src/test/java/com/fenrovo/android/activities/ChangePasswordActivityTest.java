/*
 * Changes the user's password from the profile tab. Each attempt opens ChangePasswordActivity from
 * the profile's button and fills its three fields. A confirmation that doesn't match the new
 * password keeps the form open with an error. Otherwise the result goes back to the main activity
 * and a dialog shows the outcome. The attempts must run in order: the first two fail and leave the
 * original password, so the third can use it.
 */
package com.fenrovo.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.fenrovo.android.R;
import com.fenrovo.android.TestSession;
import com.fenrovo.android.utils.FenrovoQuery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Profile's change password, through ChangePasswordActivity and the profile's chpwd. */
@RunWith(RobolectricTestRunner.class)
public class ChangePasswordActivityTest {

    /**
     * When confirm differs from neu, the form must stay open with the error shown inline.
     * Otherwise it finishes, and the message is expected in a dialog once the result reaches main,
     * whether the change succeeded or failed.
     */
    private static void change(Activity main, String old, String neu, String confirm, String shows) throws Exception {
        main.findViewById(R.id.tv_change_password).performClick();
        Intent ask = TestSession.nextStartedActivity();
        Activity change = Robolectric.buildActivity(ChangePasswordActivity.class, ask).setup().get();
        ((EditText) change.findViewById(R.id.edt_current_password)).setText(old);
        ((EditText) change.findViewById(R.id.edt_new_password)).setText(neu);
        ((EditText) change.findViewById(R.id.edt_confirm_password)).setText(confirm);
        change.findViewById(R.id.tv_change_password_button).performClick();
        if (!confirm.equals(neu)) {
            assertFalse(change.isFinishing());
            assertEquals(shows, ((TextView) change.findViewById(R.id.pwdError)).getText().toString());
            return;
        }
        assertTrue(change.isFinishing());
        // Passing the form's result intent to main is what leads to the dialog that dialogShowing
        // waits for.
        shadowOf(main).receiveResult(ask, Activity.RESULT_OK, shadowOf(change).getResultIntent());
        TestSession.dialogShowing(shows);
    }

    @Test
    public void changesThePasswordFromTheProfile() throws Exception {
        String email = TestSession.readyUser();
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSession.openTab(main, R.id.menu_profile);
        TestSession.waitFor(() -> main.findViewById(R.id.tv_change_password) != null);

        change(main, TestSession.PASSWORD, "newsecret1", "newsecret2", "Passwords do not match");
        // A wrong current password gets past the form's own check and is reported only in the
        // dialog.
        change(main, "notmine", "newsecret1", "newsecret1", "The current password is not correct");
        change(main, TestSession.PASSWORD, "newsecret1", "newsecret1", "Password changed successfully.");
        // Logs in with the new password after the successful change.
        FenrovoQuery.login(email, "newsecret1");
    }
}
