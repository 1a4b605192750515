// Stand-in for play-services-fitness (not served): com.google.android.gms.fitness.result.DataReadResponse.
package com.google.android.gms.fitness.result;

import com.google.android.gms.common.api.Response;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataSet;

import java.util.List;

/** The Task-based reply of HistoryClient.readData, wrapping a DataReadResult. */
public class DataReadResponse extends Response<DataReadResult> {
    public DataReadResponse(DataReadResult result) {
        super(result);
    }

    public List<Bucket> getBuckets() {
        return getResult().getBuckets();
    }

    public List<DataSet> getDataSets() {
        return getResult().getDataSets();
    }
}
