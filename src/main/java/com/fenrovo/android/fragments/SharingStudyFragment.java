/*
 * Shows and changes the user's enrollment in two studies, keyed "MERCOLA" and "GRASSROOTS", using
 * a JSON object held by the hosting SharingActivity. The "enrollments" array in that object sets
 * each row's label, its colour and whether its cancel icon shows. Taps on a row open a web login
 * (MERCOLA), open a signup dialog (GRASSROOTS), or send an unenroll request. All enroll and cancel
 * calls go through setSharingTask, which posts the change, refetches the share items, stores them
 * in the activity and in this fragment, then relabels both rows. The label text doubles as state:
 * click handlers compare it with "Sign up" to choose between enrolling and cancelling.
 */
package com.fenrovo.android.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenrovo.android.Crondroid;
import com.fenrovo.android.R;
import com.fenrovo.android.activities.SharingActivity;
import com.fenrovo.android.activities.WebLoginActivity;
import com.fenrovo.android.utils.FenrovoQuery;
import com.rey.material.widget.Switch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Study enrollment fragment
 */
public class SharingStudyFragment extends BaseFragment {

    /**
     * Set from the activity in onCreate and replaced after each successful task run. While it is
     * null, onResume skips relabeling.
     */
    private JSONObject sharingItems;
    private TextView mercolaTextState;
    /**
     * Progress dialog of the running task. onPreExecute dismisses any earlier one before showing a
     * new one, so only the latest is kept.
     */
    private Dialog dialog;
    private TextView grassTextState;
    private ImageView mercola_cancel_button;
    private ImageView grassCancelButton;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the host to be SharingActivity; any other host fails here with a
        // ClassCastException.
        sharingItems = ((SharingActivity) getHomeActivity()).getSharingItems();
    }

    public void onResume() {
        super.onResume();
        try {
            // Null means the activity had no items yet; the setters would throw on the null field.
            if (sharingItems != null) {
                // sets proper text state
                setMercolaState();
                setGrassState();
            }
        } catch (Exception e) {
            Log.e("STUDY", e.getMessage());
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container != null) {
            // Clears views left in the container; the inflated view is not attached here
            // (attachToRoot false) because the framework adds the returned view itself.
            container.removeAllViews();
        }
        View rootView = inflater.inflate(R.layout.fragment_sharing_study, container, false);
        // initializes values
        initValues(rootView);
        return rootView;
    }

    // inits values
    private void initValues(View rootView) {
        mercolaTextState = (TextView) rootView.findViewById(R.id.mercolaTextState);
        mercola_cancel_button = (ImageView) rootView.findViewById(R.id.mercola_cancel_button);
        grassTextState = (TextView) rootView.findViewById(R.id.grassTextState);
        grassCancelButton = (ImageView) rootView.findViewById(R.id.grass_cancel_button);
        try {
            // sets text state
            setMercolaState();
            setGrassState();
        } catch (Exception e) {
            Log.e("STUDY", e.getMessage());
        }


        mercolaTextState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // if not enrolled
                if (mercolaTextState.getText().equals("Sign up")) {
                    Intent intent = new Intent(getHomeActivity(), WebLoginActivity.class);
                    intent.setData(Uri.parse("https://mobile.fenrovo.com/mercola_mobile?android"));
                    // The login result comes back in onActivityResult under the WEB_LOGIN request
                    // code, where its returned URI becomes the enrollment metadata.
                    startActivityForResult(intent, Crondroid.WEB_LOGIN);
                } else {
                    // else; we want to unenroll
                    cancelMercola();
                }
            }
        });

        mercola_cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // on cancel; we unenroll
                cancelMercola();
            }
        });

        grassCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // on cancel; we unenroll
                cancelGrass();
            }
        });


        grassTextState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same label rule as the Mercola row; only the enroll path differs, using a local
                // dialog instead of a web login.
                if (grassTextState.getText().equals("Sign up")) {
                    // not enrolled yet; show the signup dialog
                    final Dialog grassDialog = new Dialog(getContext());
                    grassDialog.setContentView(R.layout.dialog_grassroots);
                    final Switch grassSignupSwitch = (Switch) grassDialog.findViewById(R.id.grassSignupSwitch);
                    final Switch dactionSwitch = (Switch) grassDialog.findViewById(R.id.dactionSwitch);
                    final TextView signupGrass = (TextView) grassDialog.findViewById(R.id.signupGrass);
                    final LinearLayout dactionLayout = (LinearLayout) grassDialog.findViewById(R.id.dActionLinearLayout);
                    TextView grassDialogCancel = (TextView) grassDialog.findViewById(R.id.grassDialogCancel);
                    final EditText dactionText = (EditText) grassDialog.findViewById(R.id.dactionText);
                    TextView dactionLink = (TextView) grassDialog.findViewById(R.id.dactionLink);
                    dactionLink.setPaintFlags(dactionLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

                    grassSignupSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(Switch view, boolean checked) {
                            // The signup button works only while the first switch is on; the
                            // orange or gray background mirrors that enabled state.
                            signupGrass.setEnabled(checked);
                            if (checked) {
                                signupGrass.setBackgroundResource(R.drawable.ic_btn_orange_bg);
                            } else {
                                signupGrass.setBackgroundResource(R.drawable.ic_btn_gray_bg);
                            }
                        }
                    });

                    dactionSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(Switch view, boolean checked) {
                            // The optional id field is visible only while the second switch is
                            // checked; GONE also frees its space in the dialog.
                            if (checked) {
                                dactionLayout.setVisibility(View.VISIBLE);
                            } else {
                                dactionLayout.setVisibility(View.GONE);
                            }
                        }
                    });

                    grassDialogCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            grassDialog.cancel();
                        }
                    });

                    signupGrass.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The dialog closes before the request starts, so the task's progress
                            // dialog is not stacked on top of it.
                            grassDialog.cancel();
                            String id = null;
                            // The id is sent only if the switch is on and the text is non-empty.
                            // For example, switch on with empty text gives null, and putOpt then
                            // leaves "dactionId" out of the request.
                            if (dactionSwitch.isChecked()) {
                                id = dactionText.getText().toString();
                                if (id.isEmpty()) {
                                    id = null;
                                }
                            }
                            enrollGrass(id);
                        }
                    });

                    dactionLink.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://grassrootshealth.net/fenrovo/register"));
                            startActivity(browserIntent);
                        }
                    });

                    grassDialog.show();
                } else {
                    // else; we want to unenroll
                    cancelGrass();
                }
            }
        });
    }

    // sets mercola state based on json
    // changed based on current state of event that we get through fenrovo api
    private void setMercolaState() throws JSONException {
        // Uses the first entry named "MERCOLA"; if there is none, the row keeps its current look.
        // A missing "enrollments", "name" or "enrolled" key throws JSONException, which every
        // caller catches and logs.
        JSONArray enrollements = sharingItems.getJSONArray("enrollments");
        for (int x = 0; x < enrollements.length(); x++) {
            if (enrollements.getJSONObject(x).getString("name").equals("MERCOLA")) {
                if (enrollements.getJSONObject(x).getBoolean("enrolled")) {
                    // Enrolled shows gray "Enrolled" plus the cancel icon; otherwise a blue "Sign
                    // up" with the icon hidden, and the click handlers read that text back.
                    mercolaTextState.setText("Enrolled");
                    mercolaTextState.setTextColor(ContextCompat.getColor(getContext(), R.color.darker_gray));
                    mercola_cancel_button.setVisibility(View.VISIBLE);
                } else {
                    mercolaTextState.setText("Sign up");
                    mercola_cancel_button.setVisibility(View.GONE);
                    mercolaTextState.setTextColor(ContextCompat.getColor(getContext(), R.color.light_blue));
                }
                // breaks the loop; no need to iterate over all parameters
                break;
            }
        }
    }

    // sets grass state
    // changed based on current state of event that we get through fenrovo api
    private void setGrassState() throws JSONException {
        // Same lookup as setMercolaState but for the "GRASSROOTS" entry, updating the second row
        // and its cancel icon.
        JSONArray enrollements = sharingItems.getJSONArray("enrollments");
        for (int x = 0; x < enrollements.length(); x++) {
            if (enrollements.getJSONObject(x).getString("name").equals("GRASSROOTS")) {
                if (enrollements.getJSONObject(x).getBoolean("enrolled")) {
                    grassTextState.setText("Enrolled");
                    grassTextState.setTextColor(ContextCompat.getColor(getContext(), R.color.darker_gray));
                    grassCancelButton.setVisibility(View.VISIBLE);
                } else {
                    grassTextState.setText("Sign up");
                    grassCancelButton.setVisibility(View.GONE);
                    grassTextState.setTextColor(ContextCompat.getColor(getContext(), R.color.light_blue));
                }
                // breaks the loop; no need to iterate over all parameters
                break;
            }
        }
    }

    // sets sharing mercola status
    private void cancelMercola() {
        try {
            // executes sharing task
            new setSharingTask().execute(new JSONObject()
                    .put("type", "ENROLLMENT")
                    .put("name", "MERCOLA")
                    .put("enroll", false));
        } catch (Exception e) {
            Log.e("MERCOLASTUDY", e.getMessage());
        }
    }

    private void enrollMercola(String mercolaJSON) {
        try {
            // executes sharing task
            new setSharingTask().execute(new JSONObject()
                    .put("type", "ENROLLMENT")
                    .put("name", "MERCOLA")
                    .put("enroll", true)
                    .put("meta", new JSONObject(mercolaJSON)));
        } catch (Exception e) {
            Log.e("MERCOLASTUDY", e.getMessage());
        }
    }

    // sets sharing grass status
    private void enrollGrass(String optionalId) {
        try {
            // executes sharing task
            new setSharingTask().execute(new JSONObject()
                .put("type", "ENROLLMENT")
                .put("name", "GRASSROOTS")
                .put("enroll", true)
                .putOpt("dactionId", optionalId));
        } catch (Exception e) {
            Log.e("MERCOLASTUDY", e.getMessage());
        }
    }

    // sets sharing grass status
    private void cancelGrass() {
        try {
            // executes sharing task
            new setSharingTask().execute(new JSONObject()
                    .put("type", "ENROLLMENT")
                    .put("name", "GRASSROOTS")
                    .put("enroll", false));
        } catch (Exception e) {
            Log.e("MERCOLASTUDY", e.getMessage());
        }
    }

    // on activity result
    // used for mercola
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // successfully; we can try to set sharing choices for mercola
        if (resultCode == android.app.Activity.RESULT_OK) {
            switch (requestCode) {
                case Crondroid.WEB_LOGIN:
                    // The returned intent's data URI, as a string, is the JSON text handed to
                    // enrollMercola.
                    String mercolaJSON = data.getData().toString();
                    enrollMercola(mercolaJSON);
                    break;
                default:
            }
        }
    }

    // async task for setting sharing items enrollments
    private class setSharingTask extends AsyncTask<JSONObject, Void, Void> {
        @Override
        protected void onPreExecute() {
            // Closes any dialog still open from an earlier run, so the field only refers to the
            // one shown next.
            Crondroid.dismiss(dialog);
            dialog = ProgressDialog.show(getHomeActivity(), "", "Loading...", true);
        }

        @Override
        protected Void doInBackground(JSONObject... params) {
            try {
                // sets new param for set share items
                FenrovoQuery.apiV2("set_sharing_item", params[0]);
                // gets sharing items as they might have changed
                JSONObject shareUpdate = FenrovoQuery.apiV2("get_user_share_items", new JSONObject());
                //noinspection ConstantConditions
                ((SharingActivity) getHomeActivity()).setSharingItems(shareUpdate);
                // Assigned on the background thread; onPostExecute reads it afterwards on the main
                // thread to relabel.
                sharingItems = shareUpdate;
            } catch (Exception e) {
                Log.e("MERCOLASTUDY", e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void num) {
            super.onPostExecute(num);
            try {
                // sets new states for states as they might have changed, while the screen still shows
                if (isAdded()) {
                    setMercolaState();
                    setGrassState();
                }
            } catch (JSONException e) {
                Log.e("MERCOLASTUDY", e.getMessage());
            }
            // Runs whether or not relabeling succeeded, so the progress dialog is closed after
            // every run.
            Crondroid.dismiss(dialog);
        }
    }


}
