/*
 * Runs one day's health sync on a background thread: it either imports that day's records from the
 * health data store as LogEntry JSON, or writes biometrics and nutrient intake back to the store,
 * depending on the export flag. Imported entries collect in pendingEntries, and deliver folds each
 * outcome into a running success flag before passing the entries to the ResultCallback as a JSON
 * array string. When no store is present, the fallback Callable runs on the UI thread instead.
 * BackfillRunner starts one task per day from a start date through today on a thread pool, counts
 * the results still outstanding, and merges the successful days into one JSON object keyed by day.
 */
package com.fenrovo.fenrovo.health;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.fenrovo.fenrovo.b.BiometricEntry;
import com.fenrovo.android.model.Day;
import com.fenrovo.fenrovo.b.LogEntry;
import com.samsung.android.sdk.healthdata.HealthDataStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ArrayList<LogEntry> argument to execute is ignored; the fields set by the constructors
 * decide what doInBackground does.
 */
public class HealthSyncTask extends AsyncTask<ArrayList<LogEntry>, Void, Void> {

    private static final String TAG = HealthSyncTask.class.getSimpleName();
    /**
     * MEASUREMENT_TYPES is a subset of this list; exercise, calories burned and sleep appear only
     * here, and neither intake type appears here.
     */
    public static final List ALL_TYPES = Arrays.asList(
            "com.samsung.health.exercise", "com.samsung.shealth.calories_burned", "com.samsung.health.heart_rate", "com.samsung.health.height",
            "com.samsung.health.sleep", "com.samsung.health.weight", "com.samsung.health.body_fat", "com.samsung.health.waist_circum",
            "com.samsung.health.blood_pressure", "com.samsung.health.blood_glucose", "com.samsung.health.body_temperature",
            "com.samsung.health.total_cholesterol", "com.samsung.health.triglyceride");

    public static final List MEASUREMENT_TYPES = Arrays.asList(
            "com.samsung.health.weight", "com.samsung.health.height", "com.samsung.health.heart_rate", "com.samsung.health.blood_pressure",
            "com.samsung.health.blood_glucose", "com.samsung.health.body_temperature", "com.samsung.health.body_fat", "com.samsung.health.waist_circum",
            "com.samsung.health.total_cholesterol", "com.samsung.health.triglyceride");

    public static final List INTAKE_TYPES = Arrays.asList(
            "com.samsung.health.water_intake", "com.samsung.health.caffeine_intake");

    private String userId;
    private HealthDataStore store;
    /**
     * Starts true and is only ever ANDed in deliver, so after one failed delivery every later
     * callback from this instance reports false.
     */
    private boolean success = true;
    private boolean export;
    private ResultCallback callback;
    private Day date;
    private Context context;
    /**
     * Holds imported entries until deliver serializes and clears them, so entries are never sent
     * twice.
     */
    private List<LogEntry> pendingEntries = new ArrayList<>();
    /**
     * Set only by the JSON constructor; when null, parseBiometrics and parseNutrients return empty
     * lists.
     */
    private JSONObject biometricJson;
    private JSONObject nutrientJson;
    private String profileId;
    private Callable<Void> fallback;



    /**
     * Import-mode shortcut: no profile id and export false.
     */
    public HealthSyncTask(Day date, String userId, HealthDataStore store, Callable<Void> fallback, ResultCallback callback, Context context) {
        this(date, userId, null, store, fallback, false, callback, context);
    }

    public HealthSyncTask(Day date, String userId, String profileId, HealthDataStore store, Callable<Void> fallback, boolean export, ResultCallback callback, Context context) {
        this.callback = callback;

        this.date = date;

        // A null userId becomes "0", the same value the JSON constructor passes, so the sync
        // always receives a non-null userId.
        if (null == userId) {
            userId = "0";
        }
        this.userId = userId;

        this.context = context;

        this.profileId = profileId;

        this.store = store;
        this.fallback = fallback;
        this.export = export;
    }

    /**
     * The JSON fields are assigned after delegation, so the delegated constructor never sees them.
     */
    public HealthSyncTask(Day date, String profileId, JSONObject biometrics, JSONObject nutrients, HealthDataStore store, Callable<Void> fallback, boolean export, ResultCallback callback, Context context) {
        this(date, "0", profileId, store, fallback, export, callback, context);
        this.biometricJson = biometrics;
        this.nutrientJson = nutrients;
    }

    /**
     * Offset of the default zone at that instant, daylight saving included; a zone at UTC+2
     * returns 7,200,000.
     */
    static long timeZoneOffset(long timeMillis) {
        return TimeZone.getDefault().getOffset(timeMillis);
    }

    /**
     * Calendar months are zero-based, hence the minus one; adding a day to midnight gives the
     * exclusive end of the day, and the last day of a month rolls over to the first of the next.
     */
    static long endOfDayMillis(Day day) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, day.getYear());
        cal.set(Calendar.MONTH, day.getMonth() - 1);
        cal.set(Calendar.DAY_OF_MONTH, day.getDay());
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.add(Calendar.DAY_OF_MONTH, 1);
        return cal.getTimeInMillis();
    }

    public interface ResultCallback {
        void onResult(boolean success, String data);
    }

    static String getTag() {
        return TAG;
    }

    /**
     * A null input is treated as an empty array; a JSONException, such as a missing "biometrics"
     * key, is printed and stops parsing, returning the entries parsed so far.
     */
    private List<BiometricEntry> parseBiometrics(JSONObject biometricsJson) {
        List<BiometricEntry> biometricEntries = new ArrayList<>();
        try {
            JSONObject biometricJson = biometricsJson;
            if (null == biometricsJson) {
                biometricJson = new JSONObject("{\"biometrics\": []}");
            }

            JSONArray biometrics = biometricJson.getJSONArray("biometrics");
            for (int i = 0; i < biometrics.length(); i++) {
                JSONObject biometricObject = biometrics.getJSONObject(i);
                biometricEntries.add(new BiometricEntry(biometricObject));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return biometricEntries;
    }

    /**
     * An entry whose toJson throws is logged and skipped, so the array can be shorter than the
     * list.
     */
    private static JSONArray toJsonArray(List<LogEntry> entries) {
        Log.e(TAG, " entries.length(): " + entries.size());
        JSONArray json = new JSONArray();
        for (LogEntry entry : entries) {
            try {
                json.put(entry.toJson());
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
            }
        }
        return json;
    }

    /**
     * Synchronized so that folding the flag, invoking the callback and clearing the list happen as
     * one step; the callback runs while the lock is held. Example: deliver(false) then
     * deliver(true) reports false both times.
     */
    synchronized private void deliver(boolean success) {
        this.success &= success;
        // With nothing pending the data string is "[]".
        this.callback.onResult(this.success, toJsonArray(pendingEntries).toString());
        pendingEntries.clear();
    }



    // Start of the following day, or the current time when that is still ahead.
    static long nextSyncMillis(Day date) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, date.getYear());
        cal.set(Calendar.MONTH, date.getMonth() - 1);
        cal.set(Calendar.DAY_OF_MONTH, date.getDay());
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.add(Calendar.DAY_OF_MONTH, 1);

        // Compares day and month numbers separately against today and ignores the year. For
        // today's date, now is before the next midnight, so the current time is returned; for
        // yesterday, now is past its end, so the start of today is returned.
        if (date.getDay() <= Calendar.getInstance().get(Calendar.DAY_OF_MONTH) && date.getMonth() - 1 <= Calendar.getInstance().get(Calendar.MONTH) && Calendar.getInstance().getTimeInMillis() < cal.getTimeInMillis()) {
            return Calendar.getInstance().getTimeInMillis();
        }
        return cal.getTimeInMillis();
    }

    /**
     * Null yields an empty list; a missing "nutrients" key or a non-object element prints the
     * stack trace and returns what was collected up to that point.
     */
    private List<JSONObject> parseNutrients(JSONObject nutrientsJson) {
        List<JSONObject> nutrients = new ArrayList<>();
        if (null == nutrientsJson) {
            return nutrients;
        }
        try {
            JSONArray nutrientArray = nutrientsJson.getJSONArray("nutrients");
            for (int i = 0; i < nutrientArray.length(); i++) {
                nutrients.add(nutrientArray.getJSONObject(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return nutrients;
    }

    /**
     * The writer runs before the intake deletion. Once both have started the export is answered
     * with success; an error from either is logged and answered with failure.
     */
    private void runExport() {
        // Null JSON turns into empty lists, so the writer and the deleter are still called, just
        // with no data.
        List<BiometricEntry> biometricEntries = parseBiometrics(biometricJson);
        List<JSONObject> nutrients = parseNutrients(nutrientJson);

        Log.e(TAG, "RUNNING EXPORT");

        try {
            new HealthWriter(store, date, biometricEntries, context, profileId).start();
            new IntakeWriter(store, date, context, nutrients).deleteAll();
            // pendingEntries is not filled on this path, so a successful export reports "[]"
            // unless an import delivery is still pending.
            deliver(true);
        } catch (Exception e) {
            // String.valueOf turns a null exception message into the text "null" for logging.
            String message = String.valueOf(e.getMessage());
            Log.e(TAG, message);
            deliver(false);
        }
    }

    /**
     * Keeps the current hour and minute but zeroes the seconds; called at 14:37:52, it returns the
     * given day at 14:37:00.
     */
    static long currentTimeOnDay(Day day) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, day.getYear());
        cal.set(Calendar.MONTH, day.getMonth() - 1);
        cal.set(Calendar.DAY_OF_MONTH, day.getDay());
        cal.set(Calendar.HOUR_OF_DAY, Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
        cal.set(Calendar.MINUTE, Calendar.getInstance().get(Calendar.MINUTE));
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    private void runImport() {

        Log.e(TAG, "RUNNING IMPORT: day: " + (int) date.getDay());

        // Without a store, the fallback runs on the UI thread, which requires context to be an
        // Activity. If the fallback throws, failure is delivered for this day.
        if (null == store) {
            Log.e(TAG, "mStore is null");
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        fallback.call();
                        deliver(true);

                    } catch (Exception e) {
                        Log.e(getTag(), e.getMessage(), e);
                        deliver(false);
                    }
                }
            });
            // Returning here means doInBackground can finish before the fallback has run and
            // delivered on the UI thread.
            return;
        }

        try {
            // Every path through this callback delivers true; the reader's own success flag is not
            // consulted. A null or empty list delivers "[]".
            new SamsungHealthSync(date, userId, store, (success, entries) -> {
                if (entries == null || entries.size() == 0) {
                    deliver(true);
                    return;
                }
                // Entries are added before deliver, which serializes and then clears them.
                pendingEntries.addAll(entries);
                deliver(true);

            }, context, profileId, false).readAllTypes();

        } catch (Exception e) {
            // Covers exceptions thrown while constructing the reader or starting readAllTypes.
            deliver(false);
            Log.e(TAG, e.getMessage(), e);
        }


    }

    @Override
    protected Void doInBackground(ArrayList<LogEntry>... arrayLists) {
        // The mode is fixed at construction; the varargs lists are never read.
        if (export) {
            runExport();
        } else {
            runImport();
        }
        return null;
    }

    // Imports every day from the starting date up to today and merges the results per day.
    public static class BackfillRunner {

        /**
         * Raised once per day submitted and lowered once per day result; reaching zero triggers
         * the merged callback.
         */
        final AtomicInteger pendingCount = new AtomicInteger(0);
        /**
         * Each reporting path checks and then sets this flag before calling the callback, so later
         * paths skip theirs once a final answer has gone out.
         */
        final AtomicBoolean finished = new AtomicBoolean(false);
        /**
         * Pool futures and started tasks are both kept so cancelAll can stop work at either stage.
         */
        final List<Future<?>> futures = new CopyOnWriteArrayList<>();
        final List<HealthSyncTask> tasks = new CopyOnWriteArrayList<>();
        final AtomicBoolean cancelled = new AtomicBoolean(false);
        final ResultCallback callback;

        /**
         * All of the work runs inside the constructor, which blocks the calling thread for up to
         * 20 minutes in awaitTermination.
         */
        public BackfillRunner(final String userId, final Context context, final HealthDataStore store, final Callable<Void> fallback, final ResultCallback c, Day startingDate) {

            this.callback = c;
            final ResultCallback backfillCallback = c;
            final Day today = Day.today();
            final Calendar cal = Calendar.getInstance();
            // Only the date is set, so the calendar keeps the current time of day when each Day is
            // built from its millis.
            cal.set(startingDate.getYear(), startingDate.getMonth() - 1, startingDate.getDay());
            final LinkedBlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>();

            final Map<String, String> results = new HashMap<>();

            // Core and maximum sizes both equal the processor count, and the work queue is
            // unbounded, so extra days wait in the queue rather than add threads.
            final ThreadPoolExecutor threadPool = new ThreadPoolExecutor(
                    Runtime.getRuntime().availableProcessors(),
                    Runtime.getRuntime().availableProcessors(),
                    20, TimeUnit.MINUTES,
                    workQueue);

            try {
                // Produces one task per day, today included; a start two days ago yields three
                // tasks.
                while (true) {

                    final Day date = new Day(cal.getTimeInMillis());
                    if (date.isAfter(today)) {
                        break;
                    }

                    pendingCount.incrementAndGet();

                    Future<?> dateAsyncTask = threadPool.submit(new Runnable() {
                        @Override
                        public void run() {
                            final HealthSyncTask task = new HealthSyncTask(date, userId, store, fallback, new ResultCallback() {
                                @Override
                                public void onResult(boolean success, String data) {
                                    try {

                                        pendingCount.decrementAndGet();

                                        // Failed days still count down but are left out of the
                                        // merged output.
                                        if (success) {
                                            results.put(date.toString(), data);
                                        }

                                        // Cancellation is checked on every result, so a cancel
                                        // request takes effect when the next day reports.
                                        notifyCancelled(backfillCallback);

                                        if (pendingCount.get() == 0 && !finished.get()) {
                                            finished.set(true);
                                            backfillCallback.onResult(true, mergeResults(results));
                                        }
                                    } catch (Exception e) {
                                        if (!finished.get()) {
                                            finished.set(true);
                                            backfillCallback.onResult(false, e.getMessage());
                                        }
                                    }

                                }
                            }, context);
                            tasks.add(task);
                            // AsyncTask.execute returns at once, so pool threads only start tasks;
                            // pool termination does not mean the imports have finished.
                            task.execute(new ArrayList[0]);
                        }
                    });
                    futures.add(dateAsyncTask);

                    cal.add(Calendar.DAY_OF_MONTH, 1);
                }

                threadPool.shutdown();
                boolean finishedCompletely = threadPool.awaitTermination(20, TimeUnit.MINUTES);

                if (!finishedCompletely) {
                    Log.e(getTag(), "TImeout on backfill");
                    // The empty message reaches the caller as "" through the catch below.
                    throw new Exception("");
                }

                notifyCancelled(c);

            } catch (Exception e) {
                if (!finished.get()) {
                    finished.set(true);
                    backfillCallback.onResult(false, e.getMessage());
                }
            } finally {
                // Shuts the pool down when an exception skipped the shutdown inside the try.
                if (!threadPool.isShutdown()) {
                    threadPool.shutdown();
                }
            }

        }

        /**
         * Does nothing unless cancel has been requested and a callback exists; otherwise it
         * cancels all work and reports "cancelled" if no answer has gone out yet.
         */
        private void notifyCancelled(ResultCallback c) {
            if (cancelled.get() && c != null) {
                cancelAll();
                if (!finished.get()) {
                    finished.set(true);
                    c.onResult(false, "cancelled");
                }
            }
        }

        /**
         * An exception from one cancel is logged and skips the remaining cancels in the loops.
         */
        private void cancelAll() {
            try {
                for (Future<?> task : futures) {
                    task.cancel(true);
                }
                for (HealthSyncTask task : tasks) {
                    task.cancel(true);
                }

            } catch (Exception e) {
                Log.e(getTag(), e.getMessage());
            }
        }

        /**
         * Each stored string is parsed back into an array, giving an object that maps each day
         * string to its entry array; a value that is not a JSON array throws, and that day's
         * result is then reported as a failure.
         */
        String mergeResults(Map<String, String> resultsMap) throws JSONException {
            JSONObject obj = new JSONObject();
            for (String key : resultsMap.keySet()) {
                obj.put(key, new JSONArray(resultsMap.get(key)));
            }
            return obj.toString();
        }

        /**
         * Sets the flag before cancelling, so results still arriving see it and do not send a
         * merged success afterward.
         */
        public void cancel() {
            cancelled.set(true);
            cancelAll();
            notifyCancelled(callback);
        }
    }

}
