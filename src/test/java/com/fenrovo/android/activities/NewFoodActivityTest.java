/*
 * Walks a custom food from creation in the My Foods tab through editing and deletion via the
 * food's ServingsActivity summary and NewFoodActivity. Each step is checked against FenrovoQuery's
 * custom search and stored food. Activities are built by hand from the intents the previous screen
 * recorded, so results are passed back with receiveResult, and the MainActivity controller is
 * paused and resumed around each child screen. openEditor stores the summary screen and edit
 * request in fields that returnTo then reads, so they must be called in that order.
 */
package com.fenrovo.android.activities;

import android.app.Activity;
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

    /** The shown TextView under v whose text is text, or null. */
    public static View findText(View v, String text) {
        // Matches a TextView only when it is shown and its whole text equals text. Otherwise the
        // children are searched depth-first, and the first match in child order is returned.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown()) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View t = findText(((ViewGroup) v).getChildAt(i), text);
            if (t != null) return t;
        }
        return null;
    }

    /**
     * Searches the activity's decor view only, so views in a dialog's own window are not found.
     */
    public static View findText(Activity a, String text) {
        return findText(a.getWindow().getDecorView(), text);
    }

    /** The texts shown under v, each followed by |. */
    public static String texts(View v) {
        // A hidden view adds nothing and stops the descent. For example, a shown layout with shown
        // texts A and B gives A|B|.
        String s = v.isShown() && v instanceof TextView ? ((TextView) v).getText() + "|" : "";
        for (int i = 0; v.isShown() && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            s += texts(((ViewGroup) v).getChildAt(i));
        return s;
    }

    /** The diary, then its My Foods tab. */
    public static ActivityController<MainActivity> myFoods() throws Exception {
        // Waits for the diary fragment before tapping the My Foods tab, then waits for its list to
        // exist.
        ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class).setup();
        TestSession.waitFor(() -> mc.get().getDiaryFragment() != null);
        mc.get().findViewById(R.id.menu_myfoods).performClick();
        TestSession.waitFor(() -> mc.get().findViewById(R.id.lv_myfoods) != null);
        return mc;
    }

    /** Taps the row showing name in My Foods. */
    public static void tapRow(MainActivity main, String name) throws Exception {
        TestSession.waitFor(() -> findText(main, name) != null);
        // The row is the matched text's parent. Earlier started activities are cleared so the wait
        // below sees only what this tap starts.
        View row = (View) findText(main, name).getParent();
        shadowOf(main).clearNextStartedActivities();
        ListView lv = ((StickyListHeadersListView) main.findViewById(R.id.lv_myfoods)).getWrappedList();
        // The sticky-headers view wraps a plain ListView, and the click goes to that list at the
        // row's position.
        lv.performItemClick(row, lv.getPositionForView(row), 0);
        TestSession.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
    }

    /** Clicks the positive button of the alert dialog on screen. */
    public static void confirm() throws Exception {
        // Polls until the newest dialog is an AlertDialog that is showing, then presses its
        // positive button.
        TestSession.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void createEditDeleteCustomFood() throws Exception {
        TestSession.readyUser();
        ActivityController<MainActivity> mc = myFoods();
        final MainActivity main = mc.get();
        TestSession.waitFor(() -> findText(main, "Create New Food") != null);
        findText(main, "Create New Food").performClick();
        ShadowActivity.IntentForResult ir = shadowOf(main).getNextStartedActivityForResult();
        // A support fragment's startActivityForResult carries the fragment's index in the upper 16
        // bits, so only the low 16 bits are compared with 17.
        assertEquals(17, ir.requestCode & 0xffff);
        // MainActivity is paused while the editor runs, as it would be under a started activity.
        mc.pause();

        final NewFoodActivity nf = Robolectric.buildActivity(NewFoodActivity.class, ir.intent).setup().get();
        TestSession.waitFor(() -> findText(nf, "Energy") != null);
        ((EditText) nf.findViewById(R.id.edtFoodName)).setText("Zucchini bake");
        ((EditText) nf.findViewById(R.id.edtServingName)).setText("slice");
        ((EditText) nf.findViewById(R.id.edtWeighs)).setText("50");
        ((EditText) ((View) findText(nf, "Energy").getParent()).findViewById(R.id.tvNutrientValue)).setText("40");
        // The Energy value field is reached through the row that holds the Energy label.
        nf.findViewById(R.id.tv_save_button).performClick();
        TestSession.waitFor(nf::isFinishing);
        SearchHit[] hits = FenrovoQuery.searchFoods("zucchini", FoodSearchFragment.FoodSearchTabSelection.CUSTOM);
        assertEquals(1, hits.length);
        // Stored per 100 g: 40 for a 50 g serving gives 40 × 100 / 50 = 80.
        assertEquals(80, FenrovoQuery.getFood(hits[0].getIndex()).getNutrientAmount(208), 0.001);  // per 100 g
        // The editor's result is handed to MainActivity by hand before it resumes.
        shadowOf(main).receiveResult(ir.intent, Activity.RESULT_OK, shadowOf(nf).getResultIntent());
        mc.resume();

        // edit: the row opens the food's summary, whose Edit opens NewFoodActivity; Options > Save
        NewFoodActivity ed = openEditor(mc, "Zucchini bake");
        assertEquals("Edit Food", ((TextView) ed.findViewById(R.id.tv_add_food_title)).getText().toString());
        assertEquals("50.0", ((EditText) ed.findViewById(R.id.edtWeighs)).getText().toString());
        EditText energy = ((View) findText(ed, "Energy").getParent()).findViewById(R.id.tvNutrientValue);
        // Reloaded values come back formatted, with the weight as 50.0 and energy as 40.00.
        assertEquals("40.00", energy.getText().toString());
        ((EditText) ed.findViewById(R.id.edtFoodName)).setText("Zucchini bake light");
        energy.setText("30");
        ed.findViewById(R.id.tv_save_button).performClick();
        // Save opens an options list, and item 0 saves.
        chooseItem(0);
        TestSession.waitFor(ed::isFinishing);
        Food stored = FenrovoQuery.getFood(hits[0].getIndex());
        assertEquals("Zucchini bake light", stored.getName());
        // 30 for the 50 g serving gives 60 per 100 g.
        assertEquals(60, stored.getNutrientAmount(208), 0.001);
        returnTo(mc, ed);

        // delete: Options > Delete, then Delete in the usage dialog
        NewFoodActivity del = openEditor(mc, "Zucchini bake light");
        del.findViewById(R.id.tv_save_button).performClick();
        // Item 1 deletes. The dialog that follows is confirmed, and the editor's result then
        // carries type delete.
        chooseItem(1);
        confirm();
        TestSession.waitFor(del::isFinishing);
        assertEquals("delete", shadowOf(del).getResultIntent().getStringExtra("type"));
        assertEquals(0, FenrovoQuery.searchFoods("zucchini", FoodSearchFragment.FoodSearchTabSelection.CUSTOM).length);
        returnTo(mc, del);
        // After My Foods resumes, the list must drop the row.
        TestSession.waitFor(() -> findText(main, "Zucchini bake light") == null);
    }

    /**
     * Set by openEditor and read by returnTo: the summary screen and the request with which it
     * opened the editor.
     */
    private ServingsActivity servings;
    private ShadowActivity.IntentForResult editRequest;

    /** Taps the food's row in My Foods, then Edit on its summary; returns the editor, filled in. */
    private NewFoodActivity openEditor(ActivityController<MainActivity> mc, String name) throws Exception {
        tapRow(mc.get(), name);
        mc.pause();
        // The summary is built from the intent the row tap started, and the test waits until its
        // Edit button is shown.
        servings = Robolectric.buildActivity(ServingsActivity.class, shadowOf(mc.get()).getNextStartedActivity()).setup().get();
        TestSession.waitFor(() -> servings.findViewById(R.id.tv_edit_button) != null && servings.findViewById(R.id.tv_edit_button).isShown());
        servings.findViewById(R.id.tv_edit_button).performClick();
        editRequest = shadowOf(servings).getNextStartedActivityForResult();
        assertEquals(20, editRequest.requestCode);
        final NewFoodActivity ed = Robolectric.buildActivity(NewFoodActivity.class, editRequest.intent).setup().get();
        // A non-empty name shows the stored food has been loaded into the editor.
        TestSession.waitFor(() -> findText(ed, "Energy") != null && ((EditText) ed.findViewById(R.id.edtFoodName)).length() > 0);
        return ed;
    }

    /** The editor's result goes to the summary screen, which closes; My Foods resumes. */
    private void returnTo(ActivityController<MainActivity> mc, Activity editor) {
        // The summary must finish on receiving the editor's result. Only then is My Foods resumed.
        shadowOf(servings).receiveResult(editRequest.intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        assertTrue(servings.isFinishing());
        mc.resume();
    }

    private static void chooseItem(int index) {
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Clicks the dialog list's child at index, passing index as both position and id.
        items.performItemClick(items.getChildAt(index), index, index);
    }
}
