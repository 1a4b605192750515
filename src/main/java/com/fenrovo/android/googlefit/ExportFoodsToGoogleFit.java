/*
 * Uploads one day's food diary to Google Fit as a single nutrition reading. The constructor keeps
 * every Serving entry and applies no source filter. doInBackground sums three nutrient amounts and
 * the calories across all servings and passes the totals to saveNutrition. saveNutrition builds
 * one data point stamped one millisecond after the day's time and blocks on the history insert.
 * The insert's success becomes the task result, which onPostExecute hands to the listener.
 */
package com.fenrovo.android.googlefit;

import android.os.AsyncTask;
import android.util.Log;

import com.fenrovo.android.Crondroid;
import com.fenrovo.android.model.Day;
import com.fenrovo.android.model.DiaryEntry;
import com.fenrovo.android.model.Serving;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class ExportFoodsToGoogleFit extends AsyncTask<Void, Void, Boolean> {
    static final String TAG = ExportFoodsToGoogleFit.class.getSimpleName();

    public interface onExportFoodsListener {
        public void onExportFoods(boolean bSuccess, ArrayList<DiaryEntry> diaryEntries);
    }

    onExportFoodsListener           listener = null;

    private Day                     day = null;
    private ArrayList<DiaryEntry>   diaryEntries = null;
    private GoogleApiClient apiClient;

    /**
     * Copies only Serving entries into a new list, so later changes to the caller's list do not
     * reach the upload. A null diaryEntries throws when the loop starts.
     */
    public ExportFoodsToGoogleFit(Day day, ArrayList<DiaryEntry> diaryEntries, onExportFoodsListener listener, GoogleApiClient apiClient){
        this.listener = listener;
        this.day = day;

        this.diaryEntries = new ArrayList<>();
        for(DiaryEntry diaryEntryObj: diaryEntries){
            if(diaryEntryObj instanceof Serving){
                Serving food = (Serving)diaryEntryObj;
                this.diaryEntries.add(food);
            }
        }
        this.apiClient = apiClient;
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        long selectTime = day.getTime() + 1;
        SimpleDateFormat format = new SimpleDateFormat("MM.dd h:mm a");
        Log.i(TAG, "Export Time: " + format.format(selectTime));

        // The totals start at zero, so an empty list still produces one reading with every
        // nutrient and the calories at zero.
        double protein = 0;
        double carbs = 0;
        double fat = 0;
        double calories = 0;
        for(DiaryEntry diaryEntryObj: diaryEntries){
            Serving food = (Serving)diaryEntryObj;
            // Each total adds that nutrient id's amount from every serving. For example, servings
            // holding 10 and 5 under id 203 give protein 15.
            carbs += food.getNutrientAmount(205);
            protein += food.getNutrientAmount(203);
            fat += food.getNutrientAmount(204);
            calories += food.getCalories();
        }
        // The task reports the boolean from saveNutrition.
        return saveNutrition(selectTime, protein, carbs, fat, calories);
    }

    /**
     * Builds one raw nutrition point that carries a fixed food item name, meal type 0 and the four
     * totals, each narrowed from double to float. It then blocks for up to one minute on the
     * history insert.
     */
    public boolean saveNutrition(long selectTime, double protein, double carbs, double fat, double calories) {

        DataSource nutritionSource = new DataSource.Builder()
                .setAppPackageName(Crondroid.PACKAGE_NAME)
                .setDataType(DataType.TYPE_NUTRITION)
                .setType(DataSource.TYPE_RAW)
                .build();

        DataSet dataSet = DataSet.create(nutritionSource);
        DataPoint dataPoint = DataPoint.create(nutritionSource);


        // The point holds a single timestamp rather than an interval, so the whole day's intake
        // lands at one instant.
        dataPoint.setTimestamp(selectTime, TimeUnit.MILLISECONDS);
        dataPoint.getValue(Field.FIELD_FOOD_ITEM).setString("Fenrovo Food");
        dataPoint.getValue(Field.FIELD_MEAL_TYPE).setInt(0);

        dataPoint.getValue(Field.FIELD_NUTRIENTS).setKeyValue(Field.NUTRIENT_CALORIES, (float)calories);
        dataPoint.getValue(Field.FIELD_NUTRIENTS).setKeyValue(Field.NUTRIENT_PROTEIN, (float)protein);
        dataPoint.getValue(Field.FIELD_NUTRIENTS).setKeyValue(Field.NUTRIENT_TOTAL_CARBS, (float)carbs);
        dataPoint.getValue(Field.FIELD_NUTRIENTS).setKeyValue(Field.NUTRIENT_TOTAL_FAT, (float)fat);
        dataSet.add(dataPoint);
        // Returns the insert status. If an exception is thrown it is printed, and the method falls
        // through to return false.
        try {
            com.google.android.gms.common.api.Status status = Fitness.HistoryApi.insertData(this.apiClient, dataSet).await(1, TimeUnit.MINUTES);
            if (status.isSuccess()) {
                Log.d(TAG, "Fenrovo Food inserted");
            } else {
                Log.d(TAG, "Fenrovo Food inserted failed");
            }
            return status.isSuccess();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Runs on the main thread and passes the result, with a null entry list, to the listener,
     * which must not be null.
     */
    @Override
    protected void onPostExecute(Boolean bSuccess) {
        super.onPostExecute(bSuccess);
        listener.onExportFoods(bSuccess, null);
    }

}
