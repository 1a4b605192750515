/*
 * Robolectric test that walks from MainActivity's profile to the mineral nutrient targets and
 * edits iron's minimum. It checks what the server stores through the get_targets API, with the
 * custom switch on and then off. labelled finds a view by its exact text, tap sends a real touch,
 * and storedTarget fetches all targets and picks one by id. The test relies on a fixed child
 * layout of the nutrient list.
 */
package com.fenrovo.android.fragments;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.fenrovo.android.R;
import com.fenrovo.android.TestSession;
import com.fenrovo.android.activities.MainActivity;
import com.fenrovo.android.utils.FenrovoQuery;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Per-nutrient targets from the Profile tab: categories, then min/max/visible/custom of each nutrient. */
@RunWith(RobolectricTestRunner.class)
public class NutrientTargetSelectionFragmentTest {

    /**
     * Depth-first search in child order that returns the first TextView whose text equals the
     * given string, or null if there is none.
     */
    static View labelled(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View t = labelled(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        return null;
    }

    /** A finger's tap on a material switch (it toggles on touch). */
    static void tap(View v) {
        // Down and up share a down time, 50 ms apart, at the view's centre. This is what a switch
        // needs, since it toggles on touch.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f, 0));
        // Runs the queued main-thread work so that the toggle's effects are visible to the next
        // assertion.
        ShadowLooper.idleMainLooper();
    }

    static JSONObject storedTarget(int id) throws Exception {
        // Each call asks the server afresh, so polling on it sees new stores. It returns null when
        // no target has the id.
        JSONArray targets = FenrovoQuery.apiV2("get_targets", new JSONObject()).getJSONArray("targets");
        for (int i = 0; i < targets.length(); i++)
            if (targets.getJSONObject(i).getInt("id") == id) return targets.getJSONObject(i);
        return null;
    }

    @Test
    public void ironTargetSetFromTheProfileIsStoredAndItsSuggestionComesBack() throws Exception {
        TestSession.readyUser();
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The profile button is clicked only after the diary fragment exists, once MainActivity
        // has finished its first load.
        TestSession.waitFor(() -> main.getDiaryFragment() != null);
        main.findViewById(R.id.menu_profile).performClick();
        TestSession.waitFor(() -> main.getProfileTab() != null && main.getProfileTab().getView() != null);

        main.findViewById(R.id.profile_nutrient_targets).performClick();
        ((View) labelled(main.findViewById(R.id.realtabcontent), "Minerals").getParent()).performClick();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.realtabcontent) instanceof NutrientTargetSelectionFragment);

        // the nutrient's label, then its min row (field, visible switch) and max row (field, custom switch)
        View label = labelled(main.findViewById(R.id.layout_nutrient_target_container), "Iron (mg)");
        ViewGroup list = (ViewGroup) label.getParent();
        // The min row and max row follow the label directly, at offsets 1 and 2 within its parent.
        ViewGroup minRow = (ViewGroup) list.getChildAt(list.indexOfChild(label) + 1);
        ViewGroup maxRow = (ViewGroup) list.getChildAt(list.indexOfChild(label) + 2);
        // In each row, child 0 holds the input at its own child 1. The max row's child 1 holds the
        // custom switch at child 1.
        EditText min = (EditText) ((ViewGroup) minRow.getChildAt(0)).getChildAt(1);
        EditText max = (EditText) ((ViewGroup) maxRow.getChildAt(0)).getChildAt(1);
        View custom = ((ViewGroup) maxRow.getChildAt(1)).getChildAt(1);
        assertEquals("18.00", min.getText().toString());
        // While the target is not custom, the suggested value 18 is shown with two decimals and
        // the field cannot be edited.
        assertFalse(min.isEnabled());

        // Turning custom on enables the field.
        tap(custom);
        assertTrue(min.isEnabled());
        min.requestFocus();
        min.setText("10");
        // Moving focus off min is what commits the edit; the test presses nothing else before
        // waiting on the server.
        max.requestFocus();
        // Target 303 is iron's; the server should hold min 10 with custom set.
        TestSession.waitFor(() -> storedTarget(303).optDouble("min") == 10);
        assertTrue(storedTarget(303).getBoolean("custom"));

        // custom off: the suggested target is fetched, shown and stored again
        tap(custom);
        // Turning custom off restores the suggested 18 on the server and writes "18.00" back into
        // the field.
        TestSession.waitFor(() -> storedTarget(303).optDouble("min") == 18);
        assertFalse(storedTarget(303).getBoolean("custom"));
        assertEquals("18.00", min.getText().toString());
    }
}
