/*
 * Dialog for entering body weight in kilograms or pounds, prefilled from the stored weight in the
 * preferred unit. With saveInline true, a worker thread builds a Biometric for today, saves it and
 * requests new targets while a ProgressDialog shows. Back on the UI thread it then notifies the
 * target fragment and dismisses. With saveInline false nothing is saved here: the weight converted
 * to kilograms and the chosen unit name go in an Intent to the target fragment's onActivityResult.
 * Both paths call getTargetFragment, so the caller has to set a target fragment before showing it.
 */
package com.fenrovo.android.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenrovo.android.Crondroid;
import com.fenrovo.android.FenrovoApplication;
import com.fenrovo.android.R;
import com.fenrovo.android.helpers.UIHelper;
import com.fenrovo.android.model.Biometric;
import com.fenrovo.android.model.Day;
import com.fenrovo.android.model.DiaryGroup;
import com.fenrovo.android.utils.FenrovoQuery;
import com.fenrovo.android.utils.Utils;

public class WeightDialogFragment extends DialogFragment {
    /**
     * Read from the arguments in onCreateDialog, and it decides which path the save button takes.
     */
    private boolean saveInline;
    /**
     * Progress dialog for the inline save; Crondroid.dismiss is called on it before each new show
     * and in onPause, onDetach and onDestroy.
     */
    private ProgressDialog dialog;


    public static WeightDialogFragment newInstance(boolean saveInline) {
        Bundle b = new Bundle();
        b.putBoolean("saveInline", saveInline);
        WeightDialogFragment weight = new WeightDialogFragment();
        weight.setArguments(b);
        return weight;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Sets allow state loss to true
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        // Committing with state loss allowed lets the dialog be added even after the host saved
        // its state, where commit() would throw.
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        ft.commitAllowingStateLoss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        Bundle b = getArguments();
        saveInline = b.getBoolean("saveInline");
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_change_weight, container, false);
        final Spinner weightDropDown = (Spinner) v.findViewById(R.id.weight_type_dropdown);
        Utils.setSpinnerDropDownColor(getContext(), weightDropDown);
        // Position 0 is kilograms and 1 is pounds; the prefill and both save paths rely on this
        // order.
        String[] weightItems = new String[]{"Kilograms", "Pounds"};
        final ArrayAdapter<String> weightAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, weightItems);
        weightDropDown.setAdapter(weightAdapter);
        final EditText weightEdt = (EditText) v.findViewById(R.id.weight_edt);
        // Prefills in the preferred unit; e.g. a pounds preference selects position 1 and shows
        // getWeightInPounds() as text.
        if(FenrovoQuery.getPreferredWeightUnit()== FenrovoQuery.PrefferedWeightUnit.Kilograms){
            weightEdt.setText(""+ FenrovoQuery.getWeightInKg());
            weightDropDown.setSelection(0);
        }else{
            weightEdt.setText(""+ FenrovoQuery.getWeightInPounds());
            weightDropDown.setSelection(1);
        }
        final TextView weightButton = (TextView) v.findViewById(R.id.change_weight_button);
        final Activity activity= getActivity();
        weightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean okay = true;
                try {
                    // Parsing here only validates; the value is parsed again where it is used.
                    // Empty text or "abc" throws, which leads to the invalid-weight message.
                    Double.parseDouble(weightEdt.getText().toString().trim());
                } catch (Exception ex) {
                    okay = false;
                }
                if (okay) {
                    if (saveInline) {
                        // Disabling the button blocks a second save while the thread runs; it is
                        // enabled again on both success and failure.
                        weightButton.setEnabled(false);
                        // Any earlier progress dialog is dismissed before a new one replaces the
                        // field.
                        Crondroid.dismiss(dialog);
                        dialog = ProgressDialog.show(getActivity(), "", "Saving..", true);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Biometric biometric;
                                try {
                                    biometric = new Biometric();
                                    // Position 0 gives unit id 1 and anything else gives 2; the
                                    // amount is stored as typed, with no conversion.
                                    if (weightDropDown.getSelectedItemPosition() == 0)
                                        biometric.setUnitId(1);
                                    else biometric.setUnitId(2);
                                    biometric.setAmount(Double.parseDouble(weightEdt.getText().toString().trim()));
                                    biometric.setDay(new Day(System.currentTimeMillis()));
                                    biometric.setUserId(FenrovoApplication.get().getUser_2().getUserId());
                                    biometric.setMetricId(1);
                                    // The order is set only when a diary with groups is loaded;
                                    // otherwise the Biometric keeps whatever order it was built
                                    // with.
                                    if (FenrovoApplication.getDiary() != null && FenrovoApplication.getDiary().getDiaryGroups() != null)
                                        biometric.setOrder(DiaryGroup.toOrder(FenrovoApplication.getDiary().getActiveGroupId(), 0));
                                    FenrovoQuery.addBiometric(biometric);
                                    // Targets are requested only after the biometric has been
                                    // added; an exception from either goes to the failure path.
                                    FenrovoQuery.suggestTargets();
                                    Utils.safeRunOnUIThread(activity, new Runnable() {

                                        @Override
                                        public void run() {
                                            weightButton.setEnabled(true);
                                            // The target fragment is notified only while the
                                            // activity is valid, and it receives the activity's
                                            // own intent; the progress dialog is closed by
                                            // onDestroy after this dismissal.
                                            if (Utils.isValidActivity(getActivity()))
                                                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, getActivity().getIntent());
                                            dismissAllowingStateLoss();
                                        }
                                    });
                                } catch (Exception ex) {ex.printStackTrace();
                                    Utils.safeRunOnUIThread(activity, new Runnable() {

                                        @Override
                                        public void run() {
                                            Crondroid.dismiss(dialog);
                                            weightButton.setEnabled(true);
                                            UIHelper.showMessageDialog(activity, "Could not save weight");
                                        }
                                    });
                                }
                            }
                        }).start();
                    } else {
                        // No thread is used here: the fragment is dismissed and the result is
                        // delivered on the same call.
                        dismiss();
                        // put in dialog parent
                        Intent i = new Intent();
                        // Kilograms always go out as text; e.g. 150 in pounds is sent as
                        // String.valueOf(poundsToKg(150.0)), while a kilogram entry is passed on
                        // as the trimmed text.
                        i.putExtra("weightInKG", weightDropDown.getSelectedItemPosition() == 0 ? weightEdt.getText().toString().trim() :
                                String.valueOf(FenrovoQuery.poundsToKg(Double.parseDouble(weightEdt.getText().toString().trim()))));
                        // The unit is sent as the enum constant's name, "Kilograms" or "Pounds".
                        i.putExtra("weightUnit", weightDropDown.getSelectedItemPosition()==0? FenrovoQuery.PrefferedWeightUnit.Kilograms.name():
                                FenrovoQuery.PrefferedWeightUnit.Pounds.name());
                        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, i);
                    }
                }else{
                    UIHelper.showMessageDialog(getContext(), "Enter a valid weight");
                }
            }
        });
        v.findViewById(R.id.tv_weight_cancel).setOnClickListener(new View.OnClickListener() {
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
        // The same release runs on pause, detach and destroy, so the progress dialog is dismissed
        // at the first of these while a save is running.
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
