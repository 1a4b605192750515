/*
 * Syncs one diary day with Google Fit, through an AsyncTask whose background step does nothing.
 * When executed, onPostExecute starts either two import tasks (biometrics, workouts) or three
 * export tasks (biometrics, foods, exercise), and each task's callback calls finishTask. That
 * synchronized countdown calls the one set listener after the last callback, passing either the
 * collected imported entries or the diary entries given to the constructor. runGoogleFit drives a
 * full sync once the application's client connects: it deletes the day's Google Fit entries,
 * reloads the diary, starts an export and an import, then saves the imported entries and refreshes
 * the fragment.
 */
package com.fenrovo.android.googlefit;

import android.app.Dialog;
import android.os.AsyncTask;
import android.util.Log;

import com.fenrovo.android.Crondroid;
import com.fenrovo.android.FenrovoApplication;
import com.fenrovo.android.activities.MainActivity;
import com.fenrovo.android.fragments.DiaryFragmentV2;
import com.fenrovo.android.model.Day;
import com.fenrovo.android.model.Diary;
import com.fenrovo.android.model.DiaryEntry;
import com.fenrovo.android.utils.FenrovoQuery;
import com.fenrovo.android.utils.Utils;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * synchronizes data between Fenrovo and GoogleFit
 */
public class GoogleFitManager extends AsyncTask<Void, Void, ArrayList<DiaryEntry>> {

	static final String TAG = GoogleFitManager.class.getSimpleName();

	/**
	 * Each constructor sets only one of these two listeners, and finishTask picks between them by
	 * bImport.
	 */
	onImportGoogleFitManagerListener importListener = null;
	onExportGoogleFitManagerListener exportListener = null;
	private Day day = null;
	private ArrayList<DiaryEntry> diaryEntries = new ArrayList<DiaryEntry>();

	//Counts down as the tasks finish; the listener is notified when it reaches zero.
	private volatile int taskCount = 2;

	//Keep the imported entries of GoogleFit waiting to be added to the diary.
	private   ArrayList<DiaryEntry> importedEntries = new ArrayList<>();

	/**
	 * Chooses both the set of tasks started in onPostExecute and the listener called in
	 * finishTask.
	 */
	private boolean bImport = true;

	//Google fit api client.
	private GoogleApiClient client;
	/**
	 * Passed only to the import tasks; the export tasks are not given it.
	 */
	private String dayInfo;
	//default const
	public static final String SOURCE_GOOGLEFIT = "Google Fit";


	//for import Google Fit.
	public GoogleFitManager(Day day, onImportGoogleFitManagerListener importListner, ArrayList<DiaryEntry> diaryEntries, GoogleApiClient client, String dayInfo) {
		// taskCount keeps its starting value of 2, which matches the two import tasks started in
		// onPostExecute.
		bImport = true;
		importListener = importListner;
		this.diaryEntries = diaryEntries;
		this.day = day;
		this.client = client;
		this.dayInfo = dayInfo;
	}

	//for export Google Fit.
	public GoogleFitManager(Day day, ArrayList<DiaryEntry> diaryEntries, onExportGoogleFitManagerListener exportListner, GoogleApiClient client, String dayInfo) {
		bImport = false;
		// Must equal the number of export tasks started in onPostExecute; a lower value fires the
		// listener early, and a higher one means it never fires.
		taskCount = 3;
		exportListener = exportListner;
		this.day = day;
		this.diaryEntries = diaryEntries;
		this.client = client;
		this.dayInfo = dayInfo;
	}


	@Override
	protected ArrayList<DiaryEntry> doInBackground(Void... params) {

		// No background work is done here; the sub-tasks are all started from onPostExecute, and
		// its parameter is ignored.
		return null;
	}

	@Override
	protected void onPostExecute(ArrayList<DiaryEntry> bodyInfo) {
		try {
			if (bImport) {//import
				//import biometrics.
				new ImportBiometricsFromGoogleFit(day, new ImportBiometricsFromGoogleFit.onImportBiometricsListener() {
					@Override
					public void onImportBiometrics(boolean success, ArrayList<DiaryEntry> bodyInfo) {
						// A null or empty result still calls finishTask, so the countdown reaches
						// zero even when a task imports nothing.
						if (bodyInfo == null || bodyInfo.size() == 0)
							finishTask(importedEntries);
						else {
							// Both import callbacks append to the same list, so the listener
							// receives the biometrics and workouts together.
							importedEntries.addAll(bodyInfo);
							finishTask(importedEntries);
						}

					}
				}, diaryEntries, client, dayInfo).execute();

				//import workouts.
				new ImportWorkoutsFromGoogleFit(day, new ImportWorkoutsFromGoogleFit.onImportWorkoutsListener() {
					@Override
					public void onImportWorkouts(boolean success, ArrayList<DiaryEntry> bodyInfo) {
						if (bodyInfo == null || bodyInfo.size() == 0)
							finishTask(importedEntries);
						else {
							importedEntries.addAll(bodyInfo);
							finishTask(importedEntries);
						}

					}
				}, diaryEntries, client, dayInfo).execute();

			} else {//export
				//export biometrics
				new ExportBiometricsToGoogleFit(day, diaryEntries, new ExportBiometricsToGoogleFit.onExportBiometricsListener() {
					@Override
					public void onExportBiometrics(boolean success, ArrayList<DiaryEntry> bodyInfo) {
						// Export callbacks ignore success and the returned list, and report the
						// entries the manager was built with.
						finishTask(diaryEntries);
					}
				}, client).execute();

				//export foods
				new ExportFoodsToGoogleFit(day, diaryEntries, new ExportFoodsToGoogleFit.onExportFoodsListener() {
					@Override
					public void onExportFoods(boolean success, ArrayList<DiaryEntry> bodyInfo) {
						finishTask(diaryEntries);
					}
				}, client).execute();

				//exprot exercise
				new ExportExerciseToGoogleFit(day, diaryEntries, new ExportExerciseToGoogleFit.onExportExerciseListener() {
					@Override
					public void onExportExercises(boolean success, ArrayList<DiaryEntry> bodyInfo) {
						finishTask(diaryEntries);
					}
				}, client).execute();
			}
		} catch (Exception e) {
			// getMessage can be null, so the exception's string form is used instead.
			String reason = e.getMessage();
			if (reason == null) {
				reason = e.toString();
			}
			if (reason == null) {
				reason = "Unknown error in googlefit manager post excecute";
			}
			Log.e(TAG, reason);
		}
	}

	/**
	 * Synchronized so that decrementing and testing the count happen as one step when callbacks
	 * arrive from different tasks. For an export the count goes 3, 2, 1, 0, and only the third
	 * callback calls the listener. Success is passed as true whatever the tasks reported.
	 */
	private synchronized void finishTask(ArrayList<DiaryEntry> bodyInfo) {
		taskCount--;
		if (taskCount == 0) {
			if (bImport) {
				importListener.onGoogleFitManager(true, bodyInfo);
			} else {
				exportListener.onGoogleFitManager(true, bodyInfo);
			}
		}
	}

	/**
	 * Returns the current time if the day is today, otherwise the midnight time at the start of the following day.
	 *
	 * @param day, the day striped off the time
	 * @return the end time in millseconds
	 */
	public static long GetEndTimeFromDay(Day day) {

		Calendar cal = Calendar.getInstance();
		Date now = new Date();
		cal.setTime(now);

		long endTime = now.getTime();
		// For today the end is now. For any other day it is one calendar day after day.toDate(),
		// so a day of the 31st ends on the 1st of the next month, because Calendar rolls the
		// month.
		if (!day.isEqualDate(now)) {
			Calendar c = Calendar.getInstance();
			c.setTime(day.toDate());
			c.add(Calendar.DATE, 1);// +1 day to obtain the next midnight time
			endTime = c.getTimeInMillis();
		}
		return endTime;
	}

	/**
	 * Remove all diaryentries from the long list, which are synchronized with google fit.
	 *
	 * @param selectedEntries
	 */
	public static void removeGoogleFitEntries(List<DiaryEntry> selectedEntries) {
		// Removing through the iterator keeps the loop valid while the list shrinks. The list
		// passed in must support removal.
		Iterator<DiaryEntry> entryIterator = selectedEntries.iterator();
		while (entryIterator.hasNext()) {
			DiaryEntry entry = entryIterator.next();
			if (Utils.isGoogleFitEntry(entry)) {
				entryIterator.remove();
			}
		}
	}

	public interface onImportGoogleFitManagerListener {
		public void onGoogleFitManager(boolean success, ArrayList<DiaryEntry> bodyInfo);
	}

	public interface onExportGoogleFitManagerListener {
		public void onGoogleFitManager(boolean success, ArrayList<DiaryEntry> bodyInfo);
	}

	/**
	 * In runGoogleFit, onCreated stores this client field on the application, and onConnect reads
	 * it back from there.
	 */
	public static abstract class GoogleFitConnectCallback{
		public GoogleApiClient client;
		public abstract void onCreated();

		public abstract void onConnect();
	}

	public static void runGoogleFit(final MainActivity activity, final DiaryFragmentV2 diaryFragmentV2, final Dialog progressDialog){
		FenrovoApplication.get().executeGoogleFit(new GoogleFitConnectCallback() {
			@Override
			public void onCreated() {
				FenrovoApplication.get().setGoogleAPIClient(client);
			}

			@Override
			public void onConnect() {
				final GoogleApiClient client = FenrovoApplication.get().getGoogleAPIClient();
				// If there is no client, or it is not connected, no sync runs and the progress
				// dialog is dismissed.
				if (client != null && client.isConnected()) {

					// The delete and the diary load run on a separate thread, not on the thread
					// that calls onConnect.
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								//clear the old Google Fit records of the current day
								FenrovoQuery.deleteSourceDiaryEntriesForDay(FenrovoApplication.getCurDay().toString(), GoogleFitManager.SOURCE_GOOGLEFIT);

								// The diary is loaded after the delete, so the entries given to
								// both export and import no longer include the old Google Fit
								// records.
								final Diary diary = FenrovoQuery.loadDiary(FenrovoApplication.getCurDay());
								final ArrayList<DiaryEntry> diaryEntries = diary.getEntries();

								//begin export
								new GoogleFitManager(
										FenrovoApplication.getCurDay(),
										diaryEntries,
										new GoogleFitManager.onExportGoogleFitManagerListener() {
											@Override
											public void onGoogleFitManager(boolean success, ArrayList<DiaryEntry> bodyInfo) {
												Log.d("DiaryFragment", "Export successed");
											}
										},
										client, diary.getDayInfoMeta())
										.execute();

								//begin import.
								GoogleFitManager googleFitManager = new GoogleFitManager(
										FenrovoApplication.getCurDay(),
										new GoogleFitManager.onImportGoogleFitManagerListener() {
											@Override
											public void onGoogleFitManager(boolean success, ArrayList<DiaryEntry> bodyInfo) {
												if (bodyInfo != null && bodyInfo.size() != 0) {
													final ArrayList<DiaryEntry> GFEntries =  bodyInfo;
													new Thread(new Runnable() {
														@Override
														public void run() {
															try {

																// A further thread saves the imported entries before
																// the fragment is refreshed.
																if(GFEntries != null
																		&& GFEntries.size() > 0) {
																	final JSONObject addOrReplaceEntries = FenrovoQuery.addOrReplaceDiaryEntries(
																			GFEntries);

																	// The in-memory diary gets the entries only if the
																	// save returned a result, but the refresh below
																	// reloads the day from storage either way.
																	if (addOrReplaceEntries != null) {
																		for (final DiaryEntry entry : GFEntries) {
																			diary.addEntry(entry);
																		}
																	}
																}

																diaryFragmentV2.updateUI(FenrovoQuery.loadDiary(FenrovoApplication.getCurDay()));
															} catch (Exception e) {
																// A failure while saving or reloading dismisses the
																// dialog and reports the exception's message to the
																// activity.
																Crondroid.dismiss(progressDialog);
																Crondroid.handleError(activity, "Error", e.getMessage());
															}
														}
													}).start();

												} else {
													//we need to refresh the view almost all the case,
													//because we already deleted all google fit diary entries.
													diaryFragmentV2.updateUI(diary);
												}
											}
										},
										diaryEntries,
										client, diary.getDayInfoMeta());
								// Executing the manager starts the two import tasks through
								// onPostExecute; its listener above runs once both have reported.
								googleFitManager.execute();



							}catch (Exception e) {
								// Errors from the delete, the load or starting either manager end
								// here with the same dismiss and report.
								Crondroid.dismiss(progressDialog);
								Crondroid.handleError(activity, "Error", e.getMessage());
							}
						}
					}).start();
				}else{
					Crondroid.dismiss(progressDialog);
				}
			}
		});
	}
}
