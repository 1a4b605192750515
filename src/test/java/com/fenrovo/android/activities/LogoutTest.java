/*
 * Checks Log out from the profile tab. After the confirmation's positive button, LoginActivity
 * starts, the stored uid becomes 0, pwd becomes empty and the user is no longer logged in. The
 * user id and session key are read first, so the old session can later be replayed to the server
 * and must fail authentication.
 */
package com.fenrovo.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.fenrovo.android.FenrovoApplication;
import com.fenrovo.android.R;
import com.fenrovo.android.TestSession;
import com.fenrovo.android.exceptions.QueryException;
import com.fenrovo.android.utils.FenrovoQuery;
import com.fenrovo.android.utils.SharePref;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Profile's Log out, confirmed, ends the session here and on the server. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    @Test
    public void confirmedLogoutEndsTheSessionAndOpensLogin() throws Exception {
        TestSession.readyUser();
        // Read before the tap, because logout resets them locally, as the uid check of 0 below
        // shows.
        final int uid = FenrovoApplication.get().getUser_2().getUserId();
        final String token = FenrovoApplication.get().getUser_2().getSessionKey();
        final Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSession.openTab(main, R.id.menu_profile);
        // The profile tab is built asynchronously, so the test polls until the logout button
        // exists.
        TestSession.waitFor(() -> main.findViewById(R.id.tv_logout_button) != null);
        main.findViewById(R.id.tv_logout_button).performClick();
        AlertDialog confirm = (AlertDialog) TestSession.dialogShowing("Are you sure you want to log out?");
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertEquals(LoginActivity.class.getName(), TestSession.nextStartedActivity().getComponent().getClassName());
        Context c = RuntimeEnvironment.getApplication();
        assertEquals(0, SharePref.getInt(c, "uid", -1));
        assertEquals("", SharePref.getString(c, "pwd", null));
        assertFalse(FenrovoApplication.get().getUser_2().isLoggedIn());
        // The server forgets the session.
        TestSession.waitFor(() -> {
            // Puts the old uid and token back on FenrovoQuery. A successful get_profile returns
            // false and keeps waiting; only an authentication error ends the wait, so the server
            // may end the session later than the device does.
            FenrovoQuery.setAuthentication(uid, token);
            try {
                FenrovoQuery.apiV2("get_profile", new JSONObject());
                return false;
            } catch (QueryException e) {
                // Any other QueryException also counts as not yet ended.
                return e.isAuthenticationError();
            }
        });
    }
}
