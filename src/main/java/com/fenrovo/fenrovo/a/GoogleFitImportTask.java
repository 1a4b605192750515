/*
 * Imports one day of data in the background from two sources, FitDataImporter and GoogleFitReader,
 * and merges their entries into a shared list. Each source reports through its own callback, and
 * once both have reported, the merged list goes to ImportCallback a single time as a JSON array
 * string. Static helpers give the day's time window and the Fit access options. The nested
 * FitBackfillScheduler runs one such task per day, from a start day through today, on a thread
 * pool. It gathers the successful results keyed by day and reports one JSON object, a failure or a
 * cancellation.
 */
package com.fenrovo.fenrovo.a;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.fenrovo.android.model.Day;
import com.fenrovo.fenrovo.b.LogEntry;

import com.google.android.gms.fitness.data.DataType;

import com.google.android.gms.fitness.FitnessOptions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleFitImportTask extends AsyncTask<ArrayList<LogEntry>, Void, Void> {

    static final String TAG = GoogleFitImportTask.class.getSimpleName();
    /**
     * Receives the merged result exactly once, from onPartFinished.
     */
    ImportCallback callback = null;
    private Day dateRange = null;
    /**
     * Counts the two sources still to report; reaching zero triggers the report.
     */
    private AtomicInteger pendingCount = new AtomicInteger(2);
    private ArrayList<LogEntry> entries = new ArrayList<>();
    /**
     * ANDed with each part's result, so a single failed part makes the overall result false.
     */
    private boolean success = true;
    /**
     * Stops a second report when a part finishes after the count has already been forced to zero.
     */
    private boolean reported = false;
    private Context context;
    /**
     * Passed through to both sources; the shorter constructor leaves it null.
     */
    private String dayInfo;

    public GoogleFitImportTask(Day dateRange, ImportCallback callback, Context context){
        this(dateRange, null, callback,context);
    }

    public GoogleFitImportTask(Day dateRange, String dayInfo, ImportCallback callback, Context context){
        this.callback = callback;
        this.dateRange = dateRange;
        this.context = context;
        this.dayInfo = dayInfo;
    }

    public static interface ImportCallback {
        public void onResult(boolean result, String data);
    }

    /**
     * Returns next midnight after the date, or now if that midnight is still ahead. SECOND and
     * MILLISECOND are set to 0.
     */
    public static long getEndTimeMillis(Day date){
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, date.getYear());
        // Calendar.MONTH is zero-based, so the Day month is reduced by one before it is set.
        c.set(Calendar.MONTH, date.getMonth() -1 );
        c.set(Calendar.DAY_OF_MONTH, date.getDay());
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // Adding a day rolls over the month and year boundaries, so a date of 31 December ends at
        // midnight on 1 January of the next year.
        c.add(Calendar.DAY_OF_MONTH, 1);
        // For today the next midnight is still ahead, so the window ends now; for any earlier day
        // it ends at the following midnight.
        if (Calendar.getInstance().getTimeInMillis() < c.getTimeInMillis()){
            Log.d(TAG, "using current time not end time");
            return Calendar.getInstance().getTimeInMillis();
        } else {
            return c.getTimeInMillis();
        }
    }

    /**
     * Gives midnight at the start of the date in the default time zone, which is the lower bound
     * of the window GoogleFitReader queries.
     */
    public static long getStartTimeMillis(Day date){
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, date.getYear());
        c.set(Calendar.MONTH, date.getMonth() -1 );
        c.set(Calendar.DAY_OF_MONTH, date.getDay());
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /**
     * Read access covers the types GoogleFitReader queries, among others; write access is
     * requested separately for several types, including weight and step count.
     */
    public static FitnessOptions buildFitOptions(){
        return FitnessOptions.builder()
                .addDataType(DataType.TYPE_CALORIES_EXPENDED, FitnessOptions.ACCESS_READ)
                .addDataType(DataType.TYPE_BASAL_METABOLIC_RATE, FitnessOptions.ACCESS_READ)
                .addDataType(DataType.TYPE_POWER_SAMPLE, FitnessOptions.ACCESS_READ)
                .addDataType(DataType.TYPE_CALORIES_EXPENDED, FitnessOptions.ACCESS_READ)
                .addDataType(DataType.TYPE_SPEED, FitnessOptions.ACCESS_READ)
                .addDataType(DataType.TYPE_DISTANCE_DELTA, FitnessOptions.ACCESS_READ)
                .addDataType(DataType.TYPE_NUTRITION, FitnessOptions.ACCESS_READ)
                .addDataType(DataType.TYPE_NUTRITION_SUMMARY, FitnessOptions.ACCESS_READ)
                .addDataType(DataType.TYPE_ACTIVITY_SEGMENT, FitnessOptions.ACCESS_READ)
                .addDataType(DataType.TYPE_WEIGHT, FitnessOptions.ACCESS_WRITE)
                .addDataType(DataType.TYPE_NUTRITION, FitnessOptions.ACCESS_WRITE)
                .addDataType(DataType.TYPE_NUTRITION_SUMMARY, FitnessOptions.ACCESS_WRITE)
                .addDataType(DataType.TYPE_ACTIVITY_SEGMENT, FitnessOptions.ACCESS_WRITE)
                .addDataType(DataType.TYPE_POWER_SAMPLE, FitnessOptions.ACCESS_WRITE)
                .addDataType(DataType.TYPE_SPEED, FitnessOptions.ACCESS_WRITE)
                .addDataType(DataType.TYPE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_WRITE)
                .build();
    }

    /**
     * An entry whose toJson throws is logged and left out, so the array can be shorter than the
     * list; an empty list gives an empty array.
     */
    public static JSONArray toJsonArray(List<LogEntry> list){
        JSONArray array = new JSONArray();
        for (LogEntry entry : list){
            try {
                JSONObject obj = entry.toJson();
                array.put(obj);
            } catch (JSONException exception){
                Log.e(TAG, exception.getMessage());
            }

        }
        return array;
    }

    /**
     * Synchronized because the two sources can call back on different threads; the entry callbacks
     * lock on this same object. The decrement is skipped at zero so the count never goes below
     * zero after the error path forces it there. Trace: the first call leaves 1 and reports
     * nothing, and the second reaches 0 and reports.
     */
    private synchronized void onPartFinished(boolean success){
        if (pendingCount.get() != 0){
            pendingCount.decrementAndGet();
        }
        this.success  &=success;
        if (this.pendingCount.get() == 0 && !reported){
            reported = true;
            JSONArray jsonArray = toJsonArray(entries);
            callback.onResult(this.success, jsonArray.toString());
        }
    }

    @Override
    protected Void doInBackground(ArrayList<LogEntry>... lists) {
        Log.e(TAG, "RUNNING IMPORT");
        try {
            // Both sources are started one after the other; GoogleFitReader posts its work to the
            // UI thread, so its results arrive later through the listener, not before this method
            // returns.
            new FitDataImporter(dateRange, new FitDataImporter.ImportCallback(){
                @Override
                public void onImportComplete(boolean result, ArrayList<LogEntry> entryArrayList) {
                    // A null or empty list adds nothing but still counts as a finished part.
                    if (!(entryArrayList == null || entryArrayList.size() == 0)) {
                        synchronized (GoogleFitImportTask.this) {
                            entries.addAll(entryArrayList);
                        }
                    }
                    onPartFinished(result);
                }
            }, this.context, this.dayInfo).runImport(this);

            new GoogleFitReader(dateRange, new GoogleFitReader.ReadListener(){
                @Override
                public void onResult(boolean result, ArrayList<LogEntry> entryArrayList) {
                    if (!(entryArrayList == null || entryArrayList.size() == 0)) {
                        synchronized (GoogleFitImportTask.this) {
                            entries.addAll(entryArrayList);
                        }
                    }
                    onPartFinished(result);
                }
            }, this.context, this.dayInfo).readFitData(this);
        } catch (Exception e){
            String error = "Unknown error in googlefit manager post excecute";
            if (!(e.getMessage() == null)){
                error = e.getMessage();
            }
            // Forcing the count to zero makes the next call report failure at once, with whatever
            // entries were already collected; reported then blocks any later report from a source.
            this.pendingCount.getAndSet(0);
            onPartFinished(false);
            Log.e(TAG, error);
        }

        // The result travels only through the callback, never through the AsyncTask return value.
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
    }

    /**
     * Its constructor does all the work and blocks the calling thread while it submits one task
     * per day and waits for the pool to terminate.
     */
    public static class FitBackfillScheduler {

        // Starts at 1, held by the scheduler until every day has been submitted.
        final AtomicInteger pendingCalls = new AtomicInteger(1);
        /**
         * Ensures the callback fires at most once, whichever of success, failure or cancellation
         * comes first.
         */
        final AtomicBoolean finished = new AtomicBoolean(false);
        /**
         * Written only by the constructor thread; read by cancelTasks.
         */
        final List<Future<?>> futures = new ArrayList<>();
        /**
         * Synchronized because each pool thread adds its own task.
         */
        final List<AsyncTask<ArrayList<LogEntry>, Void, Void>> tasks  = Collections.synchronizedList(new ArrayList<AsyncTask<ArrayList<LogEntry>, Void, Void>>());
        final AtomicBoolean cancelled = new AtomicBoolean(false);
        final ImportCallback callback;

        public FitBackfillScheduler(final Context context, final ImportCallback callback, Day start){
            this.callback = callback;
            final Day today = Day.today();
            Calendar curCal = Calendar.getInstance();
            // Keeps the current time of day on the start date; each pass of the loop adds one day.
            curCal.set(start.getYear(), start.getMonth() -1, start.getDay());

            LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
            final Map<String, String> results = Collections.synchronizedMap(new HashMap<String, String>());
            // A fixed pool sized to the processor count with an unbounded queue, so submit never
            // rejects a day and extra days wait in the queue.
            ThreadPoolExecutor executor = new ThreadPoolExecutor (
                    Runtime.getRuntime().availableProcessors(), Runtime.getRuntime().availableProcessors(),
                    20, TimeUnit.MINUTES, queue);

            try {
                // Starting two days before today submits three days, raising pendingCalls from 1
                // to 4 before the loop ends.
                while(true){
                    final Day day = new Day(curCal.getTimeInMillis());
                    if (day.isAfter(today)) {
                        executor.shutdown();
                        // The runnables only create and start each task, so termination means
                        // every task has been started, not that every task has finished.
                        if  (!executor.awaitTermination(20, TimeUnit.MINUTES)) {
                            Log.e("GOOGLE_FIT", "TImeout on backfill");
                            // A timeout is reported through the catch below as a failure with an
                            // empty message.
                            throw new Exception("");
                        } else {
                            notifyCancelled(callback);
                            // Releases the scheduler's own hold; if every day has already reported
                            // this reaches zero and reports here, and otherwise the last day's
                            // callback reports.
                            if (pendingCalls.decrementAndGet() == 0 && finished.compareAndSet(false, true)){
                                callback.onResult(true, toJson(results));
                            }
                        }
                        break;
                    }
                    // Incremented before submitting, so the count cannot reach zero while a day is
                    // still due to report.
                    pendingCalls.incrementAndGet();
                    futures.add(executor.submit(new Runnable() {
                        @Override
                        public void run(){
                            AsyncTask task = new GoogleFitImportTask(day, new ImportCallback(){
                                @Override
                                public void onResult(boolean success, String result) {
                                    try {
                                        // Failed days are counted too, but left out of results, so
                                        // one failed day does not fail the whole run.
                                        pendingCalls.decrementAndGet();
                                        if (success){
                                            results.put(day.toString(), result);
                                        }
                                        notifyCancelled(callback);
                                        // Two callbacks can both see zero; compareAndSet lets only
                                        // one of them report.
                                        if (pendingCalls.get() == 0 && finished.compareAndSet(false, true)){
                                            callback.onResult(true, toJson(results));
                                        }
                                    } catch (Exception e){
                                        if (finished.compareAndSet(false, true)) {
                                            callback.onResult(false, e.getMessage());
                                        }
                                    }
                                }
                            }, context);
                            // Added before execute so that cancelTasks can reach the task once it
                            // has started.
                            tasks.add(task);
                            // Passes an empty array; doInBackground ignores its arguments.
                            task.execute(new ArrayList[0]);
                        }
                    }));
                    curCal.add(Calendar.DAY_OF_MONTH,1);
                }
                return;
            } catch (Exception e) {
                if (finished.compareAndSet(false, true)){
                    callback.onResult(false, e.getMessage());
                }
            } finally {
                // Runs only when the loop left before calling shutdown; it drops any queued days
                // and interrupts running ones.
                if (!executor.isShutdown()){
                    executor.shutdownNow();
                }
            }
        }

        /**
         * Does nothing unless cancel was called; after that, any day callback cancels the
         * remaining work and reports "cancelled" instead of success.
         */
        private void notifyCancelled(ImportCallback callback) {
            if (cancelled.get() && callback != null) {
                cancelTasks();
                if (finished.compareAndSet(false, true)){
                    callback.onResult(false, "cancelled");
                }
            }
        }

        /**
         * Interrupts the pool runnables and cancels each AsyncTask, which GoogleFitReader checks
         * before handling a response. An exception is logged and the loop stops, so later items
         * may stay uncancelled.
         */
        private void cancelTasks(){
            try {
                for (Future<?> f : futures) {
                    f.cancel(true);
                }
                synchronized (tasks) {
                    for (AsyncTask<ArrayList<LogEntry>, Void, Void> t: tasks) {
                        t.cancel(true);
                    }
                }
            } catch (Exception ex){
                Log.e("GOOGLE_FIT", ex.getMessage());
            }
        }

        /**
         * Each stored string is parsed back into a JSONArray, giving one object whose keys are
         * days and whose values are arrays. The lock is needed to iterate a synchronized map, and
         * a value that does not parse throws to the caller.
         */
        String toJson(Map<String, String> results) throws JSONException {
            JSONObject obj = new JSONObject();

            synchronized (results) {
                for (String day : results.keySet()){
                    obj.put(day, new JSONArray(results.get(day)));
                }
            }
            return obj.toString();
        }

        /**
         * The flag is set first so that callbacks already in flight see it and do not report
         * success.
         */
        public void cancel(){
            this.cancelled.set(true);
            this.cancelTasks();
            this.notifyCancelled(callback);
        }
    }
}
