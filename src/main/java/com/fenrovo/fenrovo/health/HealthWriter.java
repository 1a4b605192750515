/*
 * Reconciles one day of Samsung Health biometric records from the local device with a supplied
 * list of target entries. start() reads the day's stored records through SamsungHealthSync, and
 * its callback hands them to process(). process() splits stored against target entries into
 * inserts, updates and deletes, then issues them as asynchronous resolver requests whose listeners
 * only log the outcome. Blood pressure is kept out of the per-metric lists and written as one
 * systolic/diastolic record by syncBloodPressure(). Every record built here carries the startTime
 * and timeOffset computed in the constructor, and delete and update requests share one day filter
 * limited to the local device.
 */
package com.fenrovo.fenrovo.health;

import android.content.Context;
import android.util.Log;

import com.fenrovo.fenrovo.a.GoogleFitImportTask;
import com.fenrovo.fenrovo.b.BiometricEntry;
import com.fenrovo.android.model.Day;
import com.fenrovo.fenrovo.b.LogEntry;
import com.samsung.android.sdk.healthdata.HealthData;
import com.samsung.android.sdk.healthdata.HealthDataResolver;
import com.samsung.android.sdk.healthdata.HealthDataStore;
import com.samsung.android.sdk.healthdata.HealthDevice;
import com.samsung.android.sdk.healthdata.HealthDeviceManager;
import com.samsung.android.sdk.healthdata.HealthResultHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;

/**
 * Each instance holds the state of one run: entries and existing are only appended to and are
 * never cleared.
 */
class HealthWriter {
  private static final String logTag = "q";

  private Context context;
  private Day range;
  /**
   * Everything the read callback returned; only its BiometricEntry items are used.
   */
  private List<LogEntry> entries = new ArrayList<>();
  /**
   * Stored biometric entries for the day. diffEntries() removes each entry it matches, so
   * afterwards this holds only metrics that have no entry in newEntries.
   */
  private List<BiometricEntry> existing = new ArrayList<>();
  /**
   * Target values for the day, compared against existing; supplied by the caller and not modified
   * here.
   */
  private List<BiometricEntry> newEntries;

  /**
   * Staging copy used by deleteRemoved() and emptied at its end.
   */
  private List<BiometricEntry> pendingDelete = new ArrayList<>();
  /**
   * Filled by diffEntries() and drained and cleared by insertNew() and updateChanged().
   */
  private List<BiometricEntry> toInsert = new ArrayList<>();
  private List<BiometricEntry> toUpdate = new ArrayList<>();

  /**
   * Blood pressure pairs read from newEntries and, for the stored fields, from existing. A value
   * of 0 means no entry had that metric id, since both read methods reset to 0 before scanning.
   */
  private double systolic;
  private double diastolic;
  private double storedSystolic;
  private double storedDiastolic;

  /**
   * Day window used by every delete and update request; insert requests do not use it.
   */
  private HealthDataResolver.Filter filter;
  private final HealthDataStore healthStore;

  private String sourceId;

  /**
   * Written into every inserted or updated record; startTime also anchors the heart-rate end_time.
   */
  private long startTime;
  private long timeOffset;

  /**
   * Logs each insert's status or count; nothing is retried or reported back to the caller.
   */
  private final HealthResultHolder.ResultListener<HealthResultHolder.BaseResult> insertListener;
  {
    insertListener = new HealthResultHolder.ResultListener<HealthResultHolder.BaseResult>() {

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
  }

  /**
   * Same logging for update results.
   */
  private final HealthResultHolder.ResultListener<HealthResultHolder.BaseResult> updateListener;
  {
    updateListener = new HealthResultHolder.ResultListener<HealthResultHolder.BaseResult>() {

      @Override
      public void onResult(HealthResultHolder.BaseResult result) {
        int status = result.getStatus();

        if(status != HealthResultHolder.BaseResult.STATUS_SUCCESSFUL) {
          Log.e(logTag, "Error inserting: " + status);
        } else {
          Log.d(logTag, "Count of updated data: " + result.getCount());
        }
      }
    };
  }

  private final HealthResultHolder.ResultListener<HealthResultHolder.BaseResult> deleteListener
      = new HealthResultHolder.ResultListener<HealthResultHolder.BaseResult>() {

    @Override
    public void onResult(final HealthResultHolder.BaseResult result) {
      int status = result.getStatus();

      if(status != HealthResultHolder.BaseResult.STATUS_SUCCESSFUL) {
        Log.e(logTag, "Error deleting: " + status);
      } else {
        Log.d(logTag, "Count of deleted data: " + result.getCount());
      }
    }
  };

  /**
   * Stores the inputs and precomputes startTime, timeOffset and filter; no request is made until
   * start() is called.
   */
  HealthWriter(HealthDataStore store, Day range_, List<BiometricEntry> updated, Context context_, String sourceId_) {
    healthStore = store;
    range = range_;
    newEntries = updated;
    context = context_;
    sourceId = sourceId_;

    // The day bounds come from the helper methods, while startTime is taken separately and its
    // offset is applied to both filter bounds.
    long start = GoogleFitImportTask.getStartTimeMillis(range_);
    long end = HealthSyncTask.endOfDayMillis(range_);
    startTime = HealthSyncTask.currentTimeOnDay(range_);
    timeOffset = HealthSyncTask.timeZoneOffset(startTime);

    // Both bounds are shifted back by the offset of the target day. For example, an
    // offset of 3600000 ms moves each bound one hour earlier.
    filter = HealthDataResolver.Filter.and(HealthDataResolver.Filter.greaterThanEquals("start_time", start - timeOffset)
        , HealthDataResolver.Filter.lessThan("start_time", end - timeOffset));
  }

  /**
   * Targets every record of dataType from the local device whose start_time lies in the day
   * window, not one particular record.
   */
  private HealthDataResolver.DeleteRequest buildDeleteRequest(final String dataType) {
    HealthDeviceManager healthDeviceManager = new HealthDeviceManager(healthStore);
    HealthDevice localDevice = healthDeviceManager.getLocalDevice();
    List<String> localDeviceUuid = Arrays.asList(localDevice.getUuid());

    return new HealthDataResolver.DeleteRequest.Builder()
        .setDataType(dataType)
        .setSourceDevices(localDeviceUuid)
        .setFilter(filter).build();
  }

  /**
   * Heart rate records get an end_time 60000 ms after startTime and a heart_beat_count that
   * truncates the rate, so 72.6 gives heart_rate 72.6f and heart_beat_count 72.
   */
  private HealthDataResolver.InsertRequest buildHeartRateRequest(HealthData healthData, double value) {
    final String HEART_BEAT_COUNT = "heart_beat_count";

    healthData.putLong("end_time", startTime + 60000);
    healthData.putFloat("heart_rate", (float) value);

    healthData.putInt(HEART_BEAT_COUNT, (int)value);

    HealthDataResolver.InsertRequest request =
        new HealthDataResolver.InsertRequest.Builder()
            .setDataType("com.samsung.health.heart_rate")
            .build();

    request.addHealthData(healthData);

    return request;
  }

  /**
   * Writes the value as a float under key and wraps that one record in an insert request for
   * dataType.
   */
  private HealthDataResolver.InsertRequest buildInsertRequest(HealthData healthData, double value, String dataType, String key) {
    healthData.putFloat(key, (float)value);

    HealthDataResolver.InsertRequest request = new HealthDataResolver.InsertRequest.Builder()
        .setDataType(dataType)
        .build();

    request.addHealthData(healthData);

    return request;
  }

  /**
   * Rounds both values to four decimals before comparing, so 72.00001 and 72.00004 both become
   * 72.0 and count as equal, while 72.0001 and 72.0 do not.
   */
  private Boolean isSameRounded(double a, double b) {
    final double v1 = Math.round(a * 10000.0) / 10000.0;
    final double v2 = Math.round(b * 10000.0) / 10000.0;

    return v1 == v2;
  }

  /**
   * Builds one record for the metric id and inserts it; the nine ids 1, 2, 3, 6, 7, 8, 9, 10 and
   * 13 each map to a Samsung Health data type. Blood glucose alone also sets measurement_type, and
   * heart rate goes through buildHeartRateRequest() for its extra fields.
   */
  private void insertMeasurement(double value, int id) {
    HealthDeviceManager healthDeviceManager = new HealthDeviceManager(healthStore);
    HealthDevice localDevice = healthDeviceManager.getLocalDevice();

    HealthData healthData = new HealthData();
    healthData.setSourceDevice(localDevice.getUuid());
    healthData.putLong("start_time", startTime);
    healthData.putLong("time_offset", timeOffset);

    HealthDataResolver.InsertRequest insertRequest = null;

    switch (id) {
      case 2:
        insertRequest = buildInsertRequest(healthData, value, "com.samsung.health.height", "height");
        break;
      case 1:
        insertRequest = buildInsertRequest(healthData, value, "com.samsung.health.weight", "weight");
        break;
      case 7:
        insertRequest = buildInsertRequest(healthData, value, "com.samsung.health.body_temperature", "temperature");
        break;
      case 6:
        healthData.putInt("measurement_type", 90001);
        insertRequest = buildInsertRequest(healthData, value, "com.samsung.health.blood_glucose", "glucose");
        break;
      case 3:
        insertRequest = buildHeartRateRequest(healthData, value);
        break;
      case 8:
        insertRequest = buildInsertRequest(healthData, value, "com.samsung.health.body_fat", "body_fat");
        break;
      case 9:
        insertRequest = buildInsertRequest(healthData, value, "com.samsung.health.waist_circum", "waist_circum");
        break;
      case 10:
        insertRequest = buildInsertRequest(healthData, value, "com.samsung.health.total_cholesterol", "total_cholesterol");
        break;
      case 13:
        insertRequest = buildInsertRequest(healthData, value, "com.samsung.health.triglyceride", "triglyceride");
    }

    HealthDataResolver localResolver = new HealthDataResolver(healthStore, null);

    // Exceptions thrown by insert() itself are logged here; results that arrive later go to
    // insertListener.
    try {
      localResolver.insert(insertRequest).setResultListener(insertListener);
    } catch (Exception e) {
      String msg = e.toString();
      Log.d(logTag, "resolver.insert() fails for " + id + msg);
    }
  }

  /**
   * Uses the same id-to-type mapping as insertMeasurement(), but removes all of the day's
   * local-device records of that type rather than a single value.
   */
  private void deleteMeasurement(int id) {
    HealthDataResolver.DeleteRequest deleteRequest = null;

    switch(id) {
      case 2:
        deleteRequest = buildDeleteRequest("com.samsung.health.height");
        break;
      case 1:
        deleteRequest = buildDeleteRequest("com.samsung.health.weight");
        break;
      case 7:
        deleteRequest = buildDeleteRequest("com.samsung.health.body_temperature");
        break;
      case 6:
        deleteRequest = buildDeleteRequest("com.samsung.health.blood_glucose");
        break;
      case 3:
        deleteRequest = buildDeleteRequest("com.samsung.health.heart_rate");
        break;
      case 8:
        deleteRequest = buildDeleteRequest("com.samsung.health.body_fat");
        break;
      case 9:
        deleteRequest = buildDeleteRequest("com.samsung.health.waist_circum");
        break;
      case 10:
        deleteRequest = buildDeleteRequest("com.samsung.health.total_cholesterol");
        break;
      case 13:
        deleteRequest = buildDeleteRequest("com.samsung.health.triglyceride");
    }

    HealthDataResolver localResolver = new HealthDataResolver(healthStore, null);

    try {
      localResolver.delete(deleteRequest).setResultListener(deleteListener);
    } catch (Exception e) {
      String msg = e.toString();
      Log.e(logTag, "resolver.delete() fails for " + id + msg, e);
    }
  }

  /**
   * Order matters. readExistingBloodPressure() must run before diffEntries(), which removes
   * matched entries from existing and would otherwise erase the stored pressure values.
   * deleteRemoved() must follow diffEntries() so that only unmatched stored metrics are deleted.
   * The requests are asynchronous, so this sequence does not fix the order in which they complete.
   */
  private void process(boolean success) {
    if(success) {
      collectExisting();
      readNewBloodPressure();
      readExistingBloodPressure();
      diffEntries();

      deleteRemoved();
      insertNew();
      updateChanged();

      syncBloodPressure();
    }
  }

  /**
   * The update replaces the records selected by the day filter and the local device with
   * healthData, which carries the new value along with this run's start_time and time_offset.
   */
  private HealthDataResolver.UpdateRequest buildUpdateRequest(HealthData healthData, double value, String dataType, String key) {
    HealthDeviceManager healthDeviceManager = new HealthDeviceManager(healthStore);
    HealthDevice localDevice = healthDeviceManager.getLocalDevice();
    List<String> localDeviceUuid = Arrays.asList(localDevice.getUuid());

    healthData.putFloat(key, (float)value);

    return new HealthDataResolver.UpdateRequest.Builder()
        .setDataType(dataType)
        .setHealthData(healthData)
        .setSourceDevices(localDeviceUuid)
        .setFilter(filter)
        .build();
  }

  /**
   * Heart rate is updated through the same generic path as the other metrics, writing only
   * heart_rate. This differs from the insert, which also sets end_time and heart_beat_count, and
   * the blood glucose update does not set measurement_type.
   */
  private void updateMeasurement(double value, int id) {
    HealthDeviceManager healthDeviceManager = new HealthDeviceManager(healthStore);
    HealthDevice localDevice = healthDeviceManager.getLocalDevice();

    HealthData healthData = new HealthData();
    healthData.setSourceDevice(localDevice.getUuid());
    healthData.putLong("start_time", startTime);
    healthData.putLong("time_offset", timeOffset);

    HealthDataResolver.UpdateRequest updateRequest = null;

    switch (id) {
      case 2:
        updateRequest = buildUpdateRequest(healthData, value, "com.samsung.health.height", "height");
        break;
      case 1:
        updateRequest = buildUpdateRequest(healthData, value, "com.samsung.health.weight", "weight");
        break;
      case 7:
        updateRequest = buildUpdateRequest(healthData, value, "com.samsung.health.body_temperature", "temperature");
        break;
      case 6:
        updateRequest = buildUpdateRequest(healthData, value, "com.samsung.health.blood_glucose", "glucose");
        break;
      case 3:
        updateRequest = buildUpdateRequest(healthData, value, "com.samsung.health.heart_rate", "heart_rate");
        break;
      case 8:
        updateRequest = buildUpdateRequest(healthData, value, "com.samsung.health.body_fat", "body_fat");
        break;
      case 9:
        updateRequest = buildUpdateRequest(healthData, value, "com.samsung.health.waist_circum", "waist_circum");
        break;
      case 10:
        updateRequest = buildUpdateRequest(healthData, value, "com.samsung.health.total_cholesterol", "total_cholesterol");
        break;
      case 13:
        updateRequest = buildUpdateRequest(healthData, value, "com.samsung.health.triglyceride", "triglyceride");
    }

    HealthDataResolver localResolver = new HealthDataResolver(healthStore, null);

    try {
      localResolver.update(updateRequest).setResultListener(updateListener);
    } catch (Exception e) {
      Log.e(logTag, "resolver.update() fails for " + id + e.toString(), e);
    }
  }

  /**
   * Keeps only the BiometricEntry items from the read results and ignores other LogEntry kinds.
   */
  private void collectExisting() {
    for (int i = 0; i < entries.size(); i++) {
      if(entries.get(i) instanceof BiometricEntry) {
        existing.add((BiometricEntry)entries.get(i));
      }
    }
  }

  /**
   * Runs after diffEntries(), so each entry left in existing is a metric with no new value. A
   * metric that appears twice here produces two delete requests for the same type.
   */
  private void deleteRemoved() {
    pendingDelete.addAll(existing);

    for (int i = 0; i < pendingDelete.size(); i++) {
      int key = pendingDelete.get(i).getMetricId();
      // 4 and 5 are systolic and diastolic pressure, synced by syncBloodPressure()
      if(key == 4 || key == 5) continue;

      deleteMeasurement(key);
    }

    pendingDelete.clear();
  }

  /**
   * Removes the day's local-device blood pressure records; reached when both new pressure values
   * are 0 while a stored value exists.
   */
  private void deleteBloodPressure() {
    final String dataType = "com.samsung.health.blood_pressure";

    HealthDeviceManager healthDeviceManager = new HealthDeviceManager(healthStore);
    HealthDevice localDevice = healthDeviceManager.getLocalDevice();
    List<String> localDeviceUuid = Arrays.asList(localDevice.getUuid());

    HealthDataResolver.DeleteRequest request = new HealthDataResolver.DeleteRequest.Builder()
        .setDataType(dataType)
        .setSourceDevices(localDeviceUuid)
        .setFilter(filter).build();

    HealthDataResolver localResolver = new HealthDataResolver(healthStore, null);

    try {
      localResolver.delete(request).setResultListener(deleteListener);
    } catch (Exception e) {
      String msg = e.toString();
      Log.e(logTag, "resolver.delete() fails for Blood Pressure " + msg, e);
    }
  }

  /**
   * Examples: stored 0/0 and new 120/80 inserts; stored 120/80 and new 0/0 deletes; stored 120/80
   * and new 125/80 updates; an identical pair does nothing. A partial pair such as new 120/0
   * against stored 0/0 is inserted with diastolic 0. The comparison is exact, not rounded.
   */
  private void syncBloodPressure() {
    if(systolic == storedSystolic && diastolic == storedDiastolic) return;

    if(storedSystolic == 0 && storedDiastolic == 0) {
      insertBloodPressure();
    } else if(systolic == 0 && diastolic == 0) {
      deleteBloodPressure();
    } else {
      updateBloodPressure();
    }
  }

  /**
   * Sends one insert per new metric, skipping the pressure ids because syncBloodPressure() writes
   * them.
   */
  private void insertNew() {
    for (int i = 0; i < toInsert.size(); i++) {
      int key = toInsert.get(i).getMetricId();
      if(key == 4 || key == 5) continue;

      insertMeasurement(toInsert.get(i).getAmount(), key);
    }

    toInsert.clear();
  }

  /**
   * Writes systolic and diastolic together as one record, with mean fixed at 0.
   */
  private void insertBloodPressure() {
    HealthDeviceManager healthDeviceManager = new HealthDeviceManager(healthStore);
    HealthDevice localDevice = healthDeviceManager.getLocalDevice();

    HealthData healthData = new HealthData();
    healthData.setSourceDevice(localDevice.getUuid());
    healthData.putLong("start_time", startTime);
    healthData.putLong("time_offset", timeOffset);

    healthData.putFloat("systolic", (float)systolic);
    healthData.putFloat("diastolic", (float)diastolic);
    healthData.putFloat("mean", (float)0);

    HealthDataResolver.InsertRequest insertRequest = new HealthDataResolver.InsertRequest.Builder()
        .setDataType("com.samsung.health.blood_pressure")
        .build();

    insertRequest.addHealthData(healthData);

    HealthDataResolver localResolver = new HealthDataResolver(healthStore, null);

    try {
      localResolver.insert(insertRequest).setResultListener(insertListener);
    } catch (Exception e) {
      String msg = e.toString();
      Log.d(logTag, "resolver.insert() fails." + msg);
    }
  }

  // Matched entries are removed from existing, so what remains there gets deleted afterwards.
  private void diffEntries() {
    BiometricEntry item;
    
    // For each target entry, scans every stored entry with the same metric id.
    for (int i = 0; i < newEntries.size(); i++) {
      item = newEntries.get(i);
      boolean found = false;
      final ListIterator<BiometricEntry> iter = existing.listIterator();

      while(iter.hasNext()) {

        final BiometricEntry p = iter.next();

        // Only the first stored match decides the outcome. If it differs after rounding, the entry
        // is queued for update, but a later match with a different amount adds nothing because
        // found is already true. Every matching stored entry is still removed.
        if(item.getMetricId() == p.getMetricId()) {
          if(!isSameRounded(item.getAmount(), p.getAmount())) {
            if(!found) {
              toUpdate.add(item);
            }
          }

          iter.remove();
          found = true;
        }
      }

      // No stored entry with this id remained. If newEntries holds the same id twice, the first
      // occurrence consumes every stored match, so the second is queued as an insert.
      if(!found) {
        toInsert.add(item);
      }
    }
  }

  /**
   * When several entries share a pressure id, the last one wins.
   */
  private void readNewBloodPressure() {
    systolic = 0;
    diastolic = 0;

    for (int i = 0; i < newEntries.size(); i++) {
      final int key = newEntries.get(i).getMetricId();

      if(key == 4) systolic = newEntries.get(i).getAmount();
      if(key == 5) diastolic = newEntries.get(i).getAmount();
    }
  }

  /**
   * Must run before diffEntries() removes matched entries from existing; as with the new values,
   * the last stored value per id wins.
   */
  private void readExistingBloodPressure() {
    storedSystolic = 0;
    storedDiastolic = 0;

    for (int i = 0; i < existing.size(); i++) {
      final int key = existing.get(i).getMetricId();

      if(key == 4) storedSystolic = existing.get(i).getAmount();
      if(key == 5) storedDiastolic = existing.get(i).getAmount();
    }
  }

  /**
   * Sends one update per changed metric, skipping the pressure ids handled by syncBloodPressure().
   */
  private void updateChanged() {
    for (int i = 0; i < toUpdate.size(); i++) {
      int key = toUpdate.get(i).getMetricId();
      if(key == 4 || key == 5) continue;

      updateMeasurement(toUpdate.get(i).getAmount(), key);
    }

    toUpdate.clear();
  }

  /**
   * Replaces the day's local-device blood pressure records with the new pair, again with mean
   * fixed at 0.
   */
  private void updateBloodPressure() {
    HealthDeviceManager healthDeviceManager = new HealthDeviceManager(healthStore);
    HealthDevice localDevice = healthDeviceManager.getLocalDevice();
    List<String> localDeviceUuid = Arrays.asList(localDevice.getUuid());

    HealthData healthData = new HealthData();
    healthData.setSourceDevice(localDevice.getUuid());
    healthData.putLong("start_time", startTime);
    healthData.putLong("time_offset", timeOffset);

    healthData.putFloat("systolic", (float)systolic);
    healthData.putFloat("diastolic", (float)diastolic);
    healthData.putFloat("mean", (float)0);

    HealthDataResolver.UpdateRequest updateRequest = new HealthDataResolver.UpdateRequest.Builder()
        .setDataType("com.samsung.health.blood_pressure")
        .setHealthData(healthData)
        .setSourceDevices(localDeviceUuid)
        .setFilter(filter)
        .build();

    HealthDataResolver localResolver = new HealthDataResolver(healthStore, null);

    try {
      localResolver.update(updateRequest).setResultListener(updateListener);
    } catch (Exception e) {
      String msg = e.toString();
      Log.e(logTag, "resolver.insert() fails." + msg, e);
    }
  }

  /**
   * The read's success flag is passed to process(), so a failed read writes nothing. If the
   * read succeeds but returns nothing, existing stays empty and every updated entry is inserted. An
   * exception thrown here also leads to process(false), which writes nothing.
   */
  void start() {
    try {
      // start() only triggers the read; every write request is issued from this callback.
      SamsungHealthSync healthSyncReader = new SamsungHealthSync(
          range,
          "0",
          healthStore,
          new SamsungHealthSync.ReadCallback() {
            @Override
            public void onReadComplete(boolean success, ArrayList<LogEntry> entries) {
              if(entries != null && entries.size() != 0) {
                HealthWriter.this.entries.addAll(entries);
              }
              process(success);
            }
          },
          context,
          sourceId,
          true);

      healthSyncReader.readAllTypes();
    } catch (Exception e) {
      String msg = e.getMessage();
      Log.e(logTag, msg, e);

      process(false);
    }
  }
}
