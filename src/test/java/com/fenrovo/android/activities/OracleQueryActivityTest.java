/*
 * Drives the nutrient search twice from one search intent taken from the My Foods tab. The first
 * run is for a user without Gold, where tapping search only swaps the Gold gate fragment into the
 * search holder. Then the test server marks the account Gold and the user logs in again, and a
 * second run ranks foods by Protein. The result pager is read row by row: each rank number is
 * found with SharingActivityTest.findText, and its parent row's second and third children give the
 * food name and its per-100 g amount.
 */
package com.fenrovo.android.activities;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenrovo.android.R;
import com.fenrovo.android.TestSession;
import com.fenrovo.android.fragments.GoldGateFragment;
import com.fenrovo.android.fragments.OracleResultFragment;
import com.fenrovo.android.model.NutrientInfo;
import com.fenrovo.android.utils.FenrovoQuery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.fenrovo.android.TestFenrovoApplication.SERVER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The nutrient search ("Ask The Oracle", Gold) from the My Foods tab. */
@RunWith(RobolectricTestRunner.class)
public class OracleQueryActivityTest {

    @Test
    public void goldUsersGetFoodsRankedByTheChosenNutrient() throws Exception {
        String email = TestSession.readyUser();
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSession.waitFor(() -> main.getDiaryFragment() != null);
        main.findViewById(R.id.menu_myfoods).performClick();
        // The first findText only waits for the button to exist; the second fetches it again to
        // click it.
        TestSession.waitFor(() -> SharingActivityTest.findText(main.getWindow().getDecorView(), "New Search") != null);
        SharingActivityTest.findText(main.getWindow().getDecorView(), "New Search").performClick();
        // This one intent is reused for both activities below, so the free and the Gold run open
        // the same search screen.
        Intent search = TestSession.nextStartedActivity();

        OracleQueryActivity free = Robolectric.buildActivity(OracleQueryActivity.class, search).setup().get();
        free.findViewById(R.id.tv_search_button).performClick();
        assertTrue(free.getSupportFragmentManager().findFragmentById(R.id.oracleSearchHolder) instanceof GoldGateFragment);

        // The flag is set on the test server, and the user logs in again before the second
        // activity is built, so that activity starts for the Gold account.
        SERVER.setGold(email, true);
        FenrovoQuery.login(email, TestSession.PASSWORD);
        final OracleQueryActivity oracle = Robolectric.buildActivity(OracleQueryActivity.class, search).setup().get();
        Spinner nutrients = (Spinner) oracle.findViewById(R.id.nutrientSpinner);
        // Selects the row whose NutrientInfo is named Protein; if several matched, the last would
        // win, and if none did, the spinner would keep its default and the assertion on the shown
        // nutrient would fail.
        for (int i = 0; i < nutrients.getCount(); i++)
            if (((NutrientInfo) nutrients.getItemAtPosition(i)).getName().equals("Protein")) nutrients.setSelection(i);
        ((Spinner) oracle.findViewById(R.id.rankBySpinner)).setSelection(1);
        oracle.findViewById(R.id.tv_search_button).performClick();
        TestSession.waitFor(() -> oracle.getSupportFragmentManager().findFragmentById(R.id.oracleSearchHolder) instanceof OracleResultFragment);
        // Results are only read once rank 1 is on screen.
        TestSession.waitFor(() -> SharingActivityTest.findText(oracle.findViewById(R.id.oraclePager), "1") != null);

        assertEquals("Protein", ((TextView) oracle.findViewById(R.id.oracleResultNutrientTxt)).getText().toString());
        // Starting from Double.MAX_VALUE lets the first row pass the ordering check. Each later
        // row must be positive and no larger than the one before it, so 31.0 then 29.5 passes, but
        // 29.5 then 30.0 fails.
        double previous = Double.MAX_VALUE;
        int rows = 0;
        // The loop walks ranks 1, 2, 3 and so on, and stops at the first rank whose text is not in
        // the pager.
        for (int rank = 1; SharingActivityTest.findText(oracle.findViewById(R.id.oraclePager), String.valueOf(rank)) != null; rank++) {
            ViewGroup row = (ViewGroup) SharingActivityTest.findText(oracle.findViewById(R.id.oraclePager), String.valueOf(rank)).getParent();
            assertTrue(((TextView) row.getChildAt(1)).length() > 0);
            // Commas become dots because Double.parseDouble accepts only a dot, while a locale may
            // format the amount as 12,5.
            double per100g = Double.parseDouble(((TextView) row.getChildAt(2)).getText().toString().replace(',', '.'));
            assertTrue(per100g > 0 && per100g <= previous);
            previous = per100g;
            rows++;
        }
        // Exactly ten ranked rows must be shown.
        assertEquals(10, rows);
        assertEquals("Chicken breast, roasted", ((TextView) ((ViewGroup) SharingActivityTest.findText(
                oracle.findViewById(R.id.oraclePager), "1").getParent()).getChildAt(1)).getText().toString());
    }
}
