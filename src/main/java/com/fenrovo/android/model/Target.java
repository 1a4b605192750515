/*
 * Represents a per-nutrient target (visibility, optional min and max, a custom flag) and gives
 * static access to the current user's targets cache. getTarget falls back to a fresh Target whose
 * visibility comes from the nutrients cache, and updateTarget stamps the id before storing.
 * Instances round-trip through JSON via the JSON constructor and toJSON, and through a Parcel,
 * whose read and write order must match.
 */
package com.fenrovo.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenrovo.android.FenrovoApplication;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Target implements Parcelable{
	
	private static final long serialVersionUID = 1L;  
    
	private int nutrientId;
	private boolean visible;
	private Double min;
	private Double max;
	private boolean customTarget;
	
	/**
	 * True only for the five ids listed; any other id, including an unset 0, gives false.
	 */
	public boolean isDynamicMacroNutrient(){
		return nutrientId == 208 || 
				nutrientId == 205 || 
				nutrientId == -1205 || 
				nutrientId == 203 ||
				nutrientId == 204;
	}
	
	/**
	 * Copies the cache contents into a new array, so changing the array does not change the
	 * cache's list.
	 */
	public static Target[] getTargets() {
		ArrayList<Target> cache = FenrovoApplication.get().getUser_2().getTargetsCache().getAll();
		return cache.toArray(new Target[cache.size()]);
    }
	/**
	 * The id is written onto t before put so the stored target carries nId; a null t is ignored.
	 */
	public static void updateTarget(int nId, Target t) {
		if(t != null){
			t.setNutrientId(nId);
			FenrovoApplication.get().getUser_2().getTargetsCache().put(t);
		}
    }
	/**
	 * A Target made here is not put in the cache; visibility stays false when the nutrient has no
	 * info entry, and min and max stay null.
	 */
	public static Target getTarget(int nId) {
		Target t = FenrovoApplication.get().getUser_2().getTargetsCache().get(nId);
		if(t == null){
			t = new Target();
			t.setNutrientId(nId);
			NutrientInfo ni = FenrovoApplication.get().getNutrientsCache().get(nId);
			if(ni != null){
				t.setVisible(ni.getTrack());
			}
		}
		return t;
    }

	public Target() {}

	public Target(int nutrientId) {
		this.nutrientId = nutrientId;
	}

	/**
	 * "id", "vis" and "custom" are required; an absent "min" or "max" leaves that bound null.
	 */
	public Target(JSONObject jom) throws JSONException {
		setNutrientId(jom.getInt("id"));
    	setVisible(jom.getBoolean("vis"));
    	setCustomTarget(jom.getBoolean("custom"));

    	if(jom.has("min")){
    		setMin(jom.getDouble("min"));
    	}
    	if(jom.has("max")){
    		setMax(jom.getDouble("max"));
    	}
	}

	public int getNutrientId() {
		return nutrientId;
	}

	public void setNutrientId(int nutrientId) {
		this.nutrientId = nutrientId;
	}

	public Double getMin() {
		return min;
	}

	public void setMin(Double min) {
		this.min = min;
	}

	public Double getMax() {
		return max;
	}

	public void setMax(Double max) {
		this.max = max;
	}
	
	@Override
	public String toString() {
		return nutrientId + ": {" + min + ":" + max + "}";
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isVisible() {
		return visible;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.nutrientId);
		// Booleans go over as single bytes, and any nonzero byte reads back as true.
		dest.writeByte(this.visible ? (byte) 1 : (byte) 0);
		dest.writeValue(this.min);
		dest.writeValue(this.max);
		dest.writeByte((byte) (this.customTarget ? 1 : 0));
	}

	protected Target(Parcel in) {
		this.nutrientId = in.readInt();
		this.visible = in.readByte() != 0;
		this.min = (Double) in.readValue(Double.class.getClassLoader());
		this.max = (Double) in.readValue(Double.class.getClassLoader());
		this.customTarget = in.readByte() != 0;
	}

	public static final Creator<Target> CREATOR = new Creator<Target>() {
		@Override
		public Target createFromParcel(Parcel source) {
			return new Target(source);
		}

		@Override
		public Target[] newArray(int size) {
			return new Target[size];
		}
	};

	public boolean isCustomTarget() {
		return customTarget;
	}

	public void setCustomTarget(boolean customTarget) {
		this.customTarget = customTarget;
	}

	/**
	 * Omits null bounds, so passing the output back to the JSON constructor gives the same nulls.
	 */
	public JSONObject toJSON() throws JSONException{
		JSONObject obj = new JSONObject();
		obj.put("id", getNutrientId());
    	obj.put("vis", isVisible());
    	obj.put("custom", isCustomTarget());

        if (getMin() != null) {
        	obj.put("min", getMin());
        }
		if (getMax() != null) {
			obj.put("max", getMax());
        }
		return obj;
	}
}
