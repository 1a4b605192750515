/*
 * Holds one food search result (index, score, name, Source and an optional translation id) and
 * converts it between three forms: JSON written by toJSON and read by fromJSON, one entry of a
 * search response read by the JSONObject constructor, and a Parcel. The two JSON forms use
 * different keys. toJSON and fromJSON use "index" and store "source" as an ordinal, with -1 for
 * null. The response constructor reads "id" and checks the "src" ordinal. compareTo sorts higher
 * scores first, so sorted result lists are led by the best match.
 */
package com.fenrovo.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchHit implements Comparable<SearchHit>, Parcelable {
	private static final long serialVersionUID = 1L;

    /**
     * toJSON, fromJSON, findById and the Parcel code all store ordinals, so the order of these
     * constants is part of every stored form.
     */
    public static enum Source implements Serializable {
		All,
        USDA,
        CNF,
        CRDB,
        IFCDB,
        Custom,
        UKCoF,
        NUTTAB,
        NCCDB,
        ESHA,
        Nutritionix,
        UPC,
        Unknown;

        public static Source find(String source) {
			// Prefixes are tested left to right and the first match wins; for example "CNF-12"
			// gives CNF and "Other" gives Unknown. A null argument throws NullPointerException
			// from startsWith.
			return (source.startsWith("USDAsr2")) ? USDA : (source.startsWith("USDAWeb")) ? UPC : (source.startsWith("NCCDB")) ? NCCDB : (source.startsWith("ESHA")) ? ESHA : (source.startsWith("Nutritionix")) ? Nutritionix : (source.startsWith("CRDB")) ? CRDB : (source.startsWith("CNF")) ? CNF : (source.startsWith("IFCDB")) ? IFCDB : (source.startsWith("UKCoF")) ? UKCoF : (source.startsWith("NUTTAB")) ? NUTTAB : (source.startsWith("Custom")) ? Custom : Unknown;
        }

        public static Source findById(int id) {
           // Out-of-range ids, negatives included, return Unknown instead of throwing; findById(0)
           // returns All.
           return ((id >= 0) && (id < Source.values().length)) ? Source.values()[id] : Unknown;
        }
	}

	private int index;
	private int score;
	private String name;
	private Source source;
    /**
     * Zero is treated as absent: toJSON leaves the key out, and both JSON readers default to 0.
     */
    private int translationId;

    public JSONObject toJSON() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("name", name);
        jsonObject.put("index", index);
        jsonObject.put("score", score);
        jsonObject.put("source", ((source == null) ? -1 : source.ordinal()));
        // putOpt with a null value adds nothing, so a zero translationId leaves no "translationId"
        // key.
        jsonObject.putOpt("translationId", (translationId == 0) ? null : Integer.valueOf(translationId));
        return jsonObject;
    }

    public static JSONArray toJSON(SearchHit[] histories) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < histories.length; i++) {
            jsonArray.put(histories[i].toJSON());
        }
        return jsonArray;
    }

    public static SearchHit fromJSON(JSONObject jsonObject) throws JSONException {
        SearchHit history = new SearchHit();


        // A null object returns a blank hit, and each key is optional; a missing key leaves that
        // field at its default.
        if (jsonObject != null) {
            if (jsonObject.has("index")) {
                history.index = jsonObject.getInt("index");
            }
            if (jsonObject.has("name")) {
                history.setName(jsonObject.getString("name"));
            }
            if (jsonObject.has("score")) {
                history.setScore(jsonObject.getInt("score"));
            }
            if (jsonObject.has("source")) {
                int tmpSource = jsonObject.getInt("source");
                // -1 restores null; any other value indexes values() directly, so an ordinal
                // outside the enum throws ArrayIndexOutOfBoundsException rather than falling back
                // like findById.
                history.setSource((tmpSource == -1 ? null : Source.values()[tmpSource]));
            }
            if (jsonObject.has("translationId")) {
                history.setTranslationId(jsonObject.getInt("translationId"));
            }
        }
        return history;
    }

    public static SearchHit[] fromJSON(JSONArray jsonArray) throws JSONException {
        SearchHit[] histories = new SearchHit[jsonArray.length()];
        for (int i = 0; i < jsonArray.length(); i++) {
            histories[i] = fromJSON(jsonArray.getJSONObject(i));
        }
        return histories;
    }

    public SearchHit() {
		// blank
	}
	
	public SearchHit(JSONObject jo) throws JSONException {
		// "id" and "name" are required. "src" is an ordinal checked by findById, defaulting to
		// Unknown; score and translationId default to 0.
		index = jo.getInt("id");
        setName(jo.getString("name"));
        setSource(Source.findById(jo.optInt("src", Source.Unknown.ordinal())));
        setScore(jo.optInt("score", 0));
        setTranslationId(jo.optInt("translationId", 0));
	}

    public SearchHit(int index) {
        this.index = index;
    }

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public int getIndex() {
		return index;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	@Override
	public int compareTo(SearchHit hit) {
		// Descending by score, then case-insensitive by name on ties; scores 9 and 5 put the 9
		// first, and two hits scoring 5 compare by name.
		return (getScore() > hit.getScore()) ? -1 : (getScore() < hit.getScore()) ? 1 : name.compareToIgnoreCase(hit.getName()); 
	}

	@Override
	public String toString() {
		return "#" + index + ": " + name + " " + score;
	}

	public void setSource(Source source) {
		this.source = source;
	}

	public Source getSource() {
		return source;
	}

	public int getTranslationId() {
		return translationId;
	}

	public void setTranslationId(int translationId) {
		this.translationId = translationId;
	}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeInt(this.index);
        dest.writeInt(this.score);
        // A null source is written as -1, and the Parcel constructor maps it back to null.
        dest.writeInt(this.source == null ? -1 : this.source.ordinal());
        dest.writeInt(this.translationId);
    }

    protected SearchHit(Parcel in) {
        this.name = in.readString();
        this.index = in.readInt();
        this.score = in.readInt();
        int tmpSource = in.readInt();
        this.source = tmpSource == -1 ? null : Source.values()[tmpSource];
        this.translationId = in.readInt();
    }

    public static final Parcelable.Creator<SearchHit> CREATOR = new Parcelable.Creator<SearchHit>() {
        @Override
        public SearchHit createFromParcel(Parcel source) {
            return new SearchHit(source);
        }

        @Override
        public SearchHit[] newArray(int size) {
            return new SearchHit[size];
        }
    };
}
