/*
 * Uploads one day's exercise diary entries to Google Fit as sessions, from an AsyncTask worker
 * thread. The constructor keeps only Exercise entries whose source is not "Google Fit".
 * doInBackground then calls saveExercise for each one. saveExercise builds an activity segment set
 * and a calories set over the same interval, wraps them in a named session and blocks on the
 * insert. Any failed or throwing insert clears the shared bAllSaved flag, which becomes the task
 * result that onPostExecute hands to the listener.
 */
package com.fenrovo.android.googlefit;

import android.os.AsyncTask;
import android.util.Log;

import com.fenrovo.android.Crondroid;
import com.fenrovo.android.model.Day;
import com.fenrovo.android.model.DiaryEntry;
import com.fenrovo.android.model.Exercise;
import com.fenrovo.android.model.caches.ActivityCache;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.request.SessionInsertRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class ExportExerciseToGoogleFit extends AsyncTask<Void, Void, Boolean> {
    static final String TAG = ExportExerciseToGoogleFit.class.getSimpleName();

    public interface onExportExerciseListener {
        public void onExportExercises(boolean bSuccess, ArrayList<DiaryEntry> diaryEntries);
    }

    /**
     * onPostExecute calls this without a null check, so a listener must be supplied.
     */
    onExportExerciseListener  listener = null;

    private Day                     day = null;
    private ArrayList<DiaryEntry>   diaryEntries = null;
    private GoogleApiClient         apiClient;
    /**
     * Starts true, is only ever set to false and is never reset, so one instance reports on a
     * single run.
     */
    private boolean                 bAllSaved = true;

    /**
     * Instantiates a new async task to create items.
     *
     * @param listener    The callback.
     * @param apiClient   The api client.
     */
    public ExportExerciseToGoogleFit(Day day, ArrayList<DiaryEntry> diaryEntries, onExportExerciseListener listener, GoogleApiClient apiClient) {
        this.listener = listener;
        this.day = day;
        this.apiClient = apiClient;
        // The qualifying entries go into a new list, so later changes to the caller's list do not
        // reach the upload. A null diaryEntries throws once the loop starts.
        this.diaryEntries = new ArrayList<>();

        for(DiaryEntry diaryEntryObj: diaryEntries){
            if (diaryEntryObj instanceof Exercise) {
                Exercise exercise = (Exercise) diaryEntryObj;
                // in case the exercise is from Google Fit, we exclude it for upload.
                if (!(exercise.getSource() != null && exercise.getSource().equals("Google Fit"))) {
                    this.diaryEntries.add(exercise);
                }
            }
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        // Every exercise of the day starts at this instant, one millisecond after day.getTime().
        // Their sessions therefore begin together and differ only in length.
        long selectTime = day.getTime() + 1;
        SimpleDateFormat format = new SimpleDateFormat("MM.dd h:mm a");
        Log.i(TAG, "Export Time: " + format.format(selectTime));

        for(DiaryEntry exerciseObj: diaryEntries){
            saveExercise((Exercise)exerciseObj, selectTime);
        }
        return bAllSaved;
    }

    private void saveExercise(Exercise exercise, long startTime) {
        // Everything sits inside one try, so an exception while building the request or inserting
        // it marks the run failed, and the loop moves on to the next exercise.
        try {
            if (!(exercise.getSource() != null && exercise.getSource().equals("Google Fit"))) {
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(startTime);
                // The amount is taken as minutes and rounded, so 29.6 adds 30 minutes and the
                // interval ends 1,800,000 ms after startTime.
                c.add(Calendar.MINUTE, (int) Math.round(exercise.getAmount()));
                DataSource calory = new DataSource.Builder()
                        .setAppPackageName(Crondroid.PACKAGE_NAME)
                        .setDataType(DataType.TYPE_CALORIES_EXPENDED)
                        .setType(DataSource.TYPE_RAW)
                        .build();

                DataSet calDataSet = DataSet.create(calory);

                DataPoint calDataPoint = DataPoint.create(calory)
                        .setTimeInterval(startTime, c.getTimeInMillis(), TimeUnit.MILLISECONDS);
                // The absolute value is stored, so calories of -250 and 250 both export as 250.
                calDataPoint.getValue(Field.FIELD_CALORIES).setFloat((float) java.lang.Math.abs(exercise.getCalories()));
                calDataSet.add(calDataPoint);

                DataSource acSource = new DataSource.Builder()
                        .setAppPackageName(Crondroid.PACKAGE_NAME)
                        .setDataType(DataType.TYPE_ACTIVITY_SEGMENT)
                        .setType(DataSource.TYPE_DERIVED)
                        .build();
                DataSet dataSet = DataSet.create(acSource);

                DataPoint dataPoint = DataPoint.create(acSource)
                        .setTimeInterval(startTime, c.getTimeInMillis(), TimeUnit.MILLISECONDS);
                // The segment and the session below both use the activity string "unknown", so
                // they match.
                dataPoint.getValue(Field.FIELD_ACTIVITY).setActivity("unknown");
                dataSet.add(dataPoint);

                // When the exercise has no name, the name falls back to the activity cached under
                // its activity id, and to "Fenrovo Activity" when the cache has no entry.
                String name = exercise.getName();
                if (name == null) {
                    if (ActivityCache.get(exercise.getActivityId()) == null) {
                        name = "Fenrovo Activity";
                    } else {
                        name = ActivityCache.get(exercise.getActivityId()).getName();
                    }
                }

                // The identifier combines a fixed prefix with the exercise id, so each exercise
                // gets its own session identifier.
                Session session = new Session.Builder()
                        .setName(name)
                        .setDescription("activity description")
                        .setIdentifier("crondroid_exercise" + exercise.getId())
                        .setActivity("unknown")
                        .setStartTime(startTime, TimeUnit.MILLISECONDS)
                        .setEndTime(c.getTimeInMillis(), TimeUnit.MILLISECONDS)
                        .build();

                SessionInsertRequest insertRequest = new SessionInsertRequest.Builder()
                        .setSession(session)
                        .addDataSet(dataSet)
                        .addDataSet(calDataSet)
                        .build();

                // Blocks the worker for up to one minute. A status that is not successful clears
                // bAllSaved and logs the status message.
                com.google.android.gms.common.api.Status insertStatus =
                        Fitness.SessionsApi.insertSession(apiClient, insertRequest)
                                .await(1, TimeUnit.MINUTES);
                if (insertStatus.isSuccess())
                    Log.e("Activity", "Inserted");
                else {
                    bAllSaved = false;
                    Log.e("Activity", "inserted failed:" + insertStatus.getStatusMessage());
                }

            }

        }catch (Exception ex){
            bAllSaved = false;
            Log.e("ExpEx", String.valueOf(ex.getMessage()), ex);
        }
    }


    /**
     * Runs on the main thread and hands the result, with a null entry list, to the listener.
     */
    @Override
    protected void onPostExecute(Boolean bSuccess) {
        super.onPostExecute(bSuccess);
        listener.onExportExercises(bSuccess, null);
    }
}
