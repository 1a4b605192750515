/*
 * Exercises MainActivity, the shell behind the diary: tab switching and Back, the first-run
 * targets wizard, a pending sharing request, the privacy notice and the add menu. Each test
 * readies a user and adjusts the server through SERVER, usually logging in again so the change
 * reaches the client. It then starts MainActivity with diaryIntent through start, which waits
 * until the diary fragment is resumed. The helpers below are shared: tab reads the fragment in
 * realtabcontent, addMenu waits for the ADD_ITEM dialog to show, next steps SetTargetsActivity
 * pages, and pref reads one key from get_profile's prefs list.
 */
package com.fenrovo.android.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.fenrovo.android.FenrovoApplication;
import com.fenrovo.android.R;
import com.fenrovo.android.TestSession;
import com.fenrovo.android.fragments.DiaryFragmentV2;
import com.fenrovo.android.fragments.GoldGateFragment;
import com.fenrovo.android.fragments.HelpFragment;
import com.fenrovo.android.fragments.MyFoodsFragment;
import com.fenrovo.android.fragments.ProfileFragment;
import com.fenrovo.android.fragments.TrendsContainerFragment;
import com.fenrovo.android.utils.FenrovoQuery;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static com.fenrovo.android.TestFenrovoApplication.SERVER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main shell: tabs, first-run targets wizard, sharing requests, the privacy notice and the add menu. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void theFourTabsSwitchAndBackLeaves() throws Exception {
        TestSession.readyUser();
        MainActivity main = start(diaryIntent());
        // Each tab switch is followed by a wait, since the fragment replacement is not immediate.
        TestSession.openTab(main, R.id.menu_myfoods);
        TestSession.waitFor(() -> tab(main) instanceof MyFoodsFragment);
        TestSession.openTab(main, R.id.menu_trends);
        TestSession.waitFor(() -> tab(main) instanceof TrendsContainerFragment);
        TestSession.openTab(main, R.id.menu_profile);
        TestSession.waitFor(() -> tab(main) instanceof ProfileFragment);
        TestSession.openTab(main, R.id.menu_diary);
        // The diary fragment must also be resumed before Back. From the Diary tab, Back finishes
        // the activity.
        TestSession.waitFor(() -> tab(main) instanceof DiaryFragmentV2 && main.getDiaryFragment().isResumed());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void aUserWithoutTargetsGoesThroughTheWizardAndBack() throws Exception {
        String email = TestSession.readyUser();
        // Clearing the server's targets and reloading them leaves the user with none. MainActivity
        // then starts SetTargetsActivity for result with request code 25.
        SERVER.clearTargets(email);
        FenrovoQuery.loadTargets();
        ShadowActivity.IntentForResult wizard = shadowOf(start(diaryIntent())).getNextStartedActivityForResult();
        assertEquals(SetTargetsActivity.class.getName(), wizard.intent.getComponent().getClassName());
        assertEquals(25, wizard.requestCode);

        SetTargetsActivity set = Robolectric.buildActivity(SetTargetsActivity.class, wizard.intent).setup().get();
        // Each next taps Next and waits for a view of the following page, so values are always
        // typed into the page on screen.
        next(set, R.id.genderGroup);
        ((RadioGroup) set.findViewById(R.id.genderGroup)).check(R.id.rbMale);
        next(set, R.id.edtCentimeters);
        ((EditText) set.findViewById(R.id.edtCentimeters)).setText("182");
        next(set, R.id.edtWeight);
        ((EditText) set.findViewById(R.id.edtWeight)).setText("80");
        next(set, R.id.datePicker);
        ViewGroup picker = (ViewGroup) set.findViewById(R.id.datePicker); // month, day, year wheels
        ((NumberPicker) picker.getChildAt(0)).setValue(3);
        ((NumberPicker) picker.getChildAt(1)).setValue(9);
        ((NumberPicker) picker.getChildAt(2)).setValue(1980);
        // The last Next starts MainActivity for result, and the test polls until that request is
        // recorded.
        set.findViewById(R.id.btnNext).performClick();
        TestSession.waitFor(() -> shadowOf(set).peekNextStartedActivityForResult() != null);
        Intent diary = shadowOf(set).getNextStartedActivityForResult().intent;
        assertEquals(MainActivity.class.getName(), diary.getComponent().getClassName());

        // The server profile now holds what the wizard entered. heightInCM is read from the prefs
        // list by pref and comes back as the string 182.
        JSONObject profile = FenrovoQuery.apiV2("get_profile", new JSONObject());
        assertEquals("Male", profile.getString("gender"));
        assertEquals(80, profile.getDouble("weightInKG"), 0.01);
        assertEquals("1980-3-1", profile.getString("birthdate"));
        assertEquals("182", pref(profile, "heightInCM"));
        assertTrue(FenrovoQuery.apiV2("get_targets", new JSONObject()).getJSONArray("targets").length() > 0);
        // Drains everything the application started so far, so the next check sees only what the
        // new MainActivity starts.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) { }
        // Started again from the wizard's intent, now that targets exist, MainActivity starts no
        // further activity.
        assertNull(shadowOf(start(diary)).getNextStartedActivity());
    }

    @Test
    public void aPendingSharingRequestIsAnswered() throws Exception {
        String email = TestSession.readyUser();
        // Adds a pending request from pro 77 and logs in again so the login reply brings it.
        // MainActivity shows it as a platform DialogFragment, looked up through getFragmentManager
        // rather than the support manager.
        SERVER.addProRequest(email, 77, "Dr. Diet");
        FenrovoQuery.login(email, TestSession.PASSWORD);
        android.app.DialogFragment share = (android.app.DialogFragment) start(diaryIntent()).getFragmentManager().findFragmentByTag("SHARE_REQUEST");
        assertEquals("Dr. Diet would like to monitor your activity",
                ((TextView) share.getView().findViewById(R.id.share_request_label)).getText().toString());
        share.getView().findViewById(R.id.tv_accept_share).performClick();
        // Accepting is sent asynchronously, so the test polls get_user_share_items until its first
        // pro is 77 and clientVerified.
        TestSession.waitFor(() -> {
            JSONArray pros = FenrovoQuery.apiV2("get_user_share_items", new JSONObject()).getJSONArray("pros");
            return pros.getJSONObject(0).getInt("proId") == 77 && pros.getJSONObject(0).getBoolean("clientVerified");
        });
    }

    @Test
    public void thePrivacyNoticeIsShownOnceAndRecorded() throws Exception {
        String email = TestSession.readyUser();
        // Sets privacy notice version 2. The finally block resets it to null because SERVER is a
        // static shared by every test.
        SERVER.setPrivacyNotice("2");
        try {
            FenrovoQuery.login(email, TestSession.PASSWORD);
            start(diaryIntent());
            AlertDialog notice = null;
            // Scans all shown dialogs for a showing one whose message contains Privacy Policy; the
            // last match is kept.
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                TextView m = (TextView) d.findViewById(android.R.id.message);
                if (d.isShowing() && m != null && m.getText().toString().contains("Privacy Policy")) notice = (AlertDialog) d;
            }
            // The positive button opens WebLoginActivity on the policy page and, asynchronously,
            // records ppv 2 in the profile prefs.
            notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Intent policy = TestSession.nextStartedActivity();
            assertEquals(WebLoginActivity.class.getName(), policy.getComponent().getClassName());
            assertEquals("https://nutrition-app.example/privacy/", policy.getDataString());
            TestSession.waitFor(() -> "2".equals(pref(FenrovoQuery.apiV2("get_profile", new JSONObject()), "ppv")));
            // A fresh login afterwards carries no parsed user message, so the notice does not come
            // back.
            FenrovoQuery.login(email, TestSession.PASSWORD);
            assertNull(FenrovoQuery.getParsedUserMessage());
        } finally {
            SERVER.setPrivacyNotice(null);
        }
    }

    @Test
    public void theAddMenuOpensTheAddScreensAndGatesSuggestions() throws Exception {
        String email = TestSession.readyUser();
        MainActivity main = start(diaryIntent());
        main.findViewById(R.id.add_item_button).performClick();
        // Add food starts ServingsActivity for result with request code 10.
        addMenu(main).findViewById(R.id.menu_add_food).performClick();
        ShadowActivity.IntentForResult add = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ServingsActivity.class.getName(), add.intent.getComponent().getClassName());
        assertEquals(10, add.requestCode);

        // a completed day is reopened first
        FenrovoQuery.markDayCompleted(FenrovoApplication.getCurDay(), true);
        // The day is marked complete on the server and locally, so the add button first raises a
        // dialog. That dialog is confirmed, Done is tapped in the menu, and the server's diary
        // must then show complete false.
        FenrovoApplication.getDiary().setCompleted(true);
        main.findViewById(R.id.add_item_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        addMenu(main).findViewById(R.id.menu_done).performClick();
        assertFalse(new JSONObject(SERVER.diaryJson(email, FenrovoApplication.getCurDay().toString()))
                .getJSONObject("info").getBoolean("complete"));

        // suggestions on the Trends tab: a non-gold user gets the gold gate, and Back returns to Trends
        TestSession.openTab(main, R.id.menu_trends);
        TestSession.waitFor(() -> tab(main) instanceof TrendsContainerFragment);
        main.findViewById(R.id.add_item_button).performClick();
        addMenu(main).findViewById(R.id.menu_suggest).performClick();
        // For a non-gold user, suggestions replace the tab content with GoldGateFragment. Back
        // then pops the gate instead of finishing, and Trends returns.
        TestSession.waitFor(() -> tab(main) instanceof GoldGateFragment);
        main.onBackPressed();
        assertFalse(main.isFinishing());
        TestSession.waitFor(() -> tab(main) instanceof TrendsContainerFragment);
    }

    @Test
    public void theAddMenuOffersHelpWhenNutritionIsHidden() throws Exception {
        String email = TestSession.readyUser();
        // With nutrition hidden on the server and a fresh login, the suggestions entry is
        // relabelled GET HELP and opens HelpFragment.
        SERVER.setHideNutrition(email, true);
        FenrovoQuery.login(email, TestSession.PASSWORD);
        MainActivity main = start(diaryIntent());
        main.findViewById(R.id.add_item_button).performClick();
        Dialog menu = addMenu(main);
        assertEquals("GET HELP", ((TextView) menu.findViewById(R.id.menu_suggest_text)).getText().toString());
        menu.findViewById(R.id.menu_suggest).performClick();
        TestSession.waitFor(() -> tab(main) instanceof HelpFragment);
    }

    // ---------------------------------------------------------------- helpers

    /** The intent LoginActivity.startDiary sends. */
    static Intent diaryIntent() {
        // Putting a null action extra still stores the key, with no value. The flags clear any
        // existing task.
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("action", (String) null)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }

    static MainActivity start(Intent intent) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Returns only once the diary fragment exists and is resumed, so callers can use the tabs
        // and add button at once.
        TestSession.waitFor(() -> main.getDiaryFragment() != null && main.getDiaryFragment().isResumed());
        return main;
    }

    /** Next, then wait for the page holding that view. */
    static void next(SetTargetsActivity set, int viewOfNextPage) throws Exception {
        set.findViewById(R.id.btnNext).performClick();
        TestSession.waitFor(() -> set.findViewById(viewOfNextPage) != null);
    }

    static Fragment tab(MainActivity main) {
        // realtabcontent holds whatever fills the tab area, including the gate or help fragment
        // that replaces a tab.
        return main.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
    }

    /** The add menu that is showing (a dismissed one may still be in the manager until its removal runs). */
    static Dialog addMenu(MainActivity main) throws Exception {
        // A one-element array lets the lambda hand the dialog out, since locals a lambda captures
        // must be effectively final.
        Dialog[] menu = new Dialog[1];
        TestSession.waitFor(() -> {
            Fragment added = main.getSupportFragmentManager().findFragmentByTag("ADD_ITEM");
            // The ADD_ITEM fragment is a support DialogFragment. A fragment with no dialog yet, or
            // a hidden one, keeps the wait going.
            menu[0] = added == null ? null : ((android.support.v4.app.DialogFragment) added).getDialog();
            return menu[0] != null && menu[0].isShowing();
        });
        return menu[0];
    }

    /** A preference from get_profile's list of one-key objects. */
    static String pref(JSONObject profile, String key) throws Exception {
        JSONArray prefs = profile.getJSONArray("prefs");
        // Returns the first object's value for key as a string, or null when none has it. For
        // example, prefs [{heightInCM: 182}] with key heightInCM gives 182.
        for (int i = 0; i < prefs.length(); i++) if (prefs.getJSONObject(i).has(key)) return prefs.getJSONObject(i).getString(key);
        return null;
    }
}
