/*
 * Asks the server for status messages for the stored user and records selected ones as flags in
 * shared preferences. poll() reads the stored user id and auth token, then posts to the
 * check_messages API through the blocking HttpCaller.run(), so it has to be called off the main
 * thread. Each returned message is wrapped in a Message and handled in turn.
 */
package com.fenrovo.android.utils;

import android.app.Activity;
import android.util.Log;

import com.fenrovo.android.FenrovoApplication;
import com.fenrovo.android.activities.MainActivity;
import com.fenrovo.android.model.Message;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PollingService {

    private static final String TAG = "CRON-POLLER";

    public static void poll(){

        /*
         * Here we want to have the app check if server-side statuses have changed
         */

        int uid = SharePref.getInt(FenrovoApplication.get(), "uid", 0);
        String authtoken = SharePref.getString(FenrovoApplication.get(), "authtoken", null);
        // If the uid is missing (default 0) or the token is missing, there is nothing to
        // authenticate with, so polling stops here.
        if(uid==0 || authtoken==null){
            return;
        }
        Log.i(TAG, "HAVE AUTHENTICATION DETAILS");
        poll(uid, authtoken);


    }

    private static void poll(int uid, String authtoken){

        try {

            // The URL is the server root plus api/v2/check_messages, resolved from the same
            // property and default as HttpCaller.BASE_URL.
            String resp = HttpCaller.callAPIv2(String.format(Locale.US, "%sapi/v2/%s", System.getProperty("fenrovo.server", "https://mobile.nutrition.example/"), "check_messages"),
                    new JSONObject().put("auth", FenrovoQuery.getAuth(uid, authtoken))).run();

            JSONObject jo = new JSONObject(resp);
            if(jo.has("messages")){

                processMessages(jo);

            }

        }catch(Exception e){

            // Any failure in the call, the parsing or the processing ends the poll here. An empty
            // string is logged when the exception has no message.
            Log.e(TAG, e != null && e.getMessage() != null ? e.getMessage() : "");

        }


    }

    private static void processMessages(JSONObject result) throws JSONException {

        JSONArray ja = result.getJSONArray("messages");

        for(int x=0; x < ja.length();x++){

            processMessage(new Message(ja.getJSONObject(x)));

        }

        Log.i(TAG, "Finished processing " + ja.length() + " messages");

    }

    private static void processMessage(Message m){

        switch(m.type){

            case VALIDATED_EMAIL:
            case DATA_CHANGED:

                // Only these two types are stored, each as the string true under its enum name.
                // Other types have no effect.
                SharePref.putString(FenrovoApplication.get(), m.type.name(), "true");
                break;

        }

    }

    /**
     * Returns true only when the active activity is a MainActivity whose diary fragment exists and
     * is added.
     */
    private static boolean diaryActive(){
        Activity a = FenrovoApplication.get().getActiveActivity();
        if(a!=null && a instanceof MainActivity && ((MainActivity) a).getDiaryFragment() != null && ((MainActivity) a).getDiaryFragment().isAdded()

                ){

            return true;

        }

        return false;

    }

}
