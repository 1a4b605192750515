/*
 * Adds weight and waist biometrics through AddBiometricActivity and checks what the test server
 * stores, then edits the weight from the reloaded diary. openAdd builds the add-menu intent and
 * waits until the metric and unit spinners have loaded for the chosen metric. save enters an
 * amount and waits for the activity to finish. entry then finds the single diary row for a metric
 * id. The steps depend on order: the second waist form checks the unit picked by the first, and
 * the weight edit needs the weight row saved at the start.
 */
package com.fenrovo.android.activities;

import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import com.fenrovo.android.FenrovoApplication;
import com.fenrovo.android.R;
import com.fenrovo.android.TestSession;
import com.fenrovo.android.model.Biometric;
import com.fenrovo.android.model.Day;
import com.fenrovo.android.model.DiaryEntry;
import com.fenrovo.android.model.Metric;
import com.fenrovo.android.model.Unit;
import com.fenrovo.android.utils.FenrovoQuery;
import com.fenrovo.android.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import static com.fenrovo.android.TestFenrovoApplication.SERVER;
import static org.junit.Assert.assertEquals;

/** Log a weight and a waist measure from the add menu (request 12), the unit kept per metric; edit from the diary (36). */
@RunWith(RobolectricTestRunner.class)
public class AddBiometricActivityTest {

    @Test
    public void addWeightAndWaistRememberUnitEditWeight() throws Exception {
        String email = TestSession.readyUser();
        Day day = new Day(new Date());
        FenrovoApplication.setCurDay(day);

        // weight in the preferred unit (kg for this user) updates the profile weight
        AddBiometricActivity a = openAdd("Weight");
        // The weight form opens with kg preselected for this user, before anything is chosen.
        assertEquals("kg", ((Unit) ((Spinner) a.findViewById(R.id.unitBox)).getSelectedItem()).getName());
        save(a, "68");
        JSONObject weight = entry(email, day, 1);
        // The saved row carries the unit id of kg and the typed amount.
        assertEquals(1, weight.getInt("unitId"));
        assertEquals(68, weight.getDouble("amount"), 0.001);
        // Saving a weight also updates the profile weight that getWeightInKg reports.
        assertEquals(68, FenrovoQuery.getWeightInKg(), 0.001);

        // waist in inches; the next waist entry opens in inches again
        a = openAdd("Waist");
        Spinner units = (Spinner) a.findViewById(R.id.unitBox);
        // Position 1 of the waist's unit list is chosen; the stored unitId of 15 and the "in" name
        // checked below both follow from this pick.
        units.setSelection(1);
        save(a, "32");
        JSONObject waist = entry(email, day, 9);
        assertEquals(15, waist.getInt("unitId"));
        assertEquals(32, waist.getDouble("amount"), 0.001);
        // A fresh waist form shows whether the unit picked in the previous save was kept for that
        // metric.
        a = openAdd("Waist");
        assertEquals("in", ((Unit) ((Spinner) a.findViewById(R.id.unitBox)).getSelectedItem()).getName());

        // as DiaryFragmentV2.editBiometric with the weight row
        Biometric bm = null;
        // Picks the Biometric with metric id 1, the same id entry uses for the weight row.
        for (DiaryEntry e : FenrovoQuery.loadDiary(day).getDiaryEntries())
            if (e instanceof Biometric && ((Biometric) e).getMetricId() == 1) bm = (Biometric) e;
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), AddBiometricActivity.class)
                .putExtra("day", day).putExtra("order", bm.getOrder()).putExtra("FromWhere", 36).putExtra("biometric", bm);
        a = Robolectric.buildActivity(AddBiometricActivity.class, edit).setup().get();
        // The edit form shows the stored 68 as "68", not "68.0".
        assertEquals("68", ((EditText) a.findViewById(R.id.amountBox)).getText().toString());
        save(a, "67.5");
        weight = entry(email, day, 1);
        // The same biometricId after the edit shows that the row was updated rather than
        // duplicated; entry would also fail on a second row with metric id 1.
        assertEquals(bm.getId(), weight.getLong("biometricId"));
        assertEquals(67.5, weight.getDouble("amount"), 0.001);
        // Editing the weight entry carries the new 67.5 through to the profile weight as well.
        assertEquals(67.5, FenrovoQuery.getWeightInKg(), 0.001);
    }

    /** As AddItemDialogFragment.addBiometric, then the metric picked by name. */
    private static AddBiometricActivity openAdd(String metric) throws Exception {
        // Same extras as the add menu sends, with FromWhere 12 for the add path.
        Intent add = new Intent(RuntimeEnvironment.getApplication(), AddBiometricActivity.class)
                .putExtra("day", FenrovoApplication.getCurDay())
                .putExtra("order", Utils.getCurrentOrderForGroup(FenrovoApplication.getDiary()))
                .putExtra("FromWhere", 12);
        AddBiometricActivity a = Robolectric.buildActivity(AddBiometricActivity.class, add).setup().get();
        final Spinner metrics = (Spinner) a.findViewById(R.id.metricBox);
        // The metric list loads asynchronously, so its adapter is awaited before the loop reads
        // it.
        TestSession.waitFor(() -> metrics.getAdapter() != null);
        // Selects every position whose name matches, so the last match wins; if none matches, the
        // wait below never succeeds.
        for (int i = 0; i < metrics.getCount(); i++)
            if (((Metric) metrics.getItemAtPosition(i)).getName().equals(metric)) metrics.setSelection(i);
        final Spinner units = (Spinner) a.findViewById(R.id.unitBox);
        // The unit list is considered ready only when its first unit's id equals the selected
        // metric's first unit id, so a list left over from the default metric is not mistaken for
        // the new one.
        TestSession.waitFor(() -> ((Metric) metrics.getSelectedItem()).getName().equals(metric) && units.getAdapter() != null
                && ((Unit) units.getItemAtPosition(0)).getId() == ((Metric) metrics.getSelectedItem()).getUnits()[0].getId());
        return a;
    }

    /**
     * Types the amount, taps save and waits until the activity finishes, after which the server
     * holds the result.
     */
    private static void save(final AddBiometricActivity a, String amount) throws Exception {
        ((EditText) a.findViewById(R.id.amountBox)).setText(amount);
        a.findViewById(R.id.addButton).performClick();
        TestSession.waitFor(a::isFinishing);
    }

    /**
     * Scans the day's diary for rows whose metricId matches; optInt gives 0 when the key is
     * absent, so rows without a metric never match id 1 or 9. It fails if two rows match and
     * returns null if none does.
     */
    private static JSONObject entry(String email, Day day, int metricId) throws Exception {
        JSONArray diary = new JSONObject(SERVER.diaryJson(email, day.toString())).getJSONArray("diary");
        JSONObject found = null;
        for (int i = 0; i < diary.length(); i++)
            if (diary.getJSONObject(i).optInt("metricId") == metricId) {
                assertEquals(null, found);
                found = diary.getJSONObject(i);
            }
        return found;
    }
}
