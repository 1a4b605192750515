/*
 * Reads one day of Samsung Health records and turns them into the app's log entries, which it
 * returns in one batch through a callback. readAllTypes starts one read per type in
 * HealthSyncTask.ALL_TYPES. readDataType sends each result to a listener or to
 * readSimpleMeasurement, and these convert records into ExerciseEntry or BiometricEntry objects
 * appended to the shared entries list. Every handler increments responseCount and calls
 * finishIfComplete from a finally block, so a round ends once every type has answered, including
 * reads that failed to start. At that point the exercise calories are subtracted from the active
 * energy entry, the callback receives the list, and the counters and list are reset for the next
 * round.
 */
package com.fenrovo.fenrovo.health;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.fenrovo.fenrovo.a.GoogleFitImportTask;
import com.fenrovo.fenrovo.b.BiometricEntry;
import com.fenrovo.android.model.Day;
import com.fenrovo.fenrovo.b.ExerciseEntry;
import com.fenrovo.fenrovo.b.LogEntry;
import com.samsung.android.sdk.healthdata.HealthData;
import com.samsung.android.sdk.healthdata.HealthDataResolver;
import com.samsung.android.sdk.healthdata.HealthDataResolver.Filter;
import com.samsung.android.sdk.healthdata.HealthDataResolver.ReadRequest;
import com.samsung.android.sdk.healthdata.HealthDataResolver.ReadResult;
import com.samsung.android.sdk.healthdata.HealthDataStore;
import com.samsung.android.sdk.healthdata.HealthResultHolder;
import com.samsung.android.sdk.healthdata.HealthResultHolder.ResultListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

class SamsungHealthSync {
	private static final String TAG = "s";

	/**
	 * Maps Samsung Health exercise_type codes to display names for exerciseListener. Code 0 is not
	 * listed because it marks a custom exercise, which is named from its own record instead. Most
	 * names end in a space, and applyExerciseName keeps it.
	 */
	final static Map<Integer, String> exerciseNames = new HashMap<Integer, String>() {{
		put(1001, "Walking ");
		put(1002, "Running ");
		put(2001, "Baseball, general ");
		put(2002, "Softball, general ");
		put(2003, "Cricket ");
		put(3001, "Golf, general ");
		put(3002, "Billiards ");
		put(3003, "Bowling, alley ");
		put(4001, "Hockey ");
		put(4002, "Rugby, touch, non-competitive ");
		put(4003, "Basketball, general ");
		put(4004, "Football, general ");
		put(4005, "Handball, general ");
		put(4006, "Soccer, general, touch ");
		put(5001, "Volleyball, general, 6~9 member team, non-competitive ");
		put(5002, "Beach volleyball ");
		put(6001, "Squash, general ");
		put(6002, "Tennis, general ");
		put(6003, "Badminton, competitive ");
		put(6004, "Table tennis ");
		put(6005, "Racquetball, general ");
		put(7001, "T'ai chi, general ");
		put(7002, "Boxing, in ring ");
		put(7003, "Martial arts, moderate pace (Judo, Jujitsu, Karate, Taekwondo) ");
		put(8001, "Ballet, general, rehearsal or class ");
		put(8002, "Dancing, general (Fork, Irish step, Polka) ");
		put(8003, "Ballroom dancing, fast ");
		put(9001, "Pilates ");
		put(9002, "Yoga ");
		put(10001, "Stretching ");
		put(10002, "Jump rope, moderate pace (100~120 skips/min), 2 foot skip ");
		put(10003, "Hula-hooping ");
		put(10004, "Push-ups (Press-ups) ");
		put(10005, "Pull-ups (Chin-up) ");
		put(10006, "Sit-ups ");
		put(10007, "Circuit training, moderate effort ");
		put(10008, "Mountain climbers ");
		put(10009, "Jumping Jacks ");
		put(10010, "Burpee ");
		put(10011, "Bench press ");
		put(10012, "Squats ");
		put(10013, "Lunges ");
		put(10014, "Leg presses ");
		put(10015, "Leg extensions ");
		put(10016, "Leg curls ");
		put(10017, "Back extensions ");
		put(10018, "Lat pull-downs ");
		put(10019, "Deadlifts ");
		put(10020, "Shoulder presses ");
		put(10021, "Front raises ");
		put(10022, "Lateral raises ");
		put(10023, "Crunches ");
		put(10024, "Leg raises ");
		put(10025, "Plank ");
		put(10026, "Arm curls ");
		put(10027, "Arm extensions ");
		put(11001, "Inline skating, moderate pace ");
		put(11002, "Hang gliding ");
		put(11003, "Pistol shooting ");
		put(11004, "Archery, non-hunting ");
		put(11005, "Horseback riding, general ");
		put(11007, "Cycling ");
		put(11008, "Flying disc, general, playing ");
		put(11009, "Roller skating ");
		put(12001, "Aerobics, general ");
		put(13001, "Hiking ");
		put(13002, "Rock climbing, low to moderate difficulty ");
		put(13003, "Backpacking ");
		put(13004, "Mountain biking, general ");
		put(13005, "Orienteering ");
		put(14001, "Swimming, general, leisurely, not lap swimming ");
		put(14002, "Aquarobics ");
		put(14003, "Canoeing, general, for pleasure ");
		put(14004, "Sailing, leisure, ocean sailing ");
		put(14005, "Scuba diving, general ");
		put(14006, "Snorkeling ");
		put(14007, "Kayaking, moderate effort ");
		put(14008, "Kitesurfing ");
		put(14009, "Rafting ");
		put(14010, "Rowing machine, general, for pleasure ");
		put(14011, "Windsurfing, general ");
		put(14012, "Yachting, leisure ");
		put(14013, "Water skiing ");
		put(15001, "Step machine ");
		put(15002, "Weight machine ");
		put(15003, "Exercise bike, Moderate to vigorous effort (90-100 watts) ");
		put(15004, "Rowing machine ");
		put(15005, "Treadmill, combination of jogging and walking ");
		put(15006, "Elliptical trainer, moderate effort ");
		put(16001, "Cross-country skiing, general, moderate speed (4.0~4.9 mph) ");
		put(16002, "Skiing, general, downhill, moderate effort ");
		put(16003, "Ice dancing ");
		put(16004, "Ice skating, general");
		put(16006, "Ice hockey, general ");
		put(16007, "Snowboarding, general, moderate effort ");
		put(16008, "Alpine skiing, general, moderate effort ");
		put(16009, "Snowshoeing, moderate effort");
	}};

	private Context context;
	private ReadCallback callback;
	private Day day;
	private String userId;
	private HealthDataStore healthStore;

	/**
	 * When true, only records whose pkg_name is this app's own package are accepted; when false,
	 * only records from other packages are accepted (see matchesPackage).
	 */
	private boolean ownPackageOnly;

	/**
	 * Collects entries from all handlers for the current round; finishIfComplete hands it to the
	 * callback and then clears it.
	 */
	private ArrayList<LogEntry> entries = new ArrayList<>();
	/**
	 * Counts the handlers that have finished in the current round. finishIfComplete compares it
	 * with expectedResponses, which is set once, when the object is built, to one per element of
	 * HealthSyncTask.ALL_TYPES.
	 */
	private int responseCount = 0;
	private int expectedResponses = HealthSyncTask.ALL_TYPES.size();

    /**
     * Sum of the calorie values over the day's exercise records, filled in by exerciseListener and
     * zeroed at the end of each round.
     */
    private float activeCalories;

    /**
     * Active energy entry and its raw active_calorie value, completed in finishIfComplete once all
     * results are in.
     */
    private ExerciseEntry activeEnergyEntry;
    private float activeEnergyBurned;
	
	/**
	 * Receives the round's entries from finishIfComplete, which is the only caller here and always
	 * passes success as true.
	 */
	public interface ReadCallback {
		void onReadComplete(boolean success, ArrayList<LogEntry> entries);
	}	
	
	/**
	 * userId must hold a decimal integer, because every handler parses it with Integer.parseInt
	 * for each entry it builds. day supplies both each entry's day and the time window read in
	 * readAllTypes.
	 */
	SamsungHealthSync(Day day, String userId, HealthDataStore healthStore, ReadCallback callback, Context context, String appTag, boolean ownPackageOnly) {
		this.callback = callback;
		this.day = day;
		this.userId = userId;
		this.context = context;
		this.healthStore = healthStore;

		this.ownPackageOnly = ownPackageOnly;
	}

    /**
     * Appends the source in parentheses; for example, code 16004 gives "Ice skating, general
     * (Samsung Health)".
     */
    private void applyExerciseName(ExerciseEntry entry, String name) {
        entry.setName(String.format("%s (%s)", name, "Samsung Health"));
    }

	/**
	 * Builds one ExerciseEntry per exercise record, using the record's datauuid as external id so
	 * each session maps to its own entry; no package filter is applied here.
	 */
	private final ResultListener<ReadResult> exerciseListener = readResult -> {
		responseCount++;
		float totalCaloriesBurned = 0;

		try {
			for (HealthData data : readResult) {
				ExerciseEntry exerciseEntry = new ExerciseEntry();
				exerciseEntry.setSource("Samsung Health");
				exerciseEntry.setDay(day);
				exerciseEntry.setUserId(Integer.parseInt(userId));
				exerciseEntry.setExternalId(data.getString("datauuid"));
				// Code 0 marks a user-defined exercise, whose name is read from
				// exercise_custom_type; any other code is looked up in exerciseNames.
				int exerciseId = data.getInt("exercise_type");
				applyExerciseName(exerciseEntry, exerciseId == 0 ? data.getString("exercise_custom_type") : exerciseNames.get(exerciseId));

				// Duration is measured in milliseconds
				exerciseEntry.setMinutes(data.getLong("duration") / 1000 / 60);

				// Calories burned are stored negative on the entry, while totalCaloriesBurned sums
				// the positive values for the active energy adjustment. The minutes set just above
				// use integer division, so 150,000 ms becomes 2.
				exerciseEntry.setCalories(-data.getFloat("calorie"));
				totalCaloriesBurned += data.getFloat("calorie");
                entries.add(exerciseEntry);
			}
		} finally {
			// Closing and counting sit in finally, so an exception on one record still completes
			// this type's response; activeCalories then holds the sum reached up to that record.
			readResult.close();
            // Set before finishIfComplete, which subtracts it from the active energy entry.
            activeCalories = totalCaloriesBurned;
			finishIfComplete();
		}
	};

    /**
     * Handles the calories_burned read, which is filtered on day_time, and keeps only the first
     * record because of the break. Its external id comes from activeEnergyKey, so repeated syncs
     * for the same user and day produce the same id.
     */
    private final ResultListener<ReadResult> calorieListener = readResult -> {
        responseCount++;
        try {
            for (HealthData data : readResult) {
                ExerciseEntry entry = new ExerciseEntry();
                entry.setSource("Samsung Health");
                entry.setDay(day);
                entry.setUserId(Integer.parseInt(userId));
                entry.setExternalId(activeEnergyKey());
                applyExerciseName(entry, "Active Energy");
                // finishIfComplete subtracts the exercise calories logged, so the entry holds only
                // the rest, stored negative like the exercise entries. Example: active_calorie 500
                // and 200 from exercises gives -300.
                activeEnergyBurned = data.getFloat("active_calorie");
                // The entry is kept so finishIfComplete can set its calories once the exercise
                // total is known, because the exercise read may answer after this one.
                activeEnergyEntry = entry;
                entries.add(entry);
                break;
            }
        } finally {
            readResult.close();
            finishIfComplete();
        }
    };


	/**
	 * Keeps only the last record, in result order, that passes matchesPackage, and logs it as a
	 * single heart-rate entry for the day.
	 */
	private final ResultListener<ReadResult> heartRateListener = readResult -> {
		responseCount++;

		try {
		    HealthData data = null;
		    boolean isEmpty = true;

			for (HealthData item : readResult) {
                if (!matchesPackage(item.getString("pkg_name"))) {
                    continue;
                }
                isEmpty = false;
                data = item;
            }

            // The early return still runs the finally block, so the response is counted even when
            // nothing is logged.
            if (isEmpty || !matchesPackage(data.getString("pkg_name"))) {
                // No reading from an accepted source
                return;
            }

			BiometricEntry biometricEntry = new BiometricEntry();
			biometricEntry.setDay(day);
			biometricEntry.setUserId(Integer.parseInt(userId));
			// The id from heartRateKey depends only on the user and the day, so each day has at
			// most one heart-rate entry id.
			biometricEntry.setExternalId(heartRateKey());
			biometricEntry.setSource("Samsung Health");
			biometricEntry.setUnitId(5); // bpm
			biometricEntry.setMetricId(3); // currentHeartRate
			biometricEntry.setAmount(data.getLong("heart_rate"));
			entries.add(biometricEntry);
		} finally {
			readResult.close();
			finishIfComplete();
		}
	};
	
	/**
	 * Adds one time-asleep entry per sleep record, with no package filter. The amount is the span
	 * from start_time to end_time.
	 */
	private final ResultListener<ReadResult> sleepListener = readResult -> {
		responseCount++;
		try {
			for (HealthData data : readResult) {				
				BiometricEntry biometricEntry = new BiometricEntry();
				biometricEntry.setDay(day);
				biometricEntry.setUserId(Integer.parseInt(userId));
				biometricEntry.setExternalId(data.getString("datauuid"));
				biometricEntry.setSource("Samsung Health");
				biometricEntry.setUnitId(763); // hr
				biometricEntry.setMetricId(764); // timeAsleep
				// These are measured in milliseconds
				long startTime = data.getLong("start_time");
				long endTime = data.getLong("end_time");
				// Hours with their fraction. Example: 27,000,000 ms becomes 7.5.
				biometricEntry.setAmount((endTime - startTime) / 3600000.0);
				entries.add(biometricEntry);
			}
		} finally {
			readResult.close();
			finishIfComplete();
		}
	};
	
	/**
	 * Each accepted record yields up to two entries, systolic and diastolic, which share the
	 * record's datauuid as external id.
	 */
	private final ResultListener<ReadResult> bloodPressureListener = readResult -> {
		responseCount++;
		try {
			for (HealthData data : readResult) {
				if (!matchesPackage(data.getString("pkg_name"))) {
					continue;
				}

				BiometricEntry systolicEntry = new BiometricEntry();
				BiometricEntry diastolicEntry = new BiometricEntry();
				systolicEntry.setDay(day);				
				systolicEntry.setUserId(Integer.parseInt(userId));
				systolicEntry.setExternalId(data.getString("datauuid"));
				systolicEntry.setSource("Samsung Health");
				systolicEntry.setUnitId(6);
				systolicEntry.setMetricId(4);
				systolicEntry.setAmount(data.getFloat("systolic"));
				// A zero reading is skipped, so a record with only one of the two values set
				// produces a single entry.
				if (systolicEntry.getAmount() != 0) {
					entries.add(systolicEntry);
				}
				
				diastolicEntry.setDay(day);				
				diastolicEntry.setUserId(Integer.parseInt(userId));
				diastolicEntry.setExternalId(data.getString("datauuid"));
				diastolicEntry.setSource("Samsung Health");
				diastolicEntry.setUnitId(7);
				diastolicEntry.setMetricId(5);
				diastolicEntry.setAmount(data.getFloat("diastolic"));
				if (diastolicEntry.getAmount() != 0) {
					entries.add(diastolicEntry);
				}
			}
		} finally {
			readResult.close();
			finishIfComplete();
		}
	};

	/**
	 * Shared handler for single-value types. unitId and metricId come from the caller in
	 * readDataType, and key names the record field read as the amount. Records rejected by
	 * matchesPackage are skipped, yet the response is still counted once.
	 */
	private void readSimpleMeasurement(ReadResult data, int unitId, int metricId, String key) {
	    responseCount++;

        try {
            for (HealthData item : data) {
                if (matchesPackage(item.getString("pkg_name"))) {
                    BiometricEntry biometricEntry = new BiometricEntry();
                    biometricEntry.setDay(day);
                    biometricEntry.setUserId(Integer.parseInt(userId));
                    biometricEntry.setExternalId(item.getString("datauuid"));
                    biometricEntry.setSource("Samsung Health");
                    biometricEntry.setUnitId(unitId);
                    biometricEntry.setMetricId(metricId);
                    biometricEntry.setAmount(item.getFloat(key));
                    entries.add(biometricEntry);
                }
            }
        } finally {
            data.close();
            finishIfComplete();
        }
    }

	/**
	 * Starts one asynchronous read for dataType and attaches the handler that will count its
	 * answer. Both bounds are shifted by timeZoneOffset before use.
	 */
	private void readDataType(String dataType, Long startTime, Long endTime, Long timeZoneOffset) {
		HealthDataResolver resolver = new HealthDataResolver(healthStore, null);
		ReadRequest request = new ReadRequest.Builder()
				.setDataType(dataType)
				.setLocalTimeRange("start_time", "time_offset", startTime + timeZoneOffset, endTime + timeZoneOffset)
				.build();
		// This second request filters day_time with the start inclusive and the end exclusive.
		// Only the calories_burned case uses it; every other case uses the local time range on
		// start_time.
		ReadRequest activeCaloriesRequest = new ReadRequest.Builder()
                .setDataType(dataType)
                .setFilter(Filter.and(
                    Filter.greaterThanEquals("day_time", startTime + timeZoneOffset),
                    Filter.lessThan("day_time", endTime + timeZoneOffset)
                ))
                .build();
		
		try {
			// Each type in HealthSyncTask.ALL_TYPES needs a case here. A type with no case starts
			// no read and adds no response, while finishIfComplete waits for as many responses as
			// that list has elements.
			switch (dataType) {
			case "com.samsung.health.height":
				HealthResultHolder<ReadResult> heightResult = resolver.read(request);
				heightResult.setResultListener(data -> readSimpleMeasurement(data, 3, 2, "height"));
				break;
			case "com.samsung.health.weight":			
				HealthResultHolder<ReadResult> weightResult = resolver.read(request);
				weightResult.setResultListener(data -> readSimpleMeasurement(data, 1, 1, "weight"));
				break;
			case "com.samsung.health.body_fat":			
				HealthResultHolder<ReadResult> bodyFatResult = resolver.read(request);
				bodyFatResult.setResultListener(data -> readSimpleMeasurement(data, 13, 8, "body_fat"));
				break;
			case "com.samsung.health.waist_circum":			
				HealthResultHolder<ReadResult> waistResult = resolver.read(request);
				waistResult.setResultListener(data -> readSimpleMeasurement(data, 14, 9, "waist_circum"));
				break;
			case "com.samsung.health.blood_pressure":
				HealthResultHolder<ReadResult> bloodPressureResult = resolver.read(request);
				bloodPressureResult.setResultListener(bloodPressureListener);
				break;
			case "com.samsung.health.blood_glucose":
			    HealthResultHolder<ReadResult> glucoseResult = resolver.read(request);
			    glucoseResult.setResultListener(data -> readSimpleMeasurement(data, 8, 6, "glucose"));
			    break;
			case "com.samsung.health.body_temperature":
				HealthResultHolder<ReadResult> temperatureResult = resolver.read(request);
				temperatureResult.setResultListener(data -> readSimpleMeasurement(data, 10, 7, "temperature"));
				break;
			case "com.samsung.health.total_cholesterol":
				HealthResultHolder<ReadResult> cholesterolResult = resolver.read(request);
				cholesterolResult.setResultListener(data -> readSimpleMeasurement(data, 17, 10, "total_cholesterol"));
				break;
			case "com.samsung.health.triglyceride":
				HealthResultHolder<ReadResult> triglycerideResult = resolver.read(request);
				triglycerideResult.setResultListener(data -> readSimpleMeasurement(data, 23, 13, "triglyceride"));
				break;
			case "com.samsung.health.heart_rate":
			    HealthResultHolder<ReadResult> heartRateResult = resolver.read(request);
                heartRateResult.setResultListener(heartRateListener);
                break;
			case "com.samsung.health.sleep":
			    HealthResultHolder<ReadResult> sleepResult = resolver.read(request);
                sleepResult.setResultListener(sleepListener);
                break;
			case "com.samsung.health.exercise":
			    HealthResultHolder<ReadResult> exerciseResult = resolver.read(request);
                exerciseResult.setResultListener(exerciseListener);
                break;
            case "com.samsung.shealth.calories_burned":
                HealthResultHolder<ReadResult> caloriesBurnedResult = resolver.read(activeCaloriesRequest);
                caloriesBurnedResult.setResultListener(calorieListener);
                break;
			}
		} catch (Exception e) {
		    Log.e(TAG, e.getClass().getName() + " - " + e.getMessage());
			Log.d(TAG, "Reading health data fails for " + dataType);
			// A failed read still counts as a response so completion is reached.
			responseCount++;
			finishIfComplete();
		}
	}

    /**
     * Returns true when the package's ownership agrees with ownPackageOnly. When ownPackageOnly is
     * set, only "com.fenrovo.android" passes; when it is cleared, that package is the only one
     * rejected.
     */
    private boolean matchesPackage(String packageName) {
        boolean ourPackage = packageName.equals("com.fenrovo.android");

        return ownPackageOnly && ourPackage || !ownPackageOnly && !ourPackage;
    }

    /**
     * Built from the user id and the day's toString, so it stays the same across repeated reads of
     * the same day.
     */
    private String activeEnergyKey() {
        return "activeEnergySH_" + userId + "_" + day.toString();
    }

    private String heartRateKey() {
        return "currentHeartRateSH_" + userId + "_" + day.toString();
    }

    /**
     * Runs after every response but acts only when the count reaches expectedResponses. If no
     * active energy record arrived, the exercise total is simply dropped.
     */
    private void finishIfComplete() {
        if (responseCount == expectedResponses) {
            if (activeEnergyEntry != null) {
                activeEnergyEntry.setCalories(-(activeEnergyBurned - activeCalories));
                activeEnergyEntry = null;
            }
            // Resetting the total, the counter and the list lets the same instance run another
            // readAllTypes round from a clean state.
            activeCalories = 0;
            callback.onReadComplete(true, entries);
            responseCount = 0;
            entries.clear();
        }
    }

	/**
	 * Reads start on the UI thread, so context must be an Activity. The offset is taken at the
	 * start of the day and applied to the whole range.
	 */
	void readAllTypes() {
		((Activity) context).runOnUiThread(() -> {
			// The window runs from the day's start to HealthSyncTask.nextSyncMillis(day), and the
			// offset is computed for the start time only.
			Long startTime = GoogleFitImportTask.getStartTimeMillis(day);
			Long endTime = HealthSyncTask.nextSyncMillis(day);
			Long timeZoneOffset = HealthSyncTask.timeZoneOffset(startTime);

			// Reads are only started here; results arrive later through the handlers, and the
			// whole batch is delivered from finishIfComplete.
			for (Object singleDataType : HealthSyncTask.ALL_TYPES) {
				readDataType(singleDataType.toString(), startTime, endTime, timeZoneOffset);
			}
		});
	}
}
