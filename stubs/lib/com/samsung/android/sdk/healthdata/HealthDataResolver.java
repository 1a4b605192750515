// Stand-in for the Samsung Health data SDK (not served): com.samsung.android.sdk.healthdata.HealthDataResolver.
// Records are kept in memory per data type, so reads return what was inserted or updated and deletes remove.
package com.samsung.android.sdk.healthdata;

import android.os.Handler;
import android.os.Looper;

import com.samsung.android.sdk.healthdata.HealthResultHolder.BaseResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Keeps every record of a data type in one static list shared by all resolvers. Insert, update and
 * delete change that list before the call returns, and only the result listener is posted to the
 * handler, whereas the SDK does the work in the Samsung Health service. No permission is checked
 * here, unlike the SDK, which refuses data types whose read or write permission was not granted.
 */
public class HealthDataResolver {
    static final String DEVICE_UUID = "deviceuuid";
    private static final String DATA_UUID = "datauuid";
    private static final String PACKAGE_NAME = "pkg_name";
    private static final String CREATE_TIME = "create_time";
    private static final String UPDATE_TIME = "update_time";

    /**
     * Records last only as long as the process, unlike the SDK, whose records persist in Samsung
     * Health.
     */
    private static final Map<String, List<HealthData>> records = new HashMap<>();

    private final HealthDataStore store;
    private final Handler handler;

    /** Results go to the given handler, or to the calling thread's looper (main thread if it has none). */
    public HealthDataResolver(HealthDataStore store, Handler handler) {
        this.store = store;
        if (handler == null) {
            Looper looper = Looper.myLooper();
            handler = new Handler(looper != null ? looper : Looper.getMainLooper());
        }
        this.handler = handler;
    }

    public HealthResultHolder<BaseResult> insert(InsertRequest request) {
        long now = System.currentTimeMillis();
        synchronized (records) {
            List<HealthData> list = listFor(request.dataType);
            for (HealthData data : request.data) {
                HealthData stored = new HealthData(data);
                stored.putString(DATA_UUID, UUID.randomUUID().toString());
                stored.putString(PACKAGE_NAME, store.getContext().getPackageName());
                stored.putLong(CREATE_TIME, now);
                stored.putLong(UPDATE_TIME, now);
                list.add(stored);
            }
        }
        return holder(new BaseResult(BaseResult.STATUS_SUCCESSFUL, request.data.size()));
    }

    /** Copies the request's values into every matching record. */
    public HealthResultHolder<BaseResult> update(UpdateRequest request) {
        int count = 0;
        long now = System.currentTimeMillis();
        synchronized (records) {
            for (HealthData data : listFor(request.dataType)) {
                if (matches(data, request.sourceDevices, request.filter)) {
                    for (Map.Entry<String, Object> e : request.healthData.values.entrySet()) {
                        if (!e.getKey().equals(DATA_UUID)) data.values.put(e.getKey(), e.getValue());
                    }
                    data.putLong(UPDATE_TIME, now);
                    count++;
                }
            }
        }
        return holder(new BaseResult(BaseResult.STATUS_SUCCESSFUL, count));
    }

    public HealthResultHolder<BaseResult> delete(DeleteRequest request) {
        int count = 0;
        synchronized (records) {
            for (Iterator<HealthData> it = listFor(request.dataType).iterator(); it.hasNext(); ) {
                if (matches(it.next(), request.sourceDevices, request.filter)) {
                    it.remove();
                    count++;
                }
            }
        }
        return holder(new BaseResult(BaseResult.STATUS_SUCCESSFUL, count));
    }

    public HealthResultHolder<ReadResult> read(ReadRequest request) {
        List<HealthData> found = new ArrayList<>();
        synchronized (records) {
            for (HealthData data : listFor(request.dataType)) {
                if (!matches(data, null, request.filter)) continue;
                if (request.startTimeProperty != null) {
                    long local = toLong(data.lookup(request.startTimeProperty)) + toLong(data.lookup(request.timeOffsetProperty));
                    if (local < request.localStart || local > request.localEnd) continue;
                }
                found.add(new HealthData(data));
            }
        }
        return new HealthResultHolder<>(new ReadResult(found), handler);
    }

    private HealthResultHolder<BaseResult> holder(BaseResult result) {
        return new HealthResultHolder<>(result, handler);
    }

    private static List<HealthData> listFor(String dataType) {
        if (dataType == null) throw new IllegalArgumentException("Data type is not set");
        List<HealthData> list = records.get(dataType);
        if (list == null) records.put(dataType, list = new ArrayList<>());
        return list;
    }

    private static boolean matches(HealthData data, List<String> sourceDevices, Filter filter) {
        if (sourceDevices != null && !sourceDevices.contains(data.getString(DEVICE_UUID))) return false;
        return filter == null || filter.matches(data);
    }

    private static long toLong(Object v) {
        return v instanceof Number ? ((Number) v).longValue() : 0L;
    }

    private static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return a.toString().compareTo(b.toString());
    }

    public abstract static class Filter {
        abstract boolean matches(HealthData data);

        public static Filter and(final Filter first, final Filter... others) {
            return new Filter() {
                @Override
                boolean matches(HealthData data) {
                    if (!first.matches(data)) return false;
                    for (Filter f : others) {
                        if (!f.matches(data)) return false;
                    }
                    return true;
                }
            };
        }

        public static <T> Filter greaterThanEquals(final String property, final T value) {
            return new Filter() {
                @Override
                boolean matches(HealthData data) {
                    Object v = data.lookup(property);
                    return v != null && compare(v, value) >= 0;
                }
            };
        }

        public static <T> Filter lessThan(final String property, final T value) {
            return new Filter() {
                @Override
                boolean matches(HealthData data) {
                    Object v = data.lookup(property);
                    return v != null && compare(v, value) < 0;
                }
            };
        }
    }

    public static class ReadRequest {
        final String dataType;
        final Filter filter;
        final String startTimeProperty;
        final String timeOffsetProperty;
        final long localStart;
        final long localEnd;

        private ReadRequest(Builder b) {
            dataType = b.dataType;
            filter = b.filter;
            startTimeProperty = b.startTimeProperty;
            timeOffsetProperty = b.timeOffsetProperty;
            localStart = b.localStart;
            localEnd = b.localEnd;
        }

        public static class Builder {
            private String dataType;
            private Filter filter;
            private String startTimeProperty;
            private String timeOffsetProperty;
            private long localStart;
            private long localEnd;

            public Builder setDataType(String dataType) {
                this.dataType = dataType;
                return this;
            }

            /** Keeps records whose start time plus time offset lies in [startTime, endTime]. */
            public Builder setLocalTimeRange(String startTimeProperty, String timeOffsetProperty, long startTime, long endTime) {
                this.startTimeProperty = startTimeProperty;
                this.timeOffsetProperty = timeOffsetProperty;
                localStart = startTime;
                localEnd = endTime;
                return this;
            }

            public Builder setFilter(Filter filter) {
                this.filter = filter;
                return this;
            }

            public ReadRequest build() {
                return new ReadRequest(this);
            }
        }
    }

    public static class InsertRequest {
        final String dataType;
        final List<HealthData> data = new ArrayList<>();

        private InsertRequest(String dataType) {
            this.dataType = dataType;
        }

        public void addHealthData(HealthData healthData) {
            data.add(healthData);
        }

        public static class Builder {
            private String dataType;

            public Builder setDataType(String dataType) {
                this.dataType = dataType;
                return this;
            }

            public InsertRequest build() {
                return new InsertRequest(dataType);
            }
        }
    }

    public static class DeleteRequest {
        final String dataType;
        final List<String> sourceDevices;
        final Filter filter;

        private DeleteRequest(Builder b) {
            dataType = b.dataType;
            sourceDevices = b.sourceDevices;
            filter = b.filter;
        }

        public static class Builder {
            private String dataType;
            private List<String> sourceDevices;
            private Filter filter;

            public Builder setDataType(String dataType) {
                this.dataType = dataType;
                return this;
            }

            public Builder setSourceDevices(List<String> deviceUuids) {
                sourceDevices = deviceUuids;
                return this;
            }

            public Builder setFilter(Filter filter) {
                this.filter = filter;
                return this;
            }

            public DeleteRequest build() {
                return new DeleteRequest(this);
            }
        }
    }

    public static class UpdateRequest {
        final String dataType;
        final HealthData healthData;
        final List<String> sourceDevices;
        final Filter filter;

        private UpdateRequest(Builder b) {
            dataType = b.dataType;
            healthData = b.healthData;
            sourceDevices = b.sourceDevices;
            filter = b.filter;
        }

        public static class Builder {
            private String dataType;
            private HealthData healthData;
            private List<String> sourceDevices;
            private Filter filter;

            public Builder setDataType(String dataType) {
                this.dataType = dataType;
                return this;
            }

            public Builder setHealthData(HealthData healthData) {
                this.healthData = healthData;
                return this;
            }

            public Builder setSourceDevices(List<String> deviceUuids) {
                sourceDevices = deviceUuids;
                return this;
            }

            public Builder setFilter(Filter filter) {
                this.filter = filter;
                return this;
            }

            public UpdateRequest build() {
                return new UpdateRequest(this);
            }
        }
    }

    /** The records a read found; iterate them, then close. */
    public static class ReadResult extends BaseResult implements Iterable<HealthData> {
        private List<HealthData> data;

        ReadResult(List<HealthData> data) {
            super(STATUS_SUCCESSFUL, data.size());
            this.data = data;
        }

        @Override
        public Iterator<HealthData> iterator() {
            return data.iterator();
        }

        public void close() {
            data = Collections.emptyList();
        }
    }
}
