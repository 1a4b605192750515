// Stand-in for play-services-fitness (not served): com.google.android.gms.fitness.HistoryApi.
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResult;

/**
 * Declares only insertData and readData, unlike the library's HistoryApi, which also has
 * readDailyTotal, deleteData and updateData.
 */
public interface HistoryApi {
    PendingResult<Status> insertData(GoogleApiClient client, DataSet dataSet);

    PendingResult<DataReadResult> readData(GoogleApiClient client, DataReadRequest request);
}
