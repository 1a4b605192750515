/*
 * Opens food suggestions from the add dialog of the diary, for a user without Gold and then one
 * with it. It compares the cards shown with the ranking that FenrovoQuery.apiV2 returns for the
 * same day. cardNames reads the names from the built views, and ranked asks SERVER directly, so
 * the test compares their order. The options screen changes the food type, and the cards must then
 * follow the new ranking.
 */
package com.fenrovo.android.fragments;

import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import com.fenrovo.android.FenrovoApplication;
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

import java.util.ArrayList;
import java.util.List;

import static com.fenrovo.android.TestFenrovoApplication.SERVER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Food suggestions (Gold) from the add menu, and their options. */
@RunWith(RobolectricTestRunner.class)
public class SuggestFoodsFragmentTest {

    static MainActivity openSuggestions() throws Exception {
        // Each call builds a new activity, so one test can open suggestions again after its Gold
        // state changes.
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The add button is pressed only once the diary fragment has resumed, after which the
        // ADD_ITEM dialog can be found by its tag.
        TestSession.waitFor(() -> main.getDiaryFragment() != null && main.getDiaryFragment().isResumed());
        main.findViewById(R.id.add_item_button).performClick();
        TestSession.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("ADD_ITEM") != null);
        ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("ADD_ITEM")).getView()
                .findViewById(R.id.menu_suggest).performClick();
        return main;
    }

    /** Names on the suggestion cards the pager has built. */
    static List<String> cardNames(MainActivity main) {
        // collect gives views in layout order, so the names come out in the order of the cards.
        List<View> names = new ArrayList<>();
        ProfileFragmentTest.collect(ProfileFragmentTest.shown(main).getView(), TextView.class, names);
        List<String> out = new ArrayList<>();
        for (View v : names)
            if (v.getId() == R.id.tv_rec_name && ((TextView) v).length() > 0) out.add(((TextView) v).getText().toString());
        return out;
    }

    /** The stand-in's own ranking for today, best first. */
    static List<String> ranked(String foodType) throws Exception {
        // The request uses an empty exclusions object and today's day, and the list that comes
        // back is the order the cards are expected to follow.
        JSONArray hits = FenrovoQuery.apiV2("suggest_foods", new JSONObject().put("foodType", foodType)
                .put("day", FenrovoApplication.getCurDay().toString()).put("exclusions", new JSONObject())).getJSONArray("hits");
        List<String> out = new ArrayList<>();
        for (int i = 0; i < hits.length(); i++) out.add(hits.getJSONObject(i).getString("name"));
        return out;
    }

    @Test
    public void goldUsersGetRankedSuggestionsThatTheOptionsNarrow() throws Exception {
        String email = TestSession.readyUser();
        MainActivity main = openSuggestions();
        assertTrue(ProfileFragmentTest.shown(main) instanceof GoldGateFragment);

        SERVER.setGold(email, true);
        // Logging in again loads the Gold flag that setGold has just changed on SERVER.
        FenrovoQuery.login(email, TestSession.PASSWORD);
        final MainActivity gold = openSuggestions();
        assertTrue(ProfileFragmentTest.shown(gold) instanceof SuggestFoodsFragment);
        // The test waits for at least two cards, so the comparison below checks an order and not a
        // single item.
        TestSession.waitFor(() -> cardNames(gold).size() >= 2);
        List<String> all = ranked("ALL_FOOD");
        // The cards must equal the first n entries of the ranking, where n is how many cards the
        // pager has built.
        assertEquals(all.subList(0, cardNames(gold).size()), cardNames(gold));

        gold.findViewById(R.id.suggestGear).performClick();
        assertTrue(ProfileFragmentTest.shown(gold) instanceof SuggestOptionsFragment);
        gold.findViewById(R.id.suggestVeganRadio).performClick();
        gold.findViewById(R.id.suggestOptionsBack).performClick();
        assertTrue(ProfileFragmentTest.shown(gold) instanceof SuggestFoodsFragment);
        List<String> vegan = ranked("VEGAN");
        // This checks that the vegan ranking differs from the general one, so the later match
        // proves that the option took effect.
        assertFalse(vegan.equals(all.subList(0, vegan.size())));
        // containsAll waits out any cards still left over from the earlier ALL_FOOD list before
        // the order is compared.
        TestSession.waitFor(() -> cardNames(gold).size() >= 2 && vegan.containsAll(cardNames(gold)));
        assertEquals(vegan.subList(0, cardNames(gold).size()), cardNames(gold));
    }
}
