// Stand-in for play-services-fitness (not served): com.google.android.gms.fitness.SessionsApi.
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.request.SessionInsertRequest;

/**
 * Only insertSession here; the library declares more.
 */
public interface SessionsApi {
    PendingResult<Status> insertSession(GoogleApiClient client, SessionInsertRequest request);
}
