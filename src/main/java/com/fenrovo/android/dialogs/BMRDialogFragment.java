/*
 * A dialog for choosing the BMR value: either the computed Mifflin St. Jeor result or a custom
 * number. Whether the "bmr" preference is present decides the mode; a stored value means custom.
 * On save, the number is read on the UI thread and the preference is written on a background
 * thread. Back on the UI thread, the target fragment receives RESULT_OK and the dialog closes. The
 * progress dialog is kept in a field so that the lifecycle callbacks can close it.
 */
package com.fenrovo.android.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrovo.android.Crondroid;
import com.fenrovo.android.R;
import com.fenrovo.android.utils.FenrovoQuery;
import com.fenrovo.android.utils.Utils;

public class BMRDialogFragment extends DialogFragment {

	public static BMRDialogFragment newInstance() {

		return new BMRDialogFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void show(FragmentManager manager, String tag) {
		FragmentTransaction ft = manager.beginTransaction();
		ft.add(this, tag);
		ft.commitAllowingStateLoss();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	/**
	 * Progress dialog shown while saving. It is a field so that onPause, onDetach and onDestroy
	 * can close it if the fragment goes away in the middle of a save.
	 */
	private ProgressDialog dialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.dialog_change_bmr, container, false);

		// A stored custom value takes priority over the equation result; the cast drops the
		// fraction, so 1650.8 is shown as 1650.
		final int calBMR = (int) FenrovoQuery.getDoublePref("bmr", FenrovoQuery.getBMRStJeor());

		final EditText text = (EditText) v.findViewById(R.id.bmr_edt);
		final Spinner bmrDropDown = (Spinner) v.findViewById(R.id.bmr_dropdown);
		Utils.setSpinnerDropDownColor(getContext(), bmrDropDown);

		String[] dropDownList = {"Mifflin St. Jeor Equation", "Custom"};
		ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(),
				android.R.layout.simple_spinner_dropdown_item, dropDownList);
		bmrDropDown.setAdapter(adapter);

		// No stored BMR means the calculated equation value is in use
		if (FenrovoQuery.getPref("bmr", null) == null) {
			bmrDropDown.setSelection(0);
			text.setEnabled(false);
		} else {
			bmrDropDown.setSelection(1);
			text.setEnabled(true);
		}

		text.setText("" + calBMR);
		bmrDropDown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

				// Position 0 recomputes the equation value and locks the field. Switching to
				// Custom keeps whatever number is showing, so editing starts from that number.
				if (i == 0) {
					text.setText("" + (int) FenrovoQuery.getBMRStJeor());
					text.setEnabled(false);
				} else {
					text.setEnabled(true);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});

		final TextView changeBMR = (TextView) v.findViewById(R.id.change_bmr_button);
		changeBMR.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// The button is disabled so repeated taps cannot start parallel saves; every
				// outcome below re-enables it. Any earlier progress dialog is closed before the
				// field is replaced.
				changeBMR.setEnabled(false);
				Crondroid.dismiss(dialog);
				dialog = ProgressDialog.show(getActivity(), "", "Saving..", true);
				try {
					final int i;
					if (bmrDropDown.getSelectedItemPosition() == 1) {
						// Parsing happens on the UI thread, so bad input throws into the outer
						// catch, which closes the progress dialog and re-enables the button
						// without showing a message. "1800.9" is saved as 1800.
						i = (int) Double.parseDouble(text.getText().toString());
					} else {
						i = (int) FenrovoQuery.getBMRStJeor();
					}
					new Thread(new Runnable() {
						@Override
						public void run() {

							try {
								if (bmrDropDown.getSelectedItemPosition() == 1) {
									FenrovoQuery.setPref("bmr", i);
								} else {
									// Storing null for the equation choice clears the custom
									// value, so the next time the dialog opens it starts in
									// equation mode.
									FenrovoQuery.setPref("bmr", null);
								}

								// The target fragment set by the caller receives RESULT_OK. The
								// progress dialog is not closed here; the lifecycle callbacks
								// close it as the dismissed fragment is torn down.
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {

										changeBMR.setEnabled(true);
										getTargetFragment().onActivityResult(getTargetRequestCode(),
												Activity.RESULT_OK, getActivity().getIntent());
										dismissAllowingStateLoss();
									}
								});
							} catch (Exception e1) {
								e1.printStackTrace();
								// If the fragment was detached while saving, there is no activity
								// to show the toast in, so the error is only logged.
								final Activity activity = getActivity();
								if (activity != null) {
									activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Crondroid.dismiss(dialog);
											changeBMR.setEnabled(true);
											Toast.makeText(activity, "Could not save BMR", Toast.LENGTH_SHORT).show();
										}
									});
								}
							}
						}
					}).start();

				} catch (Exception e) {
					e.printStackTrace();
					Crondroid.dismiss(dialog);
					changeBMR.setEnabled(true);
				}
			}
		});

		v.findViewById(R.id.tv_bmr_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				dismiss();
			}
		});

		return v;
	}

	@Override
	public void onPause() {

		super.onPause();
		Crondroid.dismiss(dialog);
	}

	@Override
	public void onDetach() {

		super.onDetach();
		Crondroid.dismiss(dialog);
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
		Crondroid.dismiss(dialog);
	}

}
