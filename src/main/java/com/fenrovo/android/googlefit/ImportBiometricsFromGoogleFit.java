package com.fenrovo.android.googlefit;

import android.os.AsyncTask;

import com.fenrovo.android.model.Biometric;
import com.fenrovo.android.model.Day;
import com.fenrovo.android.model.DiaryEntry;
import com.fenrovo.android.model.DiaryGroup;
import com.fenrovo.android.utils.FenrovoQuery;
import com.fenrovo.android.utils.Utils;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResult;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * this class is used to import the googlefit weight and height data of the current day
 * into the fenrovo as biometric entries. Values already present in the current day
 * diary are skipped.
 */
public class ImportBiometricsFromGoogleFit extends AsyncTask<Void, Void, Void>  {

    public interface onImportBiometricsListener{
        public void onImportBiometrics(boolean success,ArrayList<DiaryEntry> bodyInfo);
    }

    static final String TAG = ImportBiometricsFromGoogleFit.class.getSimpleName();

    onImportBiometricsListener listener = null;
    private  Day day = null;
    //All the diary entries of the current day
    private  ArrayList<DiaryEntry >diaryEntries = null;

    private GoogleApiClient apiClient;

    private String dayInfo;

    public ImportBiometricsFromGoogleFit(
            Day day, onImportBiometricsListener listener,
            ArrayList<DiaryEntry> diaryEntries, GoogleApiClient apiClient, String dayInfo){
        this.listener = listener;
        this.diaryEntries = diaryEntries;
        this.day = day;
        this.apiClient = apiClient;
        this.dayInfo = dayInfo;
    }

    @Override
    protected Void doInBackground(Void... params) {

        // Reads from the start of the day up to now for today, or up to the next midnight for a
        // past day.
        long startTime = day.getTime();

        long endTime = GoogleFitManager.GetEndTimeFromDay(day);

        DataReadRequest dataRequest = new DataReadRequest.Builder()
                .read(DataType.TYPE_HEIGHT)
                .read(DataType.TYPE_WEIGHT)
                .read(DataType.TYPE_HEART_RATE_BPM)
                .setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS)
                .setLimit(100) // 100 number of data points.
                .build();

        PendingResult<DataReadResult> pendingResult = Fitness.HistoryApi.readData(apiClient, dataRequest);
        // The result arrives asynchronously. doInBackground returns straight away, so this task
        // finishes before the data is processed, and the listener runs on the callback's thread.
        pendingResult.setResultCallback(new ResultCallback<DataReadResult>() {
            @Override
            public void onResult(DataReadResult dataReadResult) {

                // The request sets no bucketing, so data comes back as data sets. Points inside
                // buckets produce no entries.
                if (dataReadResult.getBuckets().size() > 0) {

                    for (Bucket bucket : dataReadResult.getBuckets()) {
                        List<DataSet> dataSets = bucket.getDataSets();
                        for (DataSet dataSet : dataSets) {
                            for (DataPoint dp : dataSet.getDataPoints()) {
                            }
                        }
                    }
                } else if (dataReadResult.getDataSets().size() > 0) {

                    ArrayList<DiaryEntry> entries = new ArrayList<>();

                    for (DataSet dataSet : dataReadResult.getDataSets()) {
                        DataType dataType = dataSet.getDataType();
                        for (DataPoint dp : dataSet.getDataPoints()) {

                            // Only weight and height points build a biometric. Heart-rate points
                            // leave it null and are skipped.
                            Biometric biometric = null;
                            try {
                                if (dataType.equals(DataType.TYPE_WEIGHT)) { // create a weight entry.
                                    biometric = getWeightEntry(dp);
                                } else if (dataType.equals(DataType.TYPE_HEIGHT)) {
                                    biometric = getHeightEntry(dp);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            // Both builders set the source, so a null source here means the entry
                            // could not be built.
                            if (biometric != null && biometric.getSource() != null) {

                                // synchronizing
                                // google fit data with the old diary entries in the current day diary.
                                // only metric_id and amount is checked between biometirc and diaryentry.

                                // synchronizing the biometric entries which is not imported before from google fit with diaryentries.
                                for (DiaryEntry entry : diaryEntries) {
                                    // Only entries without a source are compared, meaning ones not
                                    // previously imported from Google Fit, with the same metric.
                                    // Amounts within 0.01 count as a duplicate; for example,
                                    // 70.004 against a diary 70.0 is skipped.
                                    if (
                                            (entry instanceof Biometric)
                                                    && (((Biometric)entry).getSource() == null)
                                                    && (((Biometric)entry).getMetricId() == biometric.getMetricId())
                                            ) {

                                        if (Math.abs(biometric.getAmount() - entry.getAmount()) <= 0.01) {
                                            biometric = null;
                                            break;
                                        }
                                    }
                                }

                                // synchronizing with the entries already collected in this import.
                                for (DiaryEntry entry : entries) {
                                    // Removes duplicates within this import. The cast holds
                                    // because only Biometric objects are added to entries.
                                    if (biometric != null
                                            && ((Biometric)entry).getMetricId() == biometric.getMetricId()
                                            ) {

                                        if (Math.abs(biometric.getAmount() - entry.getAmount()) <= 0.01) {
                                            biometric = null;
                                        }
                                    }
                                }

                                if(biometric != null) {
                                    //self define the time stamp based on  dp's start time and end time,
                                    //pure date time is not use anymore, because we need to distinct different groups.

                                    String externalId = dp.getStartTime(TimeUnit.MILLISECONDS) + dp.getEndTime(TimeUnit.MILLISECONDS)
                                            + ((dataType.equals(DataType.TYPE_WEIGHT))? "w" : "h") + biometric.getMetricId();

                                    biometric = (Biometric) Utils.setGoogleFitExternalId(
                                            biometric,
                                            //to ensure external id is reliable, use time + metricId.
                                            externalId,
                                            dayInfo
                                    );


                                }else{
                                    biometric = null;   //just skip it.
                                }

                                if ( biometric != null ){
                                    // When the DG_ON preference is set, the entry is placed in the
                                    // group from the DIDEVIMP preference with sub order 1.
                                    if( FenrovoQuery.getBooleanPref("DG_ON" ,false)){
                                        //we only have weight or some other metric to add, so use the default group sub order.
                                        biometric.setOrder(DiaryGroup.toOrder(FenrovoQuery.getIntPref("DIDEVIMP",0) , 1));
                                    }
                                    entries.add(biometric);
                                }

                            }

                        }
                    }

                    listener.onImportBiometrics(true, entries);
                }
            }
        });

        return null;
    }

    public void describeDataPoint(DataPoint dp, DateFormat dateFormat) {
    }

    /**
     * Return a diaryentry of biometric. If failed then return null.
     */
    private Biometric getWeightEntry(DataPoint dp) {
        if (dp == null) {
            return null;
        }

        Biometric biometricEntry = null;

        try {
            biometricEntry = new Biometric();
            biometricEntry.setDay(day);
            biometricEntry.setSource(GoogleFitManager.SOURCE_GOOGLEFIT); // the source values is google fit

            // Metric 1 is weight, stored as unit 1 (kg) or unit 2 (lb) according to the user
            // preference.
            biometricEntry.setMetricId(1); // 1 for weight.

            // Each field overwrites the amount, so the last field's value is kept. The Google Fit
            // weight value is in kilograms and is converted only for pound users.
            for (Field field : dp.getDataType().getFields()) {
                if (FenrovoQuery.getPreferredWeightUnit() == FenrovoQuery.PrefferedWeightUnit.Kilograms) {
                    biometricEntry.setUnitId(1); // kg
                    biometricEntry.setAmount(dp.getValue(field).asFloat());
                } else { // pounds user.
                    biometricEntry.setUnitId(2); // lb
                    biometricEntry.setAmount(Utils.getAmountInPounds(dp.getValue(field).asFloat()));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }

        return biometricEntry;
    }

    /**
     * Return a diaryentry of biometric. If failed then return null.
     */
    private Biometric getHeightEntry(DataPoint dp) {
        if (dp == null) {
            return null;
        }

        Biometric biometricEntry = null;
        try {
            biometricEntry = new Biometric();
            biometricEntry.setDay(day);
            biometricEntry.setSource(GoogleFitManager.SOURCE_GOOGLEFIT); // the source values is google fit
            // This is the default unit. It stays in place, with no amount set, if the data type
            // has no fields.
            biometricEntry.setUnitId(3); // cm
            biometricEntry.setMetricId(2); // 2 for height.

            for (Field field : dp.getDataType().getFields()) {
                // Preferred unit 3 is centimetres, matching unit id 3 below.
                if (FenrovoQuery.getPreferredHeightUnit() == 3) {
                    //cm
                    biometricEntry.setUnitId(3);
                    // The Google Fit height is in metres, so multiplying by 100 gives centimetres;
                    // for example, 1.75 becomes 175.
                    biometricEntry.setAmount(dp.getValue(field).asFloat() * 100);
                } else {
                    //in
                    biometricEntry.setUnitId(4);
                    // Centimetres, not metres, are passed to the inch conversion.
                    biometricEntry.setAmount(Utils.getAmountInInches(dp.getValue(field).asFloat() * 100));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }

        return biometricEntry;
    }
}
