/*
 * Lets the user log a new biometric measurement or edit an existing one, depending on the
 * FromWhere extra. In add mode, metrics are fetched on a worker thread and fill the metric
 * spinner. Picking a metric refills the unit spinner and restores the unit last saved for that
 * metric, or else the preferred weight or height unit. In edit mode the metric spinner is hidden,
 * and the unit and amount are restored from the passed Biometric, loading metrics first if they
 * are not cached. The add button runs AddBiometricTask or EditBiometricTask, which save the entry,
 * refresh the profile for weight entries, remember the unit, and return the entry as the activity
 * result.
 */
package com.fenrovo.android.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.fenrovo.android.Crondroid;
import com.fenrovo.android.FenrovoApplication;
import com.fenrovo.android.R;
import com.fenrovo.android.exceptions.QueryException;
import com.fenrovo.android.model.Biometric;
import com.fenrovo.android.model.Day;
import com.fenrovo.android.model.DiaryEntry;
import com.fenrovo.android.model.DiaryGroup;
import com.fenrovo.android.model.Metric;
import com.fenrovo.android.model.Unit;
import com.fenrovo.android.utils.FenrovoQuery;
import com.fenrovo.android.utils.SharePref;
import com.fenrovo.android.utils.Utils;
import com.google.android.gms.ads.AdView;

import java.util.List;

/**
 * Activity to add and edit Biometrics to the user's logs.
 */
public class AddBiometricActivity extends Activity {

	private static final String TAG = "AddBiometricActivity";
	/**
	 * Either Crondroid.ADD_BIOMETRIC or Crondroid.EDIT_BIOMETRIC. It decides spinner setup, button
	 * labels and which task saves the entry.
	 */
	int fromWhere;
	Spinner metricBox;
	Spinner unitBox;
	EditText amountBox;
	TextView titleLabel;
	TextView measurementTitle;
	private Spinner diaryGroupSpinner;
	/**
	 * Id of the unit that was selected before the latest selection. A value of -1 marks a freshly
	 * filled unit spinner, so the next selection does not convert the amount.
	 */
	private int lastUnitId = -1;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		Crondroid.setScreenOrientation(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_biometric);
		
		// getExtras() must not be null; a missing FromWhere falls back to add mode.
		fromWhere = getIntent().getExtras().getInt("FromWhere", Crondroid.ADD_BIOMETRIC);

		Biometric bm = null;
		if (fromWhere == Crondroid.EDIT_BIOMETRIC)
			bm = (Biometric) getIntent().getExtras().get("biometric");

		Utils.initAd((AdView) findViewById(R.id.ad_add_biometric));

		// The diary group picker appears only when the DG_ON preference is set, the diary has
		// groups and the user is gold. Otherwise diaryGroupSpinner stays null, which the add
		// button checks before applying a group.
		if (FenrovoQuery.getBooleanPref("DG_ON", false) &&
				FenrovoApplication.getDiary().getDiaryGroups() != null &&
				FenrovoQuery.isGold()) {

			findViewById(R.id.diaryGroupSelectionView).setVisibility(View.VISIBLE);
			diaryGroupSpinner = (Spinner) findViewById(R.id.diaryGroupSpinner);
			Utils.initDiaryGroupSpinner(diaryGroupSpinner, this, (fromWhere == Crondroid.ADD_BIOMETRIC), bm);
		}
		else {
			diaryGroupSpinner = null;
			findViewById(R.id.diaryGroupSelectionView).setVisibility(View.GONE);
		}

		// Setup the local boxes.
		amountBox = (EditText) findViewById(R.id.amountBox);
		metricBox = (Spinner) findViewById(R.id.metricBox);
		unitBox = (Spinner) findViewById(R.id.unitBox);
		measurementTitle = (TextView) findViewById(R.id.tv_choose_measurement);
		titleLabel = (TextView) findViewById(R.id.tvTitleLabel);
		Button addButton = (Button) findViewById(R.id.addButton);

		// Initialize the metric boxes with the appropriate values.
		if (fromWhere == Crondroid.EDIT_BIOMETRIC) {
			addButton.setText("EDIT BIOMETRIC");
			titleLabel.setText("Edit Biometric");
			metricBox.setVisibility(View.GONE);
			findViewById(R.id.ivDropDown).setVisibility(View.GONE);
			// Metrics may not be cached yet. When the lookup by id returns null, they are loaded
			// on a worker thread and the form is filled back on the UI thread. If the metric is
			// still missing after loading, the form stays unfilled.
			final Metric tempMetric = Metric.getMetric(bm.getMetricId());

			// Final copy so the anonymous Runnable can capture the edited biometric.
			final Biometric biometric = bm;
			if (tempMetric != null) {
				setupEditBiometric(tempMetric, biometric);
			}
			else {
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
						FenrovoQuery.loadMetrics();
						final Metric retrievedMetric = Metric.getMetric(biometric.getMetricId());
						if (retrievedMetric != null) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									setupEditBiometric(retrievedMetric, biometric);
								}
							});
							}
						} catch (Exception e) {
							e.printStackTrace();
                        }
					}
				}).start();
			}
		}
		else {
			// Selecting metric box & unit box.
			addButton.setText("ADD BIOMETRIC");
			// In add mode the hint "0" serves as the amount when the box is left empty.
			amountBox.setHint("0");
			amountBox.setText("");
			// The metric query runs off the UI thread. The adapter is then built from
			// Metric.getMetrics() on the UI thread, after getMetrics has returned.
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						// Get metrics.
						FenrovoQuery.getMetrics();
						// Populate the metric box.
						runOnUiThread(new Runnable() {
		
							@Override
							public void run() {
								ArrayAdapter<Metric> metricAdapter = new ArrayAdapter<Metric>(
										AddBiometricActivity.this,
										android.R.layout.simple_spinner_item,
										Metric.getMetrics());
								metricAdapter
										.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
								metricBox.setAdapter(metricAdapter);
							}
						});
					} catch (QueryException ex) {
						Crondroid.handleError(AddBiometricActivity.this, "", ex);
					}
				}
			}).start();
		}
	
		metricBox.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				Metric metric = (Metric) metricBox.getSelectedItem();
				 ArrayAdapter<Unit> unitAdapter = new ArrayAdapter<Unit>(
						 AddBiometricActivity.this,
						 android.R.layout.simple_spinner_item,
						 metric.getUnits());
				 unitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				 // Resetting lastUnitId before the new units are installed keeps the unit listener
				 // from converting the amount just because the metric changed.
				 lastUnitId = -1;
				 unitBox.setAdapter(unitAdapter);
				 
				 // The saved unit is keyed per metric id, for example "biometric_unit_pref1" for
				 // metric 1. Both tasks write this key after a successful save.
				 int oldSetting = SharePref.getInt(
		    			   getApplicationContext(), "biometric_unit_pref"
		    			   + ((Metric)metricBox.getSelectedItem()).getId(),
		    			   -1);
		    	// With no saved unit, metric 1 uses the preferred weight unit's ordinal plus one
		    	// as the unit id, and metric 2 uses the preferred height unit. Any other metric
		    	// keeps the spinner's default first position.
		    	if (oldSetting != -1) 
		    		setUnitSelection(metric, unitBox, oldSetting);
		    	else
		    		if (metric.getId() == 1)
		    			setUnitSelection(metric, unitBox, FenrovoQuery.getPreferredWeightUnit().ordinal()+1);
		    		else if (metric.getId() == 2)
		    			setUnitSelection(metric, unitBox, FenrovoQuery.getPreferredHeightUnit());
			}
		
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});

		// Final copy so the unit listener can fall back to the edited biometric's metric.
		final Biometric tempBM = bm;
		unitBox.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				Metric m = ( Metric )metricBox.getSelectedItem();
				// In edit mode the metric spinner has no adapter and so no selection; the metric
				// is then looked up from the edited biometric.
				if(null == m  && null != tempBM)
					m = Metric.getMetric(tempBM.getMetricId());
				Unit selected_unit = (Unit)unitBox.getSelectedItem();
				int previousUnitId = lastUnitId;
				if (null != selected_unit)
					lastUnitId = selected_unit.getId();
				try {
					// The amount is converted only on a real change between two units, never on
					// the first selection after the spinner is refilled.
					if(null != m && null != selected_unit && previousUnitId != -1
							&& previousUnitId != selected_unit.getId()) {
						switch (m.getId()) {
						// For metric 764, switching to unit 763 divides the amount by 60, and
						// switching away multiplies it by 60. So 120 becomes 2.0, and switching
						// back gives 120.0. An empty or non-numeric amount throws, and the catch
						// below leaves the box as it was.
						case 764: {
							if(selected_unit.getId() == 763) 
								amountBox.setText(""+ (Double.parseDouble(amountBox.getText().toString()) / 60.0));
							else
								amountBox.setText(""+ (Double.parseDouble(amountBox.getText().toString()) * 60.0));
							break;
						}
						}
					}
				}catch(Exception e) {
					
				}
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Set the add button's functionality.
		addButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Biometric tempBM;

				// Try to add the biometric.
				try {
					// Edit mode updates the Biometric from the intent extras in place. Add mode
					// builds a new one from the order, the day and the selected metric.
					if (fromWhere == Crondroid.EDIT_BIOMETRIC)
						tempBM = (Biometric) getIntent().getExtras().get("biometric");
					else {
						tempBM = new Biometric();
						try {
							tempBM.setOrder((Integer) getIntent().getExtras().get("order"));
							tempBM.setDay( (Day) getIntent().getExtras().get("day"));
							tempBM.setMetricId(((Metric) metricBox.getSelectedItem()).getId());
						} catch (NumberFormatException e) {
							return;
						}
					}
					// With no unit selected, the first unit is used. If that lookup throws, a
					// toast is shown and nothing is saved.
					Unit unit = (Unit) unitBox.getSelectedItem();
					if(null  == unit) {
						try{
							unit = (Unit)unitBox.getItemAtPosition(0);
						}catch(Exception e) {
							Toast.makeText(AddBiometricActivity.this, "Invalid Units", 1).show();
							return;
						}
					}
					tempBM.setUnitId(unit.getId());

					// An empty box falls back to the hint: "0" in add mode, or the stored amount
					// in edit mode. Non-numeric text throws NumberFormatException, which the outer
					// catch swallows, so nothing is saved.
					if (amountBox.getText().toString().equals("")) {
						tempBM.setAmount(Double.parseDouble(amountBox.getHint().toString()));
					}
					else {
						tempBM.setAmount(Double.parseDouble(amountBox.getText().toString()));
					}

					if (diaryGroupSpinner != null && FenrovoApplication.getDiary().getDiaryGroups() != null) {
						int diaryGroupSelected = Utils.getDiaryEntryDiaryGroupSelection(diaryGroupSpinner);

						// A value of -1 means no group was picked. Otherwise DiaryGroup.toOrder
						// combines the group id with the order from the intent extras.
						if (diaryGroupSelected != -1) {
							// Set the order using the new diary group id.
							tempBM.setOrder(DiaryGroup.toOrder(diaryGroupSelected,
									(Integer) getIntent().getExtras().get("order")));
						}
					}

					// Each task saves the entry in the background and, on success, finishes this
					// activity with the entry as its result.
					if (fromWhere == Crondroid.ADD_BIOMETRIC)
						new AddBiometricTask().execute(tempBM);
					else
						new EditBiometricTask().execute(tempBM);

				} catch (NumberFormatException e) {
				}
			}
		});

		Button back = (Button) findViewById(R.id.cancelButton);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});

		// Focuses the amount box and selects its text so that typing replaces it; the keyboard is
		// forced open only on tablets.
		amountBox.requestFocus();
		amountBox.selectAll();
		if (Crondroid.isTablet(this))
			showKeyboard();
	}

	private void setupEditBiometric(Metric retrievedMetric, Biometric biometric) {
		// Shows the metric's name in place of the hidden metric spinner.
		measurementTitle.setText(retrievedMetric.getName());
		// Populate the unit box.
		ArrayAdapter<Unit> unitAdapter = new ArrayAdapter<Unit>(
				AddBiometricActivity.this,
				android.R.layout.simple_spinner_item,
				retrievedMetric.getUnits());
		unitAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		unitBox.setAdapter(unitAdapter);

		// Restore the unit selection.
		for (int i = 0; i < retrievedMetric.getUnits().length; ++i)
			if (retrievedMetric.getUnits()[i].getId() == biometric
					.getUnitId())
				unitBox.setSelection(i, false);
		// Fill the amount box.
		amountBox.setHint(Utils.formatAmount(biometric
				.getAmount()));
		amountBox.setText(Utils.formatAmount(biometric
				.getAmount()));
	}

	/**
	 * Selects the unit whose id equals the given value. If no unit matches, the current selection
	 * is kept.
	 */
	private void setUnitSelection(Metric metric, Spinner unitBox ,int oldSetting) {
		 for(int i = 0; i < metric.getUnits().length; ++i)
			 if(metric.getUnits()[i].getId() == oldSetting) {
				 unitBox.setSelection(i);
			 }
	}

	public void showKeyboard() {
		// make dialog keyboard visible
		Window window = this.getWindow();
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}
	
	/** Helper method to update the weight for the current user profile if at least one
	 *  of the new Biometric entries is the weight metric (id 1).
	 * @param entries the collection of new Biometric entries
	 * @throws QueryException if the collection has at least one weight entry and
	 * attempting to retrieve the new weight from Fenrovo results in an error
	 */
	public static void getNewUpdatedWeightIfApplicable(List<DiaryEntry> entries) throws QueryException {
		// Stops at the first Biometric with metric id 1, so the profile is fetched at most once,
		// however many weight entries the list holds. Entries that are not Biometric are skipped.
		for (DiaryEntry ex : entries) {
			if (ex instanceof Biometric) {
				Biometric bm = (Biometric) ex;
				if (bm.getMetricId() == 1) {		// Identify weight metric.
					FenrovoQuery.getProfile();
					break;
				}	
			}
			
		}
	}

	/** Helper method to update the weight for the current user profile if
	 *  the new Biometric entry is the weight metric (id 1) and isn't null.
	 * @param entry the new Biometric entry
	 * @throws QueryException if the entry is not null and is a weight entry and
	 * attempting to retrieve the new weight from Fenrovo results in an error
	 */
	public static void getNewUpdatedWeightIfApplicable(DiaryEntry entry) throws QueryException {
		// Null and non-Biometric entries are ignored; a Biometric is passed to the overload below.
		if (entry != null && entry instanceof Biometric) {
			getNewUpdatedWeightIfApplicable((Biometric) entry);
		}
	}
	
	/** Helper method to update the weight for the current user profile if the new Biometric
	 * entry is the weight metric (id 1).
	 * @param bm the added or edited biometric
	 * @throws QueryException if bm is a weight entry and
	 * attempting to retrieve the new weight from Fenrovo results in an error
	 */
	public static void getNewUpdatedWeightIfApplicable (Biometric bm) throws QueryException {
		// bm must not be null. Any metric other than 1 returns without a query.
		if (bm.getMetricId() == 1) {
			FenrovoQuery.getProfile();
		}
	}

	/**
	 * Background update task to edit the user's logged Biometric.
	 */
	class EditBiometricTask extends AsyncTask<Biometric, Void, Biometric> {
		private ProgressDialog dialog;
	
		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(AddBiometricActivity.this, "",
					"Saving changes...", true);
		}
	
		@Override
		protected Biometric doInBackground(Biometric... bms) {
			Biometric bm;
			try {
				// A failure is reported through handleError and makes the task return null.
				// onPostExecute then leaves the activity open and shows no toast.
				FenrovoQuery.editBiometric(bms[0]);
				
				// Runs only after the edit call returns. If this profile fetch throws, the task
				// still returns null, even though the edit was already sent.
				getNewUpdatedWeightIfApplicable(bms[0]);
				bm = bms[0];
			} catch (QueryException e) {
				Crondroid.handleError(AddBiometricActivity.this, "", e);
				bm = null;
			}
			return bm;
		}
	
		@Override
		protected void onPostExecute(Biometric bm) {
			super.onPostExecute(bm);
			try {
				Crondroid.dismiss(dialog);

				if (bm != null) {
					// Remembers this unit for the metric, so the next time that metric is chosen,
					// its unit is preselected.
					SharePref.putInt(getApplicationContext(),
							"biometric_unit_pref" + bm.getMetricId(),
							bm.getUnitId());

					// The edited entry goes back under the "entry" extra with RESULT_OK.
					Intent intent = new Intent();
					intent.putExtra("entry", bm);
					setResult(Activity.RESULT_OK, intent);
					finish();
				}

			} catch (Exception e) {
				// Any exception here is logged rather than rethrown, so the activity may stay open
				// without a result.
				Log.e(TAG, e.getMessage() == null ? "Edit biometric failed" : e.getMessage());
			}
		}
	}

	/**
	 * Background insert task to add a Biometric to the user's log.
	 */
	class AddBiometricTask extends AsyncTask<Biometric, Void, Biometric> {
		private ProgressDialog dialog;
	
		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(AddBiometricActivity.this, "",
					"Adding Biometric...", true);
		}
	
		@Override
		protected Biometric doInBackground(Biometric... bms) {
			Biometric bm;
			try {
				// Any failure is printed and yields null; a toast is shown and the activity
				// stays open.
				FenrovoQuery.addBiometric(bms[0]);
				
				// As with editing, a failed profile fetch after a successful add still yields null
				// and the failure toast.
				getNewUpdatedWeightIfApplicable(bms[0]);
				bm = bms[0];
			} catch (Exception e) {
				e.printStackTrace();
				bm = null;
			}
			return bm;
		}
	
		@Override
		protected void onPostExecute(Biometric bm) {
			super.onPostExecute(bm);
			Crondroid.dismiss(dialog);

			if (bm != null) {
				try {
					// Logs an analytics event once per successful add, before the unit is saved
					// and the result is returned.
					Answers.getInstance().logCustom(new CustomEvent("biometric logged"));
					SharePref.putInt(getApplicationContext(),
							"biometric_unit_pref" + bm.getMetricId(),
							bm.getUnitId());

					Intent intent = new Intent();
					intent.putExtra("entry", bm);
					setResult(Activity.RESULT_OK, intent);
					finish();
				} catch (Exception e) {
					Log.e(TAG, e.getMessage() == null ? "Add biometric failed" : e.getMessage());
				}
			}
			else {
				// Shown for every failure in doInBackground, because that method only prints the
				// exception.
				Toast.makeText(AddBiometricActivity.this, "Could not add biometric", Toast.LENGTH_LONG).show();
			}
		}
	}
}
