/*
 * Reads one day of Google Fit history for the last signed-in account and turns it into exercise
 * and sleep log entries for the caller. runImport posts the read to the UI thread and asks for
 * calorie, activity-segment and step aggregates bucketed by activity type. On success it builds
 * one ExerciseEntry per bucket through importDataSet and applyActivityName. In-vehicle buckets are
 * folded into the Daily Activity entry's calories, and sleep buckets are summed into one
 * BiometricEntry. Every other named bucket is kept unless ExternalIdHelper finds its hash among
 * the ids imported before, and the outcome is reported through ImportCallback.onImportComplete.
 */
package com.fenrovo.fenrovo.a;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.fenrovo.fenrovo.b.BiometricEntry;
import com.fenrovo.android.model.Day;
import com.fenrovo.fenrovo.b.ExerciseEntry;
import com.fenrovo.fenrovo.b.LogEntry;
import com.fenrovo.fenrovo.b.TimeOfDay;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResponse;
import com.google.android.gms.fitness.data.Field;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class FitDataImporter {

    /**
     * Receives the completion call. Success false means the read failed, while success true with
     * null results means the request could not be built or no buckets came back.
     */
    ImportCallback callback = null;

    /**
     * Must be an Activity, since runImport casts it to post work to the UI thread; it is also used
     * to reach the Fit history client.
     */
    private Context context;
    /**
     * Ids of entries imported earlier; each new hash is searched for in it as a substring.
     */
    private String existingExternalIds;

    public interface ImportCallback {
        public void onImportComplete(boolean success, ArrayList<LogEntry> results);
    }

    /**
     * Calendar day to import: it sets the query range, is stamped on every produced entry and
     * forms part of the Daily Activity and sleep hashes.
     */
    private Day date = null;

    public FitDataImporter(Day date, ImportCallback callback, Context ctx, String existingExtrnalIds) {
        this.callback = callback;
        this.date = date;
        this.existingExternalIds = existingExtrnalIds;
        context = ctx;
    }

    /**
     * fitName must not be null, because toLowerCase is called on it first. A "still" activity, or
     * a name containing "unknown" or "vehicle" other than in_vehicle, leaves the entry's name
     * unchanged.
     */
    private void applyActivityName(ExerciseEntry entry, String fitName) {

        // Only this check ignores case; the later contains checks see fitName exactly as given.
        if (fitName.toLowerCase().equals("still"))
            fitName = null;

        if (fitName != null) {

            // Walking keeps its entry but gains a suffix, e.g. "walking" ends up as "walking -
            // total time (Google Fit)".
            if (fitName.contains("walking"))
                fitName += " - total time";
            if (fitName.contains("unknown") || (fitName.contains("vehicle") && !fitName.equals("in_vehicle")))
                fitName = null;
        }

        // Dots and underscores become spaces, so "in_vehicle" is stored as "in vehicle (Google
        // Fit)", the form runImport looks for, and "sleep.light" becomes "sleep light (Google
        // Fit)".
        if (fitName != null)
            entry.setName(String.format("%s (%s)", fitName.replace(".", " ").replace("_", " "), "Google Fit"));
    }

    /**
     * Moves an entry whose name contains "sleep" into the sleep list. Returning true tells
     * runImport not to hash or add it as an exercise entry. The name must be non-null here.
     */
    private boolean collectSleep(ExerciseEntry entry, List<ExerciseEntry> sleeps) {

        if (entry.getName().contains("sleep")) {

            sleeps.add(entry);

            return true;
        }

        return false;
    }

    /**
     * Copies one data set's points into the bucket's entry. Activity summaries set name and
     * minutes, calorie aggregates set calories, and every point sets the start time, so later
     * points overwrite earlier ones. Always returns true.
     */
    private boolean importDataSet(DataSet dataSet, ExerciseEntry entry) {

        Log.i("IMPORT WORKOUTS", "Data returned for Data type: " + dataSet.getDataType().getName());
        for (DataPoint dp : dataSet.getDataPoints()) {
            for (Field field : dp.getDataType().getFields()) {
                Log.i("IMPORT WORKOUTS", "\tField: " + field.getName() + " Value: " + dp.getValue(field));
                if (field.getName().compareToIgnoreCase("activity") == 0)
                    Log.e("IMPORT WORKOUTS", "\tactivity: " + dp.getValue(field).asActivity());
            }

            DataType dt = dataSet.getDataType();

            if (dt.equals(DataType.AGGREGATE_ACTIVITY_SUMMARY)) {
                for (Field field : dp.getDataType().getFields()) {
                    if (field.equals(Field.FIELD_ACTIVITY)) {
                        //apply name
                        applyActivityName(entry, dp.getValue(field).asActivity());
                    }

                    if (field.equals(Field.FIELD_DURATION)) {
                        // Duration arrives in milliseconds and is cut to whole minutes by integer
                        // division, e.g. 5,430,000 ms gives 5430 s and then 90 minutes.
                        entry.setMinutes(dp.getValue(field).asInt() / 1000 / 60);
                    }
                }
            }

            try {

                // Uses the local-time Calendar. Hour and minute are joined without padding, e.g.
                // 7:05 becomes "7:5", which TimeOfDay parses with seconds 0.
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(dp.getStartTime(TimeUnit.MILLISECONDS));

                entry.setTime(new TimeOfDay(c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE)));
            } catch (Exception ex) {
                // A failure here is only logged, and the entry keeps whatever time it had before.
                Log.e("IMP_FIT", ex.getMessage());
            }

            if (dt.equals(DataType.AGGREGATE_CALORIES_EXPENDED)) {

                for (Field field : dp.getDataType().getFields()) {
                    if (field.equals(Field.FIELD_CALORIES)) {
                        // Expended calories are stored negated, e.g. 250.5 kcal becomes -250.5.
                        entry.setCalories(-(dp.getValue(field).asFloat()));
                    }
                }
            }
        }

        return true;
    }

    /**
     * Runs the whole read inside a Runnable on the UI thread. asyncTask may be null; when one is
     * given, its cancellation is checked only once the Fit response arrives, and a cancelled task
     * gets no callback at all.
     */
    protected void runImport(final AsyncTask asyncTask) {

        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final long startTime = GoogleFitImportTask.getStartTimeMillis(date);
                final long endTime = GoogleFitImportTask.getEndTimeMillis(date);

                DataReadRequest readRequest;

                try {

                    // Bucketing by activity type with a one-second minimum gives one bucket per
                    // activity, each carrying the three aggregates, so each bucket yields at most
                    // one exercise entry.
                    DataReadRequest.Builder builder = new DataReadRequest.Builder()
                            .aggregate(DataType.TYPE_CALORIES_EXPENDED, DataType.AGGREGATE_CALORIES_EXPENDED)
                            .aggregate(DataType.TYPE_ACTIVITY_SEGMENT, DataType.AGGREGATE_ACTIVITY_SUMMARY)
                            .aggregate(DataType.TYPE_STEP_COUNT_DELTA, DataType.AGGREGATE_STEP_COUNT_DELTA)
                            .bucketByActivityType(1, TimeUnit.SECONDS)
                            .setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS);

                    readRequest = builder
                            .build();
                } catch (Exception ex) {
                    // A request that cannot be built is reported as success with no results, not
                    // as a failure.
                    callback.onImportComplete(true, null);
                    return;
                }

                try {

                // Reads with the last signed-in Google account. Any exception while starting the
                // read or attaching the listeners is reported as a failure by the catch below.
                Task<DataReadResponse> response = (Fitness.getHistoryClient(context,
                        GoogleSignIn.getLastSignedInAccount(context))).readData(readRequest);

                response
                        .addOnSuccessListener(new OnSuccessListener<DataReadResponse>() {
                            @Override
                            public void onSuccess(DataReadResponse dataReadResponse) {

                                if(asyncTask != null) {
                                    if (asyncTask.isCancelled())
                                        return;
                                }

                                Log.i("FIT_EXERCISE", "onSuccess()");

                                // An empty bucket list is reported as success with null results.
                                if (dataReadResponse.getBuckets().size() > 0) {
                                    ArrayList<LogEntry> results = new ArrayList<>();

                                    Log.i("MyApp", "Number of returned buckets of DataSets is: "
                                            + dataReadResponse.getBuckets().size());

                                    List<ExerciseEntry> sleeps = new ArrayList<>();

                                    // Keeps only the last in-vehicle bucket seen. Its calories are
                                    // merged into Daily Activity later, and it is never logged as
                                    // an entry of its own.
                                    ExerciseEntry vehicle = null;

                                    for (Bucket bucket : dataReadResponse.getBuckets()) {
                                        Log.i("MyApp", "==================================================");

                                        // A fresh entry is made for each bucket. It survives only
                                        // if importDataSet and applyActivityName give it a name.
                                        ExerciseEntry exEntry = new ExerciseEntry();
                                        exEntry.setSource("Google Fit");
                                        exEntry.setDay(date);

                                        List<DataSet> dataSets = bucket.getDataSets();
                                        for (DataSet dataSet : dataSets) {

                                            importDataSet(dataSet, exEntry);
                                        }

                                        if (exEntry.getName() != null && exEntry.getName().contains("in vehicle"))
                                            vehicle = exEntry;
                                        else {

                                            // A Daily Activity entry with more than 1000 minutes
                                            // loses its name here and is therefore dropped.
                                            if (exEntry.getName() != null && exEntry.getName().contains("Daily Activity") && exEntry.getAmount() > 1000)
                                                exEntry.setName(null);

                                            // Unnamed entries are skipped: still, unknown, other
                                            // vehicles, or buckets with no activity summary. Sleep
                                            // entries are diverted before hashing.
                                            if (exEntry.getName() != null && !collectSleep(exEntry, sleeps)) {

                                                // Daily Activity is keyed by date alone, so
                                                // re-imports of the same day match. Other buckets
                                                // use a numeric sum turned into text, e.g. start
                                                // 1000, end 4000, bucket type 2 and activity id 0
                                                // give "5002".
                                                String hashInput = exEntry.getName().contains("Daily Activity") ? "Daily Activity_" + date.toString() :
                                                        "" + (bucket.getStartTime(
                                                                TimeUnit.MILLISECONDS) +
                                                                bucket.getEndTime(
                                                                        TimeUnit.MILLISECONDS) + bucket.getBucketType() + exEntry.getActivityId());

                                                // Null means the hash was imported before or tagging
                                                // failed, and the entry is left out.
                                                ExerciseEntry tagged = (ExerciseEntry) ExternalIdHelper.withExternalId(exEntry, hashInput, existingExternalIds);

                                                if (tagged != null)
                                                    results.add(tagged);
                                            }
                                        }
                                    }

                                    //Add in_vehicle calories to Daily Activity
                                    if (vehicle != null) {

                                        // Runs before the sleep entry is appended, so every result
                                        // is still an ExerciseEntry with a name and the cast
                                        // holds. Only the first name containing "Daily" gets the
                                        // vehicle calories, and nothing is merged if no such entry
                                        // was kept.
                                        for (LogEntry result : results) {
                                            ExerciseEntry r = (ExerciseEntry) result;

                                            if (r.getName().contains("Daily")) {
                                                // Both values were negated by importDataSet, so the
                                                // sum grows the expended total, e.g. -300 plus -40
                                                // gives -340.
                                                r.setCalories(r.getCalories() + vehicle.getCalories());
                                                break;
                                            }
                                        }
                                    }

                                    if (sleeps.size() > 0) {

                                        // Sleep amounts are whole minutes summed, then stored in
                                        // hours, e.g. 300 and 120 minutes give 420 and then 7.0.
                                        int totalSleep = 0;

                                        for (ExerciseEntry e : sleeps)
                                            totalSleep += e.getAmount();

                                        BiometricEntry newEntry = new BiometricEntry();
                                        newEntry.setDay(date);
                                        newEntry.setSource("Google Fit");
                                        newEntry.setAmount(totalSleep / 60.0);
                                        newEntry.setMetricId(764);
                                        newEntry.setUnitId(763);

                                        // One sleep record per day: the hash is "sleep_" plus the
                                        // date, so a second import of the same day is skipped.
                                        BiometricEntry tagged = (BiometricEntry) ExternalIdHelper.withExternalId(newEntry, "sleep_" + date.toString(), existingExternalIds);

                                        if (tagged != null)
                                            results.add(tagged);
                                    }


                                    // Results can be empty when every bucket was dropped or
                                    // already imported, and this is still reported as success.
                                    callback.onImportComplete(true, results);
                                } else
                                    callback.onImportComplete(true, null);
                            }
                        });

                response
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                Log.i("FIT_EXERCISE", "onFailure()");
                                // A failed read reports false with null results.
                                callback.onImportComplete(false, null);
                            }
                        });
                } catch (Exception ex) {
                    callback.onImportComplete(false, null);
                }
            }
        });
    }
}
