// Stand-in for play-services-fitness (not served): com.google.android.gms.fitness.data.DataPoint.
package com.google.android.gms.fitness.data;

import java.util.List;
import java.util.concurrent.TimeUnit;

/** One reading of a data type: a time (or interval, kept in nanoseconds) and one Value per field. */
public final class DataPoint {
    private final DataSource dataSource;
    private final Value[] values;
    private long startNanos;
    private long endNanos;

    private DataPoint(DataSource dataSource) {
        this.dataSource = dataSource;
        List<Field> fields = dataSource.getDataType().getFields();
        values = new Value[fields.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = new Value(fields.get(i).getFormat());
        }
    }

    public static DataPoint create(DataSource dataSource) {
        return new DataPoint(dataSource);
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public DataType getDataType() {
        return dataSource.getDataType();
    }

    /** An instant reading: the start stays 0, as in the library. */
    public DataPoint setTimestamp(long timestamp, TimeUnit unit) {
        endNanos = unit.toNanos(timestamp);
        startNanos = 0;
        return this;
    }

    public DataPoint setTimeInterval(long startTime, long endTime, TimeUnit unit) {
        startNanos = unit.toNanos(startTime);
        endNanos = unit.toNanos(endTime);
        return this;
    }

    public DataPoint setIntValues(int... ints) {
        if (ints.length != values.length) throw new IllegalArgumentException("Attempting to insert " + ints.length + " values, but needed " + values.length);
        for (int i = 0; i < ints.length; i++) values[i].setInt(ints[i]);
        return this;
    }

    public DataPoint setFloatValues(float... floats) {
        if (floats.length != values.length) throw new IllegalArgumentException("Attempting to insert " + floats.length + " values, but needed " + values.length);
        for (int i = 0; i < floats.length; i++) values[i].setFloat(floats[i]);
        return this;
    }

    public Value getValue(Field field) {
        int index = getDataType().getFields().indexOf(field);
        if (index < 0) throw new IllegalArgumentException(field + " not a field of " + getDataType());
        return values[index];
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(startNanos, TimeUnit.NANOSECONDS);
    }

    /**
     * Only the start and end times can be read here. The library's getTimestamp, which gives the
     * instant of a reading, has no counterpart in this stub.
     */
    public long getEndTime(TimeUnit unit) {
        return unit.convert(endNanos, TimeUnit.NANOSECONDS);
    }

    @Override
    public String toString() {
        return "DataPoint{" + getDataType().getName() + " " + startNanos + "-" + endNanos + " " + java.util.Arrays.toString(values) + "}";
    }
}
