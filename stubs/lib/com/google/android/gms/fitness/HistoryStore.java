// Stand-in for play-services-fitness (not served): the fitness history kept in memory for this process,
// shared by HistoryApi, SessionsApi and HistoryClient.
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.request.SessionInsertRequest;
import com.google.android.gms.fitness.result.DataReadResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

final class HistoryStore {
    /**
     * History lives only in this process's memory and is gone when the process ends, unlike Google
     * Fit, which keeps it on its service.
     */
    private static final List<DataPoint> points = new ArrayList<>();
    private static final List<Session> sessions = new ArrayList<>();

    private HistoryStore() {
    }

    static synchronized void insert(DataSet dataSet) {
        points.addAll(dataSet.getDataPoints());
    }

    static synchronized void insertSession(SessionInsertRequest request) {
        sessions.add(request.getSession());
        for (DataSet dataSet : request.getDataSets()) {
            insert(dataSet);
        }
    }

    static synchronized DataReadResult read(DataReadRequest request) {
        long start = request.getStartTime(TimeUnit.MILLISECONDS);
        long end = request.getEndTime(TimeUnit.MILLISECONDS);
        List<DataPoint> inRange = new ArrayList<>();
        for (DataPoint p : points) {
            if (overlaps(startOf(p), endOf(p), start, end)) inRange.add(p);
        }
        Collections.sort(inRange, new Comparator<DataPoint>() {
            @Override
            public int compare(DataPoint a, DataPoint b) {
                return Long.compare(startOf(a), startOf(b));
            }
        });

        // Raw reads: one data set per requested type, at most `limit` points in all.
        List<DataSet> dataSets = new ArrayList<>();
        int remaining = request.getLimit() > 0 ? request.getLimit() : Integer.MAX_VALUE;
        // Only the requested data types are read; data sources named in the request are not
        // consulted here, unlike Google Fit.
        for (DataType type : request.getDataTypes()) {
            DataSet set = DataSet.create(derivedSource(type));
            for (DataPoint p : inRange) {
                if (remaining > 0 && p.getDataType().equals(type)) {
                    set.add(p);
                    remaining--;
                }
            }
            dataSets.add(set);
        }

        List<Bucket> buckets = new ArrayList<>();
        // Only bucketing by activity type is built here; a request bucketed another way, such as
        // by time, gets no buckets, unlike Google Fit.
        if (request.getBucketType() == Bucket.TYPE_ACTIVITY_TYPE) {
            long minMillis = request.getBucketDuration(TimeUnit.MILLISECONDS);
            // Activity segments clipped to the range, grouped by activity in time order.
            Map<String, List<long[]>> byActivity = new LinkedHashMap<>();
            for (DataPoint p : inRange) {
                if (!p.getDataType().equals(DataType.TYPE_ACTIVITY_SEGMENT)) continue;
                String activity = p.getValue(Field.FIELD_ACTIVITY).asActivity();
                long s = Math.max(startOf(p), start);
                long e = Math.min(endOf(p), end);
                if (activity == null || e <= s || e - s < minMillis) continue;
                List<long[]> segments = byActivity.get(activity);
                if (segments == null) byActivity.put(activity, segments = new ArrayList<>());
                segments.add(new long[]{s, e});
            }
            for (Map.Entry<String, List<long[]>> entry : byActivity.entrySet()) {
                List<long[]> segments = entry.getValue();
                long bucketStart = Long.MAX_VALUE;
                long bucketEnd = Long.MIN_VALUE;
                for (long[] seg : segments) {
                    bucketStart = Math.min(bucketStart, seg[0]);
                    bucketEnd = Math.max(bucketEnd, seg[1]);
                }
                List<DataSet> sets = new ArrayList<>();
                for (DataType input : request.getAggregatedDataTypes()) {
                    if (input.equals(DataType.TYPE_ACTIVITY_SEGMENT)) {
                        sets.add(activitySummary(entry.getKey(), segments, bucketStart, bucketEnd));
                    } else {
                        sets.add(sum(input, inRange, segments, bucketStart, bucketEnd));
                    }
                }
                buckets.add(new Bucket(bucketStart, bucketEnd, Bucket.TYPE_ACTIVITY_TYPE, sets));
            }
        }
        return new DataReadResult(dataSets, buckets, Status.RESULT_SUCCESS);
    }

    private static DataSet activitySummary(String activity, List<long[]> segments, long start, long end) {
        long duration = 0;
        for (long[] seg : segments) duration += seg[1] - seg[0];
        DataSet set = DataSet.create(derivedSource(DataType.AGGREGATE_ACTIVITY_SUMMARY));
        DataPoint p = set.createDataPoint().setTimeInterval(start, end, TimeUnit.MILLISECONDS);
        p.getValue(Field.FIELD_ACTIVITY).setActivity(activity);
        p.getValue(Field.FIELD_DURATION).setInt((int) duration);
        p.getValue(DataType.AGGREGATE_ACTIVITY_SUMMARY.getFields().get(2)).setInt(segments.size());
        set.add(p);
        return set;
    }

    /** Sums the type's single numeric field over the activity's segments; an interval counts by its overlapping share. */
    private static DataSet sum(DataType type, List<DataPoint> inRange, List<long[]> segments, long start, long end) {
        DataSet set = DataSet.create(derivedSource(type));
        Field field = type.getFields().get(0);
        double total = 0;
        boolean found = false;
        for (DataPoint p : inRange) {
            if (!p.getDataType().equals(type) || !p.getValue(field).isSet()) continue;
            long s = startOf(p);
            long e = endOf(p);
            double share = 0;
            for (long[] seg : segments) {
                if (s == e) {
                    if (s >= seg[0] && s <= seg[1]) share = 1;
                } else {
                    share += Math.max(0, Math.min(e, seg[1]) - Math.max(s, seg[0])) / (double) (e - s);
                }
            }
            if (share <= 0) continue;
            found = true;
            total += share * (field.getFormat() == Field.FORMAT_FLOAT ? p.getValue(field).asFloat() : p.getValue(field).asInt());
        }
        if (found) {
            DataPoint p = set.createDataPoint().setTimeInterval(start, end, TimeUnit.MILLISECONDS);
            if (field.getFormat() == Field.FORMAT_FLOAT) {
                p.setFloatValues((float) total);
            } else {
                p.setIntValues((int) Math.round(total));
            }
            set.add(p);
        }
        return set;
    }

    private static DataSource derivedSource(DataType type) {
        return new DataSource.Builder().setDataType(type).setType(DataSource.TYPE_DERIVED).build();
    }

    /** An instant point (set with setTimestamp) has start 0 and counts at its end time. */
    private static long startOf(DataPoint p) {
        long s = p.getStartTime(TimeUnit.MILLISECONDS);
        return s == 0 ? endOf(p) : s;
    }

    private static long endOf(DataPoint p) {
        return p.getEndTime(TimeUnit.MILLISECONDS);
    }

    private static boolean overlaps(long s, long e, long start, long end) {
        return s == e ? s >= start && s <= end : s < end && e > start;
    }
}
