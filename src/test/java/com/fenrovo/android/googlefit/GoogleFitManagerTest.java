/*
 * Runs the app's Google Fit link end to end under Robolectric, with a shadow that reports Play
 * services as present. connectThroughProfile walks the Profile tab's connect flow: location
 * permission, then body sensors, then the sign-in result. Both tests use it. One test checks
 * connecting, disconnecting, reconnecting with a new client, and losing the connection when body
 * sensors are denied at start-up. The other seeds today's local diary and points from another app,
 * connects, and opens the Diary tab. It then checks the server's stored day through imported, the
 * list through listed and Fit's history through exported.
 */
package com.fenrovo.android.googlefit;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrovo.android.Crondroid;
import com.fenrovo.android.FenrovoApplication;
import com.fenrovo.android.R;
import com.fenrovo.android.TestSession;
import com.fenrovo.android.activities.MainActivity;
import com.fenrovo.android.fragments.ProfileFragmentTest;
import com.fenrovo.android.model.Biometric;
import com.fenrovo.android.model.Day;
import com.fenrovo.android.model.DiaryEntry;
import com.fenrovo.android.model.Exercise;
import com.fenrovo.android.model.Metric;
import com.fenrovo.android.model.Serving;
import com.fenrovo.android.utils.FenrovoQuery;
import com.fenrovo.android.utils.SharePref;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.DataReadRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static com.fenrovo.android.TestFenrovoApplication.SERVER;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Google Fit: connecting from the Profile tab, and the export/import that runs on each diary load. */
@RunWith(RobolectricTestRunner.class)
public class GoogleFitManagerTest {

    /** The device has Google Play services (Robolectric's has none, and only Google's key passes the real check). */
    @Implements(GooglePlayServicesUtil.class)
    public static class ShadowPlayServicesPresent {
        /**
         * Replaces the library's static check in any test that lists this shadow, and answers
         * SUCCESS for every context passed in.
         */
        @Implementation
        protected static int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    /** Profile -> Connect Google Fit -> location, then body sensors granted -> the sign-in screen (74) answers OK. */
    static void connectThroughProfile(MainActivity main) throws Exception {
        // Granted permissions are kept on the application's shadow, so grants are made there and
        // not on the activity.
        Application app = RuntimeEnvironment.getApplication();
        TextView label = (TextView) main.findViewById(R.id.profile_connect_google_fit);
        // The starting label shows the user is not yet connected; the same TextView is read again
        // once the sign-in result is in.
        assertEquals("Connect Google Fit", label.getText().toString());

        // The click asks for fine location only. Body sensors is asked for only after that result
        // is handed back, so the two requests must be answered in this order.
        main.findViewById(R.id.profile_layout_connect_googlefit).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, asked.requestedPermissions);
        // Granting on the shadow before calling onRequestPermissionsResult keeps any later
        // permission check by the app in line with the result array passed in.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        asked = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.BODY_SENSORS}, asked.requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.BODY_SENSORS);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});

        // With both permissions granted, the app has built its GoogleApiClient and started the
        // sign-in activity for a result with request code 74.
        ShadowActivity.IntentForResult signIn = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(74, signIn.requestCode);
        assertTrue(FenrovoApplication.get().getGoogleAPIClient() != null);
        // RESULT_OK with a default account under the "googleSignInAccount" extra completes
        // sign-in. The preference is then read with a false default, so only a stored true passes.
        shadowOf(main).receiveResult(signIn.intent, Activity.RESULT_OK,
                new Intent().putExtra("googleSignInAccount", GoogleSignInAccount.createDefault()));
        assertEquals("Disconnect Google Fit", label.getText().toString());
        assertTrue(SharePref.getBoolean(app, "google_fit_connect", false));
    }

    @Test
    @Config(shadows = ShadowPlayServicesPresent.class)
    public void googleFitIsConnectedAfterPermissionsAndSignInAndDisconnectedAgain() throws Exception {
        TestSession.readyUser();
        Application app = RuntimeEnvironment.getApplication();
        // The Profile tab is opened and connected before the toggle behaviour is checked.
        MainActivity main = ProfileFragmentTest.openProfile();
        TextView label = (TextView) main.findViewById(R.id.profile_connect_google_fit);
        connectThroughProfile(main);

        // Clicking the same row again disconnects. The preference is read with a true default, so
        // only a stored false passes, not a missing key.
        main.findViewById(R.id.profile_layout_connect_googlefit).performClick();
        assertEquals("Connect Google Fit", label.getText().toString());
        assertFalse(SharePref.getBoolean(app, "google_fit_connect", true));
        assertFalse(FenrovoApplication.get().getUser_2().isConnectedToGoogleFit());

        // Connecting again releases the first client's auto-management before a new one is built.
        GoogleApiClient first = FenrovoApplication.get().getGoogleAPIClient();
        // The third click starts sign-in again with request code 74, and the application then
        // holds a different client object.
        main.findViewById(R.id.profile_layout_connect_googlefit).performClick();
        assertEquals(74, shadowOf(main).getNextStartedActivityForResult().requestCode);
        assertTrue(FenrovoApplication.get().getGoogleAPIClient() != first);

        // The flag is set by hand and body sensors is then denied, so a freshly built MainActivity
        // has to notice the missing permission during setup and clear the flag.
        FenrovoApplication.get().getUser_2().setConnectedToGoogleFit(true);
        shadowOf(app).denyPermissions(Manifest.permission.BODY_SENSORS);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(FenrovoApplication.get().getUser_2().isConnectedToGoogleFit());
    }

    /** A point another app (com.example.other) placed in Google Fit. */
    static void place(DataType type, long start, long end, float value, String activity) {
        // The source names com.example.other as its package, so exported leaves these points out
        // and the app treats them as another app's data.
        DataSet set = DataSet.create(new DataSource.Builder().setAppPackageName("com.example.other").setDataType(type)
                .setType(DataSource.TYPE_RAW).build());
        DataPoint p = set.createDataPoint().setTimeInterval(start, end, TimeUnit.MILLISECONDS);
        // An activity segment carries its name in FIELD_ACTIVITY and ignores value; every other
        // type gets value as its single float field.
        if (activity != null) p.getValue(Field.FIELD_ACTIVITY).setActivity(activity);
        else p.setFloatValues(value);
        set.add(p);
        Fitness.HistoryApi.insertData(null, set); // the in-process history needs no client
    }

    /** Today's points of the type that this app wrote, as "first field value/minutes". */
    static List<String> exported(GoogleApiClient fit, DataType type, long start) throws InterruptedException {
        // The range ends at the current time, so the read covers points from start up to now.
        DataReadRequest request = new DataReadRequest.Builder().read(type)
                .setTimeRange(start, System.currentTimeMillis(), TimeUnit.MILLISECONDS).build();
        List<String> points = new ArrayList<>();
        Thread reader = new Thread(() -> { // await is refused on the main thread
            // Only points whose source package is Crondroid.PACKAGE_NAME are kept. Each is written
            // as the first field's value, a slash and whole minutes between start and end, so a
            // zero-length weight point of 71 reads "71.0/0".
            for (DataSet set : Fitness.HistoryApi.readData(fit, request).await().getDataSets())
                for (DataPoint p : set.getDataPoints())
                    if (Crondroid.PACKAGE_NAME.equals(p.getDataSource().getAppPackageName()))
                        points.add(p.getValue(type.getFields().get(0)) + "/"
                                + (p.getEndTime(TimeUnit.MINUTES) - p.getStartTime(TimeUnit.MINUTES)));
        });
        reader.start();
        // join waits for the reader, so the list is complete when returned.
        reader.join();
        return points;
    }

    /** Whether the Diary tab's list holds an entry described so. */
    static boolean listed(MainActivity main, String description) {
        ListView list = (ListView) main.findViewById(R.id.lv_diary_entries);
        // The loop ends at once when the list view or its adapter is missing, so a Diary tab not
        // yet shown gives false instead of an exception; items are cast to DiaryEntry and matched
        // on exact description.
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            if (description.equals(((DiaryEntry) list.getAdapter().getItem(i)).getDescription())) return true;
        return false;
    }

    /** The stored Google Fit entry of that day whose key has that value, or null. */
    static JSONObject imported(String email, Day day, String key, Object value) throws Exception {
        // The day is read from the server through SERVER.diaryJson, not from the app's memory, so
        // a match means the import was stored.
        JSONArray diary = new JSONObject(SERVER.diaryJson(email, day.toString())).getJSONArray("diary");
        for (int i = 0; i < diary.length(); i++) {
            JSONObject e = diary.getJSONObject(i);
            // Both sides are compared as strings: 72.5 becomes "72.5", and optString gives "" for
            // a missing key, so entries without the key never match; the first match is returned.
            if ("Google Fit".equals(e.optString("source")) && String.valueOf(value).equals(e.optString(key))) return e;
        }
        return null;
    }

    @Test
    @Config(shadows = ShadowPlayServicesPresent.class)
    public void eachDiaryLoadExportsTheDayAndImportsGoogleFitWeightAndWorkouts() throws Exception {
        String email = TestSession.readyUser();
        Day today = Day.today();
        long dayStart = today.getTime(), now = System.currentTimeMillis();
        // One serving, one exercise and two biometrics are added for today before connecting, so
        // the diary load has entries to export.
        Serving banana = new Serving();
        banana.setDay(today);
        banana.setFoodId(1002);
        banana.setMeasureId(10020);
        banana.setGrams(100);
        FenrovoQuery.addServing(banana);
        Exercise walk = new Exercise();
        walk.setDay(today);
        walk.setActivityId(1);
        walk.setAmount(45);
        // The exercise's calories are stored negative; its amount of 45 is what shows as 45
        // minutes in the exported segment.
        walk.setCalories(-200);
        FenrovoQuery.addExercise(walk);
        Biometric weight = new Biometric();
        weight.setDay(today);
        weight.setMetricId(1);
        weight.setUnitId(1);
        weight.setAmount(71);
        FenrovoQuery.addBiometric(weight);
        Biometric fat = new Biometric();  // body fat as the catalogue names it
        fat.setDay(today);
        // The metric id and its first unit are taken from the catalogue entry named "Body Fat"; if
        // several carry that name, the last one wins.
        for (Metric m : FenrovoQuery.getMetrics())
            if ("Body Fat".equals(m.getName())) {
                fat.setMetricId(m.getId());
                fat.setUnitId(m.getUnits()[0].getId());
            }
        fat.setAmount(25);
        FenrovoQuery.addBiometric(fat);

        // The run covers the last 30 minutes but starts no earlier than the day's start, so a run
        // just after midnight stays inside today; the imported minutes are checked against this
        // same value.
        long runStart = Math.max(dayStart, now - 30 * 60000L);
        // A zero-length weight just after midnight, plus a run with its calories, all from another
        // app, are what the import should bring in.
        place(DataType.TYPE_WEIGHT, dayStart + 2, dayStart + 2, 72.5f, null);
        place(DataType.TYPE_ACTIVITY_SEGMENT, runStart, now - 1000, 0, "running");
        place(DataType.TYPE_CALORIES_EXPENDED, runStart, now - 1000, 300f, null);

        // Connected from the Profile tab; the diary then loads with the client the app built.
        final MainActivity main = ProfileFragmentTest.openProfile();
        connectThroughProfile(main);
        final GoogleApiClient fit = FenrovoApplication.get().getGoogleAPIClient();
        // Waiting for the connection before opening the Diary tab makes the diary load run with a
        // connected client.
        TestSession.waitFor(fit::isConnected);
        main.findViewById(R.id.menu_diary).performClick();
        // The import counts as done only when both entries are stored on the server and the run is
        // shown in the list; waitFor polls until all three hold.
        TestSession.waitFor(() -> imported(email, today, "name", "running (Google Fit)") != null
                && imported(email, today, "amount", 72.5) != null && listed(main, "running (Google Fit)"));
        JSONObject run = imported(email, today, "name", "running (Google Fit)");
        // Fit's 300 kcal expended comes back as -300 calories.
        assertEquals(-300, run.getDouble("calories"), 0.5);
        // Minutes are whole by integer division: with the full 30 minutes, (1,800,000 - 1000) /
        // 60000 = 29.
        assertEquals((now - 1000 - runStart) / 60000, run.getLong("minutes"));

        // Each local entry appears in Fit as written by this app. The 71 kg weight is a
        // zero-minute point, the body fat of 25 reads 0.25, and the 45-unit walk is an "unknown"
        // segment of 45 minutes. The 100 g serving is a nutrition point whose map holds
        // calories=89.0.
        assertTrue(exported(fit, DataType.TYPE_WEIGHT, dayStart).contains("71.0/0"));
        assertTrue(exported(fit, DataType.TYPE_BODY_FAT_PERCENTAGE, dayStart).contains("0.25/0"));
        assertTrue(exported(fit, DataType.TYPE_ACTIVITY_SEGMENT, dayStart).contains("unknown/45"));
        assertTrue(exported(fit, DataType.TYPE_NUTRITION, dayStart).toString().contains("calories=89.0"));

        // An imported entry the user deletes is not imported again on the next load.
        for (DiaryEntry e : FenrovoApplication.getDiary().getEntries())
            if (e instanceof Biometric && "Google Fit".equals(e.getSource())) FenrovoQuery.deleteEntry(e);
        // Only the Google Fit biometrics were deleted, so the run stays stored; its exerciseId is
        // kept to recognise a later re-import.
        final long firstRun = run.getLong("exerciseId");
        main.getDiaryFragment().loadDiary();
        // The second load stores the run again under a different exerciseId. Waiting for that
        // shows its import has finished, so the absent weight is a real result and not a load
        // still in progress.
        TestSession.waitFor(() -> {
            JSONObject again = imported(email, today, "name", "running (Google Fit)");
            return again != null && again.getLong("exerciseId") != firstRun;
        });
        assertEquals(null, imported(email, today, "amount", 72.5));
    }
}
