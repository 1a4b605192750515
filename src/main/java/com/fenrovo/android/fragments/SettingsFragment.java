/*
 * Settings screen that loads display flags, a weekly weight goal, a diet profile index and seven
 * nutrient target ids from FenrovoQuery preferences into fields. It binds those fields to
 * switches, pick-one dialogs and seven nutrient rows. onCreateView must run initValues before
 * setupViews and showData, because both read the fields. Edits change only the fields. onClickSave
 * writes them on a worker thread through the static settings reference, refetches the summary,
 * hands it to SummaryActivity and goes back, while onClickCancel goes back without writing.
 */
package com.fenrovo.android.fragments;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenrovo.android.Crondroid;
import com.fenrovo.android.R;
import com.fenrovo.android.activities.SummaryActivity;
import com.fenrovo.android.exceptions.QueryException;
import com.fenrovo.android.model.NutrientInfo;
import com.fenrovo.android.model.Summary;
import com.fenrovo.android.utils.FenrovoQuery;
import com.fenrovo.android.utils.Utils;
import com.rey.material.widget.Switch;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SettingsFragment extends BaseFragment {

	/**
	 * Set to the instance whose view was created most recently. The save worker calls save() on
	 * this reference, not on its own instance.
	 */
	public static SettingsFragment settings = null;

	/**
	 * One nutrient id per row, stored under prefs CT.0 to CT.6. An id of 0 means no target and
	 * shows "Select Nutrient Target".
	 */
	int[] mNutrientTargets = new int[7];
	/**
	 * Parallel to mWeightGoalTitles, so the same index gives the value and its label. For example,
	 * index 3 pairs -0.5 with "Lose 0.5 lbs per week".
	 */
	double[] mWeightGoalValues = { -2, -1.5, -1, -0.5, 0, 0.5, 1, 2 };
	String[] mWeightGoalTitles = { "Lose 2 lbs per week",
			"Lose 1.5 lbs per week", "Lose 1 lbs per week",
			"Lose 0.5 lbs per week", "Maintain Weight", "Gain 0.5 lbs per week",
			"Gain 1 lbs per week", "Gain 2 lbs per week" };
	/**
	 * Filled from column 0 of each MACRO_CHOICES row, so it has exactly one label per diet choice.
	 */
	String[] mDietProfiles = new String[SummaryFragment.MACRO_CHOICES.length];

	boolean mShowCaloriesSummary;
	boolean mShowHighlightedTargets;
	boolean mShowWeightGoal;
	/**
	 * Matched with exact == against mWeightGoalValues. A stored value that is not in that array
	 * matches no entry.
	 */
	double mWeightGoal;
	int mDietProfileIndex;

	LinearLayout lrtNutrient1, lrtNutrient2, lrtNutrient3, lrtNutrient4,
			lrtNutrient5, lrtNutrient6, lrtNutrient7;
	TextView tvNutrient1, tvNutrient2, tvNutrient3, tvNutrient4, tvNutrient5,
			tvNutrient6, tvNutrient7;

	Switch swCaloriesSummary;
	Switch swHighlightedTargets, swWeightGoal;
	LinearLayout lrtDietProfile;
	TextView tvDietProfile;
	TextView tvWeightGoal;
	LinearLayout lrtWeightGoal;
	ProgressDialog dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_settings, container,
				false);

		settings = this;

		initValues();
		setupViews(rootView);
		showData();
		return rootView;
	}

	/**
	 * Rereads macroIndex and redraws the diet label. The null check makes it a no-op before
	 * setupViews has run.
	 */
	public void updateDiet() {

		if (tvDietProfile != null) {
			mDietProfileIndex = FenrovoQuery.getIntPref("macroIndex", 0);

			for (int i = 0; i < SummaryFragment.MACRO_CHOICES.length; i++)
				mDietProfiles[i] = SummaryFragment.MACRO_CHOICES[i][0];

			tvDietProfile.setText(mDietProfiles[mDietProfileIndex]);
		}
	}

	/**
	 * Each read falls back to a default when the pref is absent. Nutrient row i defaults to
	 * SummaryFragment.DEFAULTS[i], so DEFAULTS must have at least seven entries.
	 */
	private void initValues() {
		mShowCaloriesSummary = FenrovoQuery.getBooleanPref("cb.visible",
				true);
		mShowHighlightedTargets = FenrovoQuery.getBooleanPref("targets.circles",
				true);
		mShowWeightGoal = FenrovoQuery.getBooleanPref("calories.goal",
				true);
		mWeightGoal = FenrovoQuery.getDoublePref("weightGoal", 0.0);
		mDietProfileIndex = FenrovoQuery.getIntPref("macroIndex", 0);

		for (int i = 0; i < mNutrientTargets.length; i++) {
			mNutrientTargets[i] = FenrovoQuery.getIntPref("CT." + i,
					SummaryFragment.DEFAULTS[i]);
		}

		for (int i = 0; i < SummaryFragment.MACRO_CHOICES.length; i++)
			mDietProfiles[i] = SummaryFragment.MACRO_CHOICES[i][0];
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}

	void setupViews(View view) {

		swCaloriesSummary = (Switch) view.findViewById(R.id.swCalorieSummary);
		swCaloriesSummary.setChecked(mShowCaloriesSummary);
		swCaloriesSummary
				.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(Switch view, boolean checked) {
						mShowCaloriesSummary = checked;
					}
				});

		swHighlightedTargets = (Switch) view
				.findViewById(R.id.swHighlightedTargets);
		swHighlightedTargets.setChecked(mShowHighlightedTargets);
		swHighlightedTargets
				.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(Switch view, boolean checked) {
						mShowHighlightedTargets = checked;
					}
				});

		swWeightGoal = (Switch) view.findViewById(R.id.swWeightGoal);
		swWeightGoal.setChecked(mShowWeightGoal);
		swWeightGoal
				.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(Switch view, boolean checked) {
						mShowWeightGoal = checked;
					}
				});

		lrtWeightGoal = (LinearLayout) view.findViewById(R.id.lrtSetWeightGoal);
		tvWeightGoal = (TextView) view.findViewById(R.id.tvWeightGoal);

		// A match shows its title. Reaching the last index with no match shows title 0 but leaves
		// mWeightGoal unchanged. For example, a stored 0.25 displays "Lose 2 lbs per week" while
		// the field stays 0.25.
		for (int i = 0; i < mWeightGoalValues.length; i++) {
			if (mWeightGoalValues[i] == mWeightGoal) {
				tvWeightGoal.setText(mWeightGoalTitles[i]);
				break;
			} else if (i == mWeightGoalValues.length - 1) {
				tvWeightGoal.setText(mWeightGoalTitles[0]);
				break;
			}
		}

		lrtWeightGoal.setClickable(true);
		lrtWeightGoal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Stays 0 when mWeightGoal matches no value, so the dialog then preselects the
				// first goal.
				int index = 0;
				for (int i = 0; i < mWeightGoalValues.length; i++) {
					if (mWeightGoalValues[i] == mWeightGoal) {
						index = i;
						break;
					}
				}

				new AlertDialog.Builder(SettingsFragment.this.getHomeActivity())
						.setTitle("Set your weight goal")
						.setSingleChoiceItems(mWeightGoalTitles, index,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface d,
											int choice) {
										// Save the user's choice
										mWeightGoal = mWeightGoalValues[choice];
										tvWeightGoal
												.setText(mWeightGoalTitles[choice]);
										Crondroid.dismiss((AlertDialog) d);
									}
								}).show();
			}
		});

		// All seven rows share nutrientClickListener, which tells them apart by view id.
		lrtNutrient1 = (LinearLayout) view.findViewById(R.id.lrtNutrient1);
		lrtNutrient1.setClickable(true);
		lrtNutrient1.setOnClickListener(nutrientClickListener);
		lrtNutrient2 = (LinearLayout) view.findViewById(R.id.lrtNutrient2);
		lrtNutrient2.setClickable(true);
		lrtNutrient2.setOnClickListener(nutrientClickListener);
		lrtNutrient3 = (LinearLayout) view.findViewById(R.id.lrtNutrient3);
		lrtNutrient3.setClickable(true);
		lrtNutrient3.setOnClickListener(nutrientClickListener);
		lrtNutrient4 = (LinearLayout) view.findViewById(R.id.lrtNutrient4);
		lrtNutrient4.setClickable(true);
		lrtNutrient4.setOnClickListener(nutrientClickListener);
		lrtNutrient5 = (LinearLayout) view.findViewById(R.id.lrtNutrient5);
		lrtNutrient5.setClickable(true);
		lrtNutrient5.setOnClickListener(nutrientClickListener);
		lrtNutrient6 = (LinearLayout) view.findViewById(R.id.lrtNutrient6);
		lrtNutrient6.setClickable(true);
		lrtNutrient6.setOnClickListener(nutrientClickListener);
		lrtNutrient7 = (LinearLayout) view.findViewById(R.id.lrtNutrient7);
		lrtNutrient7.setClickable(true);
		lrtNutrient7.setOnClickListener(nutrientClickListener);

		tvNutrient1 = (TextView) view.findViewById(R.id.tvNutrient1);
		tvNutrient2 = (TextView) view.findViewById(R.id.tvNutrient2);
		tvNutrient3 = (TextView) view.findViewById(R.id.tvNutrient3);
		tvNutrient4 = (TextView) view.findViewById(R.id.tvNutrient4);
		tvNutrient5 = (TextView) view.findViewById(R.id.tvNutrient5);
		tvNutrient6 = (TextView) view.findViewById(R.id.tvNutrient6);
		tvNutrient7 = (TextView) view.findViewById(R.id.tvNutrient7);

		lrtDietProfile = (LinearLayout) view.findViewById(R.id.lrtDietProfile);
		lrtDietProfile.setClickable(true);
		lrtDietProfile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoDietSettings();
			}
		});

		tvDietProfile = (TextView) view.findViewById(R.id.tvDietProfile);
		// mDietProfileIndex is used directly as an array index, so the macroIndex pref must lie
		// within MACRO_CHOICES.
		tvDietProfile.setText(mDietProfiles[mDietProfileIndex]);

		view.findViewById(R.id.tv_cancel_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickCancel();
			}
		});


		view.findViewById(R.id.tv_save_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickSave();

			}
		});
	}

	/**
	 * Swaps the fragment_settingsid container to a new DietSettingsFragment and adds the change to
	 * the back stack, so back returns to this screen. commitAllowingStateLoss lets the commit go
	 * through even after state is saved. executePendingTransactions then applies it at once
	 * instead of on a later loop pass.
	 */
	public void gotoDietSettings() {

		DietSettingsFragment dietSettingsFragment = new DietSettingsFragment();
		FragmentTransaction transaction = getFragmentManager()
				.beginTransaction();
		transaction.addToBackStack(null);

		transaction.replace(R.id.fragment_settingsid, dietSettingsFragment);
		transaction.commitAllowingStateLoss();
		getFragmentManager().executePendingTransactions();
	}

	private void showData() {
		refreshNutrientTargets();
	}

	View.OnClickListener nutrientClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int i = 0;
			Utils.hideKeyboard(getActivity(), getView());
			final TextView view;
			// Maps the tapped row's id to its target slot and label. Any id not listed falls back
			// to row 0 and tvNutrient1.
			if (v.getId() == R.id.lrtNutrient1) {
				i = 0;
				view = tvNutrient1;
			} else if (v.getId() == R.id.lrtNutrient2) {
				i = 1;
				view = tvNutrient2;
			} else if (v.getId() == R.id.lrtNutrient3) {
				i = 2;
				view = tvNutrient3;
			} else if (v.getId() == R.id.lrtNutrient4) {
				i = 3;
				view = tvNutrient4;
			} else if (v.getId() == R.id.lrtNutrient5) {
				i = 4;
				view = tvNutrient5;
			} else if (v.getId() == R.id.lrtNutrient6) {
				i = 5;
				view = tvNutrient6;
			} else if (v.getId() == R.id.lrtNutrient7) {
				i = 6;
				view = tvNutrient7;
			} else {
				i = 0;
				view = tvNutrient1;
			}

			final int whichNutrient = i;

			Collection<NutrientInfo> infos = NutrientInfo.getNutrients();

			int selectedIndex = 0;
			final List<NutrientInfo> infoList = new ArrayList<NutrientInfo>(
					infos);

			// Sorting by name makes the dialog list alphabetical and fixes the order that choice
			// indexes map back to.
			Collections.sort(infoList, new Comparator<NutrientInfo>() {

				@Override
				public int compare(NutrientInfo object1, NutrientInfo object2) {
					return object1.getName().compareTo(object2.getName());
				}

			});

			// Slot 0 holds a blank entry meaning "no target", so dialog position p corresponds to
			// infoList index p - 1. For example, with sorted names [A, B, C] and a current target
			// equal to B's id, selectedIndex becomes 2. If no id matches, selectedIndex stays 0,
			// the blank entry.
			final String mInfoTitles[] = new String[infoList.size() + 1];

			mInfoTitles[0] = "";
			for (int j = 0; j < infoList.size(); j++) {
				mInfoTitles[j + 1] = infoList.get(j).getName();

				if (infoList.get(j).getId() == mNutrientTargets[i]) {
					selectedIndex = j + 1;
				}
			}

			new AlertDialog.Builder(getHomeActivity())
					.setTitle("Select Nutrient Target")
					.setSingleChoiceItems(mInfoTitles, selectedIndex,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface d, int choice) {
									// Choice 0 clears the slot to 0. Any other choice undoes the
									// +1 offset to find the picked NutrientInfo.
									if (choice == 0) {
										mNutrientTargets[whichNutrient] = 0;

										if (view != null) {
											view.setText("Select Nutrient Target");
										}
									} else {
										mNutrientTargets[whichNutrient] = infoList
												.get(choice - 1).getId();

										if (view != null) {
											view.setText(infoList.get(
													choice - 1).getName());
										}
									}
									Crondroid.dismiss((AlertDialog) d);
								}
							}).show();
		}
	};

	private void refreshNutrientTargets() {

		// FenrovoQuery.getNutrients runs off the UI thread. The labels are then set on the UI
		// thread, where NutrientInfo.get resolves each nonzero id to its name.
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					FenrovoQuery.getNutrients();

					getHomeActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							tvNutrient1
									.setText(mNutrientTargets[0] == 0 ? "Select Nutrient Target"
											: NutrientInfo
													.get(mNutrientTargets[0])
													.getName());
							tvNutrient2
									.setText(mNutrientTargets[1] == 0 ? "Select Nutrient Target"
											: NutrientInfo
													.get(mNutrientTargets[1])
													.getName());
							tvNutrient3
									.setText(mNutrientTargets[2] == 0 ? "Select Nutrient Target"
											: NutrientInfo
													.get(mNutrientTargets[2])
													.getName());
							tvNutrient4
									.setText(mNutrientTargets[3] == 0 ? "Select Nutrient Target"
											: NutrientInfo
													.get(mNutrientTargets[3])
													.getName());
							tvNutrient5
									.setText(mNutrientTargets[4] == 0 ? "Select Nutrient Target"
											: NutrientInfo
													.get(mNutrientTargets[4])
													.getName());
							tvNutrient6
									.setText(mNutrientTargets[5] == 0 ? "Select Nutrient Target"
											: NutrientInfo
													.get(mNutrientTargets[5])
													.getName());
							tvNutrient7
									.setText(mNutrientTargets[6] == 0 ? "Select Nutrient Target"
											: NutrientInfo
													.get(mNutrientTargets[6])
													.getName());
						}
					});
				} catch (QueryException e) {
					// On a QueryException the labels are left as they are, and the error goes to
					// Crondroid.handleError with an empty message.
					e.printStackTrace();
					Crondroid.handleError(getHomeActivity(), "", e);
				}
			}

		});
		t.start();
	}

	/**
	 * Writes each flag as the string "true" or "false", the weight goal through String.valueOf,
	 * and each nutrient target under CT.i. The diet profile index is not written here. Any
	 * exception from setPref propagates to the caller, and onClickSave catches it.
	 */
	public void save() throws Exception {
		FenrovoQuery.setPref("cb.visible",
				mShowCaloriesSummary ? "true" : "false");
		FenrovoQuery.setPref("targets.circles",
				mShowHighlightedTargets ? "true" : "false");
		FenrovoQuery.setPref("calories.goal",
				mShowWeightGoal ? "true" : "false");
		FenrovoQuery.setPref("weightGoal", String.valueOf(mWeightGoal));

		for (int i = 0; i < mNutrientTargets.length; i++) {
			FenrovoQuery.setPref("CT." + i,
					String.valueOf(mNutrientTargets[i]));
		}
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	protected SummaryActivity getHomeActivity() {
		return (SummaryActivity) super.getHomeActivity();
	}

	public void onClickSave() {
		// Shows an indeterminate progress dialog on the UI thread, first passing any earlier one
		// to Crondroid.dismiss.
		Utils.safeRunOnUIThread(getActivity(), new Runnable() {
			@Override
			public void run() {
				Crondroid.dismiss(dialog);
				dialog = ProgressDialog.show(SettingsFragment.this.getActivity(),
						"", "Loading...", true);
			}
		});

		// The worker saves, then fetches the summary with getSummary(null). The reload, setSummary
		// and back navigation happen only when a summary comes back and the host is a valid
		// SummaryActivity.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (settings != null) {
						settings.save();
					}

					// Refreshes the nutrient list before handing the new summary to the activity.
					Summary summary = FenrovoQuery.getSummary(null);
					if (summary != null) {
						FenrovoQuery.getNutrients();

						if (Utils.isValidActivity(getActivity())
								&& getActivity() instanceof SummaryActivity) {
							((SummaryActivity) getActivity())
									.setSummary(summary);
							// Dismissing the dialog and pressing back have to run on the UI
							// thread. Failures at this stage are only logged.
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try {
										Crondroid.dismiss(dialog);
										getActivity().onBackPressed();
									} catch (Exception e) {
										Log.e("SetngsFrag",
												e.getLocalizedMessage());
									}
								}
							});
						}
					}
				} catch (Exception e) {
					// Any exception from save, getSummary or getNutrients closes the progress
					// dialog and is reported through Crondroid.handleError.
					Crondroid.dismiss(dialog);
					Crondroid.handleError(getActivity(), "", e);
				}
			}
		});
		t.start();
	}

	/**
	 * Leaves the screen without calling save(), so edited fields are not written to the prefs.
	 */
	public void onClickCancel() {
		if (Utils.isValidActivity(getActivity())) {
			getActivity().onBackPressed();
		}
	}

	@Override
	public void onDestroy() {
		// Passes the progress dialog to Crondroid.dismiss before the fragment is torn down, in
		// case onClickSave left it open.
		Crondroid.dismiss(dialog);
		super.onDestroy();
	}

}
