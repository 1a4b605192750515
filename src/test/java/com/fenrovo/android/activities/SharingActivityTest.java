/*
 * Covers the three ways of sharing shown by SharingActivity, each test building the activity and
 * clicking into its section. The friend test switches between two accounts with FenrovoQuery.login
 * and reuses one sharing intent through openFriends, so the same screen is seen by the asker and
 * then by the answerer. The study test follows the consent round trip: SharingActivity starts
 * WebLoginActivity for a result, the page's JavaScript bridge delivers the consent, and the result
 * is handed back by hand. Views are located by their exact text with findText, which the other
 * activity tests reuse.
 */
package com.fenrovo.android.activities;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.fenrovo.android.R;
import com.fenrovo.android.TestSession;
import com.fenrovo.android.fragments.GoldGateFragment;
import com.fenrovo.android.fragments.ProfileFragmentTest;
import com.fenrovo.android.utils.FenrovoQuery;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static com.fenrovo.android.TestFenrovoApplication.SERVER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sharing with friends (a Gold user asks, the friend answers), professionals and studies. */
@RunWith(RobolectricTestRunner.class)
public class SharingActivityTest {

    /**
     * Depth-first search that checks a view before its children and returns the first TextView
     * whose whole text equals text. It returns null if nothing matches, so callers wrap it in
     * waitFor until the text appears.
     */
    public static TextView findText(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = findText(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        return null;
    }

    /**
     * The caller supplies the intent so that one sharing intent can be opened again after logging
     * in as another user. The returned activity already shows the friends section.
     */
    static SharingActivity openFriends(Intent intent) throws Exception {
        final SharingActivity s = Robolectric.buildActivity(SharingActivity.class, intent).setup().get();
        TestSession.waitFor(() -> s.findViewById(R.id.sharing_select_friend_layout) != null);
        s.findViewById(R.id.sharing_select_friend_layout).performClick();
        return s;
    }

    @Test
    public void aFriendShareIsAskedAndAnswered() throws Exception {
        String friend = TestSession.readyUser();
        String email = TestSession.readyUser();
        SERVER.setGold(email, true);
        MainActivity main = ProfileFragmentTest.openProfile();
        main.findViewById(R.id.profile_sharing).performClick();
        Intent sharing = TestSession.nextStartedActivity();
        final SharingActivity asker = openFriends(sharing);
        asker.findViewById(R.id.tv_add_friend).performClick();
        // The add-friend button opens a dialog, taken here as the latest one shown.
        Dialog add = ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.txt_friend_email)).setText(friend);
        add.findViewById(R.id.add_friend_button).performClick();
        TestSession.waitFor(() -> findText(asker.findViewById(R.id.friendHolder), "You sent a friend request") != null);

        FenrovoQuery.login(friend, TestSession.PASSWORD);
        final SharingActivity answerer = openFriends(sharing);
        answerer.findViewById(R.id.tv_add_friend).performClick();
        // The friend has no Gold, so tapping add friend brings up the Gold gate tagged "Gold".
        // Pressing back dismisses it so that the friend list can be used.
        assertTrue(answerer.getSupportFragmentManager().findFragmentByTag("Gold") instanceof GoldGateFragment);
        answerer.onBackPressed();
        TestSession.waitFor(() -> findText(answerer.findViewById(R.id.friendHolder), "Accept") != null);
        // The first child of the pending-request row must show the asker's e-mail.
        assertEquals(email, ((TextView) ((ViewGroup) findText(answerer.findViewById(R.id.friendHolder), "You have a friend request")
                .getParent()).getChildAt(0)).getText().toString());
        findText(answerer.findViewById(R.id.friendHolder), "Accept").performClick();
        TestSession.waitFor(() -> findText(answerer.findViewById(R.id.friendHolder), "You are friends") != null);

        // Logging back in as the asker checks that the friendship is stored for both sides, not
        // just on the answerer's screen.
        FenrovoQuery.login(email, TestSession.PASSWORD);
        final SharingActivity again = openFriends(sharing);
        TestSession.waitFor(() -> findText(again.findViewById(R.id.friendHolder), "You are friends") != null);
    }

    @Test
    public void aProfessionalsRequestIsAccepted() throws Exception {
        String email = TestSession.readyUser();
        // The test server holds a pending request from a professional before the sharing screen
        // loads it.
        SERVER.addProRequest(email, 7, "Dr. Lane");
        final SharingActivity s = Robolectric.buildActivity(SharingActivity.class).setup().get();
        TestSession.waitFor(() -> s.findViewById(R.id.sharing_select_pro_layout) != null);
        s.findViewById(R.id.sharing_select_pro_layout).performClick();
        assertTrue(findText(s.getWindow().getDecorView(), "Dr. Lane") != null);
        // The first Accept in the window is taken, which is the only pending professional request.
        findText(s.getWindow().getDecorView(), "Accept").performClick();
        TestSession.waitFor(() -> findText(s.getWindow().getDecorView(), "Monitoring") != null);
    }

    @Test
    public void aStudyIsJoinedThroughItsConsentPage() throws Exception {
        String email = TestSession.readyUser();
        final SharingActivity s = Robolectric.buildActivity(SharingActivity.class).setup().get();
        TestSession.waitFor(() -> s.findViewById(R.id.sharing_select_study_layout) != null);
        s.findViewById(R.id.sharing_select_study_layout).performClick();
        // Sign up is tapped only once the study's state text reads it, that is, after the
        // enrollment state has loaded.
        TestSession.waitFor(() -> "Sign up".equals(((TextView) s.findViewById(R.id.mercolaTextState)).getText().toString()));
        s.findViewById(R.id.mercolaTextState).performClick();
        // The study page must be started for a result and must open WebLoginActivity.
        Intent page = shadowOf(s).getNextStartedActivityForResult().intent;
        assertEquals(WebLoginActivity.class.getName(), page.getComponent().getClassName());

        // The consent page hands its result to the app's JavaScript bridge.
        WebLoginActivity web = Robolectric.buildActivity(WebLoginActivity.class, page).setup().get();
        ((WebLoginActivity.ResultBridge) shadowOf((WebView) web.findViewById(R.id.web_login_webview))
                .getJavascriptInterface("Android")).onResult("{\"consent\":true,\"subject\":\"S-17\"}");
        // Runs the tasks queued on the main looper so that the bridge's result is handled and the
        // activity can finish.
        ShadowLooper.idleMainLooper();
        assertTrue(web.isFinishing());
        // Robolectric does not deliver results between activities by itself, so the web activity's
        // result code and intent are passed to the sharing activity here.
        shadowOf(s).receiveResult(page, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
        TestSession.waitFor(() -> "Enrolled".equals(((TextView) s.findViewById(R.id.mercolaTextState)).getText().toString()));
        JSONObject stored = new JSONObject(SERVER.enrollmentsJson(email));
        // Enrollment is checked on the server: the study's flag is set and the subject from the
        // consent JSON is stored under its meta entry.
        assertTrue(stored.getJSONObject("enrolled").getBoolean("MERCOLA"));
        assertEquals("S-17", stored.getJSONObject("data").getJSONObject("MERCOLA.meta").getString("subject"));

        // the study screen is left while leaving the study is on its way
        synchronized (SERVER) {
            s.findViewById(R.id.mercola_cancel_button).performClick();
            s.onBackPressed();
        }
        TestSession.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // optBoolean yields false when the study key is gone as well as when it is false, so
        // either outcome passes.
        assertFalse(new JSONObject(SERVER.enrollmentsJson(email)).getJSONObject("enrolled").optBoolean("MERCOLA"));
    }
}
