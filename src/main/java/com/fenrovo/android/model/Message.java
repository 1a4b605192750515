/*
 * Carries a typed notice with optional text. The JSON constructor reads "type" as the exact enum
 * constant name, so an unknown name throws IllegalArgumentException. It reads "text" with
 * optString, which gives an empty string when the key is absent. toString prints the type followed
 * by the text, or by nothing when the text is null.
 */
package com.fenrovo.android.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Message
{
	// Add new message types to the bottom of this list.
	// Adding new entries in the middle will change ordinals.
	public static enum Type
	{
		GENERIC_ERROR,
		GENERIC_WARNING,
		GENERIC_INFO,
		OPENID_ERROR,
		SHUTDOWN,
		FRIEND_REQUEST,
		FRIEND_ACCEPTED,
		FRIEND_DECLINED,
		DATA_IMPORTED,
		DATA_CHANGED,
		FOOD_REJECTED,
		WEIGHT_CHANGED,
		HEIGHT_CHANGED,
		WITHINGS_UPDATE,
		GOLD_SUBSCRIPTION,
		VALIDATE_ERROR,
		WITHINGS_REAUTH,
		VALIDATED_EMAIL,
		REMINDERS_OFF,
		FITBIT_UPDATE,
		FITBIT_REAUTH,
		JAWBONE_UPDATE,
		JAWBONE_REAUTH,
		CLIENT_REQUEST,
		CLIENT_CHANGE,
		NEW_LOGIN,
		GARMIN_UPDATE,
		EMAILME_OFF,
		TARGET_CHANGE,
		GOLD_SUBSCRIPTION_UPDATE_FAILED,
		RELOAD
	}
	
	public Type type;
	public String text;
	
	public Message(Type type, String text)
	{
		this.text = text;
		this.type = type;
	}
	
	public Message(Type type)
	{
		this.type = type;
	}
	
	public Message(JSONObject jo) throws JSONException
	{
		this(Type.valueOf( jo.getString("type") ), jo.optString("text"));
	}
	
	public String toString()
	{
		return this.type+": "+(this.text==null?"":this.text);
	}	
}
