/*
 * Plays the Dart side of the Flutter host's NATIVE_DEVICE channel: call sends a method, an args
 * map and an Answer, await polls until the Answer is filled, and the tests then read value or
 * error. Google Fit points go straight into the in-process Fitness history, and Samsung Health
 * records go into the in-memory store. Both are written under another app's package name, so
 * imports treat them as foreign data. Each test builds a new MainActivity; times come from at in
 * the default time zone and days from daysAgo. Export, import, backfill and cancel answers arrive
 * asynchronously and are awaited; the Samsung Health connect and disconnect answers are read at
 * once.
 */
package com.fenrovo.fenrovo;

import android.Manifest;
import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.fenrovo.android.TestSession;
import com.fenrovo.android.model.Day;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.samsung.android.sdk.healthdata.HealthData;
import com.samsung.android.sdk.healthdata.HealthDataResolver;
import com.samsung.android.sdk.healthdata.HealthDataStore;
import com.samsung.android.sdk.healthdata.HealthPermissionManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import io.flutter.plugin.common.MethodChannel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Flutter host's NATIVE_DEVICE channel, called as the Dart side does, against the fitness and health stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** What the Dart side receives for one call. */
    static final class Answer implements MethodChannel.Result {
        /**
         * value holds a success result and error holds the error code or "notImplemented"; each of
         * the three callbacks sets done, so await can tell that an answer came.
         */
        Object value;
        String error;
        boolean done;

        @Override public void success(Object result) { value = result; done = true; }
        @Override public void error(String code, String message, Object details) { error = code; done = true; }
        @Override public void notImplemented() { error = "notImplemented"; done = true; }
    }

    static Answer call(MainActivity activity, String method, Map<String, Object> args) {
        Answer a = new Answer();
        // The Answer is returned at once; its fields stay empty until the activity answers.
        activity.getFlutterView().invokeMethod("NATIVE_DEVICE", method, args, a);
        return a;
    }

    static Answer await(final Answer a) throws Exception {
        // Polls until any one callback has fired; the caller checks whether value or error was
        // set.
        TestSession.waitFor(() -> a.done);
        return a;
    }

    static Map<String, Object> args(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        // Arguments alternate key and value, so an odd count throws
        // ArrayIndexOutOfBoundsException; null values are kept, since HashMap allows them.
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static long at(Day day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        // clear drops seconds and milliseconds, and the month is lowered by one because Calendar
        // months start at 0. For example, at(2024-3-5, 9, 0) is 09:00 local time on 5 March 2024.
        c.clear();
        c.set(day.getYear(), day.getMonth() - 1, day.getDay(), hour, minute);
        return c.getTimeInMillis();
    }

    private static Day daysAgo(int n) {
        Calendar c = Calendar.getInstance();
        // Goes back n calendar days from now, keeping the time of day, and builds a Day from that
        // instant.
        c.add(Calendar.DAY_OF_MONTH, -n);
        return new Day(c.getTimeInMillis());
    }

    // ------------------------------------------------------------------ Google Fit

    /** The device has Play Store and Play services, signed with the certificate the library trusts. */
    private static void installPlayServices() throws Exception {
        // The Signature is made from the first element of the static array zzx in zzh, turned to
        // bytes by zze.getBytes through reflection; the same signature is given to both packages.
        Field certs = Class.forName("com.google.android.gms.common.zzh").getDeclaredField("zzx");
        certs.setAccessible(true);
        Method bytes = Class.forName("com.google.android.gms.common.zze").getDeclaredMethod("getBytes");
        bytes.setAccessible(true);
        Signature google = new Signature((byte[]) bytes.invoke(((Object[]) certs.get(null))[0]));
        for (String pkg : new String[]{"com.android.vending", "com.google.android.gms"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            // versionCode equals the library's GOOGLE_PLAY_SERVICES_VERSION_CODE and the
            // application is enabled, so both packages are reported as installed, current and
            // enabled.
            info.versionCode = GooglePlayServicesUtil.GOOGLE_PLAY_SERVICES_VERSION_CODE;
            info.signatures = new Signature[]{google};
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = pkg;
            info.applicationInfo.enabled = true;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
    }

    private static void fitSegment(String activity, long start, long end, float kcal) {
        // Points come from com.google.android.apps.fitness, so the import treats them as another
        // app's data.
        DataSource segments = new DataSource.Builder().setAppPackageName("com.google.android.apps.fitness")
                .setDataType(DataType.TYPE_ACTIVITY_SEGMENT).setType(DataSource.TYPE_RAW).build();
        DataSet set = DataSet.create(segments);
        DataPoint p = set.createDataPoint().setTimeInterval(start, end, TimeUnit.MILLISECONDS);
        p.getValue(com.google.android.gms.fitness.data.Field.FIELD_ACTIVITY).setActivity(activity);
        set.add(p);
        // the in-process history needs no connected client
        Fitness.HistoryApi.insertData(null, set);
        // A kcal of 0 or less adds no TYPE_CALORIES_EXPENDED point; when present, it covers
        // exactly the segment's interval.
        if (kcal > 0) {
            DataSet cal = DataSet.create(new DataSource.Builder().setAppPackageName("com.google.android.apps.fitness")
                    .setDataType(DataType.TYPE_CALORIES_EXPENDED).setType(DataSource.TYPE_RAW).build());
            cal.add(cal.createDataPoint().setTimeInterval(start, end, TimeUnit.MILLISECONDS).setFloatValues(kcal));
            Fitness.HistoryApi.insertData(null, cal);
        }
    }

    @Test
    public void connectGoogleFitAsksLocationThenSensorsThenSignsIn() throws Exception {
        installPlayServices();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        // connectGoogleFit stays unanswered through the permission requests and sign-in.
        Answer connect = call(activity, "connectGoogleFit", null);

        // Location is requested with code 1 and body sensors with code 2, the second only after
        // the first is granted.
        assertEquals(1, shadow.getLastRequestedPermission().requestCode);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(2, shadow.getLastRequestedPermission().requestCode);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BODY_SENSORS);
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.BODY_SENSORS},
                new int[]{PackageManager.PERMISSION_GRANTED});

        // the sign-in screen answers with the account holding the fitness scopes
        ShadowActivity.IntentForResult signIn = shadow.getNextStartedActivityForResult();
        assertEquals(activity.getGoogleSignInRequestCode(), signIn.requestCode);
        Intent data = new Intent().putExtra("googleSignInAccount", GoogleSignInAccount.createDefault());
        shadow.receiveResult(signIn.intent, Activity.RESULT_OK, data);
        // The pending connect call is answered only once the sign-in result arrives.
        assertEquals("connected!!", await(connect).value);
    }

    @Test
    public void googleFitImportAndBackfillAnswerTheDaysEntries() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Day day = new Day(2024, 3, 5);
        // The sleep segment gets no calories; the walk has 200 kcal over 45 minutes.
        fitSegment("sleep", at(day, 0, 0), at(day, 7, 30), 0);
        fitSegment("walking", at(day, 9, 0), at(day, 9, 45), 200);

        String json = (String) await(call(activity, "run_import", args("day", "2024-3-5", "dayinfo", null))).value;
        JSONArray entries = new JSONArray(json);
        // Two entries come back: the walk first and the sleep second.
        assertEquals(2, entries.length());
        JSONObject walk = entries.getJSONObject(0);
        assertEquals("walking - total time (Google Fit)", walk.getString("name"));
        assertEquals(45, walk.getDouble("minutes"), 0.001);
        // The walk's 200 kcal is reported negative, and its time is the 09:00 start in the
        // "09:00:0" form.
        assertEquals(-200, walk.getDouble("calories"), 0.001);
        assertEquals("09:00:0", walk.getString("time"));
        JSONObject sleep = entries.getJSONObject(1);
        assertEquals(764, sleep.getInt("metricId"));
        // Sleep from 00:00 to 07:30 becomes a metricId 764 entry of 7.5 hours, with the activity
        // name and day as its externalId.
        assertEquals(7.5, sleep.getDouble("amount"), 0.001);
        assertEquals("sleep_2024-3-5", sleep.getString("externalId"));
        // entries whose ids the day already holds are left out
        assertEquals("[]", await(call(activity, "run_import", args("day", "2024-3-5", "dayinfo", json))).value);

        Day yesterday = daysAgo(1);
        fitSegment("running", at(yesterday, 18, 0), at(yesterday, 18, 20), 180);
        // Backfill from yesterday answers one key per day up to today. Yesterday's 20-minute run
        // gives -180 calories, and today's array is empty.
        JSONObject days = new JSONObject((String) await(call(activity, "backfill", args("day", yesterday.toString()))).value);
        assertEquals(2, days.length());
        assertEquals(-180, days.getJSONArray(yesterday.toString()).getJSONObject(0).getDouble("calories"), 0.001);
        assertEquals(0, days.getJSONArray(Day.today().toString()).length());

        // This backfill is not awaited. cancel_backfill answers "" and ends the pending call with
        // the error code "cancelled".
        Answer backfill = call(activity, "backfill", args("day", yesterday.toString()));
        assertEquals("", await(call(activity, "cancel_backfill", null)).value);
        assertEquals("cancelled", await(backfill).error);
    }

    // ------------------------------------------------------------------ Samsung Health

    /** Records written by another app (the health platform itself) into the in-memory store. */
    private static void otherAppRecord(String type, HealthData data) {
        // The wrapper reports com.sec.android.app.shealth as its package, so records inserted
        // through this store are another app's, not this app's.
        HealthDataStore otherApp = new HealthDataStore(new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public String getPackageName() {
                return "com.sec.android.app.shealth";
            }
        }, null);
        HealthDataResolver.InsertRequest insert = new HealthDataResolver.InsertRequest.Builder().setDataType(type).build();
        insert.addHealthData(data);
        new HealthDataResolver(otherApp, null).insert(insert);
    }

    private static HealthData measured(Day day, int hour) {
        HealthData d = new HealthData();
        // start_time is the given hour in local time, and time_offset is the zone's current
        // offset.
        d.putLong("start_time", at(day, hour, 0));
        d.putLong("time_offset", TimeZone.getDefault().getOffset(System.currentTimeMillis()));
        return d;
    }

    /** A day's records of one type, read through the stand-in's resolver. */
    private static List<HealthData> records(MainActivity activity, String type, Day day) throws Exception {
        final List<List<HealthData>> out = new ArrayList<>();
        long offset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
        // Both bounds are shifted by the offset, so the local range runs from 00:00 to 23:59 of
        // the day.
        new HealthDataResolver(new HealthDataStore(activity, null), null).read(new HealthDataResolver.ReadRequest.Builder()
                .setDataType(type).setLocalTimeRange("start_time", "time_offset", at(day, 0, 0) + offset, at(day, 23, 59) + offset)
                .build()).setResultListener(result -> {
                    List<HealthData> l = new ArrayList<>();
                    for (HealthData d : result) l.add(d);
                    out.add(l);
                });
        // The listener can fire later; waitFor holds until it adds one list, and only that first
        // list is returned.
        TestSession.waitFor(() -> !out.isEmpty());
        return out.get(0);
    }

    @Test
    public void samsungHealthConnectExportImportAndDisconnect() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Connect answers within the call, so its value is read without await.
        assertEquals("Samsung Health connected", call(activity, "connectSamsungHealth", null).value);
        final HealthPermissionManager.PermissionKey writeWeight =
                new HealthPermissionManager.PermissionKey("com.samsung.health.weight", HealthPermissionManager.PermissionType.WRITE);
        // Export starts only after the write permission on weight is reported granted.
        TestSession.waitFor(() -> new HealthPermissionManager(null).isPermissionAcquired(Collections.singleton(writeWeight)).get(writeWeight));

        Day day = new Day(2024, 4, 10);
        String biometrics = "{\"biometrics\":[{\"metricId\":1,\"unitId\":1,\"amount\":80,\"userId\":7},"
                + "{\"metricId\":4,\"unitId\":6,\"amount\":120,\"userId\":7},{\"metricId\":5,\"unitId\":7,\"amount\":80,\"userId\":7}]}";
        // a nutrient that is not exported (protein) does not hold back the water intake
        assertEquals("[]", await(call(activity, "run_export_sh", args("day", "2024-4-10", "dayInfo", "7", "biometricsJson", biometrics,
                "nutrientsJson", "{\"nutrients\":[{\"id\":203,\"amount\":5.0},{\"id\":255,\"amount\":500.0}]}"))).value);
        // Export answers "[]" before every record is written, so the water record is awaited.
        // Nutrient 255 with amount 500 is the one expected as water intake.
        TestSession.waitFor(() -> records(activity, "com.samsung.health.water_intake", day).size() == 1);
        // Metric 1 lands as a weight of 80 and metric 4 as a systolic pressure of 120.
        assertEquals(80, records(activity, "com.samsung.health.weight", day).get(0).getFloat("weight"), 0.001);
        assertEquals(120, records(activity, "com.samsung.health.blood_pressure", day).get(0).getFloat("systolic"), 0.001);
        assertEquals(500, records(activity, "com.samsung.health.water_intake", day).get(0).getFloat("amount"), 0.001);

        // a changed weight updates the app's own record
        call(activity, "run_export_sh", args("day", "2024-4-10", "dayInfo", "7", "biometricsJson",
                biometrics.replace("\"amount\":80,", "\"amount\":82,"), "nutrientsJson", "{\"nutrients\":[]}"));
        // The second export was not awaited, so the test waits until the weight reads 82; one
        // weight record remains, showing the first was updated.
        TestSession.waitFor(() -> records(activity, "com.samsung.health.weight", day).get(0).getFloat("weight") == 82f);
        assertEquals(1, records(activity, "com.samsung.health.weight", day).size());

        // import takes other apps' measurements, not the app's own
        HealthData run = measured(day, 7);
        // Another app writes a 30-minute exercise of type 1002 with 250 kcal at 07:00, a 71.5
        // weight at 08:00 and a night from 00:45 to 07:30.
        run.putInt("exercise_type", 1002);
        run.putLong("duration", 30 * 60000);
        run.putFloat("calorie", 250);
        otherAppRecord("com.samsung.health.exercise", run);
        HealthData weight = measured(day, 8);
        weight.putFloat("weight", 71.5f);
        otherAppRecord("com.samsung.health.weight", weight);
        HealthData night = measured(day, 0);
        // measured set a 00:00 start, which is replaced by 00:45.
        night.putLong("start_time", at(day, 0, 45));
        night.putLong("end_time", at(day, 7, 30));
        otherAppRecord("com.samsung.health.sleep", night);
        JSONArray entries = new JSONArray((String) await(call(activity, "run_import_sh",
                args("day", "2024-4-10", "userId", "7", "dayInfo", null))).value);
        // Exactly three entries come back, in the order exercise, sleep, weight; the app's own 82
        // weight is not among them.
        assertEquals(3, entries.length());
        // The name has two spaces before the bracket.
        assertEquals("Running  (Samsung Health)", entries.getJSONObject(0).getString("name"));
        assertEquals(30, entries.getJSONObject(0).getDouble("minutes"), 0.001);
        assertEquals(-250, entries.getJSONObject(0).getDouble("calories"), 0.001);
        // a 00:45-07:30 night keeps its minutes: 6.75 h asleep
        assertEquals(764, entries.getJSONObject(1).getInt("metricId"));
        // 07:30 - 00:45 = 6 h 45 min = 6.75 h.
        assertEquals(6.75, entries.getJSONObject(1).getDouble("amount"), 0.001);
        assertEquals(1, entries.getJSONObject(2).getInt("metricId"));
        assertEquals(71.5, entries.getJSONObject(2).getDouble("amount"), 0.001);
        // The weight entry carries the userId sent in the call.
        assertEquals(7, entries.getJSONObject(2).getInt("userId"));

        // Disconnect also answers within the call.
        assertEquals("Samsung Health disconnected", call(activity, "disconnectSamsungHealth", null).value);
    }

    @Test
    public void samsungHealthBackfillAnswersEachDayAndCancels() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Day yesterday = daysAgo(1);
        HealthData fat = measured(yesterday, 6);
        fat.putFloat("body_fat", 21.5f);
        // Another app records a body fat of 21.5 at 06:00 yesterday.
        otherAppRecord("com.samsung.health.body_fat", fat);

        JSONObject days = new JSONObject((String) await(call(activity, "backfill_sh",
                args("day", yesterday.toString(), "userId", "7"))).value);
        // One key per day from yesterday to today; the body fat becomes a metricId 8 entry of
        // 21.5, and today stays empty.
        assertEquals(2, days.length());
        JSONObject entry = days.getJSONArray(yesterday.toString()).getJSONObject(0);
        assertEquals(8, entry.getInt("metricId"));
        assertEquals(21.5, entry.getDouble("amount"), 0.001);
        assertEquals(0, days.getJSONArray(Day.today().toString()).length());

        // The unawaited backfill ends with "cancelled" once cancel_backfill_sh answers "".
        Answer backfill = call(activity, "backfill_sh", args("day", yesterday.toString(), "userId", "7"));
        assertEquals("", await(call(activity, "cancel_backfill_sh", null)).value);
        assertEquals("cancelled", await(backfill).error);
    }
}
