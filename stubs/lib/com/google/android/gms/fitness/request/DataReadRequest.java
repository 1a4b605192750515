// Stand-in for play-services-fitness (not served): com.google.android.gms.fitness.request.DataReadRequest.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** What to read from the history: raw types and/or aggregated types, a time range, bucketing and a limit. */
public final class DataReadRequest {
    private final List<DataType> dataTypes;
    private final List<DataType> aggregatedDataTypes;
    private final long startMillis;
    private final long endMillis;
    private final int bucketType;
    private final long bucketDurationMillis;
    private final int limit;

    private DataReadRequest(Builder b) {
        dataTypes = Collections.unmodifiableList(new ArrayList<>(b.dataTypes));
        aggregatedDataTypes = Collections.unmodifiableList(new ArrayList<>(b.aggregatedDataTypes));
        startMillis = b.startMillis;
        endMillis = b.endMillis;
        bucketType = b.bucketType;
        bucketDurationMillis = b.bucketDurationMillis;
        limit = b.limit;
    }

    public List<DataType> getDataTypes() {
        return dataTypes;
    }

    /** The input types to aggregate. */
    public List<DataType> getAggregatedDataTypes() {
        return aggregatedDataTypes;
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(startMillis, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(endMillis, TimeUnit.MILLISECONDS);
    }

    /** 0 when no bucketing was asked for. */
    public int getBucketType() {
        return bucketType;
    }

    public long getBucketDuration(TimeUnit unit) {
        return unit.convert(bucketDurationMillis, TimeUnit.MILLISECONDS);
    }

    /** 0 means no limit. */
    public int getLimit() {
        return limit;
    }

    public static final class Builder {
        private final List<DataType> dataTypes = new ArrayList<>();
        private final List<DataType> aggregatedDataTypes = new ArrayList<>();
        private long startMillis;
        private long endMillis;
        private int bucketType;
        private long bucketDurationMillis;
        private int limit;

        public Builder read(DataType dataType) {
            if (!dataTypes.contains(dataType)) dataTypes.add(dataType);
            return this;
        }

        /** outputType must be the aggregate of inputType (the library derives it from the input). */
        public Builder aggregate(DataType inputType, DataType outputType) {
            // outputType is ignored here, while the library rejects an output type that is not an
            // aggregate of inputType.
            if (!aggregatedDataTypes.contains(inputType)) aggregatedDataTypes.add(inputType);
            return this;
        }

        /** Buckets hold one activity each; segments shorter than minDuration are left out. */
        public Builder bucketByActivityType(int minDuration, TimeUnit unit) {
            bucketType = Bucket.TYPE_ACTIVITY_TYPE;
            bucketDurationMillis = unit.toMillis(minDuration);
            return this;
        }

        public Builder setTimeRange(long start, long end, TimeUnit unit) {
            startMillis = unit.toMillis(start);
            endMillis = unit.toMillis(end);
            return this;
        }

        public Builder setLimit(int limit) {
            // Any int is stored here, while the library throws IllegalArgumentException unless the
            // limit is positive.
            this.limit = limit;
            return this;
        }

        public DataReadRequest build() {
            if (dataTypes.isEmpty() && aggregatedDataTypes.isEmpty()) throw new IllegalStateException("Must add at least one data type");
            if (startMillis <= 0 || endMillis < startMillis) throw new IllegalStateException("Invalid start/end time");
            if (!aggregatedDataTypes.isEmpty() && bucketType == 0) throw new IllegalStateException("Must specify a valid bucketing strategy while requesting aggregation");
            return new DataReadRequest(this);
        }
    }
}
