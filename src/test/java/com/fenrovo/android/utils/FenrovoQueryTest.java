/*
 * Calls FenrovoQuery's static methods directly, with no activity, against the test server, after
 * TestSession.readyUser prepares a user. The tests cover logging in and the error a wrong password
 * gives, and adding each entry kind for a fixed day and reading it back with its summary. They
 * also cover renewing a rejected session by logging in again, and reading preferences with their
 * defaults, the preferred units and the BMR. The current day and the preferences are held by the
 * application and changed in place by the tests.
 */
package com.fenrovo.android.utils;

import com.fenrovo.android.FenrovoApplication;
import com.fenrovo.android.TestSession;
import com.fenrovo.android.activities.LoginActivity;
import com.fenrovo.android.exceptions.QueryException;
import com.fenrovo.android.fragments.FoodSearchFragment;
import com.fenrovo.android.model.Biometric;
import com.fenrovo.android.model.Day;
import com.fenrovo.android.model.Diary;
import com.fenrovo.android.model.Exercise;
import com.fenrovo.android.model.Note;
import com.fenrovo.android.model.SearchHit;
import com.fenrovo.android.model.Serving;
import com.fenrovo.android.model.Summary;
import com.fenrovo.android.model.caches.ActivityCache;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** FenrovoQuery's own calls against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FenrovoQueryTest {

    @Test
    public void logsInWithEmailAndPasswordAndRefusesAWrongOne() throws Exception {
        String email = TestSession.readyUser();
        // A successful login marks the user logged in and stores the email-validated preference as
        // true.
        FenrovoQuery.login(email, TestSession.PASSWORD);
        assertTrue(FenrovoApplication.get().getUser_2().isLoggedIn());
        assertTrue(FenrovoQuery.getBooleanPref(FenrovoQuery.USER_PREF_EMAIL_VALIDATED, false));
        try {
            // A wrong password has to throw a QueryException classed as a password error.
            FenrovoQuery.login(email, "wrong");
            fail();
        } catch (QueryException e) {
            assertTrue(e.isPasswordError());
        }
    }

    @Test
    public void addsEachEntryTypeAndLoadsTheDayWithItsSummary() throws Exception {
        TestSession.readyUser();
        // A fixed past day keeps these entries apart from today's, and it is also made the app's
        // current day.
        Day day = new Day(2024, 3, 5);
        FenrovoApplication.setCurDay(day);

        SearchHit[] hits = FenrovoQuery.searchFoods("apple", FoodSearchFragment.FoodSearchTabSelection.ALL);
        assertEquals("Apple, raw, with skin", hits[0].getName());
        Serving serving = new Serving();
        // The first hit's index serves as the food id.
        serving.setFoodId(hits[0].getIndex());
        serving.setMeasureId(10011);
        // 200 g is twice the per-100 g amount, so the day's consumed total becomes 104 kcal.
        serving.setGrams(200);
        serving.setDay(day);
        FenrovoQuery.addServing(serving);
        // addServing writes the new id back into the object passed in.
        assertTrue(serving.getId() > 0);

        Exercise exercise = new Exercise();
        exercise.setActivityId(1);
        exercise.setAmount(30);
        exercise.setCalories(-150);
        exercise.setDay(day);
        exercise.setOrder(1);
        FenrovoQuery.addExercise(exercise);

        Biometric weight = new Biometric();
        weight.setMetricId(1);
        // The weight is entered as 176.37 in unit 2 and read back as 80.0 kg, that is 176.37 /
        // 2.2046; the stored amount itself stays 176.37.
        weight.setUnitId(2);
        weight.setAmount(176.37);
        weight.setDay(day);
        weight.setOrder(2);
        FenrovoQuery.addBiometric(weight);
        assertEquals(80.0, FenrovoQuery.getWeightInKg(), 0.01);

        Note note = new Note("after the walk");
        note.setDay(day);
        note.setOrder(3);
        // uploadNote answers with a JSON string whose noteId is the new note's id.
        assertTrue(new JSONObject(FenrovoQuery.uploadNote(null, note, false)).getLong("noteId") > 0);

        Diary diary = FenrovoQuery.loadDiary(day);
        // The day holds exactly the four entries, in the order serving, exercise, biometric, note,
        // and each keeps the id it got when added.
        assertEquals(4, diary.getDiaryEntries().size());
        Serving s = (Serving) diary.getDiaryEntries().get(0);
        assertEquals(serving.getId(), s.getId());
        assertEquals(200, s.getGrams(), 0.001);
        Exercise e = (Exercise) diary.getDiaryEntries().get(1);
        assertEquals(exercise.getId(), e.getId());
        assertEquals(30, e.getAmount(), 0.001);
        assertEquals("Walking, moderate pace", ActivityCache.get(1).getName());
        Biometric b = (Biometric) diary.getDiaryEntries().get(2);
        assertEquals(weight.getId(), b.getId());
        assertEquals(176.37, b.getAmount(), 0.001);
        assertEquals("after the walk", ((Note) diary.getDiaryEntries().get(3)).getText());
        // Nothing marks the day complete, so the loaded diary reports false.
        assertFalse(diary.getCompleted());
        // apple: 52 kcal per 100 g
        assertEquals(104, diary.getSummary().getConsumed().getTotal(), 0.01);
        // The exercise's -150 calories count as 150 burned.
        assertEquals(150, diary.getSummary().getBurned().getExercise_kcal(), 0.01);

        // the summary is of the day asked for, not of the day shown
        FenrovoApplication.setCurDay(Day.today());
        // Today was made the current day first, so a summary built from the shown day would not
        // reach 104.
        Summary summary = FenrovoQuery.getSummary(day);
        assertEquals(104, summary.getConsumed().getTotal(), 0.01);
    }

    @Test
    public void reLogsInOnceWhenTheSessionIsRejected() throws Exception {
        TestSession.readyUser();
        int userId = FenrovoApplication.get().getUser_2().getUserId();
        // With the session key replaced by "expired", the next request is rejected; loadDiary logs
        // in again with the stored password and ends with a new key for the same user id.
        FenrovoQuery.setAuthentication(userId, "expired");
        FenrovoQuery.loadDiary(Day.today());
        String renewed = FenrovoApplication.get().getUser_2().getSessionKey();
        assertNotEquals("expired", renewed);
        assertEquals(userId, FenrovoApplication.get().getUser_2().getUserId());

        // the stored password no longer works: the re-login fails and the first error comes back
        SharePref.putString(FenrovoApplication.get(), "pwd", LoginActivity.encrypt("changed"));
        // The "pwd" preference now holds the encrypted form of another word, so the re-login fails
        // and loadDiary must throw an authentication error.
        FenrovoQuery.setAuthentication(userId, "expired");
        try {
            FenrovoQuery.loadDiary(Day.today());
            fail();
        } catch (QueryException e) {
            assertTrue(e.isAuthenticationError());
        }
    }

    @Test
    public void prefsFallBackToDefaultsAndGiveUnitsAndBmr() throws Exception {
        TestSession.readyUser();
        // Keys that were never set give back the default passed in.
        assertEquals("none", FenrovoQuery.getPref("no.such.pref", "none"));
        assertEquals(7, FenrovoQuery.getIntPref("no.such.pref", 7));
        FenrovoQuery.setPref("test.count", "many");
        // A stored value that is not a number, such as "many", also falls back to the int default.
        assertEquals(5, FenrovoQuery.getIntPref("test.count", 5));
        // a present value is on only when "true", whatever the default; absent groups below 6 are on
        FenrovoQuery.setPref("DG03ON", "yes");
        assertFalse(FenrovoQuery.isDiaryGroupOn(3));
        assertTrue(FenrovoQuery.isDiaryGroupOn(4));

        // signed up in kilograms and centimetres (unit ids 1 and 3)
        assertEquals(FenrovoQuery.PrefferedWeightUnit.Kilograms, FenrovoQuery.getPreferredWeightUnit());
        assertEquals(3, FenrovoQuery.getPreferredHeightUnit());
        // Units are changed in the preferences and read after logging in again; "Inches" then
        // gives height unit 4.
        FenrovoQuery.setPref(FenrovoQuery.USER_PREF_WEIGHT_UNIT_KEY, "Pounds");
        FenrovoQuery.setPref(FenrovoQuery.USER_PREF_HEIGHT_UNIT_KEY, "Inches");
        FenrovoQuery.login(FenrovoQuery.getPref("email", ""), TestSession.PASSWORD);
        assertEquals(FenrovoQuery.PrefferedWeightUnit.Pounds, FenrovoQuery.getPreferredWeightUnit());
        assertEquals(4, FenrovoQuery.getPreferredHeightUnit());

        // female, 70 kg, 170 cm: Mifflin-St Jeor, 300 more unless status is Normal
        int age = FenrovoApplication.get().getUser_2().getAge();
        // The formula is 10 × 70 + 6.25 × 170 - 5 × age - 161, which comes to 1601.5 - 5 × age
        // kcal.
        assertEquals(700 + 1062.5 - 5 * age - 161, FenrovoQuery.getBMRStJeor(), 0.01);
        FenrovoQuery.setPref("status", "Pregnant");
        assertEquals(700 + 1062.5 - 5 * age - 161 + 300, FenrovoQuery.getBMRStJeor(), 0.01);
        // 70 kg × 2.2046 ≈ 154.32 lb.
        assertEquals(154.32, FenrovoQuery.getWeightInPounds(), 0.01);
    }
}
