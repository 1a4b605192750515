/*
 * Collects a height either as feet plus inches from two spinners or as centimeters typed into a
 * text field, with a radio group switching between the two. The starting values come from the
 * stored height in centimeters. Switching units converts the current entry into the other form.
 * getHeight converts whichever entry is active to centimeters, and typed values are clamped to
 * 30–272. As in the gender dialog, saveInline decides whether the button saves preferences and
 * recalculates targets on a background thread, or returns "heightUnit" and "heightInCM" extras to
 * the target fragment.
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
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrovo.android.Crondroid;
import com.fenrovo.android.R;
import com.fenrovo.android.utils.FenrovoQuery;
import com.fenrovo.android.utils.Utils;

public class HeightDialogFragment extends DialogFragment {

    private boolean saveInline;
    private ProgressDialog dialog;

    /**
     * The flag goes through the arguments Bundle and is read back in onCreateDialog. Both button
     * paths call getTargetFragment(), so a target must be set.
     */
    public static HeightDialogFragment newInstance(boolean saveInline) {
        Bundle args = new Bundle();
        args.putBoolean("saveInline", saveInline);
        HeightDialogFragment height = new HeightDialogFragment();
        height.setArguments(args);
        return height;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // commitAllowingStateLoss lets the dialog be added even after the host has saved its
        // state.
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        ft.commitAllowingStateLoss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The flag is read here because DialogFragment calls onCreateDialog before onCreateView,
        // which installs the listeners that use it.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        saveInline = getArguments().getBoolean("saveInline");
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_change_height, container, false);
        final Spinner inchDropdown = (Spinner) v.findViewById(R.id.inch_dropdown);
        Utils.setSpinnerDropDownColor(getContext(), inchDropdown);
        final Spinner feetDropdown = (Spinner) v.findViewById(R.id.feet_dropdown);
        Utils.setSpinnerDropDownColor(getContext(), feetDropdown);
        final EditText cmHeight = (EditText) v.findViewById(R.id.cm_edt);
        final LinearLayout lrtFeet = (LinearLayout) v.findViewById(R.id.lrtFeet);
        final LinearLayout lrtInches = (LinearLayout) v.findViewById(R.id.lrtInches);
        final LinearLayout lrtCenti = (LinearLayout) v.findViewById(R.id.lrtCenti);
        final RadioGroup units = (RadioGroup) v.findViewById(R.id.unitsGroup);
        // 0.393701 converts centimeters to inches. For example, 175 cm is 68.898 in, which gives 5
        // ft and round(8.898) = 9 in, shown as 5'9".
        double initialTotalInches = FenrovoQuery.getHeightInCM() * 0.393701;
        int initialFeet = (int) (initialTotalInches / 12);
        int leftOverInches = (int) Math.round(initialTotalInches % 12);
        // Rounding the remainder can give 12. For example, 71.6 in is 5 ft plus round(11.6) = 12,
        // so it carries to 6 ft 0 in.
        if (leftOverInches == 12) {
            initialFeet++;
            leftOverInches = 0;
        }
        // The feet spinner ends at 8, so any stored height of 9 ft or more is shown as 8'11".
        if (initialFeet >= 9) {
            initialFeet = 8;
            leftOverInches = 11;
        }

        // Feet spinner index = feet − 1, because the list starts at 1; inch spinner index =
        // inches.
        String[] feetItems = new String[8];
        feetItems[0] = "1";
        feetItems[1] = "2";
        feetItems[2] = "3";
        feetItems[3] = "4";
        feetItems[4] = "5";
        feetItems[5] = "6";
        feetItems[6] = "7";
        feetItems[7] = "8";

        ArrayAdapter<String> feetAdapter = new ArrayAdapter<String>(getContext(),
                android.R.layout.simple_spinner_dropdown_item, feetItems);
        feetDropdown.setAdapter(feetAdapter);

        String[] inchItems = new String[12];
        inchItems[0] = "0";
        inchItems[1] = "1";
        inchItems[2] = "2";
        inchItems[3] = "3";
        inchItems[4] = "4";
        inchItems[5] = "5";
        inchItems[6] = "6";
        inchItems[7] = "7";
        inchItems[8] = "8";
        inchItems[9] = "9";
        inchItems[10] = "10";
        inchItems[11] = "11";

        ArrayAdapter<String> inchAdapter = new ArrayAdapter<String>(getContext(),
                android.R.layout.simple_spinner_dropdown_item, inchItems);
        inchDropdown.setAdapter(inchAdapter);
        inchDropdown.setSelection(leftOverInches);
        feetDropdown.setSelection(initialFeet - 1);
        units.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.metric) {
                    lrtFeet.setVisibility(View.GONE);
                    lrtInches.setVisibility(View.GONE);
                    lrtCenti.setVisibility(View.VISIBLE);
                    // Converts the spinners to centimeters: total inches times 2.54, rounded. For
                    // example, 5'9" is indexes 4 and 9, giving (9 + 5·12) = 69 in, which is 175.26
                    // and shown as 175.
                    int cm = (int)Math.round((inchDropdown.getSelectedItemPosition() +
                            (feetDropdown.getSelectedItemPosition() + 1) * 12) * 2.53999996);
                    cmHeight.setText(cm + "");
                } else {
                    lrtFeet.setVisibility(View.VISIBLE);
                    lrtInches.setVisibility(View.VISIBLE);
                    lrtCenti.setVisibility(View.GONE);
                    // Unparseable text keeps 30 cm, and parsed values are clamped to 30–272 before
                    // conversion. At the limits, 30 cm is 11.81 in, which is 0 ft plus round 12
                    // and carries to 1'0". 272 cm is 107.09 in, which is 8'11", so no 9-ft clamp
                    // is needed here.
                    double cm = 30;
                    try {
                        cm = Double.parseDouble(cmHeight.getText().toString());
                        if (cm < 30) cm = 30;
                        if (cm > 272) cm = 272;
                    } catch (Exception e) {}
                    double initialTotalInches = cm * 0.393701;
                    int initialFeet = (int) (initialTotalInches / 12);
                    int leftOverInches = (int) Math.round(initialTotalInches % 12);
                    if (leftOverInches == 12) {
                        initialFeet++;
                        leftOverInches = 0;
                    }
                    inchDropdown.setSelection(leftOverInches);
                    feetDropdown.setSelection(initialFeet - 1);

                }
            }
        });
        // Checking the metric button after the listener is attached fires it, so the cm field
        // starts out filled from the spinners.
        if (FenrovoQuery.getPreferredHeightUnit() == 3)
            ((RadioButton) units.findViewById(R.id.metric)).setChecked(true);
        final TextView changeHeight = (TextView) v.findViewById(R.id.change_height_button);
        changeHeight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (saveInline) {
                    changeHeight.setEnabled(false);
                    Crondroid.dismiss(dialog);
                    dialog = ProgressDialog.show(getActivity(), "",
                                "Saving..", true);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Only the unit preference depends on this branch; the stored
                                // centimeter value always comes from getHeight below.
                                if (units.getCheckedRadioButtonId() == R.id.metric) {
                                    try {
                                        Double.parseDouble(cmHeight.getText().toString());
                                    } catch (Exception e) {
                                    }
                                    FenrovoQuery.setPref("heightUnit", FenrovoQuery.PrefferedHeightUnit.Centimeters.name());
                                } else {
                                    double d = (int) ((inchDropdown.getSelectedItemPosition() +
                                            ((feetDropdown.getSelectedItemPosition() + 1) * 12)) * 2.53999996);
                                    FenrovoQuery.setPref("heightUnit", FenrovoQuery.PrefferedHeightUnit.Inches.name());
                                }
                                FenrovoQuery.setPref("heightInCM", getHeight(units, cmHeight, inchDropdown, feetDropdown));
                                FenrovoQuery.suggestTargets();
                                // On success, the target gets the activity's own Intent rather
                                // than height extras, and the progress dialog is left for the
                                // lifecycle hooks.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        changeHeight.setEnabled(true);
                                        getTargetFragment().onActivityResult(
                                                getTargetRequestCode(),Activity.RESULT_OK,getActivity().getIntent());
                                        dismissAllowingStateLoss();
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                                // The fragment may be detached by the time saving fails, so the
                                // activity is null-checked before the toast.
                                final Activity activity = getActivity();
                                if (activity != null) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            changeHeight.setEnabled(true);
                                            Crondroid.dismiss(dialog);
                                            Toast.makeText(activity, "Could not save height", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                        }
                    }).start();
                } else {
                    dismiss();
                    Intent intent = new Intent();
                    // Unlike the inline path, the height goes out as a String extra together with
                    // the chosen unit name.
                    intent.putExtra("heightUnit",
                            units.getCheckedRadioButtonId() == R.id.metric ?
                                    FenrovoQuery.PrefferedHeightUnit.Centimeters.name() :
                                    FenrovoQuery.PrefferedHeightUnit.Inches.name());
                    intent.putExtra("heightInCM", String.valueOf(getHeight(units, cmHeight,
                            inchDropdown, feetDropdown)));
                    getTargetFragment().onActivityResult(
                            getTargetRequestCode(),Activity.RESULT_OK, intent);
                }
            }
        });

        v.findViewById(R.id.tv_height_cancel).setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View view) {
               dismiss();
           }
        });
        return v;
    }

    /**
     * In metric mode, the typed text is parsed and clamped to 30–272, and non-numeric text gives
     * 30. In imperial mode, total inches times 2.54 is truncated by the int cast rather than
     * rounded. For example, 5'10" is 70 in, which is 177.8 and returns 177, while the unit switch
     * above would show 178.
     */
    public double getHeight(RadioGroup units, EditText cmHeight,
                            Spinner inchDropdown, Spinner feetDropdown) {
        double height;
        if (units.getCheckedRadioButtonId() == R.id.metric) {
            height = 30;
            try {
                height = Double.parseDouble(cmHeight.getText().toString());
                if (height < 30) height = 30;
                if (height > 272) height = 272;
            } catch (Exception e) {
            }
        } else {
            height = (int) ((inchDropdown.getSelectedItemPosition() +
                    ((feetDropdown.getSelectedItemPosition() + 1) * 12)) * 2.53999996);
        }
        return height;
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
