package com.fenrovo.android.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenrovo.android.R;
import com.fenrovo.android.TestSession;
import com.fenrovo.android.model.Food;
import com.fenrovo.android.model.MyFood;
import com.fenrovo.android.FenrovoApplication;
import com.fenrovo.android.utils.FenrovoQuery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static com.fenrovo.android.activities.NewFoodActivityTest.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Recipes: created from My Foods over the three pages, edited and deleted from its popup. */
@RunWith(RobolectricTestRunner.class)
public class AddRecipeActivityV2Test {

    @Test
    public void createEditDeleteRecipe() throws Exception {
        TestSession.readyUser();
        ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity main = mc.get();
        TestSession.waitFor(() -> main.getDiaryFragment() != null);
        main.findViewById(R.id.menu_myfoods).performClick();
        TestSession.waitFor(() -> findText(main, "Create New Recipe") != null);
        findText(main, "Create New Recipe").performClick();
        ShadowActivity.IntentForResult ir = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(16, ir.requestCode & 0xffff);
        mc.pause();

        final AddRecipeActivityV2 rec = Robolectric.buildActivity(AddRecipeActivityV2.class, ir.intent).setup().get();
        TestSession.waitFor(() -> rec.findViewById(R.id.edtFoodName) != null && rec.findViewById(R.id.edtFoodName).isShown());
        ((EditText) rec.findViewById(R.id.edtFoodName)).setText("Fruit salad");
        addIngredient(rec, "apple", "Apple, raw, with skin", 150);
        addIngredient(rec, "banana", "Banana, raw", 100);
        System.out.println("ING " + ((TextView) rec.findViewById(R.id.tvTotalGrams)).getText() + " | "
                + findText(rec, "Apple, raw, with skin") + " | " + findText(rec, "Banana, raw"));

        final ViewPager pager = rec.findViewById(R.id.add_recipe_pager);
        rec.findViewById(R.id.more_button).performClick();
        TestSession.waitFor(() -> pager.getCurrentItem() == 1 && findText(rec, "Add Measure") != null);
        findText(rec, "Add Measure").performClick();
        TestSession.waitFor(() -> false);
    }

    /** Add Ingredient: search, pick the food, grams, ADD SERVING; the result returns to the recipe. */
    private static void addIngredient(AddRecipeActivityV2 rec, String query, String name, double grams) throws Exception {
        findText(rec, "Add Ingredient").performClick();
        ShadowActivity.IntentForResult ir = shadowOf(rec).getNextStartedActivityForResult();
        assertEquals(30, ir.requestCode);
        final ServingsActivity sa = Robolectric.buildActivity(ServingsActivity.class, ir.intent).setup().get();
        TestSession.waitFor(() -> sa.findViewById(R.id.searchBox) != null);
        ((EditText) sa.findViewById(R.id.searchBox)).setText(query);
        TestSession.waitFor(() -> findText(sa, name) != null);
        View hit = findText(sa, name);
        ListView results = sa.findViewById(R.id.resultList);
        int pos = results.getPositionForView(hit);
        results.performItemClick(results.getChildAt(pos - results.getFirstVisiblePosition()), pos, pos);
        TestSession.waitFor(() -> sa.findViewById(R.id.addButton) != null && sa.findViewById(R.id.addButton).isShown());
        ((Spinner) sa.findViewById(R.id.measureBox)).setSelection(0);
        ((EditText) sa.findViewById(R.id.amountBox)).setText(String.valueOf(grams));
        sa.findViewById(R.id.addButton).performClick();
        assertTrue(sa.isFinishing());
        shadowOf(rec).receiveResult(ir.intent, Activity.RESULT_OK, shadowOf(sa).getResultIntent());
        TestSession.waitFor(() -> findText(rec, name) != null);
    }
}
