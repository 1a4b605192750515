/*
 * Robolectric test of the My Foods tab in MainActivity. It creates a food and a recipe that uses
 * it, opens the recipe editor, then removes both through the usage dialog. It relies on
 * NewFoodActivityTest's helpers myFoods, findText, tapRow and confirm. The dialog's positive
 * button reads "Retire" for a food that other foods use and "Delete" otherwise. After each
 * confirm, the backend is checked through FenrovoQuery.
 */
package com.fenrovo.android.fragments;

import android.support.v7.app.AlertDialog;
import android.view.View;

import com.fenrovo.android.FenrovoApplication;
import com.fenrovo.android.R;
import com.fenrovo.android.TestSession;
import com.fenrovo.android.activities.AddRecipeActivityV2;
import com.fenrovo.android.activities.MainActivity;
import com.fenrovo.android.exceptions.QueryException;
import com.fenrovo.android.model.Food;
import com.fenrovo.android.model.Ingredient;
import com.fenrovo.android.model.Measure;
import com.fenrovo.android.utils.FenrovoQuery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.fenrovo.android.activities.NewFoodActivityTest.confirm;
import static com.fenrovo.android.activities.NewFoodActivityTest.findText;
import static com.fenrovo.android.activities.NewFoodActivityTest.myFoods;
import static com.fenrovo.android.activities.NewFoodActivityTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The My Foods tab: the user's foods and recipes, opened, and removed after the usage check. */
@RunWith(RobolectricTestRunner.class)
public class MyFoodsFragmentTest {

    @Test
    public void recipeOpensWithItsIngredientsUsedFoodRetiredUnusedRecipeDeleted() throws Exception {
        TestSession.readyUser();
        Food bar = new Food();
        bar.setName("Oat bar");
        bar.addMeasure(new Measure(1.0, "bar", 40.0, Measure.Type.Weight));
        bar.setNutrientAmount(208, 450.0);
        // The returned id is what the ingredient below refers to.
        final int barId = FenrovoQuery.addFood(bar);
        Food snack = new Food();
        snack.setName("Oat snack");
        Ingredient two = new Ingredient(barId);
        // 80 g is two of the 40 g bars.
        two.setGrams(80);
        snack.addIngredient(two);
        final int snackId = FenrovoQuery.addFood(snack);

        final MainActivity main = myFoods().get();
        final View root = main.getWindow().getDecorView();
        // The list loads asynchronously, so the test waits for the first food's row before
        // checking both section headers.
        TestSession.waitFor(() -> findText(root, "Oat bar") != null);
        assertNotNull(findText(root, "Your Custom Foods"));
        assertNotNull(findText(root, "Your Custom Recipes"));

        // a recipe opens in its editor, the ingredient foods loaded by id
        tapRow(main, "Oat snack");
        ShadowActivity.IntentForResult ir = shadowOf(main).getNextStartedActivityForResult();
        // Support-library fragments pack their own index above the low 16 bits of the request
        // code, so masking recovers the 19 the fragment asked for.
        assertEquals(19, ir.requestCode & 0xffff);
        // Building the editor from the captured Intent replays what the activity would have
        // started.
        final AddRecipeActivityV2 rec = Robolectric.buildActivity(AddRecipeActivityV2.class, ir.intent).setup().get();
        TestSession.waitFor(() -> findText(rec, "Oat bar") != null);

        // the bar is an ingredient of the snack: the usage dialog offers Retire
        ((View) findText(root, "Oat bar").getParent()).findViewById(R.id.iv_delete_food_button).performClick();
        TestSession.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        final AlertDialog usage = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Retire", usage.getButton(BUTTON_POSITIVE).getText().toString());
        confirm();
        // After Retire, the row leaves the list and a fresh fetch of custom foods leaves the
        // user's own foods empty.
        TestSession.waitFor(() -> findText(root, "Oat bar") == null);
        FenrovoQuery.getMyCustomFoods();
        assertTrue(FenrovoApplication.get().getUser_2().getMyFoods().isEmpty());
        // The retired food still counts one ingredient use.
        assertEquals(1, FenrovoQuery.foodStats(barId).getInt("ingredients"));  // kept for its uses

        // the snack is used nowhere: Delete removes it from the backend
        ((View) findText(root, "Oat snack").getParent()).findViewById(R.id.iv_delete_food_button).performClick();
        // Comparing against the first dialog ensures the test waits for the new dialog, not the
        // one already shown.
        TestSession.waitFor(() -> ShadowDialog.getLatestDialog() != usage && ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Delete", ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(BUTTON_POSITIVE).getText().toString());
        confirm();
        TestSession.waitFor(() -> findText(root, "Oat snack") == null);
        // getFood must throw QueryException for the deleted id; reaching fail means it was still
        // found.
        try {
            FenrovoQuery.getFood(snackId);
            fail("deleted recipe still stored");
        } catch (QueryException expected) {
        }
    }
}
