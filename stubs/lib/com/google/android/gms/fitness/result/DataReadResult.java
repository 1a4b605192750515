// Stand-in for play-services-fitness (not served): com.google.android.gms.fitness.result.DataReadResult.
package com.google.android.gms.fitness.result;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataSet;

import java.util.Collections;
import java.util.List;

/**
 * Only the two lists and the status can be read. The library's getDataSet lookups by data type or
 * data source have no counterpart in this stub.
 */
public class DataReadResult implements Result {
    private final List<DataSet> dataSets;
    private final List<Bucket> buckets;
    private final Status status;

    public DataReadResult(List<DataSet> dataSets, List<Bucket> buckets, Status status) {
        this.dataSets = Collections.unmodifiableList(dataSets);
        this.buckets = Collections.unmodifiableList(buckets);
        this.status = status;
    }

    @Override
    public Status getStatus() {
        return status;
    }

    public List<Bucket> getBuckets() {
        return buckets;
    }

    public List<DataSet> getDataSets() {
        return dataSets;
    }
}
