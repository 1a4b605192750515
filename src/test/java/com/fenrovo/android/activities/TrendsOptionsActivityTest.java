/*
 * Drives the Trends calories chart's options screen through its chained result screens and checks
 * how many days the chart shows afterwards. openTrends opens the Trends screen and the test waits
 * for its first load of seven days. gear captures the options request, and choose and answer build
 * each child screen and hand its result back to the controller that asked. A first pass, before
 * the account is gold, meets the subscribe gate on "Custom Range" and picks a preset range,
 * non-empty days and the today toggle. A second pass, after the server marks the account gold and
 * the client logs in again, sets a custom two-day range.
 */
package com.fenrovo.android.activities;

import android.app.Activity;
import android.widget.TextView;

import com.fenrovo.android.R;
import com.fenrovo.android.TestSession;
import com.fenrovo.android.model.CaloriesConsumed;
import com.fenrovo.android.utils.FenrovoQuery;
import com.fenrovo.android.widget.DatePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

import static com.fenrovo.android.TestFenrovoApplication.SERVER;
import static com.fenrovo.android.fragments.TrendsContainerFragmentTest.answer;
import static com.fenrovo.android.fragments.TrendsContainerFragmentTest.choose;
import static com.fenrovo.android.fragments.TrendsContainerFragmentTest.daysAgo;
import static com.fenrovo.android.fragments.TrendsContainerFragmentTest.fed;
import static com.fenrovo.android.fragments.TrendsContainerFragmentTest.openTrends;
import static com.fenrovo.android.fragments.TrendsContainerFragmentTest.seed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Trends options: date range, days displayed and today change the chart; a custom range is for gold. */
@RunWith(RobolectricTestRunner.class)
public class TrendsOptionsActivityTest {

    /** The calories chart's gear: TrendsFragment asks for the options (53). */
    static ShadowActivity.IntentForResult gear(MainActivity main) {
        // Robolectric records the fragment's startActivityForResult instead of starting the
        // options screen, so the request is read back from the shadow.
        main.findViewById(R.id.iv_cc_setting).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        // A request started from a fragment carries the fragment's index in the upper bits, so
        // only the low 16 bits are compared with 53.
        assertEquals(53, asked.requestCode & 0xffff);
        return asked;
    }

    /** Days on the calories chart, -1 before it got data. */
    static int points(MainActivity main) {
        // fed gives the list last handed to the chart, or null before any load.
        List<?> data = fed(main.findViewById(R.id.caloriesConsumedChart));
        // Returning -1 rather than 0 keeps a wait for an empty chart from passing before the first
        // load arrives.
        return data == null ? -1 : data.size();
    }

    @Test
    public void rangeDaysAndTodayChangeTheChartAndACustomRangeIsForGold() throws Exception {
        String email = seed();
        final ActivityController<MainActivity> c = openTrends();
        final MainActivity main = c.get();
        // Later counts are measured against this first load, so the options must not be opened
        // before it lands.
        TestSession.waitFor(() -> points(main) == 7);

        ShadowActivity.IntentForResult gear = gear(main);
        // The options screen is built from the captured intent, so it starts with the extras the
        // fragment sent.
        ActivityController<TrendsOptionsActivity> oc = Robolectric.buildActivity(TrendsOptionsActivity.class, gear.intent).setup();
        TrendsOptionsActivity o = oc.get();
        o.findViewById(R.id.rl_date_range).performClick();
        ShadowActivity.IntentForResult range = shadowOf(o).getNextStartedActivityForResult();
        // Without gold, "Custom Range" shows the subscribe gate and sets no result, so the options
        // screen keeps its old range.
        Activity chooser = choose(range.intent, DateRangeChoiceActivity.class, "Custom Range");
        assertTrue(chooser.findViewById(R.id.gate_subscribe).isShown());
        assertNull(shadowOf(chooser).getResultIntent());
        // The same request is answered a second time, by a fresh chooser that picks "Last 2
        // weeks"; answer passes its result to oc.
        answer(oc, range, choose(range.intent, DateRangeChoiceActivity.class, "Last 2 weeks"));
        assertEquals("Last 2 weeks", ((TextView) o.findViewById(R.id.tv_date_range)).getText().toString());
        o.findViewById(R.id.rl_days_displayed).performClick();
        ShadowActivity.IntentForResult days = shadowOf(o).getNextStartedActivityForResult();
        // "Non-Empty" drops days without entries, which is how 14 days shrink to the 3 checked
        // below.
        answer(oc, days, choose(days.intent, SingleChoiceActivity.class, "Non-Empty"));
        // A single click flips the today switch so the range ends yesterday, as the comment before
        // the wait expects.
        o.findViewById(R.id.rl_include_today).performClick();
        o.findViewById(R.id.tv_save_button).performClick();
        // Save must finish the screen before its result is handed to the main activity under the
        // gear request.
        assertTrue(o.isFinishing());
        answer(c, gear, o);
        // the 14 days up to yesterday that hold entries (a weighing 3 days ago, food 2 days ago and yesterday)
        TestSession.waitFor(() -> points(main) == 3);
        List<CaloriesConsumed> data = fed(main.findViewById(R.id.caloriesConsumedChart));
        // Index 0 is the earliest day and index 2 the latest, so the chart is in date order.
        assertEquals(daysAgo(3), data.get(0).getDay());
        assertEquals(daysAgo(1), data.get(2).getDay());

        // Gold is set on the server only, and the client has to log in again to pick up the new
        // status.
        SERVER.setGold(email, true);
        FenrovoQuery.login(email, TestSession.PASSWORD);
        gear = gear(main);
        oc = Robolectric.buildActivity(TrendsOptionsActivity.class, gear.intent).setup();
        o = oc.get();
        o.findViewById(R.id.rl_date_range).performClick();
        range = shadowOf(o).getNextStartedActivityForResult();
        chooser = choose(range.intent, DateRangeChoiceActivity.class, "Custom Range");
        // With gold, the chooser starts the custom-range picker (request 51) instead of showing
        // the gate.
        ShadowActivity.IntentForResult picker = shadowOf(chooser).getNextStartedActivityForResult();
        assertEquals(51, picker.requestCode);
        Activity custom = Robolectric.buildActivity(CustomDateRangeActivity.class, picker.intent).setup().get();
        ((DatePicker) custom.findViewById(R.id.dp_start)).initData(daysAgo(2));
        ((DatePicker) custom.findViewById(R.id.dp_end)).initData(daysAgo(1));
        custom.findViewById(R.id.tv_save_button).performClick();
        // The picker's result goes back to the chooser first, then the chooser's result goes to
        // the options screen, as on a device.
        shadowOf(chooser).receiveResult(picker.intent, shadowOf(custom).getResultCode(), shadowOf(custom).getResultIntent());
        answer(oc, range, chooser);
        // The label shows the choice's name rather than the dates.
        assertEquals("Custom Range", ((TextView) o.findViewById(R.id.tv_date_range)).getText().toString());
        o.findViewById(R.id.tv_save_button).performClick();
        answer(c, gear, o);
        // The "Non-Empty" setting saved in the first pass still applies, and both days in range
        // hold entries.
        TestSession.waitFor(() -> points(main) == 2);
        data = fed(main.findViewById(R.id.caloriesConsumedChart));
        assertEquals(daysAgo(2), data.get(0).getDay());
        assertEquals(daysAgo(1), data.get(1).getDay());
    }
}
