/*
 * Replaces one day's water and caffeine intake records from the local device with the amounts in a
 * list of JSON entries. deleteAll() issues one day-wide delete per entry on the UI thread. pending
 * counts those deletes down as each reports back or throws. When it reaches 0, insertAll() writes
 * every entry again using the time fields computed in the constructor, so the inserts land only
 * after the day's earlier local-device records of those types are gone.
 */
package com.fenrovo.fenrovo.health;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.fenrovo.fenrovo.a.GoogleFitImportTask;
import com.fenrovo.android.model.Day;
import com.samsung.android.sdk.healthdata.HealthData;
import com.samsung.android.sdk.healthdata.HealthDataResolver;
import com.samsung.android.sdk.healthdata.HealthDataStore;
import com.samsung.android.sdk.healthdata.HealthDevice;
import com.samsung.android.sdk.healthdata.HealthDeviceManager;
import com.samsung.android.sdk.healthdata.HealthResultHolder;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

class IntakeWriter {
  private static final String logTag = "r";
  private Context context;
  /**
   * Each object must hold an Integer under id and a Double under amount, as the casts in
   * deleteAll() and insertAll() require.
   */
  private List<JSONObject> entries;
  /**
   * Deletes still outstanding. It starts at the entry count, so an empty list never reaches
   * insertAll() through the delete path.
   */
  private int pending;

  /**
   * Day window shared by every delete request.
   */
  private HealthDataResolver.Filter filter;
  private final HealthDataStore healthStore;

  private long startTime;
  private long timeOffset;

  private final HealthResultHolder.ResultListener<HealthResultHolder.BaseResult> insertListener
      = new HealthResultHolder.ResultListener<HealthResultHolder.BaseResult>() {

        @Override
        public void onResult(HealthResultHolder.BaseResult result) {
          int status = result.getStatus();
          if(status != HealthResultHolder.BaseResult.STATUS_SUCCESSFUL) {
            Log.e(logTag, "Error inserting: " + status);
          } else {
            Log.d(logTag, "Count of inserted data: " + result.getCount());
          }
        }
      };

    // Inserts start once every delete request has reported back.
    private final HealthResultHolder.ResultListener<HealthResultHolder.BaseResult> deleteListener
      = new HealthResultHolder.ResultListener<HealthResultHolder.BaseResult>() {

      @Override
      public void onResult(final HealthResultHolder.BaseResult result) {
        // Decrements before the status is checked, so a failed delete still counts toward starting
        // the inserts. A delete that throws before its listener is set is counted where it is
        // caught instead.
        pending--;
        if(pending == 0) insertAll();

        int status = result.getStatus();
        if(status != HealthResultHolder.BaseResult.STATUS_SUCCESSFUL) {
          Log.e(logTag, "Error deleting: " + status);
        } else {
          Log.d(logTag, "Count of deleted data: " + result.getCount());
        }
      }
    };

  IntakeWriter(HealthDataStore store, Day range, Context context_, List<JSONObject> entries_) {
    healthStore = store;
    context = context_;
    entries = entries_;
    pending = entries_.size();

    long start = GoogleFitImportTask.getStartTimeMillis(range);
    long end = HealthSyncTask.endOfDayMillis(range);

    startTime = HealthSyncTask.currentTimeOnDay(range);
    timeOffset = HealthSyncTask.timeZoneOffset(startTime);

    filter = HealthDataResolver.Filter.and(HealthDataResolver.Filter.greaterThanEquals("start_time", start - timeOffset)
        , HealthDataResolver.Filter.lessThan("start_time", end - timeOffset));
  }

  private HealthDataResolver.DeleteRequest buildDeleteRequest(String dataType) {
    HealthDeviceManager healthDeviceManager = new HealthDeviceManager(healthStore);
    HealthDevice localDevice = healthDeviceManager.getLocalDevice();
    List<String> localDeviceUuid = Arrays.asList(localDevice.getUuid());

    return new HealthDataResolver.DeleteRequest.Builder()
        .setDataType(dataType)
        .setSourceDevices(localDeviceUuid)
        .setFilter(filter).build();
  }

  /**
   * unit is written under unitKey beside the amount; each intake type passes its own fixed value.
   */
  private HealthDataResolver.InsertRequest buildInsertRequest(HealthData healthData, double value, float unit, String dataType, String key, String unitKey) {
    healthData.putFloat(key, (float)value);
    healthData.putFloat(unitKey, unit);

    HealthDataResolver.InsertRequest request = new HealthDataResolver.InsertRequest.Builder()
        .setDataType(dataType)
        .build();

    request.addHealthData(healthData);

    return request;
  }

  /**
   * Only ids 255 and 262 map to a data type here, for water and caffeine intake respectively.
   */
  private void insertIntake(double value, int id) {
    Log.d(logTag, "inserting: " + id);
    HealthDeviceManager healthDeviceManager = new HealthDeviceManager(healthStore);
    HealthDevice localDevice = healthDeviceManager.getLocalDevice();

    HealthData healthData = new HealthData();
    healthData.setSourceDevice(localDevice.getUuid());
    healthData.putLong("start_time", startTime);
    healthData.putLong("time_offset", timeOffset);

    HealthDataResolver.InsertRequest insertRequest = null;

    switch (id) {
      case 255:
        insertRequest = buildInsertRequest(healthData, value, 250, "com.samsung.health.water_intake", "amount", "unit_amount");
        break;
      case 262:
        insertRequest = buildInsertRequest(healthData, value, 80, "com.samsung.health.caffeine_intake", "amount", "unit_amount");
    }

    HealthDataResolver localResolver = new HealthDataResolver(healthStore, null);

    try {
      localResolver.insert(insertRequest).setResultListener(insertListener);
    } catch (Exception e) {
      Log.e(logTag, "resolver.insert() fails for nutrientId: " + id + e.toString(), e);
    }
  }

  /**
   * Deletes every record of the type for the day from the local device, so two entries with the
   * same id send two deletes for one type and each still counts down pending.
   */
  private void deleteIntake(int id) {
    Log.d(logTag, "deleting: " + id);
    HealthDataResolver.DeleteRequest deleteRequest = null;

    switch(id) {
      case 255:
        deleteRequest = buildDeleteRequest("com.samsung.health.water_intake");
        break;
      case 262:
        deleteRequest = buildDeleteRequest("com.samsung.health.caffeine_intake");
    }

    HealthDataResolver localResolver = new HealthDataResolver(healthStore, null);

    try {
      localResolver.delete(deleteRequest).setResultListener(deleteListener);
    } catch (Exception e) {
      Log.e(logTag, "resolver.delete() fails for " + id + e.toString(), e);
      pending--;
      if(pending == 0) insertAll();
    }
  }

  /**
   * context must be an Activity, because the loop runs through its runOnUiThread().
   */
  void deleteAll() {
    ((Activity)context).runOnUiThread(() -> {
      for (int i = 0; i < entries.size(); i++) {
        deleteIntake((Integer)entries.get(i).opt("id"));
      }
    });
  }

  /**
   * Reached once from the delete countdown. If it is called directly instead, no deletes precede
   * the inserts.
   */
  void insertAll() {
    for (int i = 0; i < entries.size(); i++) {
      insertIntake((Double) entries.get(i).opt("amount"), (Integer)entries.get(i).opt("id"));
    }
  }
}
