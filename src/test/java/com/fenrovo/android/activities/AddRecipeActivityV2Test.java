/*
 * Exercises AddRecipeActivityV2 in two ways: from the My Foods tab, where a recipe is created over
 * three pager pages and later renamed and deleted, and seeded from two diary servings. Each child
 * activity is started for a result. The test pauses the parent, builds the child from the recorded
 * intent and hands the child's result intent back through receiveResult before resuming.
 * addIngredient uses the same handoff with ServingsActivity. The more button moves to the next
 * page on the first two presses and saves on the last one. On an existing recipe it opens the
 * popup that popupItem drives. The expected energy figures are recomputed from the ingredient
 * grams.
 */
package com.fenrovo.android.activities;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.internal.view.menu.MenuItemImpl;
import com.fenrovo.android.Crondroid;
import com.fenrovo.android.FenrovoApplication;
import com.fenrovo.android.R;
import com.fenrovo.android.TestSession;
import com.fenrovo.android.model.Day;
import com.fenrovo.android.model.Food;
import com.fenrovo.android.model.Serving;
import com.fenrovo.android.utils.FenrovoQuery;
import com.fenrovo.android.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;

import static com.fenrovo.android.activities.NewFoodActivityTest.confirm;
import static com.fenrovo.android.activities.NewFoodActivityTest.findText;
import static com.fenrovo.android.activities.NewFoodActivityTest.myFoods;
import static com.fenrovo.android.activities.NewFoodActivityTest.tapRow;
import static com.fenrovo.android.activities.NewFoodActivityTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Recipes: created from My Foods over the three pages, edited and deleted from its popup. */
@RunWith(RobolectricTestRunner.class)
public class AddRecipeActivityV2Test {

    @Test
    public void createEditDeleteRecipe() throws Exception {
        TestSession.readyUser();
        ActivityController<MainActivity> mc = myFoods();
        final MainActivity main = mc.get();
        TestSession.waitFor(() -> findText(main, "Create New Recipe") != null);
        findText(main, "Create New Recipe").performClick();
        ShadowActivity.IntentForResult ir = shadowOf(main).getNextStartedActivityForResult();
        // Only the low 16 bits of the request code are compared, so higher bits added by the
        // starting path do not affect the check.
        assertEquals(16, ir.requestCode & 0xffff);
        // Main is paused while the recipe editor runs and resumed once the editor's result has
        // been delivered.
        mc.pause();

        ActivityController<AddRecipeActivityV2> rc = Robolectric.buildActivity(AddRecipeActivityV2.class, ir.intent).setup();
        final AddRecipeActivityV2 rec = rc.get();
        TestSession.waitFor(() -> findText(rec, "Add Ingredient") != null);
        ((EditText) rec.findViewById(R.id.edtFoodName)).setText("Fruit salad");
        addIngredient(rc, "apple", "Apple, raw, with skin", 150);
        addIngredient(rc, "banana", "Banana, raw", 100);
        // 150 g of apple plus 100 g of banana gives the 250 g total.
        assertEquals("Total Recipe Weight - 250g", ((TextView) rec.findViewById(R.id.tvTotalGrams)).getText().toString());

        // measures: a bowl is a quarter of the recipe
        final ViewPager pager = rec.findViewById(R.id.add_recipe_pager);
        // On a new recipe the more button moves the pager forward, here to the measures page at
        // index 1.
        rec.findViewById(R.id.more_button).performClick();
        TestSession.waitFor(() -> pager.getCurrentItem() == 1 && findText(rec, "Add Measure") != null);
        findText(rec, "Add Measure").performClick();
        TestSession.waitFor(() -> findText(rec, "Serving") != null);
        // The measure row is taken as the parent of the new row's "Serving" label, so its name and
        // value fields can be filled.
        View measureRow = (View) findText(rec, "Serving").getParent();
        assertNull(findText(rec, "No items yet"));  // the built-in measures' rows are empty
        ((EditText) measureRow.findViewById(R.id.edtMeasureName)).setText("bowl");
        ((EditText) measureRow.findViewById(R.id.edtMeasureValue)).setText("4");

        // summary of a bowl: (1.5 x 52 + 89) / 4 kcal; then save
        rec.findViewById(R.id.more_button).performClick();
        // 1.5 x 52 + 89 = 167 kcal for the whole recipe; divided by 4 for the bowl that is 41.75,
        // displayed as 41.8.
        TestSession.waitFor(() -> pager.getCurrentItem() == 2 && texts(pager).contains("Energy: 41.8 kcal"));
        rec.findViewById(R.id.more_button).performClick();
        // The third press on the last page saves, and confirm answers the dialog that follows.
        confirm();
        TestSession.waitFor(rec::isFinishing);
        // The new food's id comes from the result intent; 0 is returned if the extra is missing.
        int id = shadowOf(rec).getResultIntent().getIntExtra("foodid", 0);
        Food stored = FenrovoQuery.getFood(id);
        assertEquals(2, stored.getIngredients().size());
        assertEquals(4, stored.getMeasureByName("bowl").getValue(), 0);
        // The stored amount for nutrient 208 is the whole recipe's 167, not the per-bowl figure.
        assertEquals(167, stored.getNutrientAmount(208), 0.001);
        // Delivering the editor's result to main, then resuming it, lets My Foods list the new
        // recipe before it is tapped.
        shadowOf(main).receiveResult(ir.intent, Activity.RESULT_OK, shadowOf(rec).getResultIntent());
        mc.resume();

        // edit from My Foods: rename, Save from the popup
        AddRecipeActivityV2 ed = openRecipe(mc, "Fruit salad");
        ((EditText) ed.findViewById(R.id.edtFoodName)).setText("Fruit bowl");
        // On an existing recipe the more button opens a popup; item 0 saves.
        popupItem(ed, 0);
        confirm();
        TestSession.waitFor(ed::isFinishing);
        assertEquals("Fruit bowl", FenrovoQuery.getFood(id).getName());
        mc.resume();

        // delete from the popup, then Delete in the usage dialog
        AddRecipeActivityV2 del = openRecipe(mc, "Fruit bowl");
        // Item 1 deletes; confirm then answers the dialog that reports where the recipe is used.
        popupItem(del, 1);
        confirm();
        TestSession.waitFor(del::isFinishing);
        assertEquals("delete", shadowOf(del).getResultIntent().getStringExtra("type"));
        FenrovoQuery.getMyCustomFoods();
        // The user's recipe list is read after the getMyCustomFoods call and must be empty.
        assertTrue(FenrovoApplication.get().getUser_2().getMyRecipes().isEmpty());
        mc.resume();
        // After resuming, My Foods no longer shows the deleted recipe.
        TestSession.waitFor(() -> findText(main, "Fruit bowl") == null);
    }

    @Test
    public void recipeSeededFromDiaryServings() throws Exception {
        TestSession.readyUser();
        // Each triple is food id, measure id and grams, added as a serving on today's diary.
        for (int[] s : new int[][]{{1001, 10011, 182}, {1002, 10021, 118}}) {  // a medium apple, a medium banana
            Serving serving = new Serving();
            serving.setFoodId(s[0]);
            serving.setMeasureId(s[1]);
            serving.setGrams(s[2]);
            serving.setDay(Day.today());
            FenrovoQuery.addServing(serving);
        }
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Both servings must be in the loaded diary before a recipe is built from its entries.
        TestSession.waitFor(() -> FenrovoApplication.getDiary() != null && FenrovoApplication.getDiary().getDiaryEntries().size() == 2);
        Utils.createRecipeFromItems(FenrovoApplication.getDiary().getDiaryEntries(), main);
        ShadowActivity.IntentForResult ir = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Crondroid.CREATE_RECIPE_FROM_SERVINGS, ir.requestCode);

        final AddRecipeActivityV2 rec = Robolectric.buildActivity(AddRecipeActivityV2.class, ir.intent).setup().get();
        TestSession.waitFor(() -> findText(rec, "Apple, raw, with skin") != null && findText(rec, "Banana, raw") != null);
        ((EditText) rec.findViewById(R.id.edtFoodName)).setText("Fruit snack");
        final ViewPager pager = rec.findViewById(R.id.add_recipe_pager);
        rec.findViewById(R.id.more_button).performClick();
        // Two presses move from the ingredients page through measures to the summary at index 2.
        rec.findViewById(R.id.more_button).performClick();
        // the whole recipe: 1.82 x 52 + 1.18 x 89 kcal
        TestSession.waitFor(() -> pager.getCurrentItem() == 2 && texts(pager).contains("Energy: 199.7 kcal"));
        rec.findViewById(R.id.more_button).performClick();
        confirm();
        TestSession.waitFor(rec::isFinishing);
        Food stored = FenrovoQuery.getFood(shadowOf(rec).getResultIntent().getIntExtra("foodid", 0));
        assertEquals(2, stored.getIngredients().size());
        // 1.82 x 52 = 94.64 plus 1.18 x 89 = 105.02 gives 199.66, shown rounded as 199.7.
        assertEquals(199.66, stored.getNutrientAmount(208), 0.001);
    }

    /** Taps the recipe's row in My Foods; returns its editor (request 19). */
    private static AddRecipeActivityV2 openRecipe(ActivityController<MainActivity> mc, String name) throws Exception {
        tapRow(mc.get(), name);
        ShadowActivity.IntentForResult ir = shadowOf(mc.get()).getNextStartedActivityForResult();
        // Tapping an existing recipe starts the editor with request 19, again compared on the low
        // 16 bits only.
        assertEquals(19, ir.requestCode & 0xffff);
        mc.pause();
        final AddRecipeActivityV2 rec = Robolectric.buildActivity(AddRecipeActivityV2.class, ir.intent).setup().get();
        TestSession.waitFor(() -> findText(rec, name) != null);
        // The title tells the editor opened on the edit path rather than as a new recipe.
        assertEquals("Edit Recipe", ((TextView) rec.findViewById(R.id.tv_add_recipe_title)).getText().toString());
        return rec;
    }

    /**
     * Opens the popup from the more button and invokes the chosen item directly, as a tap on it
     * would.
     */
    private static void popupItem(AddRecipeActivityV2 rec, int index) {
        rec.findViewById(R.id.more_button).performClick();
        ((MenuItemImpl) ShadowPopupMenu.getLatestPopupMenu().getMenu().getItem(index)).invoke();
    }

    /** Add Ingredient: search, pick the food, grams, ADD SERVING; the result returns to the recipe. */
    private static void addIngredient(ActivityController<AddRecipeActivityV2> rc, String query, String name, double grams) throws Exception {
        final AddRecipeActivityV2 rec = rc.get();
        findText(rec, "Add Ingredient").performClick();
        ShadowActivity.IntentForResult ir = shadowOf(rec).getNextStartedActivityForResult();
        // Add Ingredient starts ServingsActivity with request code 30.
        assertEquals(30, ir.requestCode);
        rc.pause();
        final ServingsActivity sa = Robolectric.buildActivity(ServingsActivity.class, ir.intent).setup().get();
        TestSession.waitFor(() -> sa.findViewById(R.id.searchBox) != null);
        ((EditText) sa.findViewById(R.id.searchBox)).setText(query);
        TestSession.waitFor(() -> findText(sa, name) != null);
        ListView results = sa.findViewById(R.id.resultList);
        // getPositionForView gives the adapter position; subtracting the first visible position
        // turns it into the child index that performItemClick needs.
        int pos = results.getPositionForView(findText(sa, name));
        results.performItemClick(results.getChildAt(pos - results.getFirstVisiblePosition()), pos, pos);
        TestSession.waitFor(() -> sa.findViewById(R.id.addButton) != null && sa.findViewById(R.id.addButton).isShown());
        ((Spinner) sa.findViewById(R.id.measureBox)).setSelection(0);  // g
        ((EditText) sa.findViewById(R.id.amountBox)).setText(String.valueOf(grams));
        sa.findViewById(R.id.addButton).performClick();
        // Adding a serving finishes ServingsActivity at once, so no wait is needed here.
        assertTrue(sa.isFinishing());
        // The serving result is handed back to the recipe, which is then resumed so the ingredient
        // row appears.
        shadowOf(rec).receiveResult(ir.intent, Activity.RESULT_OK, shadowOf(sa).getResultIntent());
        rc.resume();
        TestSession.waitFor(() -> findText(rec, name) != null);
    }
}
