/*
 * Dialog for choosing an activity level from fixed presets or a custom value, stored as a
 * preference. On open, it reads the saved level and checks the radio button whose preset value
 * equals it. The radio listener keeps `selection` as an index into activityValues and shows the
 * custom field only for the custom option. On save, both preferences are written on a worker
 * thread. The target fragment is then notified through onActivityResult with RESULT_OK and the
 * dialog closes. Any progress dialog is dismissed on pause, detach and destroy.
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
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrovo.android.Crondroid;
import com.fenrovo.android.R;
import com.fenrovo.android.activities.SummaryActivity;
import com.fenrovo.android.utils.FenrovoQuery;

@SuppressWarnings("FieldCanBeLocal")
public class ActivityLevelDialogFragment extends DialogFragment {

    public static ActivityLevelDialogFragment newInstance() {
        return new ActivityLevelDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Committing with state loss allowed means showing the dialog after the host has saved its
        // state does not throw.
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        ft.commitAllowingStateLoss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title bar is removed before the dialog's content is set.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.dialog_activity_level, container, false);

        // With no stored values, the level defaults to 0.2 (the sedentary preset) and the custom
        // field shows "0.0".
        double set = FenrovoQuery.getDoublePref(SummaryActivity.USER_PREF_ACTIVITY, 0.2);
        double custom = FenrovoQuery.getDoublePref(SummaryActivity.USER_PREF_CUSTOM_ACTIVITY, 0);
        customActivity = (EditText) v.findViewById(R.id.editCustomActivity);
        customActivity.setText(String.valueOf(custom));
        customRadioButton = (RadioButton) v.findViewById(R.id.activityCustomRadio);
        v.findViewById(R.id.tv_activity_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        final TextView changeActivity = (TextView) v.findViewById(R.id.change_activity_button);
        v.findViewById(R.id.change_activity_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // Disabling the button blocks a second save while one is running.
                changeActivity.setEnabled(false);
                Crondroid.dismiss(dialog);
                dialog = ProgressDialog.show(getActivity(),
                        "", "Saving..", true);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            // The preset value is stored as its string form, so the custom option
                            // stores "-1.0" and the light option stores "0.375". The custom text
                            // is saved as typed in every case, even when another option is
                            // selected.
                            FenrovoQuery.setPref(SummaryActivity.USER_PREF_ACTIVITY, String.valueOf(activityValues[selection]));
                            FenrovoQuery.setPref(SummaryActivity.USER_PREF_CUSTOM_ACTIVITY, customActivity.getText().toString());

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    changeActivity.setEnabled(true);
                                    // The target fragment and request code must have been set by
                                    // the caller, because they are used without a check. The host
                                    // activity's intent is passed as the result data.
                                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, getActivity().getIntent());
                                    // The progress dialog is not closed here; dismissing the
                                    // fragment runs onPause and onDestroy, and both dismiss it.
                                    dismissAllowingStateLoss();
                                }
                            });


                        } catch (Exception e) {
                            e.printStackTrace();
                            // The fragment may already be detached when the request fails, so the
                            // UI is only updated while an activity is still attached.
                            final Activity activity = getActivity();
                            if (activity != null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Crondroid.dismiss(dialog);
                                        changeActivity.setEnabled(true);
                                        Toast.makeText(activity, "Could not save activity level", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    }
                }).start();
            }
        });

        ((RadioGroup) v.findViewById(R.id.activityRadioGroup)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // The listener is registered before the initial check below, so opening the dialog
                // also sets `selection` and the custom field's visibility.
                checkChanged((RadioButton) radioGroup.findViewById(i));
            }
        });

        // The stored level is compared exactly against each preset, and an unmatched value falls
        // back to index 0. For example, 0.375 selects the light option, -1 selects custom, and 0.3
        // selects none.
        int index = 0;
        for (int i = 0; i < activityValues.length; i += 1) {
            if (activityValues[i] == set) {
                index = i;
                break;
            }
        }
        ((RadioGroup) v.findViewById(R.id.activityRadioGroup)).check(activityIds[index]);
        return v;
    }

    /**
     * Index into activityValues for the checked option, kept up to date by checkChanged.
     */
    private int selection;
    private RadioButton customRadioButton;
    private EditText customActivity;


    /**
     * Parallel to activityIds: index i is the value of the i-th radio button. -1 marks the custom
     * option, whose real value is kept in a separate preference.
     */
    static final public double[] activityValues = {0.0, 0.2, 0.375, 0.5, 0.9, -1};
    private int[] activityIds = new int[]{R.id.activityNoneRadio, R.id.activitySedentaryRadio,
            R.id.activityLightRadio, R.id.activityModerateRadio,
            R.id.activityVeryRadio, R.id.activityCustomRadio};

    private ProgressDialog dialog;

    private void checkChanged(RadioButton view) {
        switch (view.getId()) {
            case R.id.activitySedentaryRadio:
                selection = 1;
                break;
            case R.id.activityLightRadio:
                selection = 2;
                break;
            case R.id.activityModerateRadio:
                selection = 3;
                break;
            case R.id.activityVeryRadio:
                selection = 4;
                break;
            case R.id.activityCustomRadio:
                // Custom is the last entry, so this is index 5.
                selection = activityValues.length - 1;
                break;
            case R.id.activityNoneRadio:
                selection = 0;
                break;
        }
        if (view == customRadioButton) {
            customActivity.setVisibility(View.VISIBLE);
        } else {
            customActivity.setVisibility(View.GONE);
        }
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
