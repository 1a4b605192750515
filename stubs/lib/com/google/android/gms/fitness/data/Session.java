// Stand-in for play-services-fitness (not served): com.google.android.gms.fitness.data.Session.
package com.google.android.gms.fitness.data;

import java.util.concurrent.TimeUnit;

public final class Session {
    private final String name;
    private final String description;
    private final String identifier;
    private final String activity;
    private final long startMillis;
    private final long endMillis;

    private Session(Builder b) {
        name = b.name;
        description = b.description;
        identifier = b.identifier;
        activity = b.activity;
        startMillis = b.startMillis;
        endMillis = b.endMillis;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getActivity() {
        return activity;
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(startMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * An ongoing session keeps an end time of 0, which build allows. The library's isOngoing,
     * which tests for that, has no counterpart in this stub.
     */
    public long getEndTime(TimeUnit unit) {
        return unit.convert(endMillis, TimeUnit.MILLISECONDS);
    }

    public static final class Builder {
        private String name;
        private String description;
        private String identifier;
        private String activity;
        private long startMillis;
        private long endMillis;

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder setIdentifier(String identifier) {
            this.identifier = identifier;
            return this;
        }

        public Builder setActivity(String activity) {
            this.activity = activity;
            return this;
        }

        public Builder setStartTime(long time, TimeUnit unit) {
            startMillis = unit.toMillis(time);
            return this;
        }

        public Builder setEndTime(long time, TimeUnit unit) {
            endMillis = unit.toMillis(time);
            return this;
        }

        public Session build() {
            if (startMillis <= 0) throw new IllegalStateException("Start time should be specified.");
            if (endMillis != 0 && endMillis < startMillis) throw new IllegalStateException("End time should be later than start time.");
            return new Session(this);
        }
    }
}
