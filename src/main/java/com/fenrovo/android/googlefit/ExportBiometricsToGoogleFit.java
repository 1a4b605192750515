/*
 * Uploads one day's biometric diary entries to the Google Fit history store from an AsyncTask
 * worker thread, then reports overall success to a listener on the main thread. The constructor
 * keeps only Biometric entries whose source is not "Google Fit". doInBackground sorts them by
 * metric id into per-type lists, converting units on the way, and hands each list to a save loop.
 * That loop inserts one single-value data set per reading, and every reading carries the same
 * instant. Each save method and the data set builder clear the shared allInserted flag on failure,
 * and the flag becomes the task result that onPostExecute passes to the listener.
 */
package com.fenrovo.android.googlefit;

import android.os.AsyncTask;
import android.util.Log;

import com.fenrovo.android.Crondroid;
import com.fenrovo.android.model.Biometric;
import com.fenrovo.android.model.Day;
import com.fenrovo.android.model.DiaryEntry;
import com.fenrovo.android.utils.Utils;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class ExportBiometricsToGoogleFit extends AsyncTask<Void, Void, Boolean> {
    static final String TAG = ExportBiometricsToGoogleFit.class.getSimpleName();

    /**
     * Callback for the finished task. onPostExecute in this class passes null as the entry list,
     * so only the flag carries information.
     */
    public interface onExportBiometricsListener {
        public void onExportBiometrics(boolean bSuccess, ArrayList<DiaryEntry> diaryEntries);
    }

    /**
     * onPostExecute calls this without a null check, so a listener must be supplied.
     */
    onExportBiometricsListener     listener = null;

    private Day                     day = null;
    private ArrayList<DiaryEntry>   diaryEntries = null;
    private GoogleApiClient         client;
    /**
     * Starts true and is only ever set to false, by a failed insert, a thrown exception or a data
     * point that could not be added. It is never reset, so one instance reports on a single run.
     */
    private boolean                 allInserted = true;

    /**
     * Copies the qualifying entries into a new list, so later changes to the caller's list do not
     * reach the upload. A null diaryEntries throws as soon as the loop starts.
     */
    public ExportBiometricsToGoogleFit(Day day, ArrayList<DiaryEntry> diaryEntries, onExportBiometricsListener listener, GoogleApiClient apiClient){
        this.listener = listener;
        this.day = day;
        this.client = apiClient;

        this.diaryEntries = new ArrayList<>();
        for(DiaryEntry diaryEntryObj: diaryEntries){
            if (diaryEntryObj instanceof Biometric) {

                Biometric biometricDiaryObj = (Biometric) diaryEntryObj;
                // in case the diary entry is from Google Fit, we exclude it for upload.
                if (!(biometricDiaryObj.getSource() != null && biometricDiaryObj.getSource().equals("Google Fit"))) {
                    this.diaryEntries.add(biometricDiaryObj);
                }
            }
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        // Every reading of the day is sent with this one instant, one millisecond past
        // day.getTime(). For example, a day time of 1000 gives 1001 as both the start and the end
        // of each point.
        long selectTime = day.getTime() + 1;
        SimpleDateFormat format = new SimpleDateFormat("MM.dd h:mm a");
        Log.i(TAG, "Export Time: " + format.format(selectTime));

        // Weight in kilograms
        ArrayList<Float> weightsInKilos = new ArrayList<>();

        // Height in centimeters
        ArrayList<Float> heightsInCentimeters = new ArrayList<>();

        ArrayList<Float> heartRates = new ArrayList<>();

        ArrayList<Float> percentages = new ArrayList<>();



        // The cast cannot fail because the constructor admitted only Biometric entries. Metric ids
        // whose branch adds nothing to a list contribute nothing to the upload.
        for(DiaryEntry diaryEntryObj: diaryEntries){
            Biometric bioEntry = (Biometric)diaryEntryObj;
            if(bioEntry.getMetricId() == 1){ // Weight
                // Utils converts the amount to kilograms according to the entry's unit, and the
                // result is narrowed to float.
                float weight = (float) Utils.getAmountInKilograms(bioEntry);
                weightsInKilos.add(weight);
            }else if(bioEntry.getMetricId() == 2){ // Height
                float height = (float) Utils.getAmountInCM(bioEntry);
                heightsInCentimeters.add(height);
            }else if(bioEntry.getMetricId() == 3){ // Heart rate
                float heartRate = (float) bioEntry.getAmount();
                heartRates.add(heartRate);
            }else if(bioEntry.getMetricId() == 4){
            }else if(bioEntry.getMetricId() == 5){
                float amount = (float) bioEntry.getAmount();
            }else if(bioEntry.getMetricId() == 6){
                float bloodPressure = (float) bioEntry.getAmount();
                if(bioEntry.getUnitId() == 8){
                }else if(bioEntry.getUnitId() == 9){
                }
            }else if(bioEntry.getMetricId() == 7){
                if(bioEntry.getUnitId() == 11){
                }
            }else if(bioEntry.getMetricId() == 8){ // Body Fat
                // Stores the amount as a fraction, so an entry of 25 becomes 0.25.
                float percentage = (float) bioEntry.getAmount() / 100.0f;
                percentages.add(percentage);
            }
        }

        // Runs in the order weights, heights, heart rates, body fat. Each value blocks this thread
        // for up to a minute, and a failed insert is logged and recorded before the next one runs.
        saveWeightsIntoGoogleFit(weightsInKilos, selectTime);
        saveHeightsIntoGoogleFit(heightsInCentimeters,selectTime);
        saveHeartRatesIntoGoogleFit(heartRates, selectTime);
        saveBodyFatPercentagesIntoGoogleFit(percentages, selectTime);
        // False if any insert or data point failed.
        return allInserted;
    }

    /**
     * Inserts the readings one at a time in list order. An empty list sends no request.
     */
    void saveWeightsIntoGoogleFit(ArrayList<Float> weightsInKilos, long selectTime) {
        for(float weightInKg: weightsInKilos){
            saveWeightIntoGoogleFit(weightInKg, selectTime);
        }
    }

    /**
     * Builds a one-point raw weight set over the instant selectTime to selectTime, then blocks for
     * up to one minute on the history insert. A status that is not successful, or any exception,
     * only clears allInserted, so the loop goes on with the next value.
     */
    void saveWeightIntoGoogleFit(float weightKgs, long selectTime) {
        DataSet dataSet = createDataForRequest(
                DataType.TYPE_WEIGHT,
                DataSource.TYPE_RAW,
                weightKgs,
                selectTime, selectTime, TimeUnit.MILLISECONDS);
        try {
            com.google.android.gms.common.api.Status status = Fitness.HistoryApi.insertData(client, dataSet).await(1, TimeUnit.MINUTES);
            if (status.isSuccess()) {
                Log.d(TAG, "Weight=" + weightKgs + "kg inserted");
            } else {
                Log.e(TAG, "Weight=" + weightKgs + "kg insert failed");
                allInserted = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            allInserted = false;
        }
    }

    void saveHeightsIntoGoogleFit(ArrayList<Float> heights, long selectTime) {
        for(float height: heights){
            saveHeightIntoGoogleFit(height, selectTime);
        }
    }

    void saveHeightIntoGoogleFit(float heightCentimiters, long selectTime) {
        // Google Fit receives meters, so 180 cm is sent as 1.8.
        float heightMeters = heightCentimiters / 100.0f;
        DataSet dataSet = createDataForRequest(
                DataType.TYPE_HEIGHT,
                DataSource.TYPE_RAW,
                heightMeters,
                selectTime, selectTime, TimeUnit.MILLISECONDS);
        try {
            com.google.android.gms.common.api.Status status = Fitness.HistoryApi.insertData(client, dataSet).await(1, TimeUnit.MINUTES);
            if (status.isSuccess()) {
                Log.d(TAG, "Height=" + heightCentimiters + "cm inserted");
            } else {
                Log.e(TAG, "Height=" + heightCentimiters + "cm insert failed");
                allInserted = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            allInserted = false;
        }
    }

    void saveHeartRatesIntoGoogleFit(ArrayList<Float> heartRates, long selectTime) {
        for(float heartRate: heartRates){
            saveHeartRateIntoGoogleFit(heartRate, selectTime);
        }
    }

    /**
     * Sends the value unchanged as beats per minute, with the same blocking insert and failure
     * handling as the weight save.
     */
    void saveHeartRateIntoGoogleFit(float heartRate, long selectTime) {
        DataSet dataSet = createDataForRequest(
                DataType.TYPE_HEART_RATE_BPM,
                DataSource.TYPE_RAW,
                heartRate,
                selectTime, selectTime, TimeUnit.MILLISECONDS);
        try {
            com.google.android.gms.common.api.Status status = Fitness.HistoryApi.insertData(client, dataSet).await(1, TimeUnit.MINUTES);
            if (status.isSuccess()) {
                Log.d(TAG, "heartRate=" + heartRate + "bpm inserted");
            } else {
                Log.e(TAG, "heartRate=" + heartRate + "bpm insert failed");
                allInserted = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            allInserted = false;
        }
    }

    void saveDiastolicBloodPressuresIntoGoogleFit(ArrayList<Float> bloodPressures, long selectTime) {
    }

    /**
     * Unlike the other single-value savers, this one logs failures without changing allInserted.
     */
    void saveDiastolicBloodPressureIntoGoogleFit(float bloodPressure, long selectTime) {
        DataSet dataSet = createDataForRequest(
                DataType.TYPE_CALORIES_EXPENDED,
                DataSource.TYPE_RAW,
                bloodPressure,
                selectTime, selectTime, TimeUnit.MILLISECONDS);
        try {
            com.google.android.gms.common.api.Status status = Fitness.HistoryApi.insertData(client, dataSet).await(1, TimeUnit.MINUTES);
            if (status.isSuccess()) {
                Log.d(TAG, "bloodPressure=" + bloodPressure + "bpm inserted");
            } else {
                Log.e(TAG, "bloodPressure=" + bloodPressure + "bpm insert failed");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void saveBodyFatPercentagesIntoGoogleFit(ArrayList<Float> percentages, long selectTime) {
        for(float percentage: percentages){
            saveBodyFatPercentageIntoGoogleFit(percentage, selectTime);
        }
    }

    /**
     * When called from doInBackground the value is already divided by 100, so a 25 percent entry
     * is inserted as 0.25.
     */
    void saveBodyFatPercentageIntoGoogleFit(float percentage, long selectTime) {
        DataSet dataSet = createDataForRequest(
                DataType.TYPE_BODY_FAT_PERCENTAGE,
                DataSource.TYPE_RAW,
                percentage,
                selectTime, selectTime, TimeUnit.MILLISECONDS);
        try {
            com.google.android.gms.common.api.Status status = Fitness.HistoryApi.insertData(client, dataSet).await(1, TimeUnit.MINUTES);
            if (status.isSuccess()) {
                Log.d(TAG, "BodyFatPercentage=" + percentage + "% inserted");
            } else {
                Log.e(TAG, "BodyFatPercentage=" + percentage + "% insert failed");
                allInserted = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            allInserted = false;
        }
    }

    /**
     * Builds a data source owned by the app package for the given type, wraps it in a new data set
     * and gives it a single point over the given interval. The values argument picks the setter:
     * an Integer goes to setIntValues, and anything else is cast to Float. A value of another type
     * therefore throws ClassCastException here, outside the try. Every caller in this class passes
     * a float, which autoboxes to Float.
     */
    private DataSet createDataForRequest(DataType dataType, int dataSourceType,
                                         Object values, long startTime, long endTime, TimeUnit timeUnit) {

        DataSource dataSource = new DataSource.Builder()
                .setAppPackageName(Crondroid.PACKAGE_NAME)
                .setDataType(dataType)
                .setType(dataSourceType)
                .build();

        DataSet dataSet = DataSet.create(dataSource);


        DataPoint dataPoint = dataSet.createDataPoint()
                .setTimeInterval(startTime, endTime, timeUnit);
        if (values instanceof Integer){
            dataPoint = dataPoint.setIntValues((Integer)values);
        } else {
            dataPoint = dataPoint.setFloatValues((Float)values);
        }

        // An exception from add is logged and recorded as a failure, and the set is returned without the point.
        try {
            dataSet.add(dataPoint);
        }catch (Exception e){
            Log.e(TAG, "Data point could not be added", e);
            allInserted = false;
        }
        return dataSet;
    }


    /**
     * Runs on the main thread after doInBackground and passes its result, together with a null
     * entry list, to the listener.
     */
    @Override
    protected void onPostExecute(Boolean bSuccess) {
        super.onPostExecute(bSuccess);
        listener.onExportBiometrics(bSuccess, null);
    }

}
