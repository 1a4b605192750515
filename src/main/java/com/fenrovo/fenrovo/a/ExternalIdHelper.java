/*
 * Tags an imported log entry with an external id unless that id is already known, so a repeated
 * import skips records it has seen before.
 */
package com.fenrovo.fenrovo.a;

import com.fenrovo.fenrovo.b.BiometricEntry;
import com.fenrovo.fenrovo.b.ExerciseEntry;
import com.fenrovo.fenrovo.b.LogEntry;

import org.json.JSONException;
import org.json.JSONObject;

public class ExternalIdHelper {

    public static LogEntry withExternalId(LogEntry entry, String hash, String existingExternalIds) {

        try {
            // The match is a substring test on the whole id string, and a null string lets every
            // hash through; a hit returns null, which callers treat as "drop this entry".
            if(existingExternalIds != null && existingExternalIds.contains(hash))
                return null;

            // Exercise and biometric entries get the hash twice, as the externalId field and as
            // this one-key JSON meta; any other LogEntry type is returned unchanged.
            JSONObject obj = new JSONObject().putOpt("externalId", hash);

            if(entry instanceof ExerciseEntry) {
                ((ExerciseEntry) entry).setMeta(obj.toString());
                ((ExerciseEntry) entry).setExternalId(hash);
            }
            else if(entry instanceof BiometricEntry) {
                ((BiometricEntry) entry).setMeta(obj.toString());
                ((BiometricEntry) entry).setExternalId(hash);
            }

            return entry;

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

    }
}
