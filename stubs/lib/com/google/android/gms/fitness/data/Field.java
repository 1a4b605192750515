// Stand-in for play-services-fitness (not served): com.google.android.gms.fitness.data.Field.
package com.google.android.gms.fitness.data;

public final class Field {
    public static final int FORMAT_INT32 = 1;
    public static final int FORMAT_FLOAT = 2;
    public static final int FORMAT_STRING = 3;
    public static final int FORMAT_MAP = 4;

    public static final String NUTRIENT_CALORIES = "calories";
    public static final String NUTRIENT_PROTEIN = "protein";
    public static final String NUTRIENT_TOTAL_CARBS = "carbs.total";
    public static final String NUTRIENT_TOTAL_FAT = "fat.total";

    public static final Field FIELD_ACTIVITY = new Field("activity", FORMAT_INT32);
    public static final Field FIELD_CALORIES = new Field("calories", FORMAT_FLOAT);
    public static final Field FIELD_DURATION = new Field("duration", FORMAT_INT32);
    public static final Field FIELD_FOOD_ITEM = new Field("food_item", FORMAT_STRING);
    public static final Field FIELD_MEAL_TYPE = new Field("meal_type", FORMAT_INT32);
    public static final Field FIELD_NUTRIENTS = new Field("nutrients", FORMAT_MAP);
    /**
     * This field and those below are package-private here, while the library makes them public.
     */
    static final Field FIELD_NUM_SEGMENTS = new Field("num_segments", FORMAT_INT32);
    static final Field FIELD_STEPS = new Field("steps", FORMAT_INT32);
    static final Field FIELD_WEIGHT = new Field("weight", FORMAT_FLOAT);
    static final Field FIELD_HEIGHT = new Field("height", FORMAT_FLOAT);
    static final Field FIELD_BPM = new Field("bpm", FORMAT_FLOAT);
    static final Field FIELD_PERCENTAGE = new Field("percentage", FORMAT_FLOAT);
    static final Field FIELD_WATTS = new Field("watts", FORMAT_FLOAT);
    static final Field FIELD_SPEED = new Field("speed", FORMAT_FLOAT);
    static final Field FIELD_DISTANCE = new Field("distance", FORMAT_FLOAT);

    private final String name;
    private final int format;

    private Field(String name, int format) {
        this.name = name;
        this.format = format;
    }

    public String getName() {
        return name;
    }

    public int getFormat() {
        return format;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Field && name.equals(((Field) o).name) && format == ((Field) o).format;
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
