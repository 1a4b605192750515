package com.fenrovo.android.fragments;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenrovo.android.FenrovoApplication;
import com.fenrovo.android.R;
import com.fenrovo.android.TestSession;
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
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The My Foods tab: the user's foods and recipes, removed from the list after the usage check. */
@RunWith(RobolectricTestRunner.class)
public class MyFoodsFragmentTest {

    static View findText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown()) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View t = findText(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        return null;
    }

    @Test
    public void usedFoodIsRetiredUnusedRecipeDeleted() throws Exception {
        TestSession.readyUser();
        Food bar = new Food();
        bar.setName("Oat bar");
        bar.addMeasure(new Measure(1.0, "bar", 40.0, Measure.Type.Weight));
        bar.setNutrientAmount(208, 450.0);
        final int barId = FenrovoQuery.addFood(bar);
        Food snack = new Food();
        snack.setName("Oat snack");
        Ingredient two = new Ingredient(barId);
        two.setGrams(80);
        snack.addIngredient(two);
        final int snackId = FenrovoQuery.addFood(snack);

        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final View root = main.getWindow().getDecorView();
        TestSession.waitFor(() -> main.getDiaryFragment() != null);
        main.findViewById(R.id.menu_myfoods).performClick();
        TestSession.waitFor(() -> findText(root, "Oat bar") != null && findText(root, "Oat snack") != null);
        assertTrue(findText(root, "Your Custom Foods") != null);

        // the bar is an ingredient of the snack: the usage dialog offers Retire
        ((View) findText(root, "Oat bar").getParent()).findViewById(R.id.iv_delete_food_button).performClick();
        TestSession.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        final AlertDialog usage = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Retire", usage.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        usage.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSession.waitFor(() -> findText(root, "Oat bar") == null);
        FenrovoQuery.getMyCustomFoods();
        assertTrue(FenrovoApplication.get().getUser_2().getMyFoods().isEmpty());
        assertEquals("Oat bar", FenrovoQuery.getFood(barId).getName());

        // the snack is used nowhere: Delete removes it from the backend
        ((View) findText(root, "Oat snack").getParent()).findViewById(R.id.iv_delete_food_button).performClick();
        TestSession.waitFor(() -> ShadowDialog.getLatestDialog() != usage && ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog unused = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Delete", unused.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        unused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSession.waitFor(() -> findText(root, "Oat snack") == null);
        try {
            FenrovoQuery.getFood(snackId);
            fail("deleted recipe still stored");
        } catch (QueryException expected) {
        }
    }
}
