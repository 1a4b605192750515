/*
 * Lets the user choose male or female and, for female, a status of Normal, Pregnant or Lactating,
 * then either saves the choice or hands it back, depending on the inlineSave flag given to
 * newInstance. With inlineSave, the save button runs a background thread that writes gender and
 * status to local preferences, sends them to the server through apiV2 and recalculates targets,
 * then reports RESULT_OK to the target fragment. Without it, nothing is saved here, and the values
 * go to the target fragment as Intent extras. The status spinner is locked to Normal while male is
 * selected. Any progress dialog is dismissed on pause, detach and destroy.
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
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrovo.android.Crondroid;
import com.fenrovo.android.FenrovoApplication;
import com.fenrovo.android.R;
import com.fenrovo.android.utils.FenrovoQuery;
import com.fenrovo.android.utils.Utils;

import org.json.JSONObject;

public class GenderDialogFragment extends DialogFragment {

    private ProgressDialog dialog;
    private boolean inlineSave;

    /**
     * The flag is stored in the arguments Bundle so it survives fragment re-creation, and it is
     * read back in onCreateDialog. Both save paths call getTargetFragment(), so callers must set a
     * target fragment.
     */
    public static GenderDialogFragment newInstance(boolean inlineSave) {
        Bundle args = new Bundle();
        args.putBoolean("inlineSave", inlineSave);
        GenderDialogFragment fragment = new GenderDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.normal_display_dialog);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // commitAllowingStateLoss does not throw when the host has already saved its state, which
        // plain commit() does.
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        ft.commitAllowingStateLoss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // DialogFragment calls onCreateDialog before onCreateView, so inlineSave is set before the
        // button listeners below can read it.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        inlineSave = getArguments().getBoolean("inlineSave");
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_change_gender, container, false);

        final RadioButton maleRadio, femaleRadio;
        maleRadio = (RadioButton) v.findViewById(R.id.maleRadio);
        femaleRadio = (RadioButton) v.findViewById(R.id.femaleRadio);
        final Spinner genderType = (Spinner) v.findViewById(R.id.gender_type_dropdown);
        Utils.setSpinnerDropDownColor(getContext(), genderType);
        // The array order matches selection indexes 0, 1 and 2 used below, and the selected text
        // is sent as the status value.
        String[] statusTypes = new String[]{"Normal", "Pregnant", "Lactating"};
        ArrayAdapter<String> statusAdapter = new ArrayAdapter<String>(getContext(),
                android.R.layout.simple_spinner_dropdown_item, statusTypes);
        genderType.setAdapter(statusAdapter);

        if (FenrovoQuery.isMale()) {
            maleRadio.setChecked(true);
            genderType.setSelection(0);
            genderType.setEnabled(false);
        } else {
            femaleRadio.setChecked(true);
            // default sits before "Normal" and falls into it, so an unknown stored status also
            // selects Normal.
            switch (FenrovoQuery.getPref("status", "Normal")) {
                case "Pregnant":
                    genderType.setSelection(1);
                    break;
                case "Lactating":
                    genderType.setSelection(2);
                    break;
                default:
                case "Normal":
                    genderType.setSelection(0);
            }
        }
        View.OnClickListener radioListener = new View.OnClickListener() {
            public void onClick(View view) {
                boolean checked = ((RadioButton) view).isChecked();
                switch (view.getId()) {
                    case R.id.maleRadio:
                        // Selecting male resets the status to Normal and disables the spinner.
                        if (checked) genderType.setSelection(0);
                        genderType.setEnabled(false);

                        break;
                    case R.id.femaleRadio:
                        // Selecting female only unlocks the spinner; the status stays as it was,
                        // which is Normal if male was chosen before.
                        if (checked) genderType.setEnabled(true);
                        break;
                }
            }
        };
        maleRadio.setOnClickListener(radioListener);
        femaleRadio.setOnClickListener(radioListener);
        final TextView changeGender = (TextView) v.findViewById(R.id.change_gender_button);
        changeGender.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (inlineSave) {
                    // The button stays disabled while the thread runs and is enabled again on both
                    // the success path and the failure path.
                    changeGender.setEnabled(false);
                    Crondroid.dismiss(dialog);
                    dialog = ProgressDialog.show(getActivity(), "",
                            "Saving..", true);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // A male choice always sends status "Normal", whatever the spinner
                                // shows.
                                JSONObject genderJSON = new JSONObject();
                                genderJSON.put("gender", maleRadio.isChecked() ? "Male" : "Female");
                                genderJSON.put("status", maleRadio.isChecked() ? "Normal" : genderType.getSelectedItem().toString());
                                // Local gender and status are written before the apiV2 call, so
                                // they are already changed if the server call later throws.
                                FenrovoQuery.setGender(maleRadio.isChecked() ? "Male" : "Female");
                                FenrovoApplication.get().getUser_2().addPref("status",
                                        maleRadio.isChecked() ? "Normal" : genderType.getSelectedItem().toString());
                                FenrovoQuery.apiV2("edit_gender", genderJSON);
                                FenrovoQuery.suggestTargets();
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        changeGender.setEnabled(true);
                                        // The result Intent is the activity's own Intent and
                                        // carries no gender values built here. The progress dialog
                                        // is left for the onPause, onDetach and onDestroy hooks to
                                        // dismiss.
                                        getTargetFragment().onActivityResult(
                                                getTargetRequestCode(),Activity.RESULT_OK,getActivity().getIntent());
                                        dismissAllowingStateLoss();
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                                // The fragment may be detached by the time the thread fails, so
                                // the activity is checked for null before the toast is posted.
                                final Activity activity = getActivity();
                                if (activity != null) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            changeGender.setEnabled(true);
                                            Crondroid.dismiss(dialog);
                                            Toast.makeText(activity, "Could not save",
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                        }
                    }).start();
                } else {
                    // In return-only mode the dialog closes first, then the target gets "gender"
                    // and "status" extras in the same form the inline path would save.
                    dismiss();
                    Intent intent = new Intent();
                    intent.putExtra("gender", maleRadio.isChecked() ? "Male" : "Female");
                    intent.putExtra("status", maleRadio.isChecked() ? "Normal" : genderType.getSelectedItem().toString());
                    getTargetFragment().onActivityResult(
                            getTargetRequestCode(),Activity.RESULT_OK, intent);
                }
            }
        });
        v.findViewById(R.id.tv_gender_cancel).setOnClickListener(new View.OnClickListener() {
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
