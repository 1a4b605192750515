/*
 * Tests the Diary tab in MainActivity against the test server. Each test starts from a ready user,
 * and most store one serving, exercise, biometric and note for the day through fillDay. The tests
 * drive the list with synthetic touch events (swipe, tap and drag), popup menus and item dialogs,
 * then compare what the list shows with what SERVER stored. The tall-screen qualifier lets every
 * row be laid out at once, so getChildAt(position) matches adapter positions. waitForCount waits
 * until the adapter count and the laid-out rows agree and no progress dialog is showing. post acts
 * as a second client of the same account, to check the diary's polling.
 */
package com.fenrovo.android.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.fenrovo.android.FenrovoApplication;
import com.fenrovo.android.R;
import com.fenrovo.android.TestSession;
import com.fenrovo.android.activities.AddNoteActivity;
import com.fenrovo.android.activities.MainActivity;
import com.fenrovo.android.activities.ServingsActivity;
import com.fenrovo.android.activities.SummaryActivity;
import com.fenrovo.android.dialogs.DiaryItemDialog;
import com.fenrovo.android.model.Biometric;
import com.fenrovo.android.model.Day;
import com.fenrovo.android.model.DiaryEntry;
import com.fenrovo.android.model.Exercise;
import com.fenrovo.android.model.Food;
import com.fenrovo.android.model.Ingredient;
import com.fenrovo.android.model.Measure;
import com.fenrovo.android.model.Note;
import com.fenrovo.android.model.Serving;
import com.fenrovo.android.utils.FenrovoQuery;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import static com.fenrovo.android.TestFenrovoApplication.SERVER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Diary tab (DiaryFragmentV2 in MainActivity) against the backend stand-in; a tall screen shows every row. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class DiaryFragmentV2Test {

    /**
     * Computed once and shared by every test and helper that reads today's stored diary.
     */
    private static final Day TODAY = Day.today();

    @Test
    public void listsEachKindOfEntryAndMovesBetweenDays() throws Exception {
        TestSession.readyUser();
        fillDay(TODAY);
        // fillDay stored four entries, so startDiary returns only after four rows are laid out.
        MainActivity main = startDiary(4);
        ListView list = list(main);
        assertEquals("Apple, raw, with skin", rowText(list, 0));
        assertEquals("Walking, moderate pace", rowText(list, 1));
        // The biometric and note rows are checked by item type instead of by a name label.
        assertTrue(list.getItemAtPosition(2) instanceof Biometric && list.getItemAtPosition(3) instanceof Note);
        assertEquals(View.GONE, main.findViewById(R.id.ad_main).getVisibility());

        TextView date = (TextView) main.findViewById(R.id.tvDate);
        String todayLabel = date.getText().toString();
        // The previous day has no entries, so going back shows 0 rows and a different date label.
        main.findViewById(R.id.ivCalPrev).performClick();
        waitForCount(list, 0);
        assertFalse(todayLabel.equals(date.getText().toString()));
        main.findViewById(R.id.ivCalNext).performClick();
        // Going forward reloads today's four entries and restores the original label.
        waitForCount(list, 4);
        assertEquals(todayLabel, date.getText().toString());

        date.performClick();
        // Tapping the date opens a DatePickerDialog; moving it two days back and confirming
        // changes the current day.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -2);
        picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForCount(list, 0);
        // The picked date becomes the application's current day.
        assertEquals(new Day(c.getTime()), FenrovoApplication.getCurDay());
    }

    @Test
    public void summaryPagerShowsTheDaysTotals() throws Exception {
        TestSession.readyUser();
        fillDay(TODAY);
        MainActivity main = startDiary(4);
        // page 0: consumed and burned kcal (apple 182 g, BMR and activity); page 2: the deficit
        TestSession.waitFor(() -> "95".equals(text(main, R.id.tvConsumedTotal)));
        assertEquals("1718", text(main, R.id.tvBurnedTotal));
        assertEquals("1623.2", text(main, R.id.tvDeficit));
        // page 1: the macro pie's popup with each macro's share
        main.findViewById(R.id.summaryPieChart).performClick();
        // The pie's popup is a PopupWindow, found through the application shadow instead of the
        // view tree.
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("95.6%", ((TextView) popup.findViewById(R.id.tvCarbs)).getText().toString());

        main.findViewById(R.id.diarySummaryTargetPieChart).performClick();
        ShadowActivity.IntentForResult next = nextForResult(main);
        // The target pie opens SummaryActivity with request 14.
        assertEquals(14, next.requestCode);
        assertEquals(SummaryActivity.class.getName(), next.intent.getComponent().getClassName());
    }

    @Test
    public void reloadsWhenAnotherSessionChangesTheDay() throws Exception {
        String email = TestSession.readyUser();
        ListView list = list(startDiary(0));
        // the same account on another device adds a serving; the 15-second polling picks it up
        JSONObject login = post("login", new JSONObject().put("email", email).put("password", TestSession.PASSWORD));
        // servingId 0 asks for a new serving: food 1002, 118 g, added to today at order 0.
        post("add_serving", new JSONObject().put("auth", new JSONObject().put("userId", login.getInt("id"))
                .put("token", login.getString("sessionKey"))).put("serving", new JSONObject().put("servingId", 0)
                .put("foodId", 1002).put("measureId", 10021).put("grams", 118).put("type", "Serving")
                .put("day", TODAY.toString()).put("order", 0)));
        // 40 s leaves room for more than one 15-second poll; the default 15000 ms would match the
        // interval exactly.
        waitForCount(list, 1, 40000);
        assertEquals("Banana, raw", rowText(list, 0));
    }

    @Test
    public void tappingAnEntryOpensItsEditScreen() throws Exception {
        TestSession.readyUser();
        fillDay(TODAY);
        MainActivity main = startDiary(4);
        ListView list = list(main);
        // Position 0 is the serving and 3 the note, the two kinds whose taps open edit screens.
        for (int i : new int[]{0, 3}) {
            list.performItemClick(list.getChildAt(i), i, i);
            ShadowActivity.IntentForResult next = nextForResult(main);
            assertEquals((i == 0 ? ServingsActivity.class : AddNoteActivity.class).getName(), next.intent.getComponent().getClassName());
            assertEquals(i == 0 ? 34 : 37, next.requestCode & 0xffff); // started from the fragment
            // The edit screen gets the tapped entry itself under "serving" or "note", checked by
            // id.
            assertEquals(((DiaryEntry) list.getItemAtPosition(i)).getId(),
                    ((DiaryEntry) next.intent.getParcelableExtra(i == 0 ? "serving" : "note")).getId());
        }
    }

    @Test
    public void swipingLeftAndTappingDeleteRemovesTheEntry() throws Exception {
        String email = TestSession.readyUser();
        fillDay(TODAY);
        ListView list = list(startDiary(4));
        // Swiping the exercise row left reveals its delete button at the right edge, which is
        // tapped 5 px inside that edge.
        swipe(list, 1, true);
        tap(list, 1, list.getWidth() - 5);
        waitForCount(list, 3);
        assertEquals(3, stored(email, TODAY).length());
        // The stored day drops the exercise entry as well as the row.
        assertEquals(0, count(stored(email, TODAY), "Exercise"));
    }

    @Test
    public void draggingAnEntryStoresTheNewOrder() throws Exception {
        String email = TestSession.readyUser();
        fillDay(TODAY);
        ListView list = list(startDiary(4));
        long noteId = ((DiaryEntry) list.getItemAtPosition(3)).getId();
        // long press on the note's drag handle, then move it to the top
        View handle = list.getChildAt(3).findViewById(R.id.drag_handle);
        // The handle's window position minus the list's window position gives its centre in list
        // coordinates.
        int[] at = new int[2], l = new int[2];
        handle.getLocationInWindow(at);
        list.getLocationInWindow(l);
        float x = at[0] - l[0] + handle.getWidth() / 2f, y = at[1] - l[1] + handle.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        touch(list, down, MotionEvent.ACTION_DOWN, x, y);
        // Holding still for one second passes the long-press timeout, which starts the drag.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Ten moves go in a straight line from the handle down to y = 2, the list's top edge.
        for (int i = 1; i <= 10; i++) touch(list, down, MotionEvent.ACTION_MOVE, x, y + (2 - y) * i / 10);
        touch(list, down, MotionEvent.ACTION_UP, x, 2);
        // the drop animation re-posts itself until its time is up: let the clock run frame by frame
        for (int i = 0; i < 30; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(16));
            if (!shadowOf(Looper.getMainLooper()).isIdle()) shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // The new order is saved in the background, so the test polls until the note has the
        // lowest stored order.
        TestSession.waitFor(() -> firstStored(email) == noteId);
        assertEquals(noteId, ((DiaryEntry) list.getItemAtPosition(0)).getId());
    }

    @Test
    public void itemActionsCopyPasteAndDeleteSelectedEntries() throws Exception {
        String email = TestSession.readyUser();
        fillDay(TODAY);
        MainActivity main = startDiary(4);
        ListView list = list(main);
        // A right swipe on the serving opens its options, and a tap 5 px from the left edge brings
        // up the item dialog.
        swipe(list, 0, false); // the serving's options
        tap(list, 0, 5);
        // a plain food: copy, delete and its summary, no ingredients to show and nothing to paste yet
        assertTrue(actions().findViewById(R.id.copyLayout).isShown());
        assertTrue(actions().findViewById(R.id.showNutritionSummaryLayout).isShown());
        assertFalse(actions().findViewById(R.id.explodeLayout).isShown());
        assertFalse(actions().findViewById(R.id.pasteLayout).isShown());
        actions().findViewById(R.id.copyLayout).performClick();
        // The copy shows a progress dialog, and paste is offered only after it ends.
        TestSession.waitFor(DiaryFragmentV2Test::loaded);
        swipe(list, 3, false); // the note's options: paste after it
        tap(list, 3, 5);
        assertFalse(actions().findViewById(R.id.showNutritionSummaryLayout).isShown());
        assertTrue(actions().findViewById(R.id.pasteLayout).isShown());
        actions().findViewById(R.id.pasteLayout).performClick();
        // Paste adds a copy of the serving after the note: 4 + 1 = 5 rows, 2 of them servings.
        waitForCount(list, 5);
        assertEquals(2, count(stored(email, TODAY), "Serving"));

        main.findViewById(R.id.more_button).performClick();
        clickMenu(R.id.multiselectMode);
        // The list redraws its rows with selection views only once the main looper has run.
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < list.getCount(); i++) {
            // Only servings are selected, so deleteAll must leave the exercise, biometric and
            // note.
            if (list.getItemAtPosition(i) instanceof Serving) list.getChildAt(i).findViewById(R.id.white_bg_select).performClick();
        }
        main.findViewById(R.id.multiSelectGear).performClick();
        assertTrue(actions().findViewById(R.id.recipeFromGroupLayout).isShown());
        assertTrue(actions().findViewById(R.id.deleteAllLayout).isShown());
        actions().findViewById(R.id.deleteAllLayout).performClick();
        // Removing both servings leaves 5 − 2 = 3 rows.
        waitForCount(list, 3);
        assertEquals(0, count(stored(email, TODAY), "Serving"));
        // Deleting ends multi-select mode.
        assertFalse(main.getDiaryFragment().inMultiSelectMode());
    }

    @Test
    public void explodingARecipeLogsItsIngredientsWhoseSummaryOpens() throws Exception {
        String email = TestSession.readyUser();
        Food salad = new Food();
        salad.setName("Fruit salad");
        // Apple 150 g and banana 100 g make the whole recipe.
        for (int[] i : new int[][]{{1001, 10011, 150}, {1002, 10021, 100}}) {  // apple, banana: grams
            Ingredient in = new Ingredient(i[0]);
            in.setMeasureId(i[1]);
            in.setGrams(i[2]);
            salad.addIngredient(in);
        }
        salad.addMeasure(new Measure(1, "bowl", 4, Measure.Type.Recipe));  // a quarter of the recipe
        int id = FenrovoQuery.addFood(salad);
        Serving bowls = new Serving();
        bowls.setDay(TODAY);
        bowls.setFoodId(id);
        bowls.setMeasureId(FenrovoQuery.getFood(id).getMeasureByName("bowl").getID());
        bowls.setGrams(2);  // two bowls: half the recipe
        FenrovoQuery.addServing(bowls);
        MainActivity main = startDiary(1);
        ListView list = list(main);
        swipe(list, 0, false);
        tap(list, 0, 5);
        assertTrue(actions().findViewById(R.id.explodeLayout).isShown());
        actions().findViewById(R.id.explodeLayout).performClick();
        waitForCount(list, 2);
        JSONArray d = stored(email, TODAY);
        assertEquals(2, count(d, "Serving"));
        for (int i = 0; i < 2; i++) {
            JSONObject s = d.getJSONObject(i);
            // Two of the four bowls are half the recipe: apple 150 / 2 = 75 g and banana 100 / 2 =
            // 50 g.
            assertEquals(s.getInt("foodId") == 1001 ? 75 : 50, s.getDouble("grams"), 0.001);
        }

        main.findViewById(R.id.more_button).performClick();
        clickMenu(R.id.multiselectMode);
        ShadowLooper.idleMainLooper();
        // After the explode only the two ingredient servings are in the list, at rows 0 and 1.
        for (int i = 0; i < 2; i++) list.getChildAt(i).findViewById(R.id.white_bg_select).performClick();
        main.findViewById(R.id.multiSelectGear).performClick();
        assertTrue(actions().findViewById(R.id.showNutritionSummaryLayout).isShown());
        actions().findViewById(R.id.showNutritionSummaryLayout).performClick();
        ShadowActivity.IntentForResult next = nextForResult(main);
        assertEquals(SummaryActivity.class.getName(), next.intent.getComponent().getClassName());
        assertEquals(SummaryFragment.SUMMARY_FOOD, next.intent.getIntExtra("summary_type", -1));
        // The summary gets every selected serving, here both ingredients.
        assertEquals(2, next.intent.getParcelableArrayExtra("servings").length);
    }

    @Test
    public void dayMenuCompletesCopiesPreviousDayDeletesAllAndPastesADay() throws Exception {
        String email = TestSession.readyUser();
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -1);
        Day yesterday = new Day(c.getTime());
        // Yesterday has four entries and today starts empty, so the day menu has something to
        // copy.
        fillDay(yesterday);
        MainActivity main = startDiary(0);
        ListView list = list(main);
        View more = main.findViewById(R.id.more_button);

        more.performClick();
        clickMenu(R.id.copyPrevDayButton);
        // Copying the previous day adds its four entries to today.
        waitForCount(list, 4);
        assertEquals(4, stored(email, TODAY).length());

        more.performClick();
        clickMenu(R.id.completedButton);
        TestSession.waitFor(() -> FenrovoApplication.getDiary().getCompleted());
        // complete() reads the flag from the stored day's info, not from the client.
        assertTrue(complete(email));
        more.performClick();
        // The current day's four entries are copied here and pasted back after the day is cleared.
        clickMenu(R.id.moreCopyCurrentDay);
        more.performClick();
        clickMenu(R.id.incompletedButton);
        TestSession.waitFor(() -> !FenrovoApplication.getDiary().getCompleted());
        assertFalse(complete(email));

        more.performClick();
        clickMenu(R.id.deleteAllMore);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForCount(list, 0);
        assertEquals(0, stored(email, TODAY).length());

        more.performClick();
        clickMenu(R.id.morePaste);
        waitForCount(list, 4);
        assertEquals(4, stored(email, TODAY).length());
        // Pasting into today leaves yesterday's four entries unchanged.
        assertEquals(4, stored(email, yesterday).length());
    }

    // ---------------------------------------------------------------- helpers

    /** MainActivity started as LoginActivity.startDiary does, once the Diary tab lists rows entries. */
    static MainActivity startDiary(int rows) throws Exception {
        // The null "action" extra and these task flags match how login starts the main screen.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("action", (String) null)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Rows are counted only once the diary fragment has resumed and begun its load.
        TestSession.waitFor(() -> main.getDiaryFragment() != null && main.getDiaryFragment().isResumed());
        waitForCount(list(main), rows);
        return main;
    }

    /** One entry of each kind, added through FenrovoQuery as the add screens do. */
    static void fillDay(Day day) throws Exception {
        Serving s = new Serving();
        s.setDay(day);
        s.setFoodId(1001);
        s.setMeasureId(10011);
        // 182 g of the apple is the serving whose kcal the summary test reads.
        s.setGrams(182);
        FenrovoQuery.addServing(s);
        Exercise e = new Exercise();
        e.setDay(day);
        e.setActivityId(1);
        e.setAmount(30);
        FenrovoQuery.addExercise(e);
        Biometric b = new Biometric();
        b.setDay(day);
        b.setMetricId(1);
        b.setUnitId(1);
        b.setAmount(71);
        FenrovoQuery.addBiometric(b);
        Note n = new Note();
        n.setDay(day);
        n.setText("felt fine");
        FenrovoQuery.addNote(n);
    }

    static ListView list(MainActivity main) {
        return (ListView) main.findViewById(R.id.lv_diary_entries);
    }

    static void waitForCount(ListView list, int n) throws Exception {
        waitForCount(list, n, 15000);
    }

    /** Until the last load is shown (no progress dialog up) with n rows laid out. */
    static void waitForCount(ListView list, int n, long millis) throws Exception {
        // The adapter can report new entries before the list lays out their rows, so both counts
        // must match n.
        TestSession.waitFor(millis, () -> loaded() && list.getAdapter().getCount() == n && list.getChildCount() == n);
    }

    static boolean loaded() {
        // Any progress dialog still showing means a load or save is in progress.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof ProgressDialog && d.isShowing()) return false;
        return true;
    }

    static String rowText(ListView list, int position) {
        return ((TextView) list.getChildAt(position).findViewById(R.id.nameLabel)).getText().toString();
    }

    static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    static ShadowActivity.IntentForResult nextForResult(MainActivity main) throws Exception {
        TestSession.waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        return shadowOf(main).getNextStartedActivityForResult();
    }

    static JSONArray stored(String email, Day day) throws Exception {
        return new JSONObject(SERVER.diaryJson(email, day.toString())).getJSONArray("diary");
    }

    static boolean complete(String email) throws Exception {
        return new JSONObject(SERVER.diaryJson(email, TODAY.toString())).getJSONObject("info").getBoolean("complete");
    }

    /** The id of today's stored entry with the lowest order. */
    static long firstStored(String email) throws Exception {
        JSONArray d = stored(email, TODAY);
        JSONObject first = d.getJSONObject(0);
        // The entry with the lowest order wins; on a tie the earlier one in the array is kept.
        for (int i = 1; i < d.length(); i++) if (d.getJSONObject(i).getInt("order") < first.getInt("order")) first = d.getJSONObject(i);
        // The id key comes from the type, for example "Note" gives "noteId" and "Serving" gives
        // "servingId".
        return first.getLong(first.getString("type").toLowerCase() + "Id");
    }

    static int count(JSONArray entries, String type) throws Exception {
        int n = 0;
        for (int i = 0; i < entries.length(); i++) if (type.equals(entries.getJSONObject(i).getString("type"))) n++;
        return n;
    }

    static void clickMenu(int id) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called directly with the menu item, without clicking the popup's
        // views.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
    }

    static Dialog actions() {
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof DiaryItemDialog && d.isShowing()) return d;
        // Fails the test when no item dialog is showing.
        throw new AssertionError("no item dialog");
    }

    /** A touch at list coordinates, with the raw (screen) coordinates a finger gives. */
    static void touch(View list, long down, int action, float x, float y) {
        int[] l = new int[2];
        list.getLocationOnScreen(l);
        // The event is made at screen coordinates, then offset back, so getX and getY are
        // list-relative while the raw coordinates stay on screen.
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x + l[0], y + l[1], 0);
        e.offsetLocation(-l[0], -l[1]);
        list.dispatchTouchEvent(e);
        // The event goes back to MotionEvent's pool, so it must not be used after dispatch.
        e.recycle();
    }

    /** A finger moved sideways across the row. */
    static void swipe(ListView list, int position, boolean left) {
        View row = list.getChildAt(position);
        // The swipe starts at the row's centre and ends at the left edge (0) or the right edge
        // (width − 1).
        float y = row.getTop() + row.getHeight() / 2f, from = row.getWidth() / 2f, to = left ? 0 : row.getWidth() - 1;
        long down = SystemClock.uptimeMillis();
        touch(list, down, MotionEvent.ACTION_DOWN, from, y);
        // Five even steps, so the list sees a moving finger rather than a jump.
        for (int i = 1; i <= 5; i++) touch(list, down, MotionEvent.ACTION_MOVE, from + (to - from) * i / 5, y);
        touch(list, down, MotionEvent.ACTION_UP, to, y);
        // One second of idle time lets the swipe's animation and any menu it opens settle.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    static void tap(ListView list, int position, float x) {
        View row = list.getChildAt(position);
        long down = SystemClock.uptimeMillis();
        // Both events share one down time and position, so the list sees a tap rather than a move.
        touch(list, down, MotionEvent.ACTION_DOWN, x, row.getTop() + row.getHeight() / 2f);
        touch(list, down, MotionEvent.ACTION_UP, x, row.getTop() + row.getHeight() / 2f);
        ShadowLooper.idleMainLooper();
    }

    /** A request of another client of the same account. */
    static JSONObject post(String action, JSONObject body) throws Exception {
        // setDoOutput makes HttpURLConnection send a POST once the body is written.
        HttpURLConnection c = (HttpURLConnection) new URL(SERVER.baseUrl() + "api/v2/" + action).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        // The whole response body is read with Guava and parsed as UTF-8 JSON.
        return new JSONObject(new String(com.google.common.io.ByteStreams.toByteArray(c.getInputStream()), "UTF-8"));
    }
}
