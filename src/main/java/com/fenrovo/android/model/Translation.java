/*
 * Holds one translated food name, which can be built from JSON, copied, turned back into JSON or
 * sent in a Parcel. The private no-argument constructor is used only by copy, which copies all
 * three fields, so setTranslation on the copy leaves the original unchanged.
 */
package com.fenrovo.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A food name in another language; one element of a food's "translations".
 */
public class Translation implements Parcelable {
	private int translationId;
	private String languageCode;
	private String translation;

	private Translation() {
	}

	public Translation(JSONObject jo) throws JSONException {
		translationId = jo.getInt("translationId");
		// The null fallback gives null when languageCode is absent, while the other two keys throw
		// JSONException if they are missing.
		languageCode = jo.optString("languageCode", null);
		translation = jo.getString("translation");
	}

	protected Translation(Parcel in) {
		translationId = in.readInt();
		languageCode = in.readString();
		translation = in.readString();
	}

	public JSONObject toJSON() throws JSONException {
		// With a null languageCode, put removes the key, so the output leaves it out instead of
		// writing null.
		return new JSONObject().put("translationId", translationId)
				.put("languageCode", languageCode).put("translation", translation);
	}

	public Translation copy() {
		Translation t = new Translation();
		t.translationId = translationId;
		t.languageCode = languageCode;
		t.translation = translation;
		return t;
	}

	public int getTranslationId() {
		return translationId;
	}

	public String getLanguageCode() {
		return languageCode;
	}

	public String getTranslation() {
		return translation;
	}

	public void setTranslation(String translation) {
		this.translation = translation;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Must match the Parcel constructor's order: id, language code, then the text.
		dest.writeInt(translationId);
		dest.writeString(languageCode);
		dest.writeString(translation);
	}

	public static final Creator<Translation> CREATOR = new Creator<Translation>() {
		@Override
		public Translation createFromParcel(Parcel in) {
			return new Translation(in);
		}

		@Override
		public Translation[] newArray(int size) {
			return new Translation[size];
		}
	};
}
