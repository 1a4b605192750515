/*
 * Tests SummaryActivity opened in two ways. openDaySummary serves two foods today, taps the
 * diary's score ring and builds the activity from the intent MainActivity started for a result.
 * The issue-report test instead builds it from a bundle for a single food. Values shown on screen
 * are compared with the server's answers through FenrovoQuery.apiV2, via daySummary and
 * serverPref, and settings changed in the activity are checked in the stored profile preferences.
 * Results from EditTargetActivity and the camera are fed back by hand with receiveResult, since
 * Robolectric does not deliver them.
 */
package com.fenrovo.android.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrovo.android.Crondroid;
import com.fenrovo.android.FenrovoApplication;
import com.fenrovo.android.R;
import com.fenrovo.android.TestSession;
import com.fenrovo.android.dialogs.ReportIssueDialog;
import com.fenrovo.android.fragments.DietSettingsFragment;
import com.fenrovo.android.fragments.SummaryContainerFragment;
import com.fenrovo.android.model.Day;
import com.fenrovo.android.model.Serving;
import com.fenrovo.android.utils.FenrovoQuery;
import com.fenrovo.android.widget.CalorieSummaryDisplay;
import com.fenrovo.android.widget.NutrientTarget;
import com.fenrovo.android.widget.SummaryTargetBar;
import com.rey.material.widget.Switch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The nutrition summary: the day's summary, a food's issue report, the display and diet settings. */
@RunWith(RobolectricTestRunner.class)
public class SummaryActivityTest {

    /**
     * Adds the serving through FenrovoQuery, so it is stored before any activity loads the diary.
     */
    static void serve(int foodId, int measureId, double grams, Day day) throws Exception {
        Serving s = new Serving();
        s.setFoodId(foodId);
        s.setMeasureId(measureId);
        s.setGrams(grams);
        s.setDay(day);
        FenrovoQuery.addServing(s);
    }

    /**
     * Matches by prefix on the shown text, taken from a TextView or a SummaryTargetBar and
     * otherwise "". An empty text therefore matches the first view of the type in depth-first
     * order, as openDaySummary uses it.
     */
    static <T extends View> T find(View v, Class<T> type, String text) {
        String shown = v instanceof TextView ? ((TextView) v).getText().toString()
                : v instanceof SummaryTargetBar ? ((SummaryTargetBar) v).getText() : "";
        if (type.isInstance(v) && shown.startsWith(text)) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type, text);
                if (t != null) return t;
            }
        return null;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static JSONObject daySummary() throws Exception {
        return FenrovoQuery.apiV2("get_summary", new JSONObject().put("day", Day.today().toString())).getJSONObject("summary");
    }

    /**
     * Returns the value from the first prefs object that has the key, or null if none has it.
     */
    static String serverPref(String key) throws Exception {
        JSONArray prefs = FenrovoQuery.apiV2("get_profile", new JSONObject()).getJSONArray("prefs");
        for (int i = 0; i < prefs.length(); i++)
            if (prefs.getJSONObject(i).has(key)) return prefs.getJSONObject(i).getString(key);
        return null;
    }

    /** Picks the row showing text in the latest single-choice dialog. */
    static void choose(String text) {
        // Items are compared through String.valueOf, so they must print as the label shown.
        // performItemClick is given no view and uses the position as the id.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (text.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(null, i, i);
                return;
            }
        throw new AssertionError("no choice " + text);
    }

    /** A user with an apple and a chicken breast today, the diary's score ring tapped: SummaryActivity(14) as it opens. */
    static ActivityController<SummaryActivity> openDaySummary() throws Exception {
        TestSession.readyUser();
        serve(1001, 10011, 182, Day.today());
        serve(1005, 10050, 100, Day.today());
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The score ring is tapped only once both servings are in the diary and the calorie
        // summary view exists.
        TestSession.waitFor(() -> FenrovoApplication.getDiary() != null && FenrovoApplication.getDiary().getDiaryEntries().size() == 2
                && find(main.getWindow().getDecorView(), CalorieSummaryDisplay.class, "") != null);
        find(main.getWindow().getDecorView(), CalorieSummaryDisplay.class, "").findViewById(R.id.diarySummaryTargetPieChart).performClick();
        final ShadowActivity sm = shadowOf(main);
        TestSession.waitFor(() -> sm.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult ir = sm.getNextStartedActivityForResult();
        // The ring must start SummaryActivity for a result with request code 14.
        assertEquals(14, ir.requestCode);
        // The controller is returned rather than the activity so that callers can drive its
        // lifecycle, as pause and resume below.
        final ActivityController<SummaryActivity> c = Robolectric.buildActivity(SummaryActivity.class, ir.intent).setup();
        TestSession.waitFor(() -> find(c.get().findViewById(R.id.lrtNutrientTargets), SummaryTargetBar.class, "Fiber") != null);
        return c;
    }

    @Test
    public void daySummaryShowsTheStandInTotalsAndATargetEditedThereChangesThem() throws Exception {
        ActivityController<SummaryActivity> c = openDaySummary();
        final SummaryActivity sa = c.get();
        // A day summary has no issue report; only a single food's summary shows it.
        assertFalse(sa.findViewById(R.id.tv_report_issue).isShown());
        assertTrue(text(sa, R.id.tvMacroCarbs).matches("Net Carbs: .* g  /  \\d+ g \\(\\d+%\\)"));
        JSONObject s = daySummary();
        // Totals are the server's values rounded to whole kcal, so 152.6 would show as 153 kcal.
        assertEquals(Math.round(s.getJSONObject("consumed").getDouble("total")) + " kcal", text(sa, R.id.tvTotalEnergy));
        assertEquals(Math.round(s.getJSONObject("burned").getDouble("total")) + " kcal", text(sa, R.id.tvCaloriesBurned));
        NutrientTarget overall = (NutrientTarget) ((ViewGroup) sa.findViewById(R.id.lrtTargets1)).getChildAt(0);
        assertEquals(s.getInt("targets_percent") + "%", ((TextView) overall.findViewById(R.id.tvPercent)).getText().toString());
        // apple 182 g (2.4 g/100 g) against the suggested 28 g
        SummaryTargetBar fiber = find(sa.findViewById(R.id.lrtNutrientTargets), SummaryTargetBar.class, "Fiber");
        // 182 g × 2.4 / 100 = 4.368 g, shown as 4.4; 4.4 / 28 ≈ 15.7%, shown as 16%.
        assertEquals("Fiber 4.4 / 28.0 g (16%)", fiber.getText());

        fiber.performClick();
        ShadowActivity.IntentForResult ir = shadowOf(sa).getNextStartedActivityForResult();
        // Only the low 16 bits are compared, because the support library puts a fragment's index
        // in the upper bits when a fragment starts the activity.
        assertEquals(256, ir.requestCode & 0xffff);
        final EditTargetActivity edit = Robolectric.buildActivity(EditTargetActivity.class, ir.intent).setup().get();
        // Only the apple contributes fiber, so the list has a single row.
        TestSession.waitFor(() -> ((ListView) edit.findViewById(R.id.edit_target_contributors)).getAdapter().getCount() == 1);
        assertEquals("Apple, raw, with skin: 4.4 g",
                ((ListView) edit.findViewById(R.id.edit_target_contributors)).getAdapter().getItem(0));
        edit.findViewById(R.id.edit_target_custom).performClick();
        ((EditText) edit.findViewById(R.id.edit_target_min)).setText("14");
        edit.findViewById(R.id.edit_target_save).performClick();
        TestSession.waitFor(edit::isFinishing);

        JSONArray targets = FenrovoQuery.apiV2("get_targets", new JSONObject()).getJSONArray("targets");
        // t stays null if no target has id 291, and then the next line fails with a
        // NullPointerException.
        JSONObject t = null;
        for (int i = 0; i < targets.length(); i++)
            if (targets.getJSONObject(i).getInt("id") == 291) t = targets.getJSONObject(i);
        assertEquals(14, t.getDouble("min"), 0);
        assertTrue(t.getBoolean("custom"));
        // Lowering the fiber minimum raises the day's overall percentage on the server.
        assertTrue(daySummary().getInt("targets_percent") > s.getInt("targets_percent"));
        shadowOf(sa).receiveResult(ir.intent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        // Pausing and resuming runs the activity's onPause and onResume before the refreshed bar
        // is awaited.
        c.pause().resume();
        // 4.4 / 14 ≈ 31.4%, shown as 31%.
        TestSession.waitFor(() -> find(sa.findViewById(R.id.lrtNutrientTargets), SummaryTargetBar.class, "Fiber 4.4 / 14.0 g (31%)") != null);
    }

    @Test
    public void foodIssueIsReportedWithTwoPhotosAndACommentOncePending() throws Exception {
        TestSession.readyUser();
        // as AddServingFragment's "more details" for an apple
        Serving s = new Serving();
        s.setFoodId(1001);
        s.setMeasureId(10011);
        s.setGrams(182);
        Bundle b = new Bundle();
        b.putInt("summary_type", 1);
        b.putParcelableArray("servings", new Serving[]{s});
        b.putParcelable("summary", FenrovoQuery.getSummary(Day.today()));
        b.putParcelable("food", FenrovoQuery.getFood(1001));
        b.putInt("selected_measure", 10011);
        final SummaryActivity sa = Robolectric.buildActivity(SummaryActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SummaryActivity.class).putExtras(b)).setup().get();
        // The camera permissions are granted so that tapping a photo area starts the camera
        // instead of asking for them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Crondroid.PICTURE_PERMISSIONS);
        // A small 40 × 30 bitmap is compressed to JPEG once, and its bytes stand for every photo
        // taken.
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);

        // The first pass reports the issue and expects a thanks dialog; the second repeats it and
        // expects a toast saying an issue is already pending.
        for (String answer : new String[]{"nutrition commandos", "You already have a pending issue"}) {
            assertTrue(sa.findViewById(R.id.tv_report_issue).isShown());
            sa.findViewById(R.id.tv_report_issue).performClick();
            TestSession.waitFor(() -> report(sa) != null && report(sa).getDialog() != null);
            ReportIssueDialog d = report(sa);
            View dv = d.getDialog().getWindow().getDecorView();
            // Saving before taking photos only shows a toast asking for two.
            dv.findViewById(R.id.upload_save).performClick();
            assertEquals("Please take two photos", ShadowToast.getTextOfLatestToast());
            for (int id : new int[]{R.id.nutritionPhotoLayout, R.id.packagePhotoLayout}) {
                dv.findViewById(id).performClick();
                ShadowActivity.IntentForResult camera = shadowOf(sa).getNextStartedActivityForResult();
                // The supplier builds a new stream for each read of the output URI the camera was
                // told to write to, so the bytes can be read more than once.
                shadowOf(sa.getContentResolver()).registerInputStreamSupplier(
                        (Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), () -> new ByteArrayInputStream(jpeg.toByteArray()));
                // The result has no data, since the photo is read from the output URI.
                shadowOf(sa).receiveResult(camera.intent, Activity.RESULT_OK, null);
            }
            ((EditText) dv.findViewById(R.id.issueComment)).setText("Fibre looks too low");
            dv.findViewById(R.id.upload_save).performClick();
            if (answer.startsWith("You")) {
                TestSession.waitFor(() -> answer.equals(ShadowToast.getTextOfLatestToast()));
            } else {
                Dialog thanks = TestSession.dialogShowing(answer);
                thanks.dismiss();
            }
        }
    }

    static ReportIssueDialog report(SummaryActivity sa) {
        SummaryContainerFragment c = (SummaryContainerFragment) sa.getSupportFragmentManager().findFragmentByTag("summary");
        // The dialog field is null until the report is opened, which is why the wait checks it
        // before getDialog.
        return c.summaryFragment.reportIssueDialog;
    }

    @Test
    public void displaySettingsChangeWhatTheSummaryShows() throws Exception {
        final SummaryActivity sa = openDaySummary().get();
        assertTrue(sa.findViewById(R.id.lrtTargets1).isShown());
        // The new user starts with no weight goal, shown as a 0 kcal surplus.
        assertEquals("Weight goal: 0 kcal surplus", text(sa, R.id.tvWeightGoal));

        sa.findViewById(R.id.tv_settings_button).performClick();
        ((Switch) sa.findViewById(R.id.swHighlightedTargets)).setChecked(false);
        sa.findViewById(R.id.lrtSetWeightGoal).performClick();
        // Choosing to lose 1 lb per week must show a 500 kcal deficit and store weightGoal as
        // -1.0.
        choose("Lose 1 lbs per week");
        sa.findViewById(R.id.tv_save_button).performClick();
        TestSession.waitFor(() -> sa.findViewById(R.id.tvWeightGoal) != null && text(sa, R.id.tvWeightGoal).contains("deficit"));

        assertEquals("Weight goal: 500 kcal deficit", text(sa, R.id.tvWeightGoal));
        assertFalse(sa.findViewById(R.id.lrtTargets1).isShown());
        // Turning off highlighted targets hides the target circles and stores targets.circles as
        // false.
        assertEquals("false", serverPref("targets.circles"));
        assertEquals("-1.0", serverPref("weightGoal"));
    }

    @Test
    public void ketoDietSetsTheMacroTargetsTheSummaryShows() throws Exception {
        final ActivityController<SummaryActivity> c = openDaySummary();
        final SummaryActivity sa = c.get();
        // 31.5 / 85 ≈ 37%.
        assertEquals("Protein: 31.5 g  /  85 g (37%)", text(sa, R.id.tvMacroProtein));

        sa.findViewById(R.id.tv_settings_button).performClick();
        sa.findViewById(R.id.lrtDietProfile).performClick();
        // a preset's ratio parts: Zone Diet gives protein, carbs and fat 3:4:3 of the energy
        diet(sa).getView().findViewById(R.id.lrtDietProfile).performClick();
        choose("Zone Diet");
        // Going back leaves the diet settings, and the choice must then reach the server as the
        // preset's index and its parts.
        sa.onBackPressed();
        TestSession.waitFor(() -> "2".equals(serverPref("macroIndex")) && "3".equals(serverPref("macroProtein"))
                && "4".equals(serverPref("macroCarbs")) && "3".equals(serverPref("macroLipids")));
        JSONObject zone = daySummary().getJSONObject("macros");
        // Grams are turned into energy at 4 kcal per gram for protein and carbs and 9 for fat.
        // With 2000 kcal, 150 g of protein gives 600 / 2000 = 0.3.
        assertEquals(0.3, zone.getDouble("protein") * 4 / zone.getDouble("energy"), 0.001);
        assertEquals(0.4, zone.getDouble("carbs") * 4 / zone.getDouble("energy"), 0.001);
        assertEquals(0.3, zone.getDouble("fat") * 9 / zone.getDouble("energy"), 0.001);

        sa.findViewById(R.id.lrtDietProfile).performClick();
        View diet = diet(sa).getView();
        diet.findViewById(R.id.lrtDietProfile).performClick();
        choose("High fat / Ketogenic");
        assertTrue(diet.findViewById(R.id.diet_keto_settings).isShown());
        diet.findViewById(R.id.linear_keto_strict).performClick();
        choose("Relaxed");
        // Choosing Relaxed fills in 1.5 g protein per kg.
        assertEquals("1.5", ((TextView) diet.findViewById(R.id.keto_protein_edit)).getText().toString());
        sa.onBackPressed();
        TestSession.waitFor(() -> "5".equals(serverPref("macroIndex")) && "Relaxed".equals(serverPref("macro.keto.level")));
        assertEquals("High fat / Ketogenic", text(sa, R.id.tvDietProfile));
        sa.findViewById(R.id.tv_save_button).performClick();
        // relaxed keto: 1.5 g protein per kg of the user's 70 kg, 50 g carbs
        TestSession.waitFor(() -> sa.findViewById(R.id.tvMacroProtein) != null && text(sa, R.id.tvMacroProtein).contains("/  105 g"));
        // 31.5 / 105 = 30%.
        assertEquals("Protein: 31.5 g  /  105 g (30%)", text(sa, R.id.tvMacroProtein));
        // 42% of 50 g means about 21 g of net carbs eaten.
        assertTrue(text(sa, R.id.tvMacroCarbs).endsWith("/  50 g (42%)"));

        // a macro that follows the diet cannot be edited as a target: its editor leads back to the diet settings
        sa.findViewById(R.id.vwProteinTarget).performClick();
        ShadowActivity.IntentForResult ir = shadowOf(sa).getNextStartedActivityForResult();
        EditTargetActivity edit = Robolectric.buildActivity(EditTargetActivity.class, ir.intent).setup().get();
        // The editor for a macro that follows the diet has no save button.
        assertFalse(edit.findViewById(R.id.edit_target_save).isShown());
        edit.findViewById(R.id.edit_target_diet_settings).performClick();
        // Handing back the editor's result code makes the summary open the diet settings with the
        // keto options shown.
        shadowOf(sa).receiveResult(ir.intent, shadowOf(edit).getResultCode(), null);
        assertNotNull(diet(sa));
        assertTrue(diet(sa).getView().findViewById(R.id.diet_keto_settings).isShown());
    }

    /**
     * Looks the fragment up again on each call, because it is replaced when the settings reopen;
     * it returns null while no diet settings are shown.
     */
    static DietSettingsFragment diet(SummaryActivity sa) {
        SummaryContainerFragment c = (SummaryContainerFragment) sa.getSupportFragmentManager().findFragmentByTag("summary");
        return (DietSettingsFragment) c.getChildFragmentManager().findFragmentById(R.id.fragment_settingsid);
    }
}
