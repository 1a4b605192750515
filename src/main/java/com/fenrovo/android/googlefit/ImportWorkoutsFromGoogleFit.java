/*
 * Reads one day of Google Fit history in the background and turns it into diary entries.
 * doInBackground builds an aggregated read request for calories, activity segments and step
 * counts, split into buckets by activity type, and blocks for at most one minute for the result.
 * Each bucket becomes an Exercise filled by dumpDataSet and setExcerciseName, and buckets left
 * without a name are dropped. An in_vehicle bucket's calories are added to the first entry whose
 * name contains Daily, and sleep buckets are summed into one Biometric. onPostExecute hands the
 * list to the listener, and the list is null when no buckets came back.
 */
package com.fenrovo.android.googlefit;

import android.os.AsyncTask;
import android.util.Log;

import com.fenrovo.android.model.Biometric;
import com.fenrovo.android.model.Day;
import com.fenrovo.android.model.DiaryEntry;
import com.fenrovo.android.model.DiaryGroup;
import com.fenrovo.android.model.Exercise;
import com.fenrovo.android.utils.FenrovoQuery;
import com.fenrovo.android.utils.Utils;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResult;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ImportWorkoutsFromGoogleFit extends AsyncTask<Void, Void, ArrayList<DiaryEntry>> {
    /**
     * Called on the UI thread from onPostExecute, which always passes true for success;
     * diaryEntries may be null.
     */
    public interface onImportWorkoutsListener {
        void onImportWorkouts(boolean success, ArrayList<DiaryEntry> diaryEntries);
    }

    static final String TAG = ImportBiometricsFromGoogleFit.class.getSimpleName();

    onImportWorkoutsListener listener = null;

    private ArrayList<DiaryEntry> diaryEntries;

    private Day day = null;

    private GoogleApiClient apiClient;

    /**
     * Passed with each entry's info string to Utils.setGoogleFitExternalId.
     */
    private String dayInfo;

    public ImportWorkoutsFromGoogleFit(Day day, onImportWorkoutsListener listener, ArrayList<DiaryEntry> diaryEntries, GoogleApiClient apiClient, String day_info) {
        this.listener = listener;
        this.diaryEntries = diaryEntries;
        this.day = day;
        this.apiClient = apiClient;
        this.dayInfo = day_info;
    }

    @Override
    protected ArrayList<DiaryEntry> doInBackground(Void... params) {
        ArrayList<DiaryEntry> diaryEntries = null;

        // The read range starts at the day's own timestamp.
        long startTime = day.getTime();

        long endTime;

        // For today the range ends now, so only what has happened so far is read; past days end at
        // the time GoogleFitManager derives for the day.
        if (day.getTime() == Day.today().getTime()) {
            endTime = Calendar.getInstance().getTimeInMillis();
        } else {
            endTime = GoogleFitManager.GetEndTimeFromDay(day);
        }

        //  Build the aggregated read request, bucketed by activity type

        DataReadRequest readRequest = new DataReadRequest.Builder()
                .aggregate(
                        DataType.TYPE_CALORIES_EXPENDED,
                        DataType.AGGREGATE_CALORIES_EXPENDED)
                .aggregate(DataType.TYPE_ACTIVITY_SEGMENT,
                        DataType.AGGREGATE_ACTIVITY_SUMMARY)
                .aggregate(DataType.TYPE_STEP_COUNT_DELTA,
                        DataType.AGGREGATE_STEP_COUNT_DELTA)
                .bucketByActivityType(1, TimeUnit.SECONDS)
                .setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS)
                .build();

        // Blocking here is acceptable because doInBackground runs off the UI thread.
        DataReadResult dataReadResult =
                Fitness.HistoryApi.readData(apiClient, readRequest).await(1, TimeUnit.MINUTES);


        // With no buckets the method returns null rather than an empty list, and that null reaches
        // the listener.
        if (dataReadResult.getBuckets().size() > 0) {

            diaryEntries = new ArrayList<>();

            Log.i(
                    "MyApp", "Number of returned buckets of DataSets is: "
                            + dataReadResult.getBuckets().size());

            // Keeps only the last in_vehicle bucket seen, because later ones overwrite earlier
            // ones.
            Exercise inVehicle = null;

            // Filled as a side effect of isSleepEntry while the buckets are walked.
            List<Exercise> sleepEntries = new ArrayList<>();

            for (Bucket bucket : dataReadResult.getBuckets()) {
                List<DataSet> dataSets = bucket.getDataSets();
                Log.i("MyApp", "==================================================");

                // One Exercise per bucket, since each bucket covers one activity type.
                Exercise exercise = new Exercise();

                exercise.setSource("Google Fit");

                exercise.setDay(day);

                exercise.setWeight(FenrovoQuery.getWeightInPounds());

                // DIARY GROUP

                if (FenrovoQuery.getBooleanPref("DG_ON", false)) {
                    int obGroup = FenrovoQuery.getIntPref("DIDEVIMP", 0);

                    int tmpOrder = DiaryGroup.toOrder(obGroup, 1);

                    exercise.setOrder(tmpOrder);
                }

                // dumpDataSet copies the name, the amount in minutes and the calories from the
                // aggregated sets; the step-count set is only logged.
                for (DataSet dataSet : dataSets) {
                    dumpDataSet(dataSet, exercise);
                }

                // The vehicle bucket is never added itself; after the loop its calories are moved
                // onto the Daily entry.
                if (exercise.getName() != null && exercise.getName().contains("in_vehicle")) {

                    inVehicle = exercise;

                    continue;

                } else if (exercise.getName() != null && exercise.getName().contains("Daily Activity") && exercise.getAmount() > 1000.0) {
                    // A Daily Activity bucket longer than 1000 minutes is dropped by clearing its
                    // name, which then fails the check below.
                    exercise.setName(null);
                }

                // isSleepEntry both tests and records, so sleep buckets go to sleepEntries instead
                // of the list; it only runs when the name is non-null.
                if (exercise.getName() != null && !isSleepEntry(exercise, sleepEntries)) {

                    // Built from the bucket's start, end and type and the exercise's activity id,
                    // then handed with dayInfo to Utils.setGoogleFitExternalId.
                    String info = "" + (bucket.getStartTime(TimeUnit.MILLISECONDS) + bucket.getEndTime(TimeUnit.MILLISECONDS) + bucket.getBucketType() + exercise.getActivityId());

                    exercise = (Exercise) Utils.setGoogleFitExternalId(exercise, info, this.dayInfo);

                    // A null result from Utils.setGoogleFitExternalId leaves the bucket out.
                    if (exercise != null) {
                        diaryEntries.add(exercise);
                    }
                }
            } // end for

            // The vehicle calories, stored negative like all calories here, go only to the first
            // entry whose name contains Daily; if there is none, they are added nowhere.
            if (inVehicle != null) {
                for (DiaryEntry diaryEntry : diaryEntries) {
                    // Every entry at this point is an Exercise, because the sleep Biometric is
                    // added only afterwards.
                    if (((Exercise) diaryEntry).getName().contains("Daily")) {
                        Exercise exercise = (Exercise) diaryEntry;

                        exercise.setCalories(exercise.getCalories() + inVehicle.getCalories());

                        break;
                    }
                }
            }

            if (sleepEntries.size() > 0) {
                // Sums the minute amounts of all sleep buckets into one total.
                int sleepTotalTime = 0;

                for (Exercise exercise : sleepEntries) {
                    sleepTotalTime += exercise.getAmount();
                }

                Biometric biometric = new Biometric();

                biometric.setDay(day);

                biometric.setSource("Google Fit");

                // Minutes become hours, kept fractional by the double divisor: 450 minutes give
                // 7.5.
                biometric.setAmount(sleepTotalTime / 60d);

                biometric.setMetricId(764);

                biometric.setUnitId(763);

                if (FenrovoQuery.getBooleanPref("DG_ON", false)) {

                    int obGroup = FenrovoQuery.getIntPref("DIDEVIMP", 0);

                    int tmpOrder = DiaryGroup.toOrder(obGroup, 1);

                    biometric.setOrder(tmpOrder);
                }

                // A fixed prefix plus the total, so this info depends only on the summed minutes.
                String info = "sleep764762" + sleepTotalTime;

                biometric = (Biometric) Utils.setGoogleFitExternalId(biometric, info, dayInfo);

                if (biometric != null) {
                    diaryEntries.add(biometric);
                }
            }
        }

        return diaryEntries;
    }

    /**
     * Records the exercise in sleepEntries when its name contains sleep, case-sensitively, and
     * reports whether it did; the name must be non-null.
     */
    private boolean isSleepEntry(Exercise exercise, List<Exercise> sleepEntries) {
        boolean exists = false;

        if (exercise.getName().contains("sleep")) {
            sleepEntries.add(exercise);

            exists = true;
        }

        return exists;
    }

    @Override
    protected void onPostExecute(ArrayList<DiaryEntry> diaryEntries) {
        // Runs on the UI thread with the value returned by doInBackground.
        listener.onImportWorkouts(true, diaryEntries);
    }

    /**
     * Logs every field of each data point, then fills the exercise: an activity summary sets the
     * name and the duration, and a calories aggregate sets the calories; the return value is
     * always true and the caller ignores it.
     */
    private boolean dumpDataSet(DataSet dataSet, Exercise exercise) {
        Log.i(TAG, "Data returned for Data type: " + dataSet.getDataType().getName());

        for (DataPoint dp : dataSet.getDataPoints()) {
            for (Field field : dp.getDataType().getFields()) {
                Log.i(TAG, "\tField: " + field.getName() + " Value: " + dp.getValue(field));

                if (field.getName().compareToIgnoreCase("activity") == 0) {
                    Log.e(TAG, "\tactivity: " + dp.getValue(field).asActivity());
                }
            }

            DataType dataType = dataSet.getDataType();

            if (dataType.equals(DataType.AGGREGATE_ACTIVITY_SUMMARY)) {
                for (Field field : dp.getDataType().getFields()) {
                    if (field.equals(Field.FIELD_ACTIVITY)) {
                        setExcerciseName(exercise, dp.getValue(field).asActivity());
                    }

                    if (field.equals(Field.FIELD_DURATION)) {
                        int time = dp.getValue(field).asInt();

                        // Integer division turns milliseconds into whole minutes and drops the
                        // remainder: 5,400,000 gives 90, and 119,999 gives 1.
                        exercise.setAmount(time / 1000 / 60);
                    }
                }
            }

            if (dataType.equals(DataType.AGGREGATE_CALORIES_EXPENDED)) {
                for (Field field : dp.getDataType().getFields()) {
                    if (field.equals(Field.FIELD_CALORIES)) {
                        float calories = dp.getValue(field).asFloat();

                        // Calories are stored negated, so 250 expended becomes -250.
                        exercise.setCalories(-calories);
                    }
                }
            }
        }

        return true;
    }

    /**
     * "still" in any case, and names containing unknown or vehicle (case-sensitive), other than
     * in_vehicle, leave the name unset so the bucket is skipped. "running" becomes
     * "running (Google Fit)".
     */
    private void setExcerciseName(Exercise exercise, String exerciseName) {
        String name = null;
        if (!exerciseName.toLowerCase().equals("still")) {
            name = exerciseName;
        }

        if (name != null) {
            if (name.contains("unknown") || (name.contains("vehicle") && !name.equals("in_vehicle"))) {
                name = null;
            }
        }

        if (name != null) {
            // This suffix is why other checks on the name use contains rather than equals.
            exercise.setName(String.format("%s (%s)", name, "Google Fit"));
        }
    }

}
