/*
 * Lists each professional from the "pros" array of the sharing items held by SharingActivity and
 * lets the user stop, accept or delete each one. onCreate reads the items from the activity, and
 * onCreateView inflates the layout and calls initValues to build one name line and one action row
 * per pro. Every tap goes through launchProTask into SetProStateTask, which posts the action,
 * fetches the item list again, stores it in both the activity and sharingItems, and then rebuilds
 * the rows on the UI thread. Logos are downloaded on separate threads and set on the UI thread
 * through the activity, while the dialog field holds the progress dialog shown during a task.
 */
package com.fenrovo.android.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenrovo.android.Crondroid;
import com.fenrovo.android.R;
import com.fenrovo.android.activities.SharingActivity;
import com.fenrovo.android.utils.FenrovoQuery;
import com.fenrovo.android.utils.Utils;

import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class SharingProFragment extends BaseFragment {

    /**
     * Filled by initValues with two children per pro, a name TextView and then a horizontal action
     * row, so three pros give six children.
     */
    private LinearLayout proHolder;

    /**
     * Read from the activity in onCreate and replaced after each SetProStateTask; each entry of
     * its "pros" array is read for name, logoURL, proId and clientVerified.
     */
    private JSONObject sharingItems;

    /**
     * Kept in a field so that the next onPreExecute and the matching onPostExecute can dismiss the
     * progress dialog.
     */
    private Dialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast requires the host to be SharingActivity, or it throws ClassCastException; it
        // runs before onCreateView, so initValues already sees the items.
        sharingItems = ((SharingActivity) getHomeActivity()).getSharingItems();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        if (container != null) {
            // Any views left in the container are removed, and inflate is given attachToRoot
            // false, so the framework attaches the returned root itself.
            container.removeAllViews();
        }
        View rootView = inflater.inflate(
                R.layout.fragment_sharing_pro, container, false);

        // This must be assigned before initValues runs, because initValues adds every row to it.
        proHolder = (LinearLayout) rootView.findViewById(R.id.proHolder);

        initValues();

        return rootView;
    }

    private void initValues() {

        try {
            // Clearing first lets initValues run again after each task without duplicating rows.
            proHolder.removeAllViews();
            // getJSONArray throws when "pros" is missing or is not an array; the catch below only
            // logs it, so the list stays empty.
            if (sharingItems != null && sharingItems.getJSONArray("pros") != null) {
                final JSONArray proArray = sharingItems.getJSONArray("pros");

                // An entry without name, proId or clientVerified throws inside the loop, which
                // stops it while keeping the rows already added.
                for (int x = 0; x < proArray.length(); x++) {
                    TextView proName = new TextView(getContext());
                    LinearLayout.LayoutParams textLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // It sets the name margins, the gap before Stop and the gap after Accept.
                    int fifteenDpInPixels = (int) Utils.convertDpToPixel(15, getContext());
                    textLayout.setMargins(fifteenDpInPixels, fifteenDpInPixels, fifteenDpInPixels, fifteenDpInPixels);
                    proName.setLayoutParams(textLayout);
                    proName.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
                    proName.setText(proArray.getJSONObject(x).getString("name"));
                    LinearLayout container = new LinearLayout(getContext());
                    container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    // With a weight sum of 1 and each child at weight 0.5 and width 0, the logo
                    // and the text container each take half the row width.
                    container.setWeightSum(1);
                    container.setOrientation(LinearLayout.HORIZONTAL);

                    final ImageView logo = new ImageView(getContext());
                    logo.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f));
                    // The anonymous Runnable can only capture a final variable, so the loop index
                    // is copied here.
                    final int finalx = x;
                    if (proArray.getJSONObject(x).optString("logoURL") != null) {
                        // The download runs on its own thread because Android forbids network
                        // calls on the main thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Every hostname check is passed straight to the platform's
                                    // default verifier.
                                    HostnameVerifier hostnameVerifier = new HostnameVerifier() {
                                        @Override
                                        public boolean verify(String hostname, SSLSession session) {
                                            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                                        }
                                    };
                                    URL url = new URL(proArray.getJSONObject(finalx).optString("logoURL"));
                                    // The cast needs an https URL; any other scheme throws
                                    // ClassCastException, which is caught and logged, and the logo
                                    // stays empty.
                                    HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                                    urlConnection.setHostnameVerifier(hostnameVerifier);

                                    InputStream in = null;
                                    // Declared final so the UI runnable can capture it;
                                    // decodeStream returns null for data it cannot decode, which
                                    // leaves the ImageView blank.
                                    final Bitmap bmp;
                                    try {
                                        in = urlConnection.getInputStream();
                                        bmp = BitmapFactory.decodeStream(in);
                                    } finally {
                                        if (in != null) {
                                            in.close();
                                        }
                                        urlConnection.disconnect();
                                    }
                                    // Views may only be changed on the UI thread; logo is the view
                                    // captured in this pass of the loop, so each bitmap lands in
                                    // its own row.
                                    getHomeActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            logo.setImageBitmap(bmp);
                                        }
                                    });
                                } catch (Exception e) {
                                    Log.e("PROSHARING", e.getMessage());
                                }
                            }
                        }).start();
                    }

                    LinearLayout textContainer = new LinearLayout(getContext());
                    LinearLayout.LayoutParams textLayout1 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f);
                    textLayout1.gravity = Gravity.CENTER_VERTICAL;
                    textContainer.setLayoutParams(textLayout1);
                    // The 5dp right padding keeps the action texts away from the row's edge.
                    textContainer.setPadding(0, 0, (int) Utils.convertDpToPixel(5, getContext()), 0);
                    textContainer.setGravity(Gravity.CENTER);
                    textContainer.setOrientation(LinearLayout.HORIZONTAL);

                    // Captured as final so the click listeners below can send it back as "proId".
                    final int proId = proArray.getJSONObject(x).getInt("proId");

                    // A verified pro gets "Monitoring" followed by a Stop link, and any other pro
                    // gets an Accept link followed by a delete icon.
                    if (proArray.getJSONObject(x).getBoolean("clientVerified")) {
                        TextView monitoring = new TextView(getContext());
                        monitoring.setText("Monitoring");
                        monitoring.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        TextView stop = new TextView(getContext());
                        stop.setText("Stop");
                        stop.setTextColor(ContextCompat.getColor(getContext(), R.color.light_blue));
                        LinearLayout.LayoutParams textLayout2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        textLayout2.setMargins(fifteenDpInPixels, 0, 0, 0);
                        stop.setLayoutParams(textLayout2);

                        textContainer.addView(monitoring);
                        textContainer.addView(stop);

                        stop.setClickable(true);
                        stop.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                launchProTask("STOP", proId);
                            }
                        });
                    } else {

                        TextView accept = new TextView(getContext());
                        accept.setText("Accept");
                        LinearLayout.LayoutParams textLayout2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        textLayout2.setMargins(0, 0, fifteenDpInPixels, 0);
                        accept.setLayoutParams(textLayout2);
                        accept.setTextColor(ContextCompat.getColor(getContext(), R.color.light_blue));

                        ImageView delete = new ImageView(getContext());
                        delete.setImageResource(R.drawable.ic_delete_food_button);
                        // The delete icon is a fixed square of 28dp, centred vertically in the
                        // row.
                        LinearLayout.LayoutParams textLayout3 = new LinearLayout.LayoutParams((int) Utils.convertDpToPixel(28, getContext()), (int)Utils.convertDpToPixel(28, getContext()));
                        textLayout3.gravity = Gravity.CENTER_VERTICAL;
                        delete.setLayoutParams(textLayout3);
                        delete.setClickable(true);
                        delete.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                launchProTask("DELETE", proId);
                            }
                        });

                        accept.setClickable(true);
                        accept.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                launchProTask("ACCEPT", proId);
                            }
                        });

                        textContainer.addView(accept);
                        textContainer.addView(delete);
                    }
                    // The logo goes first, so it takes the left half of the row and the actions
                    // take the right half.
                    container.addView(logo);
                    container.addView(textContainer);

                    // The name is added just before its row, so it appears directly above that
                    // row.
                    proHolder.addView(proName);
                    proHolder.addView(container);
                }
            }
        } catch (Exception e) {
            Log.e("PROSHARING", e.getMessage());
        }

    }

    /**
     * Builds the request body, for example Stop on pro 7 gives {"action":"STOP","proId":7}, and
     * SetProStateTask adds "type":"PRO"; a JSONException from put is only logged, and then no task
     * starts.
     */
    private void launchProTask(String action, int proId) {
        try {
            new SetProStateTask().execute(new JSONObject().put("action", action).put("proId", proId));
        } catch (Exception e) {
            Log.e("PROSHARING", e.getMessage());
        }
    }

    /**
     * AsyncTask runs doInBackground on a worker thread, and onPreExecute and onPostExecute on the
     * UI thread, so only the last two touch views.
     */
    private class SetProStateTask extends AsyncTask<JSONObject, Void, Void> {

        @Override
        protected void onPreExecute() {

            // Any dialog left from an earlier task is handed to Crondroid.dismiss first, so two
            // progress dialogs do not stack up.
            Crondroid.dismiss(dialog);
            dialog = ProgressDialog.show(getHomeActivity(), "", "Loading...", true);
        }

        @Override
        protected Void doInBackground(JSONObject... params) {

            try {
                // The change is posted before the list is fetched again, so the fetched list
                // already reflects it.
                FenrovoQuery.apiV2("set_sharing_item", params[0].put("type", "PRO"));

                // If either call throws, neither store happens, and onPostExecute rebuilds from
                // the old sharingItems.
                JSONObject shareUpdate = FenrovoQuery.apiV2("get_user_share_items", new JSONObject());
                ((SharingActivity) getHomeActivity()).setSharingItems(shareUpdate);
                sharingItems = shareUpdate;
            } catch (Exception e) {
                Log.e("SHARESTUDY", e.getMessage());
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The rows are rebuilt from the updated sharingItems before the progress dialog is
            // removed.
            initValues();
            Crondroid.dismiss(dialog);
        }
    }
}
