// Stand-in for play-services-fitness (not served): com.google.android.gms.fitness.data.DataSource.
package com.google.android.gms.fitness.data;

public final class DataSource {
    public static final int TYPE_RAW = 0;
    public static final int TYPE_DERIVED = 1;

    private final String appPackageName;
    private final DataType dataType;
    private final int type;

    private DataSource(Builder b) {
        appPackageName = b.appPackageName;
        dataType = b.dataType;
        type = b.type;
    }

    public DataType getDataType() {
        return dataType;
    }

    public String getAppPackageName() {
        return appPackageName;
    }

    public int getType() {
        return type;
    }

    /**
     * Unlike the library's builder, this one has no setDevice or setStreamName. It keeps only the
     * package name, the data type, and the raw or derived type.
     */
    public static final class Builder {
        private String appPackageName;
        private DataType dataType;
        private int type = -1;

        public Builder setAppPackageName(String packageName) {
            appPackageName = packageName;
            return this;
        }

        public Builder setDataType(DataType dataType) {
            this.dataType = dataType;
            return this;
        }

        public Builder setType(int type) {
            this.type = type;
            return this;
        }

        public DataSource build() {
            if (dataType == null) throw new IllegalStateException("Must set data type");
            if (type < 0) throw new IllegalStateException("Must set data source type");
            return new DataSource(this);
        }
    }
}
