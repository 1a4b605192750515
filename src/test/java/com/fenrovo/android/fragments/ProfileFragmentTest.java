/*
 * Drives the Profile tab of a freshly built MainActivity and checks what each row does. The flow
 * is to open the tab with openProfile, click a row, fill in the dialog fragment that dialog()
 * finds by tag, and press its button. The test then waits until the tab's text shows the new value
 * and reloads the profile through FenrovoQuery to confirm that SERVER stored it. The static
 * helpers text, shown, collect and tap are also used by other tests in this package. Each test
 * starts with TestSession.readyUser() so that a user exists before any activity is built.
 */
package com.fenrovo.android.fragments;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenrovo.android.R;
import com.fenrovo.android.TestSession;
import com.fenrovo.android.activities.DeviceActivity;
import com.fenrovo.android.activities.MainActivity;
import com.fenrovo.android.model.Day;
import com.fenrovo.android.model.Target;
import com.fenrovo.android.utils.FenrovoQuery;
import com.rey.material.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.fenrovo.android.TestFenrovoApplication.SERVER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Profile tab: vitals, diary groups, help, devices and the policy links. */
@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest {

    /** MainActivity as the login starts it, switched to the Profile tab once its values are shown. */
    public static MainActivity openProfile() throws Exception {
        // setup() runs the activity through create, start and resume, so the tab bar exists when
        // this returns.
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The menu click is made only once the diary fragment exists, after the activity has
        // finished its own first tab.
        TestSession.waitFor(() -> main.getDiaryFragment() != null);
        main.findViewById(R.id.menu_profile).performClick();
        // A non-empty e-mail row is the sign that the profile values have reached the view, not
        // just that the fragment was inflated.
        TestSession.waitFor(() -> main.getProfileTab() != null && main.getProfileTab().getView() != null
                && text(main, R.id.tv_email).length() > 0);
        return main;
    }

    static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * Returns the fragment now placed in the tab content container, so the tests can see which
     * screen a click swapped in.
     */
    static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
    }

    /**
     * Walks the tree depth-first, with each parent before its children, so out keeps the on-screen
     * layout order that callers index into. A null type would throw, and a non-group view is only
     * tested itself.
     */
    static void collect(View v, Class<?> type, List<View> out) {
        if (type.isInstance(v)) out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, out);
    }

    /** A finger's tap: down and up on the view's centre (the material switches toggle on touch). */
    static void tap(View v) {
        // Both events share the same down time, and the up comes 50 ms later at the view's centre,
        // so the widget reads them as one short press.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f, 0));
        // Runs the posted main-thread work, such as listeners and fragment swaps, before the
        // caller checks the result.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void vitalsChangeTheStoredProfileAndTheSuggestedTargets() throws Exception {
        TestSession.readyUser();
        final MainActivity main = openProfile();
        // The minimum of target 208 is read before any change, as the baseline for the two
        // comparisons that follow.
        double energy = Target.getTarget(208).getMin();

        // dialog() clicks the row and waits for the fragment tagged WEIGHT_CHANGE, then returns
        // its view for filling in.
        View weight = dialog(main, R.id.weightLayout, "WEIGHT_CHANGE");
        ((EditText) weight.findViewById(R.id.weight_edt)).setText("90");
        weight.findViewById(R.id.change_weight_button).performClick();
        // "90.0 kg" is matched only as a prefix, because the row may show more text after the
        // unit.
        TestSession.waitFor(() -> text(main, R.id.tv_weight).startsWith("90.0 kg"));
        // getProfile reloads the stored values, so the assertion below reads what SERVER saved
        // rather than what the dialog typed.
        FenrovoQuery.getProfile();
        assertEquals(90, FenrovoQuery.getDoublePref("weightInKG", 0), 0.01);
        // Targets are reloaded after each change, so that getTarget returns the values worked out
        // from the new profile.
        FenrovoQuery.loadTargets();
        double heavier = Target.getTarget(208).getMin();
        assertTrue(heavier > energy);

        main.findViewById(R.id.ageLayout).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month of updateDate is zero-based, so 0 is January. The stored pref is written as
        // "1950-1-15", with the month as 1 and no padding.
        picker.updateDate(1950, 0, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The wait needs both the saved birthdate and the age shown on the row. The age is
        // computed through Day, so the check still holds as the years pass.
        TestSession.waitFor(() -> FenrovoQuery.getPref("birthdate", "").equals("1950-1-15")
                && text(main, R.id.tv_age).equals(String.valueOf(new Day("1950-1-15").getAge())));
        FenrovoQuery.loadTargets();
        assertTrue(Target.getTarget(208).getMin() < heavier);

        View gender = dialog(main, R.id.genderLayout, "GENDER_CHANGE");
        gender.findViewById(R.id.maleRadio).performClick();
        gender.findViewById(R.id.change_gender_button).performClick();
        TestSession.waitFor(() -> text(main, R.id.tv_gender).startsWith("Male"));
        FenrovoQuery.getProfile();
        assertTrue(FenrovoQuery.isMale());
    }

    /**
     * Returns the content view of the dialog fragment opened by clicking row. Each caller still
     * has to press the dialog's own button to save.
     */
    static View dialog(MainActivity main, int row, String tag) throws Exception {
        main.findViewById(row).performClick();
        // The fragment is added asynchronously, so it is polled by its tag instead of being read
        // right after the click.
        TestSession.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return main.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    @Test
    public void activityLevelBmrHeightAndEmailDialogsSaveOnTheServer() throws Exception {
        TestSession.readyUser();
        final MainActivity main = openProfile();
        View activity = dialog(main, R.id.activity_layout, "ACTIVITY_LEVEL");
        activity.findViewById(R.id.activityVeryRadio).performClick();
        activity.findViewById(R.id.change_activity_button).performClick();
        // The activity-level row has no text checked here, so the test waits for the dialog to
        // close before it opens the next one.
        TestSession.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("ACTIVITY_LEVEL") == null);
        View bmr = dialog(main, R.id.bmr_layout, "BMR_CHANGE");
        ((Spinner) bmr.findViewById(R.id.bmr_dropdown)).setSelection(1);
        ((EditText) bmr.findViewById(R.id.bmr_edt)).setText("1500");
        bmr.findViewById(R.id.change_bmr_button).performClick();
        TestSession.waitFor(() -> text(main, R.id.tv_bmr).equals("1500 kcal"));
        View height = dialog(main, R.id.heightLayout, "HEIGHT_CHANGE");
        // The metric option is chosen first, so that the value goes into the centimetre field.
        height.findViewById(R.id.metric).performClick();
        ((EditText) height.findViewById(R.id.cm_edt)).setText("182");
        height.findViewById(R.id.change_height_button).performClick();
        TestSession.waitFor(() -> text(main, R.id.tv_height).startsWith("182.0 cm"));
        View email = dialog(main, R.id.emailLayout, "EMAIL_CHANGE");
        // nanoTime keeps the address unique, so lastMail finds the mail from this change and not
        // from an earlier one.
        String changed = "changed." + System.nanoTime() + "@test.example";
        ((EditText) email.findViewById(R.id.txt_new_email)).setText(changed);
        ((EditText) email.findViewById(R.id.txt_confirm_email)).setText(changed);
        email.findViewById(R.id.change_email_button).performClick();
        TestSession.waitFor(() -> text(main, R.id.tv_email).equals(changed));

        FenrovoQuery.getProfile();
        assertEquals(0.9, FenrovoQuery.getDoublePref("calories.activity", 0), 0.001);
        assertEquals(1500, FenrovoQuery.getDoublePref("bmr", 0), 0.001);
        assertEquals(182, FenrovoQuery.getDoublePref("heightInCM", 0), 0.001);
        // The change is checked through the mail that SERVER recorded for the new address.
        assertTrue(SERVER.lastMail(changed).contains("validate"));

        // the dialog is left while a second change is on its way: the change is made and nothing crashes
        View again = dialog(main, R.id.emailLayout, "EMAIL_CHANGE");
        String later = "later." + System.nanoTime() + "@test.example";
        ((EditText) again.findViewById(R.id.txt_new_email)).setText(later);
        ((EditText) again.findViewById(R.id.txt_confirm_email)).setText(later);
        // The handler is called on background threads, so the list has to be safe for concurrent
        // adds.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        // Uncaught exceptions from the request threads are collected here, so they fail the
        // assertion below instead of being lost.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        try {
            // This is a snapshot of the live threads, so the threads started by the click can be
            // told apart afterwards.
            Set<Thread> before = Thread.getAllStackTraces().keySet();
            // Holding SERVER's monitor makes any server code that synchronizes on SERVER wait
            // until the dialog has been dismissed and the looper idled.
            synchronized (SERVER) {
                again.findViewById(R.id.change_email_button).performClick();
                ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("EMAIL_CHANGE")).dismiss();
                ShadowLooper.idleMainLooper();
            }
            // Threads made without a name are called Thread-N by default. Each new one is joined
            // for up to 30 s, so the request ends before the checks.
            for (Thread t : Thread.getAllStackTraces().keySet())
                if (!before.contains(t) && t.getName().startsWith("Thread-")) t.join(30000);
        } finally {
            // The previous handler is put back even if the test fails, so later tests are not
            // affected by the collecting handler.
            Thread.setDefaultUncaughtExceptionHandler(old);
        }
        // Comparing with an empty list makes a failure print the exceptions that were collected.
        assertEquals(new ArrayList<Throwable>(), crashes);
        assertTrue(SERVER.lastMail(later).contains("validate"));
    }

    @Test
    public void diaryGroupsAreRenamedAndSwitchedForGoldAndGatedOtherwise() throws Exception {
        String email = TestSession.readyUser();
        MainActivity main = openProfile();
        main.findViewById(R.id.profile_layout_edit_diary_groups).performClick();
        // tap is used because the switch reacts to touch events rather than to performClick. For a
        // user who is not Gold, the tap swaps in the gate fragment.
        tap(shown(main).getView().findViewById(R.id.show_diary_groups_switch));
        assertTrue(shown(main) instanceof GoldGateFragment);

        SERVER.setGold(email, true);
        // A fresh activity is built after setGold, so the Gold flag is loaded again, as the next
        // assertion checks.
        main = openProfile();
        assertTrue(FenrovoQuery.isGold());
        main.findViewById(R.id.profile_layout_edit_diary_groups).performClick();
        View groups = shown(main).getView();
        List<View> names = new ArrayList<>(), switches = new ArrayList<>();
        // Both lists come from the same container in layout order, so names.get(1) is the field
        // that holds Breakfast.
        collect(groups.findViewById(R.id.layout_diary_group_container), EditText.class, names);
        collect(groups.findViewById(R.id.layout_diary_group_container), Switch.class, switches);
        EditText breakfast = (EditText) names.get(1);
        assertEquals("Breakfast", breakfast.getText().toString());
        breakfast.requestFocus();
        // gaining focus sends the old name too; it lands first, so the new name is the one kept
        TestSession.waitFor(() -> {
            FenrovoQuery.getProfile();
            return FenrovoQuery.getPref("DG02", "").equals("Breakfast");
        });
        breakfast.setText("Early meal");
        // The test moves focus to the next name field instead of pressing any save control, and
        // then waits for DG02 to read the new name.
        names.get(2).requestFocus();
        // The switch is counted from the end of the list, and the wait below expects it to turn
        // DG04ON to false.
        Switch dinner = (Switch) switches.get(switches.size() - 5);
        tap(dinner);
        TestSession.waitFor(() -> {
            FenrovoQuery.getProfile();
            return FenrovoQuery.getPref("DG02", "").equals("Early meal") && FenrovoQuery.getPref("DG04ON", "").equals("false");
        });
        assertFalse(FenrovoQuery.isDiaryGroupOn(4));
        // The wait below expects this tap of the main switch to leave DG_ON true on SERVER.
        tap(groups.findViewById(R.id.show_diary_groups_switch));
        TestSession.waitFor(() -> {
            FenrovoQuery.getProfile();
            return FenrovoQuery.getBooleanPref("DG_ON", false);
        });
    }

    @Test
    public void getHelpShowsTheHelpPage() throws Exception {
        TestSession.readyUser();
        MainActivity main = openProfile();
        main.findViewById(R.id.profile_layout_get_help).performClick();
        // The second check needs the help view to be visible, and not just attached.
        assertTrue(shown(main) instanceof HelpFragment);
        assertTrue(shown(main).getView().isShown());
    }

    @Test
    public void linkFitnessDevicesShowsTheGoogleFitLink() throws Exception {
        TestSession.readyUser();
        MainActivity main = openProfile();
        main.findViewById(R.id.profile_fitness_devices).performClick();
        // Devices are opened for a result, so the start is read from the queue of results and not
        // from plain starts.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // The mask keeps only the low 16 bits, where the support library leaves the request code
        // when a fragment starts the activity.
        assertEquals(15, started.requestCode & 0xffff);
        // The device screen is built from the captured intent, so it runs with the same extras
        // that the app sent.
        DeviceActivity devices = Robolectric.buildActivity(DeviceActivity.class, started.intent).setup().get();
        assertEquals("Google Fit: not connected", ((TextView) devices.findViewById(R.id.device_googlefit_status)).getText().toString());
        devices.findViewById(R.id.device_close).performClick();
        assertTrue(devices.isFinishing());
    }

    @Test
    public void policyAndTermsLinksOpenTheBrowser() throws Exception {
        TestSession.readyUser();
        MainActivity main = openProfile();
        main.findViewById(R.id.tvPP).performClick();
        // Each click queues one started intent, and getNextStartedActivity takes them off in
        // order.
        Intent pp = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pp.getAction());
        assertEquals(main.getString(R.string.privacy_policy_url), pp.getDataString());
        main.findViewById(R.id.tvTOS).performClick();
        assertEquals(main.getString(R.string.tos_url), shadowOf(main).getNextStartedActivity().getDataString());
    }
}
