/*
 * Handles a broadcast with a referrer extra. When the referrer contains auth, it saves the user
 * id, token and action carried in it to shared preferences.
 */
package com.fenrovo.android.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class ReferrerCatcher extends BroadcastReceiver {

	private static String referrer="";

	@Override
	public void onReceive(final Context context, Intent intent) {
		referrer="";

		final Bundle extras = intent.getExtras();
		if (extras != null) {
			referrer = extras.getString("referrer");
			if(referrer!=null && referrer.contains("auth")){
				try {
					referrer = URLDecoder.decode(referrer,"UTF-8");
					// Prefixing a host and ? turns the decoded referrer into a query string that
					// Uri can split into act, auth and id.
					Uri urlinfo = Uri.parse("nutrition.example?"+referrer);
					final String act = urlinfo.getQueryParameter("act");
					final String auth = urlinfo.getQueryParameter("auth");
					final String uid = urlinfo.getQueryParameter("id");


					// The values are saved only once. install_action_saved is set first, and
					// neither it nor install_action_executed may already exist.
					if(SharePref.getString(context, "install_action_executed", null)==null &&
							SharePref.getString(context,"install_action_saved",null) == null){

						SharePref.putString(context, "install_action_saved", "true");

						try {
							// A missing or non-numeric id throws NumberFormatException, which is
							// printed. Only the user id is then left unsaved; the token and action
							// are still stored.
							SharePref.putInt(context, "magic_user_id", Integer.parseInt(uid));
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
						SharePref.putString(context, "magic_token", auth);
						SharePref.putString(context, "magic_action", act);
					}

				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}
		// A referrer carrying an auth token is not written to the log
		Log.w("REFERRER", "Referer is: " + (referrer != null && referrer.contains("auth") ? "[redacted]" : referrer));
	}
}
