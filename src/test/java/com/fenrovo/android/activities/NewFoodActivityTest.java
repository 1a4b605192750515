package com.fenrovo.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrovo.android.R;
import com.fenrovo.android.TestSession;
import com.fenrovo.android.fragments.FoodSearchFragment;
import com.fenrovo.android.model.Food;
import com.fenrovo.android.model.SearchHit;
import com.fenrovo.android.utils.FenrovoQuery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Custom foods: created from My Foods, edited and deleted in NewFoodActivity. */
@RunWith(RobolectricTestRunner.class)
public class NewFoodActivityTest {

    static View findText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown()) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View t = findText(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        return null;
    }

    static String texts(View v) {
        if (!v.isShown()) return "";
        String s = v instanceof TextView ? ((TextView) v).getText() + "|" : "";
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s += texts(((ViewGroup) v).getChildAt(i));
        return s;
    }

    static View findText(Activity a, String text) {
        return findText(a.getWindow().getDecorView(), text);
    }

    @Test
    public void createEditDeleteCustomFood() throws Exception {
        TestSession.readyUser();
        ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity main = mc.get();
        TestSession.waitFor(() -> main.getDiaryFragment() != null);
        main.findViewById(R.id.menu_myfoods).performClick();
        TestSession.waitFor(() -> findText(main, "Create New Food") != null);
        findText(main, "Create New Food").performClick();
        ShadowActivity.IntentForResult ir = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(17, ir.requestCode & 0xffff);
        mc.pause();

        final NewFoodActivity nf = Robolectric.buildActivity(NewFoodActivity.class, ir.intent).setup().get();
        TestSession.waitFor(() -> findText(nf, "Energy") != null);
        ((EditText) nf.findViewById(R.id.edtFoodName)).setText("Zucchini bake");
        ((EditText) nf.findViewById(R.id.edtServingName)).setText("slice");
        ((EditText) nf.findViewById(R.id.edtWeighs)).setText("50");
        View energyRow = (View) findText(nf, "Energy").getParent();
        ((EditText) energyRow.findViewById(R.id.tvNutrientValue)).setText("40");
        nf.findViewById(R.id.tv_save_button).performClick();
        TestSession.waitFor(nf::isFinishing);

        SearchHit[] hits = FenrovoQuery.searchFoods("zucchini", FoodSearchFragment.FoodSearchTabSelection.CUSTOM);
        assertEquals(1, hits.length);
        assertEquals(80, FenrovoQuery.getFood(hits[0].getIndex()).getNutrientAmount(208), 0.001);

        shadowOf(main).receiveResult(ir.intent, Activity.RESULT_OK, shadowOf(nf).getResultIntent());
        mc.resume();
        TestSession.waitFor(() -> findText(main, "Zucchini bake") != null);

        // edit: the row opens the food's summary, whose Edit opens NewFoodActivity; Options > Save
        NewFoodActivity ed = openEditor(mc, "Zucchini bake");
        assertEquals("Edit Food", ((TextView) ed.findViewById(R.id.tv_add_food_title)).getText().toString());
        assertEquals("50.0", ((EditText) ed.findViewById(R.id.edtWeighs)).getText().toString());
        EditText energy = ((View) findText(ed, "Energy").getParent()).findViewById(R.id.tvNutrientValue);
        assertEquals("40.00", energy.getText().toString());
        ((EditText) ed.findViewById(R.id.edtFoodName)).setText("Zucchini bake light");
        energy.setText("30");
        ed.findViewById(R.id.tv_save_button).performClick();
        chooseItem(0);
        TestSession.waitFor(ed::isFinishing);
        assertEquals("edit", shadowOf(ed).getResultIntent().getStringExtra("type"));
        Food stored = FenrovoQuery.getFood(hits[0].getIndex());
        assertEquals("Zucchini bake light", stored.getName());
        assertEquals(60, stored.getNutrientAmount(208), 0.001);
        returnTo(mc, ed);
        TestSession.waitFor(() -> findText(main, "Zucchini bake light") != null);

        // delete: Options > Delete, then Delete in the usage dialog
        NewFoodActivity del = openEditor(mc, "Zucchini bake light");
        del.findViewById(R.id.tv_save_button).performClick();
        chooseItem(1);
        TestSession.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSession.waitFor(del::isFinishing);
        assertEquals("delete", shadowOf(del).getResultIntent().getStringExtra("type"));
        assertEquals(0, FenrovoQuery.searchFoods("zucchini", FoodSearchFragment.FoodSearchTabSelection.CUSTOM).length);
        returnTo(mc, del);
        TestSession.waitFor(() -> findText(main, "Zucchini bake light") == null);
    }

    /** Taps the food's row in My Foods, then Edit on its summary; returns the editor, filled in. */
    private NewFoodActivity openEditor(ActivityController<MainActivity> mc, String name) throws Exception {
        final MainActivity main = mc.get();
        View row = (View) findText(main, name).getParent();
        ListView lv = ((StickyListHeadersListView) main.findViewById(R.id.lv_myfoods)).getWrappedList();
        lv.performItemClick(row, lv.getPositionForView(row), 0);
        TestSession.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        mc.pause();
        servings = Robolectric.buildActivity(ServingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        try {
        TestSession.waitFor(() -> servings.findViewById(R.id.tv_edit_button) != null && servings.findViewById(R.id.tv_edit_button).isShown());
        } catch (AssertionError e) { System.out.println("DBG " + servings.getIntent().getExtras().keySet() + servings.getIntent().getExtras().get("FromWhere") + servings.getIntent().getExtras().get("food") + " " + ((Food) servings.getIntent().getExtras().get("food")).getSource()+ " " + servings.findViewById(R.id.tv_edit_button)); org.robolectric.shadows.ShadowLog.getLogs().forEach(l -> System.out.println(l.msg)); throw e; }
        servings.findViewById(R.id.tv_edit_button).performClick();
        editRequest = shadowOf(servings).getNextStartedActivityForResult();
        assertEquals(20, editRequest.requestCode);
        final NewFoodActivity ed = Robolectric.buildActivity(NewFoodActivity.class, editRequest.intent).setup().get();
        TestSession.waitFor(() -> findText(ed, "Energy") != null
                && ((EditText) ed.findViewById(R.id.edtFoodName)).length() > 0);
        return ed;
    }

    private ServingsActivity servings;
    private ShadowActivity.IntentForResult editRequest;

    /** The editor's result goes to the summary screen, which closes; My Foods resumes. */
    private void returnTo(ActivityController<MainActivity> mc, Activity editor) {
        shadowOf(servings).receiveResult(editRequest.intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        assertTrue(servings.isFinishing());
        mc.resume();
    }

    private static void chooseItem(int index) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        d.getListView().performItemClick(d.getListView().getChildAt(index), index, index);
    }
}
