/*
 * Reads one day's nutrition history from Google Fit on the UI thread and turns the data points
 * into BiometricEntry objects for a ReadListener. readFitData builds a request over the day window
 * from GoogleFitImportTask's helpers and sends it with the last signed-in account. It then drops
 * near-duplicate entries and gives each remaining one an external id before reporting. The
 * listener receives the entries, null when nothing usable was read, or a failure flag.
 */
package com.fenrovo.fenrovo.a;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;

import com.fenrovo.fenrovo.b.BiometricEntry;
import com.fenrovo.android.model.Day;
import com.fenrovo.fenrovo.b.LogEntry;

import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResponse;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class GoogleFitReader {

    private ReadListener listener = null;
    private Day dateRange = null;
    private Context context;
    /**
     * Forwarded to ExternalIdHelper with each entry's id.
     */
    private String dayInfo;

    public GoogleFitReader(Day dateRange, ReadListener listener, Context context, String dayInfo){
        this.listener  = listener;
        this.dateRange = dateRange;
        this.context = context;
        this.dayInfo = dayInfo;
    }

    /**
     * success with null entries means nothing usable was read; when the owning task has been
     * cancelled, the listener is not called at all.
     */
    public static interface ReadListener {
        public void onResult(boolean success, ArrayList<LogEntry> entries);
    }

    /**
     * Metric 2 in unit 3; the amount comes from each field in turn, so the last field wins, scaled
     * by 100 (0.25 becomes 25). Any exception gives null.
     */
    private BiometricEntry toNutritionEntry(DataPoint dp){
        if (dp != null){
            try {
                BiometricEntry entry = new BiometricEntry();
                entry.setDay(dateRange);
                entry.setSource("Google Fit");
                entry.setUnitId(3);
                entry.setMetricId(2);
                for (Field field : dp.getDataType().getFields()){
                    entry.setUnitId(3);
                    entry.setAmount(dp.getValue(field).asFloat() *100);
                }
                return entry;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Metric 1 in unit 1, with the last field's value stored unscaled; readFitData uses it for
     * nutrition summary points.
     */
    private BiometricEntry toCalorieEntry(DataPoint dp){
        if (dp != null){
            try {
                BiometricEntry entry = new BiometricEntry();
                entry.setDay(dateRange);
                entry.setSource("Google Fit");
                entry.setMetricId(1);
                for (Field field : dp.getDataType().getFields()){
                    entry.setUnitId(1);
                    entry.setAmount(dp.getValue(field).asFloat());
                }
                return entry;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }


    /**
     * The context must be an Activity; otherwise the cast throws on the calling thread before any
     * work is posted.
     */
    protected void readFitData(final AsyncTask task) {
        ((Activity)this.context).runOnUiThread(new Runnable() {
            @Override
            public void run() {

                long startTime = GoogleFitImportTask.getStartTimeMillis(dateRange);
                // The window runs from midnight of the day to the next midnight, or to now if the
                // day is today.
                long endTime = GoogleFitImportTask.getEndTimeMillis(dateRange);

                DataReadRequest readRequest;
                try {
                    DataReadRequest.Builder builder = new DataReadRequest.Builder()
                            .read(DataType.TYPE_NUTRITION)
                            .read(DataType.TYPE_NUTRITION_SUMMARY)
                            .read(DataType.TYPE_ACTIVITY_SEGMENT)
                            .setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS)
                            .setLimit(100);

                    readRequest = builder.build();

                } catch (Exception e){
                    // A request that fails to build is reported as success with no entries, not as
                    // a failure.
                    listener.onResult(true, null);
                    return;
                }

                try {
                    Task<DataReadResponse> readTask =
                            Fitness.getHistoryClient(context, GoogleSignIn.getLastSignedInAccount(context))
                                    .readData(readRequest);

                    readTask.addOnSuccessListener(new OnSuccessListener<DataReadResponse>() {

                        @Override
                        public void onSuccess(DataReadResponse response) {
                            // A cancelled owning task gets no callback from here.
                            if (task != null && task.isCancelled()){
                                return;
                            }
                            if (response.getBuckets().size() > 0){
                                for( Bucket b : response.getBuckets()){
                                    for (DataSet ds : b.getDataSets()){
                                        for (DataPoint dp : ds.getDataPoints()){
                                        }
                                    }
                                }
                            } else if (response.getDataSets().size() > 0){
                                ArrayList<LogEntry> entries = new ArrayList<>();
                                for (DataSet ds : response.getDataSets()){
                                    // Only nutrition summary and nutrition points produce entries;
                                    // activity segment points leave bde null and are skipped.
                                    DataType dt = ds.getDataType();
                                    for (DataPoint dp : ds.getDataPoints()){

                                        BiometricEntry bde = null;
                                        try {
                                            if (dt.equals(DataType.TYPE_NUTRITION_SUMMARY)){
                                                bde = toCalorieEntry(dp);
                                            } else if (dt.equals(DataType.TYPE_NUTRITION)){
                                                bde = toNutritionEntry(dp);
                                            }
                                        } catch  (Exception e){
                                            e.printStackTrace();
                                        }

                                        if ( bde != null && bde.getSource() != null) {
                                            // Drop entries that duplicate an already collected one of the same metric
                                            for (LogEntry g : entries) {
                                                // Compares absolute amounts within 0.01 for the same
                                                // metric, so amounts of 250.004 and 250.0 count as
                                                // duplicates. The cast holds because only
                                                // BiometricEntry objects are added to the list.
                                                if (bde != null && (
                                                        (((BiometricEntry)g).getMetricId() == bde.getMetricId()) &&
                                                        (Math.abs(Math.abs(bde.getAmount()) - Math.abs(g.getAmount())) <= 0.01))){
                                                        bde = null;
                                                }
                                            }

                                            if (bde != null){
                                                // Adds the start and end times; start 1000 and end
                                                // 3000 for a summary point with metric 1 give the id
                                                // "4000w1".
                                                long x = (dp.getStartTime(TimeUnit.MILLISECONDS) + dp.getEndTime(TimeUnit.MILLISECONDS));
                                                bde = (BiometricEntry)ExternalIdHelper.withExternalId(
                                                         bde,
                                                            x + (dt.equals(DataType.TYPE_NUTRITION_SUMMARY) ? "w" : "h") + bde.getMetricId(),
                                                            GoogleFitReader.this.dayInfo);
                                            }

                                            if (bde != null) {
                                                entries.add(bde);
                                            }
                                        }
                                    }
                                }
                                // Reports a non-null list here even when every point was skipped
                                // and the list is empty.
                                listener.onResult(true, entries);
                                return;
                            }
                            // Any path that produced no data-set entries ends here as success with
                            // null.
                            listener.onResult(true, null);
                        }
                    });

                    readTask.addOnFailureListener(new OnFailureListener(){
                        @Override
                        public void onFailure(Exception ex) {
                            // An asynchronous read failure reports false with no entries.
                            listener.onResult(false, null);
                        }
                    });
                } catch (Exception e){
                    // An exception thrown while setting up the client or the listeners also
                    // reports false.
                    listener.onResult(false, null);
                }
            }
        });
    }
}
