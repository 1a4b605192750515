/*
 * Opens ServingsActivity the way the diary does for an existing serving and checks that it edits
 * the serving rather than adding one. A serving of food 1001 is stored and then reloaded from the
 * diary, so it carries the id and order it was given on store. That serving, its food and
 * FromWhere 34 go into the intent. The test checks the prefilled form, changes the measure and
 * amount, saves, and reads the stored diary from the test server.
 */
package com.fenrovo.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenrovo.android.FenrovoApplication;
import com.fenrovo.android.R;
import com.fenrovo.android.TestSession;
import com.fenrovo.android.activities.ServingsActivity;
import com.fenrovo.android.model.Day;
import com.fenrovo.android.model.Food;
import com.fenrovo.android.model.Serving;
import com.fenrovo.android.ui.adapters.MeasureFoodAdapter;
import com.fenrovo.android.utils.FenrovoQuery;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.fenrovo.android.TestFenrovoApplication.SERVER;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A serving tapped in the diary is edited on its serving screen (request 34). */
@RunWith(RobolectricTestRunner.class)
public class AddServingFragmentTest {

    @Test
    public void editServingFromDiary() throws Exception {
        String email = TestSession.readyUser();
        Day today = Day.today();
        FenrovoApplication.setCurDay(today);
        Serving logged = new Serving();
        logged.setFoodId(1001);
        logged.setMeasureId(10011);
        FenrovoQuery.getFood(1001);
        logged.setAmount(1);
        logged.setDay(today);
        FenrovoQuery.addServing(logged);

        // as DiaryFragmentV2 opens a tapped serving
        Serving serving = (Serving) FenrovoQuery.loadDiary(today).getDiaryEntries().get(0);
        Food food = FenrovoQuery.getFood(serving.getFoodId());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ServingsActivity.class);
        intent.putExtra("day", FenrovoApplication.getCurDay());
        intent.putExtra("order", serving.getOrder());
        intent.putExtra("food", food);
        intent.putExtra("serving", serving);
        // 34 selects edit mode, and the same value comes back as returned_from in the result.
        intent.putExtra("FromWhere", 34);
        ServingsActivity a = Robolectric.buildActivity(ServingsActivity.class, intent).setup().get();

        Button save = (Button) a.findViewById(R.id.addButton);
        EditText amount = (EditText) a.findViewById(R.id.amountBox);
        Spinner measures = (Spinner) a.findViewById(R.id.measureBox);
        // Edit mode relabels the add button.
        assertEquals("EDIT SERVING", save.getText().toString());
        // The old amount appears as the field's hint, not as its text.
        assertEquals("1", amount.getHint().toString());
        assertEquals("medium", ((MeasureFoodAdapter) measures.getSelectedItem()).getMeasure().getDescription());
        assertEquals("94.6", ((TextView) a.findViewById(R.id.energyLabel)).getText().toString());

        // The measure at index 2 is the one stored as 10012 below.
        measures.setSelection(2);
        amount.setText("3");
        save.performClick();
        // Saving finishes the screen only after the update completes, so the test waits before
        // reading the result.
        TestSession.waitFor(a::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(34, shadowOf(a).getResultIntent().getIntExtra("returned_from", 0));
        JSONArray diary = new JSONObject(SERVER.diaryJson(email, today.toString())).getJSONArray("diary");
        // A single entry shows the serving was updated in place, not added again.
        assertEquals(1, diary.length());
        assertEquals(serving.getId(), diary.getJSONObject(0).getLong("servingId"));
        assertEquals(10012, diary.getJSONObject(0).getInt("measureId"));
        // The server stores weight rather than amount: 3 of the new measure come to 327 g, that is
        // 109 g per measure.
        assertEquals(327.0, diary.getJSONObject(0).getDouble("grams"), 1e-6);
    }
}
