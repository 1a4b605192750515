/*
 * Describes one nutrient (its numeric id, optional parent id, name, tag, unit, category, reference
 * daily intake and tracking flag) and provides static lookups that go through the application's
 * nutrients cache. The int constants name the ids that the class itself switches on for display
 * names, ordering and the sparse check, and two negative ids are used by the factory methods for
 * calorie totals. getAdjustedName, used by toString, and getShortName produce display text.
 * compareTo decides the order of the lists that getCategory returns. Instances travel between
 * Android components as Parcelables, and writeToParcel and the Parcel constructor must keep the
 * same field order.
 */
package com.fenrovo.android.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import com.fenrovo.android.FenrovoApplication;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class NutrientInfo implements Comparable<NutrientInfo>, Parcelable, java.io.Serializable {

    /**
     * writeToParcel stores this enum as its ordinal and the Parcel constructor maps it back with
     * values(), so both sides depend on the constants keeping their current order.
     */
    public enum Category {
        General,
        Vitamins,
        Minerals,
        Carbohydrates,
        Lipids,
        Protein
    }

    public final static int NONE = 0;
    public final static int CALORIES = 208;
    /**
     * CALORIES_BURNED and CALORIES_NET are the ids given to the entries built by
     * makeCaloriesBurned and makeCaloriesNet.
     */
    public final static int CALORIES_BURNED = -208;
    public final static int CALORIES_NET = -1208;

    public final static int NET_CARBS = -1205;
    public final static int CALORIES_FROM_LIPIDS = -204;
    public final static int CALORIES_FROM_CARBOHYDRATES = -205;
    public final static int CALORIES_FROM_ALCOHOL = -221;
    public final static int CALORIES_FROM_PROTEIN = -203;

    public final static int WATER = 255;
    public final static int VITAMIN_C = 401;
    public final static int VITAMIN_A = 318;
    public final static int VITAMIN_A_RETINOL = 319;
    public final static int VITAMIN_A_RAE = 320;
    public final static int VITAMIN_B1 = 404;
    public final static int VITAMIN_B2 = 405;
    public final static int VITAMIN_B3 = 406;
    public final static int VITAMIN_B12 = 418;
    public final static int VITAMIN_B5 = 410;
    public final static int VITAMIN_B6 = 415;
    public final static int VITAMIN_D = 324;
    public final static int VITAMIN_E = 323;
    public final static int VITAMIN_K = 430;
    public final static int FOLATE = 417;
    public final static int MANGANESE = 315;
    public final static int CALCIUM = 301;
    public final static int IRON = 303;
    public final static int MAGNESIUM = 304;
    public final static int PHOSPHORUS = 305;
    public final static int POTASSIUM = 306;
    public final static int SODIUM = 307;
    public final static int ZINC = 309;
    public final static int COPPER = 312;
    public final static int SELENIUM = 317;
    public final static int CHOLESTEROL = 601;
    public final static int TRANSFAT = 605;
    public final static int SATFAT = 606;

    public final static int MONOUNSAT = 645;
    public final static int POLYUNSAT = 646;

    public final static int FIBER = 291;
    public final static int SUGAR = 269;

    public final static int STARCH = 209;

    public final static int PROTEIN = 203;
    public final static int LIPIDS = 204;
    public final static int CARBOHYDRATES = 205;
    public final static int ALCOHOL = 221;

    public final static int TRYPTOPHAN = 501;
    public final static int THREONINE = 502;
    public final static int ISOLEUCINE = 503;
    public final static int LEUCINE = 504;
    public final static int LYSINE = 505;
    public final static int METHIONINE = 506;
    public final static int CYSTEINE = 507;
    public final static int PHENYLALANINE = 508;
    public final static int TYROSINE = 509;
    public final static int VALINE = 510;
    public final static int HISTIDINE = 512;

    /**
     * BIOTIN, CHROMIUM, IODINE and MOLYBDENUM are the four ids that isSparse checks.
     */
    public final static int OMEGA_3 = 10001;
    public final static int OMEGA_6 = 10002;
    public final static int CHROMIUM = 10003;
    public final static int BIOTIN = 10004;
    public final static int IODINE = 10005;
    public final static int SUGAR_ALCOHOL = 10007;
    public final static int MOLYBDENUM = 10008;

    private int id;
    /**
     * May be null; writeToParcel uses writeValue and the constructor uses readValue, so a null
     * parent id survives a Parcel round trip.
     */
    private Integer parentId;
    private String name;
    private String tag;
    private String unit;
    private Category category;
    /**
     * Boxed so it can be null, and it is parcelled with writeValue/readValue for that reason.
     */
    private Double referenceDailyIntake;

    private boolean track;

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    // Adjust for specific ids.
    public String getAdjustedName() {
        String adjustedName;
        // The three case labels are the literal values of SATFAT, MONOUNSAT and POLYUNSAT; for
        // example, id 645 with name "Monounsaturated" yields "Monounsaturated Fat", and every
        // other id returns the name unchanged.
        switch (id) {
            case 606: // Saturated
            case 645: // Monounsaturated
            case 646: // Polyunsaturated
                adjustedName = name + " Fat";
                break;
            default:
                adjustedName = name;
        }

        return adjustedName;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getUnit() {
        return unit;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    public Category getCategory() {
        return category;
    }

    public Integer getParentId() {
        return parentId;
    }

    public void setParentId(Integer parentId) {
        this.parentId = parentId;
    }

    public Double getReferenceDailyIntake() {
        return referenceDailyIntake;
    }
    public void setReferenceDailyIntake(Double val) {
        this.referenceDailyIntake = val;
    }

    public boolean getTrack() {
        return track;
    }

    public void setTrack(boolean val) {
        this.track = val;
    }

    @Override
    public String toString() {
        // Uses the adjusted name, so string conversion also shows the "Fat" suffix for the three
        // fat ids.
        return getAdjustedName();
    }

    public int compareTo(NutrientInfo n2) {
        // Only this object's category is tested. A Lipids-category entry gets both the LIPIDS rule
        // and the CALORIES rule below, because Lipids is not Protein, while a Protein-category
        // entry is never pinned by CALORIES. For example, comparing a Protein entry with PROTEIN
        // returns 1, so PROTEIN sorts first. Pairs that no rule pins fall through to a
        // case-sensitive name comparison.
        if (this.getCategory() == Category.Lipids) {
            // Lipids up top
            if (this.getId() == LIPIDS) {
                return -1;
            } else if (n2.getId() == LIPIDS) {
                return 1;
            }
        }

        if (this.getCategory() == Category.Protein) {
            // Protein up top
            if (this.getId() == PROTEIN) {
                return -1;
            } else if (n2.getId() == PROTEIN) {
                return 1;
            }
        } else {
            // Calories up top
            if (this.getId() == CALORIES) {
                return -1;
            } else if (n2.getId() == CALORIES) {
                return 1;
            }
        }
        return this.getName().compareTo(n2.getName());
    }

    /**
     * These five static lookups are synchronized on the NutrientInfo class, so they run one at a
     * time relative to each other while reading the application's nutrients cache.
     */
    public static synchronized NutrientInfo get(int id) {
        return FenrovoApplication.get().getNutrientsCache().get(id);
    }



    public static synchronized Collection<NutrientInfo> getNutrients() {
        return FenrovoApplication.get().getNutrientsCache().getAll();
    }
    public static synchronized HashMap<Integer, NutrientInfo> getNutrientsAsMap() {
        return FenrovoApplication.get().getNutrientsCache().getAllAsMap();
    }

    public static synchronized List<NutrientInfo> getCategory(Category category) {
        List<NutrientInfo> notebookList = FenrovoApplication.get().getNutrientsCache().getCategorized(category);
        // Sorts, in place with compareTo, the list object that getCategorized returned, which puts
        // the pinned entries ahead of the name order.
        Collections.sort(notebookList);
        return notebookList;
    }

    @Nullable
    public static synchronized NutrientInfo getByName(String name) {
        // Linear scan using exact, case-sensitive equals; returns the first match in the
        // collection's iteration order, or null if no name matches.
        Iterator<NutrientInfo> iterator = FenrovoApplication.get().getNutrientsCache().getAll().iterator();
        while (iterator.hasNext()) {
            NutrientInfo n = iterator.next();
            if (n.getName().equals(name)) {
                return n;
            }
        }
        return null;
    }

    public String getShortName() {
        String name = getName();

        // Rewrites a leading "Vitamin " to "Vit." with no space, so "Vitamin C" becomes "Vit.C".
        if (name.startsWith("Vitamin ")) {
            name = name.replaceFirst("Vitamin ", "Vit.");
        }

        // The six B-vitamin ids get fixed labels whatever their stored name is, and this overrides
        // the prefix rewrite above; any other id keeps the name as it stands after the prefix
        // step.
        switch (getId()) {
            case VITAMIN_B1:
                name = "Vit.B1";
                break;
            case VITAMIN_B2:
                name = "Vit.B2";
                break;
            case VITAMIN_B3:
                name = "Vit.B3";
                break;
            case VITAMIN_B5:
                name = "Vit.B5";
                break;
            case VITAMIN_B6:
                name = "Vit.B6";
                break;
            case VITAMIN_B12:
                name = "Vit.B12";
                break;
        }

        return name;
    }

    public static NutrientInfo makeCaloriesBurned() {
        // Built directly, not fetched from the cache; only id, name and unit are set, so category,
        // parentId, tag and referenceDailyIntake stay null and track stays false.
        NutrientInfo ni = new NutrientInfo();
        ni.setId(CALORIES_BURNED);
        ni.setName("Calories Burned");
        ni.setUnit("kcal");
        return ni;
    }

    public static NutrientInfo makeCaloriesNet() {
        NutrientInfo ni = new NutrientInfo();
        ni.setId(CALORIES_NET);
        ni.setName("Net Calories");
        ni.setUnit("kcal");
        return ni;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeValue(this.parentId);
        dest.writeString(this.name);
        dest.writeString(this.tag);
        dest.writeString(this.unit);
        // A null category is written as -1, which the Parcel constructor turns back into null.
        dest.writeInt(this.category == null ? -1 : this.category.ordinal());
        dest.writeValue(this.referenceDailyIntake);
        dest.writeByte(this.track ? (byte) 1 : (byte) 0);
    }

    public NutrientInfo() {
    }

    protected NutrientInfo(Parcel in) {
        // Reads fields in exactly the order writeToParcel writes them; any change to one side
        // needs the same change to the other.
        this.id = in.readInt();
        this.parentId = (Integer) in.readValue(Integer.class.getClassLoader());
        this.name = in.readString();
        this.tag = in.readString();
        this.unit = in.readString();
        int tmpCategory = in.readInt();
        this.category = tmpCategory == -1 ? null : Category.values()[tmpCategory];
        this.referenceDailyIntake = (Double) in.readValue(Double.class.getClassLoader());
        this.track = in.readByte() != 0;
    }

    public static final Parcelable.Creator<NutrientInfo> CREATOR = new Parcelable.Creator<NutrientInfo>() {
        @Override
        public NutrientInfo createFromParcel(Parcel source) {
            return new NutrientInfo(source);
        }

        @Override
        public NutrientInfo[] newArray(int size) {
            return new NutrientInfo[size];
        }
    };

    /**
     * True only for the four ids listed; the argument is dereferenced directly, so it must not be
     * null.
     */
    public static boolean isSparse(NutrientInfo nutrientInfo) {
        return nutrientInfo.id == NutrientInfo.BIOTIN ||
                nutrientInfo.id == NutrientInfo.CHROMIUM ||
                nutrientInfo.id == NutrientInfo.IODINE ||
                nutrientInfo.id == NutrientInfo.MOLYBDENUM;
    }
}
