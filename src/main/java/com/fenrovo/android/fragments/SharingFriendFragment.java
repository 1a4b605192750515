package com.fenrovo.android.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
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
import com.fenrovo.android.helpers.UIHelper;
import com.fenrovo.android.utils.FenrovoQuery;
import com.fenrovo.android.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the user's friend shares from the activity's cached sharing items. Each accept or decline
 * goes to the server, then the list is rebuilt from a fresh fetch.
 */
public class SharingFriendFragment extends BaseFragment {

    private LinearLayout friendHolder;

    private JSONObject sharingItems;

    private Dialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This is the activity's cached copy. SetFriendStateTask replaces this field after every
        // change, so the rebuilt list shows the server's latest state.
        sharingItems = ((SharingActivity) getHomeActivity()).getSharingItems();
        ((SharingActivity) getHomeActivity()).showAddFriend();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Clears whatever the container already holds. The inflated view is returned, not
        // attached, because attachToRoot is false.
        if (container != null) {
            container.removeAllViews();
        }
        View rootView = inflater.inflate(
                R.layout.fragment_sharing_friend, container, false);

        friendHolder = (LinearLayout) rootView.findViewById(R.id.friendHolder);

        initValues();

        return rootView;
    }

    private void initValues() {

        try {
            // initValues runs again after every task, so the old rows must go first or each friend
            // would appear twice.
            friendHolder.removeAllViews();
            if (sharingItems != null && sharingItems.getJSONArray("friends") != null) {
                JSONArray friendArray = sharingItems.getJSONArray("friends");
                // Margin in pixels for the current screen density, used around each row and each
                // status label.
                int tenDp = (int) Utils.convertDpToPixel(10, getContext());

                for (int x = 0; x < friendArray.length(); x++) {
                    // Final so the click listeners below can capture it. This is the friend id
                    // sent with each SET action.
                    final int id = friendArray.getJSONObject(x).getInt("id");

                    LinearLayout container = new LinearLayout(getContext());
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.setMargins(tenDp, tenDp, tenDp, tenDp);
                    container.setLayoutParams(params);
                    // The weights add to 1, so the name column takes 60% and the options column
                    // 40%. Both widths are 0 so only the weights decide.
                    container.setWeightSum(1);
                    container.setOrientation(LinearLayout.HORIZONTAL);

                    LinearLayout nameInfo = new LinearLayout(getContext());
                    nameInfo.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.6f));
                    nameInfo.setOrientation(LinearLayout.VERTICAL);

                    TextView emailname = new TextView(getContext());
                    emailname.setMaxLines(1);
                    emailname.setEllipsize(TextUtils.TruncateAt.END);
                    emailname.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    emailname.setText(friendArray.getJSONObject(x).getString("name"));
                    emailname.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                    nameInfo.addView(emailname);

                    TextView detailedStatus = new TextView(getContext());
                    LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params1.setMargins(0, (int) Utils.convertDpToPixel(20, getContext()), 0, 0);
                    detailedStatus.setLayoutParams(params1);
                    detailedStatus.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
                    nameInfo.addView(detailedStatus);

                    LinearLayout optionsLayout = new LinearLayout(getContext());
                    LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.4f);
                    params2.gravity = Gravity.CENTER_VERTICAL;
                    optionsLayout.setLayoutParams(params2);
                    optionsLayout.setOrientation(LinearLayout.HORIZONTAL);

                    TextView status = new TextView(getContext());
                    LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params3.setMargins(tenDp, tenDp, tenDp, tenDp);
                    params3.gravity = Gravity.CENTER_VERTICAL;
                    status.setLayoutParams(params3);


                    ImageView delete = new ImageView(getContext());
                    delete.setImageResource(R.drawable.ic_delete_food_button);
                    LinearLayout.LayoutParams params4 = new LinearLayout.LayoutParams((int) Utils.convertDpToPixel(28, getContext()), (int)Utils.convertDpToPixel(28, getContext()));
                    params4.gravity = Gravity.CENTER_VERTICAL;
                    delete.setLayoutParams(params4);
                    delete.setClickable(true);
                    // Delete sends SET with state "Declined" on every row, whatever the row's
                    // current status.
                    delete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            laucnFriendTask("SET", id, null, "Declined");
                        }
                    });

                    optionsLayout.addView(status);
                    optionsLayout.addView(delete);

                    // Four cases. Both userStatus and status Accepted means friends. Only
                    // userStatus Accepted means our request is pending. Only status Accepted means
                    // an incoming request and shows a clickable Accept. If neither is Accepted,
                    // both labels stay empty and only the delete icon remains.
                    if (friendArray.getJSONObject(x).getString("userStatus").equals("Accepted")) {
                        if (friendArray.getJSONObject(x).getString("status").equals("Accepted")) {
                            detailedStatus.setText("You are friends");
                            status.setText("Accepted");
                        } else {
                            detailedStatus.setText("You sent a friend request");
                            status.setText("Pending");
                        }
                        status.setTextColor(ContextCompat.getColor(getContext(), R.color.darker_gray));
                    } else {
                        if (friendArray.getJSONObject(x).getString("status").equals("Accepted")) {
                            detailedStatus.setText("You have a friend request");
                            status.setText("Accept");
                            status.setTextColor(ContextCompat.getColor(getContext(), R.color.light_blue));
                            status.setClickable(true);
                            status.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    laucnFriendTask("SET", id, null, "Accepted");
                                }
                            });
                        } else {
                            detailedStatus.setText("");
                        }
                    }

                    container.addView(nameInfo);
                    container.addView(optionsLayout);

                    friendHolder.addView(container);

                }
            }
        } catch (Exception e) {
            // A JSON error stops the loop at the current row. Rows added before it stay on screen.
            Log.e("FRDSHARING", e.getMessage());
        }

    }

    /**
     * putOpt leaves out a null value, so accept and decline send no friendEmail, and a new request
     * (id 0) sends no state.
     */
    private void laucnFriendTask(String action, int friendId, String friendEmail, String state) {
        try {
            new SetFriendStateTask().execute(new JSONObject().put("action", action).put("friendId", friendId)
                    .putOpt("friendEmail", friendEmail)
                    .putOpt("state", state));
        } catch (Exception e) {
            Log.e("PROSHARING", e.getMessage());
        }
    }

    /**
     * Sends one friend change, then fetches all share items again. It stores the result in both
     * the activity and this fragment, then rebuilds the list on the UI thread.
     */
    private class SetFriendStateTask extends AsyncTask<JSONObject, Void, Void> {

        @Override
        protected void onPreExecute() {

            // Closes any progress dialog left from an earlier task before showing a new one,
            // because the field only holds the latest dialog.
            Crondroid.dismiss(dialog);
            dialog = ProgressDialog.show(getHomeActivity(), "", "Loading...", true);
        }

        @Override
        protected Void doInBackground(JSONObject... params) {

            try {
                // The FRIEND type is added here, so callers only supply the action, the ids and
                // the state.
                FenrovoQuery.apiV2("set_sharing_item", params[0].put("type", "FRIEND"));

                final JSONObject shareUpdate = FenrovoQuery.apiV2("get_user_share_items", new JSONObject());
                ((SharingActivity) getHomeActivity()).setSharingItems(shareUpdate);
                sharingItems = shareUpdate;
            } catch (final Exception e) {
                // Only messages containing QueryException are shown to the user, with the class
                // prefix removed. This code runs off the UI thread, so the dialog is posted with
                // runOnUiThread. Other errors are only logged.
                if (e.getMessage().contains("QueryException")) {
                    getHomeActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            UIHelper.showMessageDialog(getContext(), e.getMessage().replace("com.fenrovo.android.exceptions.QueryException: ", ""));
                        }
                    });
                }
                Log.e("SHARESTUDY", e.getMessage());
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Runs even when the request failed, so the list is redrawn from the last stored
            // items.
            initValues();
            Crondroid.dismiss(dialog);
        }
    }


    /**
     * The typed text is sent unchanged as the friend email, with friend id 0 and no state. The
     * error label is hidden and nothing here shows it again.
     */
    public void addFriend() {
        final Dialog friendDialog = new Dialog(getContext());
        friendDialog.setContentView(R.layout.dialog_add_friend);

        final EditText friendEmail = (EditText) friendDialog.findViewById(R.id.txt_friend_email);
        final TextView emailError = (TextView) friendDialog.findViewById(R.id.tv_email_error);

        final TextView addEmailButton = (TextView) friendDialog.findViewById(R.id.add_friend_button);
        final TextView cancel = (TextView) friendDialog.findViewById(R.id.cancel_friend_button);

        emailError.setVisibility(View.GONE);


        addEmailButton.setBackgroundResource(R.drawable.ic_btn_orange_bg);
        addEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                friendDialog.cancel();
                laucnFriendTask("REQUEST", 0, friendEmail.getText().toString(), null);
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                friendDialog.cancel();
            }
        });
        friendDialog.show();
    }
}
