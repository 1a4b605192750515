/*
 * Drives ActivitiesActivity under Robolectric through one add-then-edit cycle for an exercise and
 * checks what the test server stores after each save. The add intent carries the same extras as
 * the add menu. The search list is polled until a running result comes first, and that activity's
 * calorie figures supply the expected values. The edit intent is built from the diary reloaded
 * through FenrovoQuery. So the second save has to change the existing row, and onlyEntry checks
 * this by requiring exactly one diary row for the day after each save.
 */
package com.fenrovo.android.activities;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.fenrovo.android.FenrovoApplication;
import com.fenrovo.android.R;
import com.fenrovo.android.TestSession;
import com.fenrovo.android.model.Day;
import com.fenrovo.android.model.DiaryEntry;
import com.fenrovo.android.model.ExActivity;
import com.fenrovo.android.model.Exercise;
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

/** Log an exercise from the add menu (request 11) and edit it from the diary (request 35). */
@RunWith(RobolectricTestRunner.class)
public class ActivitiesActivityTest {

    @Test
    public void searchAddAndEditExercise() throws Exception {
        // readyUser returns the email that the server lookups in onlyEntry are keyed on.
        String email = TestSession.readyUser();
        Day day = new Day(new Date());
        // The current day must be set before the intent is built, because the "day" extra is read
        // back through getCurDay.
        FenrovoApplication.setCurDay(day);

        // as AddItemDialogFragment.addExercise
        Intent add = new Intent(RuntimeEnvironment.getApplication(), ActivitiesActivity.class)
                .putExtra("day", FenrovoApplication.getCurDay())
                .putExtra("order", Utils.getCurrentOrderForGroup(FenrovoApplication.getDiary()))
                .putExtra("FromWhere", 11);
        final ActivitiesActivity a = Robolectric.buildActivity(ActivitiesActivity.class, add).setup().get();
        ((EditText) a.findViewById(R.id.searchBox)).setText("running");
        final ListView list = (ListView) a.findViewById(R.id.resultList);
        // The search runs asynchronously, so this waits until the first result's name contains
        // "running"; only then is item 0 known to be the activity that is clicked below.
        TestSession.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0
                && ((ExActivity) list.getAdapter().getItem(0)).getName().toLowerCase().contains("running"));
        ExActivity running = (ExActivity) list.getAdapter().getItem(0);
        // Clicking row 0 picks the activity; the minutes field only exists after that, hence the
        // wait on minutesBox.
        list.performItemClick(list.getChildAt(0), 0, 0);
        TestSession.waitFor(() -> a.findViewById(R.id.minutesBox) != null);
        ((EditText) a.findViewById(R.id.minutesBox)).setText("30");
        a.findViewById(R.id.addButton).performClick();
        // isFinishing marks the end of the save, so the server is read only after this returns.
        TestSession.waitFor(a::isFinishing);

        JSONObject stored = onlyEntry(email, day);
        assertEquals("Exercise", stored.getString("type"));
        assertEquals(running.getId(), stored.getInt("activityId"));
        assertEquals(30, stored.getDouble("minutes"), 0.001);
        // Calories are stored as the negative of the activity's burn, so for 30 minutes the
        // expected value is -getCaloriesBurned(30).
        assertEquals(-running.getCaloriesBurned(30), stored.getDouble("calories"), 0.01);

        // as DiaryFragmentV2 on a tap of the row: the entry from the loaded diary and its activity
        Exercise ex = null;
        // Keeps the last Exercise in the loaded diary; the day holds a single entry here, so it is
        // the one just saved, and ex stays null if none loaded.
        for (DiaryEntry e : FenrovoQuery.loadDiary(day).getDiaryEntries()) if (e instanceof Exercise) ex = (Exercise) e;
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), ActivitiesActivity.class)
                .putExtra("day", day).putExtra("order", ex.getOrder()).putExtra("exercise", ex)
                .putExtra("activity", FenrovoQuery.getActivity(ex.getActivityId())).putExtra("FromWhere", 35);
        final ActivitiesActivity e = Robolectric.buildActivity(ActivitiesActivity.class, edit).setup().get();
        ((EditText) e.findViewById(R.id.minutesBox)).setText("45");
        e.findViewById(R.id.addButton).performClick();
        TestSession.waitFor(e::isFinishing);

        stored = onlyEntry(email, day);
        // An unchanged exerciseId, together with onlyEntry's count of one, shows the edit updated
        // the row instead of adding a second one.
        assertEquals(ex.getId(), stored.getLong("exerciseId"));
        assertEquals(45, stored.getDouble("minutes"), 0.001);
        // With 45 minutes the expected calories are recomputed from the same activity as
        // -getCaloriesBurned(45).
        assertEquals(-running.getCaloriesBurned(45), stored.getDouble("calories"), 0.01);
    }

    /**
     * Parses the server's diary for the day, fails unless it holds exactly one row (zero or two
     * both fail), and returns that row.
     */
    private static JSONObject onlyEntry(String email, Day day) throws Exception {
        JSONArray diary = new JSONObject(SERVER.diaryJson(email, day.toString())).getJSONArray("diary");
        assertEquals(1, diary.length());
        return diary.getJSONObject(0);
    }
}
