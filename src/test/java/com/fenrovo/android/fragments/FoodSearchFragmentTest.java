/*
 * Robolectric tests that drive ServingsActivity against the test SERVER: searching for foods per
 * tab, starring a favourite, logging a serving into the diary, and reusing a cached top-foods file
 * on the next visit. Each test prepares a user through TestSession, sets the current day and
 * builds the activity from an Intent carrying that day. The helpers type, tab, open and hits act
 * on the activity's views and poll with TestSession.waitFor until the progress indicator is gone
 * or the serving screen shows. hits returns sorted names, so the assertions do not depend on list
 * order.
 */
package com.fenrovo.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.fenrovo.android.FenrovoApplication;
import com.fenrovo.android.R;
import com.fenrovo.android.TestSession;
import com.fenrovo.android.activities.ServingsActivity;
import com.fenrovo.android.model.Day;
import com.fenrovo.android.model.Food;
import com.fenrovo.android.model.Measure;
import com.fenrovo.android.model.SearchHit;
import com.fenrovo.android.model.Serving;
import com.fenrovo.android.utils.FenrovoQuery;
import com.fenrovo.android.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.fenrovo.android.TestFenrovoApplication.SERVER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The add menu's food search in each tab, the favourite star, and logging a serving. */
@RunWith(RobolectricTestRunner.class)
public class FoodSearchFragmentTest {

    @Test
    public void searchEachTabAndLogServing() throws Exception {
        // The returned email is needed at the end to read this user's diary straight from the
        // server.
        String email = TestSession.readyUser();
        Food own = new Food();
        own.setName("Insalata mista");
        own.addMeasure(new Measure(1.0, "bowl", 150, Measure.Type.Weight));
        // Stored through FenrovoQuery so that the search lists it under the custom tab.
        FenrovoQuery.addFood(own);
        // Must be set before the Intent is built, because the "day" extra reads it back from
        // FenrovoApplication.
        FenrovoApplication.setCurDay(Day.today());

        // as AddItemDialogFragment.addServing starts it (request 10)
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ServingsActivity.class);
        intent.putExtra("day", FenrovoApplication.getCurDay());
        intent.putExtra("order", Utils.getCurrentOrderForGroup(FenrovoApplication.getDiary()));
        // setup() runs the full create, start and resume cycle, so the fragment's views exist
        // before the test types.
        ServingsActivity a = Robolectric.buildActivity(ServingsActivity.class, intent).setup().get();

        // Every expected name below contains "in" somewhere, for example "skin", "single",
        // "plain", "Vitamin".
        type(a, "in");
        // Listed in alphabetical order because hits sorts. The all tab holds the union of the five
        // category tabs checked next.
        assertEquals(Arrays.asList("Apple, raw, with skin", "Cheeseburger, single patty", "Greek yogurt, plain, nonfat",
                "Insalata mista", "Rice, white, long-grain, cooked", "Vitamin C, 500 mg tablet",
                "Vitamin D3, 1000 IU softgel"), hits(a));
        assertEquals(Arrays.asList("Apple, raw, with skin", "Rice, white, long-grain, cooked"), tab(a, R.id.commonTab));
        assertEquals(Collections.singletonList("Greek yogurt, plain, nonfat"), tab(a, R.id.brandTab));
        assertEquals(Collections.singletonList("Cheeseburger, single patty"), tab(a, R.id.restaurantTab));
        assertEquals(Arrays.asList("Vitamin C, 500 mg tablet", "Vitamin D3, 1000 IU softgel"), tab(a, R.id.supplementTab));
        assertEquals(Collections.singletonList("Insalata mista"), tab(a, R.id.customTab));
        // With nothing starred yet, the favourites tab is empty and shows its instructions view
        // instead.
        assertEquals(Collections.<String>emptyList(), tab(a, R.id.favoriteTab));
        assertTrue(a.findViewById(R.id.favInstructions).isShown());

        // star the apple, come back: the favourites tab lists it
        tab(a, R.id.allTab);
        // The tab(allTab) call just before this brings every hit back into the list, so open can
        // find the apple by name.
        open(a, "Apple, raw, with skin");
        a.findViewById(R.id.add_serving_fav_star).performClick();
        // The test treats the star becoming enabled again as the sign that the favourite was
        // saved, before it cancels.
        TestSession.waitFor(() -> a.findViewById(R.id.add_serving_fav_star).isEnabled());
        // Cancel leaves the serving screen without logging anything, so the diary stays empty for
        // the later count of 1.
        a.findViewById(R.id.cancelButton).performClick();
        assertEquals(Collections.singletonList("Apple, raw, with skin"), tab(a, R.id.favoriteTab));

        // 2 x "cup, sliced" (109 g) of apple
        open(a, "Apple, raw, with skin");
        Spinner measures = (Spinner) a.findViewById(R.id.measureBox);
        // The selected item is a MeasureFoodAdapter wrapper, so getMeasure() is needed to reach
        // the description. The apple defaults to "medium".
        assertEquals("medium", ((com.fenrovo.android.ui.adapters.MeasureFoodAdapter) measures.getSelectedItem()).getMeasure().getDescription());
        // Position 2 is the third measure, "cup, sliced" at 109 g.
        measures.setSelection(2);
        ((EditText) a.findViewById(R.id.amountBox)).setText("2");
        a.findViewById(R.id.addButton).performClick();
        // Pressing add finishes the activity once the serving is sent. Polling isFinishing waits
        // for that.
        TestSession.waitFor(a::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // Reads the diary from the server's JSON rather than from the app's state, so the check
        // covers what was actually stored.
        JSONArray diary = new JSONObject(SERVER.diaryJson(email, Day.today().toString())).getJSONArray("diary");
        assertEquals(1, diary.length());
        // The apple's food id and the id of its "cup, sliced" measure.
        assertEquals(1001, diary.getJSONObject(0).getInt("foodId"));
        assertEquals(10012, diary.getJSONObject(0).getInt("measureId"));
        // 2 × 109 g = 218 g. The amount typed scales the chosen measure's weight.
        assertEquals(218.0, diary.getJSONObject(0).getDouble("grams"), 1e-6);
    }

    @Test
    public void topFoodsCachedForTheNextVisit() throws Exception {
        // The email is not needed here because the check reads the list, not the server diary.
        TestSession.readyUser();
        FenrovoApplication.setCurDay(Day.today());
        Serving logged = new Serving();
        logged.setFoodId(1002);
        logged.setMeasureId(10021);
        logged.setAmountOveride(118);
        logged.setDay(Day.today());
        // Logs food 1002 so that the user's top foods are non-empty. The final assertion expects
        // it to show as "Banana, raw".
        FenrovoQuery.addServing(logged);
        // The static refresh time and the cache file persist between activities, so both are reset
        // and the first visit has to fetch.
        FoodSearchFragment.tmLastRefresh = 0;
        File cache = new File(RuntimeEnvironment.getApplication().getCacheDir(), "topfoods.dat");
        cache.delete();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ServingsActivity.class);
        intent.putExtra("day", FenrovoApplication.getCurDay());

        // the first visit fetches the user's top foods for the cache; the next one lists them at once
        ServingsActivity first = Robolectric.buildActivity(ServingsActivity.class, intent).setup().get();
        // There is no cache yet and nothing has been typed, so the first visit lists nothing at
        // once.
        assertEquals(0, ((ListView) first.findViewById(R.id.resultList)).getCount());
        // Polls until the cache file deserializes to a non-null object. A missing or half-written
        // file throws and counts as not ready.
        TestSession.waitFor(() -> {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(cache))) {
                return in.readObject() != null;
            } catch (Exception e) {
                return false;
            }
        });
        // A second activity built from the same Intent. It is checked without waiting, so its hits
        // must come from the cache file.
        ServingsActivity next = Robolectric.buildActivity(ServingsActivity.class, intent).setup().get();
        assertEquals(Collections.singletonList("Banana, raw"), hits(next));
    }

    /** Types into the search box and waits for the reply. */
    private static void type(ServingsActivity a, String query) throws Exception {
        ((EditText) a.findViewById(R.id.searchBox)).setText(query);
        // The progress indicator turning GONE is taken as the reply having arrived.
        TestSession.waitFor(() -> a.findViewById(R.id.progressIndicator).getVisibility() == View.GONE);
    }

    /** Clicks a tab (searching again with the typed text) and returns its hits. */
    private static List<String> tab(ServingsActivity a, int tab) throws Exception {
        // tabs ignore clicks while a search runs
        TestSession.waitFor(() -> a.findViewById(R.id.progressIndicator).getVisibility() == View.GONE);
        // A clicked tab searches again, so the test waits a second time for the indicator to hide.
        a.findViewById(tab).performClick();
        TestSession.waitFor(() -> a.findViewById(R.id.progressIndicator).getVisibility() == View.GONE);
        // If the box is empty, nothing would be listed, so "in" is typed to give the tab hits to
        // return.
        if (((EditText) a.findViewById(R.id.searchBox)).getText().length() == 0) type(a, "in");
        return hits(a);
    }

    /**
     * Copies each adapter item's SearchHit name and sorts the copy; the list itself is left
     * untouched.
     */
    private static List<String> hits(ServingsActivity a) {
        ListView list = (ListView) a.findViewById(R.id.resultList);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(((SearchHit) list.getAdapter().getItem(i)).getName());
        Collections.sort(names);
        return names;
    }

    /** Taps the hit and waits for its serving screen. */
    private static void open(ServingsActivity a, String name) throws Exception {
        // Walks the adapter until the name matches, so the name must be present in the current
        // list.
        ListView list = (ListView) a.findViewById(R.id.resultList);
        int i = 0;
        while (!((SearchHit) list.getAdapter().getItem(i)).getName().equals(name)) i++;
        // The view is passed as null, and both position and id are given as the index.
        list.performItemClick(null, i, i);
        // findViewById can return null until the serving screen is inflated, hence the null check
        // before isShown.
        TestSession.waitFor(() -> a.findViewById(R.id.addButton) != null && a.findViewById(R.id.addButton).isShown());
    }
}
