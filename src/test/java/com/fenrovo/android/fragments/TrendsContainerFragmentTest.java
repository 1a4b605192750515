/*
 * Stores a few days of servings and measurements through FenrovoQuery, opens the Trends tab and
 * checks the data handed to each chart. fed reads a chart's private data field by reflection.
 * choose and answer play out a chooser activity: the chooser is built from the captured intent, a
 * row is clicked, and its result is sent back while the controller pauses and resumes
 * MainActivity. Other test classes can reuse the public helpers: seed, openTrends, shown, fed,
 * choose, answer and daysAgo.
 */
package com.fenrovo.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrovo.android.R;
import com.fenrovo.android.TestSession;
import com.fenrovo.android.activities.EditTargetActivity;
import com.fenrovo.android.activities.GoldActivity;
import com.fenrovo.android.activities.MainActivity;
import com.fenrovo.android.activities.SingleChoiceActivity;
import com.fenrovo.android.activities.TrendsOptionsActivity;
import com.fenrovo.android.model.Biometric;
import com.fenrovo.android.model.CaloriesConsumed;
import com.fenrovo.android.model.ChartData;
import com.fenrovo.android.model.Day;
import com.fenrovo.android.model.Serving;
import com.fenrovo.android.utils.FenrovoQuery;
import com.fenrovo.android.widget.SummaryTargetBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.List;

import static com.fenrovo.android.TestFenrovoApplication.SERVER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Trends tab: charts and the nutrition report over a few days of stored diary. */
@RunWith(RobolectricTestRunner.class)
public class TrendsContainerFragmentTest {

    public static Day daysAgo(int n) {
        // Calendar.add crosses months and years, so for example 3 days before the 2nd of a month
        // falls in the month before.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -n);
        return new Day(c.getTime());
    }

    /**
     * Saves one serving dated n days back. The grams are stored as given, and the food and measure
     * ids are passed through unchanged.
     */
    static void serve(int foodId, int measureId, double grams, int daysAgo) throws Exception {
        Serving s = new Serving();
        s.setFoodId(foodId);
        s.setMeasureId(measureId);
        s.setGrams(grams);
        s.setDay(daysAgo(daysAgo));
        FenrovoQuery.addServing(s);
    }

    static void measure(int metricId, int unitId, double amount, int daysAgo) throws Exception {
        Biometric b = new Biometric();
        b.setMetricId(metricId);
        b.setUnitId(unitId);
        b.setAmount(amount);
        b.setDay(daysAgo(daysAgo));
        FenrovoQuery.addBiometric(b);
    }

    /**
     * A ready user with an apple and a vitamin C tablet today, two apples yesterday, a chicken breast two days
     * ago; weighed 69 kg three days ago and 70 kg yesterday, 25 % body fat two days ago. Returns the e-mail.
     */
    public static String seed() throws Exception {
        String email = TestSession.readyUser();
        serve(1001, 10011, 182, 0);
        serve(1016, 10161, 0.6, 0);
        serve(1001, 10011, 364, 1);
        serve(1005, 10050, 100, 2);
        measure(1, 1, 69, 3);
        measure(1, 1, 70, 1);
        measure(8, 13, 25, 2);
        return email;
    }

    /** MainActivity as the login starts it, switched to the Trends tab. */
    public static ActivityController<MainActivity> openTrends() throws Exception {
        // The controller is returned rather than the activity, so that answer can pause and resume
        // the activity around a result.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity main = c.get();
        TestSession.waitFor(() -> main.getDiaryFragment() != null);
        main.findViewById(R.id.menu_trends).performClick();
        TestSession.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(MainActivity.TAB_3_TAG) != null);
        return c;
    }

    /**
     * The Trends page is a child of the tab fragment, so it is looked up in that fragment's child
     * manager under the trends_content container.
     */
    public static BaseFragment shown(MainActivity main) {
        return (BaseFragment) main.getSupportFragmentManager().findFragmentByTag(MainActivity.TAB_3_TAG)
                .getChildFragmentManager().findFragmentById(R.id.trends_content);
    }

    /** The list the chart was last given. */
    @SuppressWarnings("unchecked")
    public static <T> List<T> fed(View chart) {
        // This returns null until the chart has been given data, which is what the waits in the
        // tests poll for.
        return (List<T>) ReflectionHelpers.getField(chart, "data");
    }

    /** Opens a chooser the app started and taps the row showing text; returns the chooser. */
    public static Activity choose(Intent started, Class<? extends Activity> type, String text) {
        Activity a = Robolectric.buildActivity(type, started).setup().get();
        ListView list = (ListView) a.findViewById(R.id.lv_options);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Passing null as convertView builds a new row for each position, so the row's text
            // can be read without any scrolling.
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.tv_name)).getText().toString().equals(text)) {
                // Clicking the matching row lets the chooser set its result, which answer then
                // passes back.
                list.performItemClick(row, i, i);
                return a;
            }
        }
        throw new AssertionError("no choice " + text);
    }

    /** The chooser's answer reaches the fragment as the paused tab comes back. */
    public static void answer(ActivityController<? extends Activity> c, ShadowActivity.IntentForResult asked, Activity chooser) {
        // The result is delivered while the activity is paused, and resume then lets the tab react
        // to the new choice.
        c.pause();
        shadowOf(c.get()).receiveResult(asked.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        c.resume();
    }

    static List<ChartData> points(List<ChartData> data, int... values) {
        // Checks the number of points first, then each value within 0.05, and returns the list so
        // its days can be checked too.
        assertEquals(values.length, data.size());
        for (int i = 0; i < values.length; i++) assertEquals(values[i], data.get(i).getValue(), 0.05);
        return data;
    }

    @Test
    public void chartsAreFedTheStandInsMacroBiometricAndNutrientSeries() throws Exception {
        String email = seed();
        final ActivityController<MainActivity> c = openTrends();
        final MainActivity main = c.get();
        final TrendsFragment t = (TrendsFragment) shown(main);
        TestSession.waitFor(() -> fed(t.macrosChart) != null);
        List<CaloriesConsumed> macros = fed(t.macrosChart);
        // Seven entries run from six days ago, at index 0, to today, at index 6.
        assertEquals(7, macros.size());
        assertEquals(daysAgo(6), macros.get(0).getDay());
        assertEquals(Day.today(), macros.get(6).getDay());
        assertTrue(macros.get(6).getCarbs() > 0);
        // Yesterday's two apples, at 364 g, must give twice the carbs of today's single 182 g
        // apple. This also means the tablet adds no carbs.
        assertEquals(2 * macros.get(6).getCarbs(), macros.get(5).getCarbs(), 0.01);
        assertTrue(macros.get(4).getProtein() > 0);
        assertEquals(0, macros.get(4).getCarbs(), 0);
        assertEquals(0, macros.get(3).getProtein() + macros.get(3).getCarbs() + macros.get(3).getFat(), 0);

        // biometrics: weight in kg, then in lb from the unit popup, then body fat from the metric chooser
        t.pager.setCurrentItem(1);
        TestSession.waitFor(() -> fed(t.biometricChart) != null);
        // The 69 kg weighing from three days ago comes first, so the points run from oldest to
        // newest.
        assertEquals(daysAgo(3), points(fed(t.biometricChart), 69, 70).get(0).getDay());
        t.btnUnit.performClick();
        ShadowPopupMenu popup = shadowOf(ShadowPopupMenu.getLatestPopupMenu());
        // The listener is called directly with the menu item whose id is 2. The wait below expects
        // the values to change to one above 100.
        popup.getOnMenuItemClickListener().onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(2));
        TestSession.waitFor(() -> fed(t.biometricChart) != null && fed(t.biometricChart).size() == 2
                && ((ChartData) fed(t.biometricChart).get(0)).getValue() > 100);
        // 69 kg converts to 69 × 2.2046 ≈ 152.12 lb.
        assertEquals(152.12, ((ChartData) fed(t.biometricChart).get(0)).getValue(), 0.01);
        t.btnMetric.performClick();
        TestSession.waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        // The mask keeps the low 16 bits, where the request code sits when a fragment starts the
        // activity.
        assertEquals(61, asked.requestCode & 0xffff);
        answer(c, asked, choose(asked.intent, SingleChoiceActivity.class, "Body Fat"));
        TestSession.waitFor(() -> fed(t.biometricChart) != null && fed(t.biometricChart).size() == 1);
        points(fed(t.biometricChart), 25);

        // nutrients are for gold: the page offers the subscription until the stand-in makes the user gold
        ViewGroup pager = t.pager;
        // Before Gold, the nutrient page shows a subscribe button that starts GoldActivity.
        pager.findViewById(R.id.gate_subscribe).performClick();
        assertEquals(GoldActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        SERVER.setGold(email, true);
        FenrovoQuery.login(email, TestSession.PASSWORD);
        // Clicking the charts button again replaces the page, so a new TrendsFragment is read
        // after the Gold login.
        main.findViewById(R.id.rb_charts).performClick();
        final TrendsFragment gold = (TrendsFragment) shown(main);
        gold.pager.setCurrentItem(2);
        TestSession.waitFor(() -> gold.nutrientChart != null && fed(gold.nutrientChart) != null);
        gold.btnNutrient.performClick();
        asked = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(60, asked.requestCode & 0xffff);
        answer(c, asked, choose(asked.intent, SingleChoiceActivity.class, "Fiber"));
        TestSession.waitFor(() -> "Fiber".equals(gold.btnNutrient.getText().toString()) && fed(gold.nutrientChart) != null);
        // fiber of the apples (2.4 g per 100 g), day by day
        List<ChartData> fiber = fed(gold.nutrientChart);
        assertEquals(7, fiber.size());
        // Today's 182 g apple gives 182 × 0.024 = 4.368 g, yesterday's 364 g gives 8.736 g, and
        // the chicken two days ago gives 0.
        assertEquals(4.368, fiber.get(6).getValue(), 0.001);
        assertEquals(8.736, fiber.get(5).getValue(), 0.001);
        assertEquals(0, fiber.get(4).getValue(), 0);

        // a professional hides nutrition from the user: the tab only says so
        SERVER.setHideNutrition(email, true);
        FenrovoQuery.login(email, TestSession.PASSWORD);
        // A new activity is opened so that it loads the flag just changed on SERVER.
        MainActivity hidden = openTrends().get();
        assertTrue(shown(hidden) instanceof ProHiddenFragment);
        assertFalse(hidden.findViewById(R.id.rg_trends).isShown());
        assertEquals("Your professional has hidden nutrition information for your account.",
                ((TextView) hidden.findViewById(R.id.pro_hidden_message)).getText().toString());
    }

    @Test
    public void nutritionReportListsAveragesAndContributingFoodsOverTheRange() throws Exception {
        seed();
        final ActivityController<MainActivity> c = openTrends();
        final MainActivity main = c.get();
        main.findViewById(R.id.rb_nutrition_report).performClick();
        final SummaryFragment report = (SummaryFragment) shown(main);
        // averages over the last 7 days: 3 apples (2.4 g fiber per 100 g), the tablet's 500 mg vitamin C
        TestSession.waitFor(() -> bar(report, "Fiber") != null);
        // Fiber is (182 + 364) g × 0.024 / 7 ≈ 1.87, shown as 1.9. That is 1.9 / 28.0 ≈ 7% of the
        // target.
        assertEquals("Fiber 1.9 / 28.0 g (7%)", bar(report, "Fiber").getText());
        assertEquals("Vitamin C 75.0 / 90.0 mg (83%)", bar(report, "Vitamin C").getText());
        // Energy is (3 × 94.64 + 165) / 7 = 448.92 / 7 ≈ 64.13, which rounds to 64 kcal.
        assertEquals(Math.round((3 * 94.64 + 165) / 7) + " kcal",
                ((TextView) report.getView().findViewById(R.id.tvTotalEnergy)).getText().toString());

        bar(report, "Fiber").performClick();
        ShadowActivity.IntentForResult target = shadowOf(main).getNextStartedActivityForResult();
        final EditTargetActivity edit = Robolectric.buildActivity(EditTargetActivity.class, target.intent).setup().get();
        final ListView foods = (ListView) edit.findViewById(R.id.edit_target_contributors);
        // The apples are the only food with fiber, so one contributor row is expected, with the
        // same 1.9 g average.
        TestSession.waitFor(() -> foods.getAdapter().getCount() == 1);
        assertEquals("Apple, raw, with skin: 1.9 g", foods.getAdapter().getItem(0));

        // report options: without supplements
        assertTrue(report.getView().findViewById(R.id.iv_nr_setting).isShown());
        report.getView().findViewById(R.id.iv_nr_setting).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        // The options screen is started for a result, and answer passes its saved result back to
        // the report.
        assertEquals(52, asked.requestCode & 0xffff);
        TrendsOptionsActivity options = Robolectric.buildActivity(TrendsOptionsActivity.class, asked.intent).setup().get();
        options.findViewById(R.id.rl_include_supplements).performClick();
        options.findViewById(R.id.tv_save_button).performClick();
        answer(c, asked, options);
        // Without the tablet, the apples' vitamin C is all that remains, about 3.6 mg a day,
        // compared with 75.0 mg when the tablet's 500 mg / 7 ≈ 71.4 is included.
        TestSession.waitFor(() -> bar(report, "Vitamin C") != null && bar(report, "Vitamin C").getText().startsWith("Vitamin C 3.6 "));
        // Fiber comes only from food, so it stays at 1.9 when supplements are left out.
        assertNotNull(bar(report, "Fiber 1.9 "));
    }

    static SummaryTargetBar bar(SummaryFragment f, String text) {
        return find(f.getView().findViewById(R.id.lrtNutrientTargets), text);
    }

    /**
     * Searches depth-first and returns the first bar whose text starts with the given text, or
     * null when none does. A short prefix could therefore match an earlier bar.
     */
    static SummaryTargetBar find(View v, String text) {
        if (v instanceof SummaryTargetBar && ((SummaryTargetBar) v).getText().startsWith(text)) return (SummaryTargetBar) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                SummaryTargetBar b = find(((ViewGroup) v).getChildAt(i), text);
                if (b != null) return b;
            }
        return null;
    }
}
