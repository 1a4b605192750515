/*
 * Starts the Flutter host's MainActivity and sends it three NATIVE_DEVICE calls as the Dart side
 * would, reusing MainActivityTest's call, await and args. The connect call is answered at once and
 * the export is awaited and answered "[]". The import answer is only printed.
 */
package com.fenrovo.fenrovo;

import com.fenrovo.android.TestSession;
import com.samsung.android.sdk.healthdata.HealthPermissionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import static com.fenrovo.fenrovo.MainActivityTest.args;
import static com.fenrovo.fenrovo.MainActivityTest.await;
import static com.fenrovo.fenrovo.MainActivityTest.call;
import static org.junit.Assert.assertEquals;

/** The Flutter-hosted program's start: its activity, with the Dart side played through the NATIVE_DEVICE channel. */
@RunWith(RobolectricTestRunner.class)
public class FlutterStartTest {

    @Test
    public void nativeDeviceChannelAnswersTheDartSide() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The connect answer is read without await, so it must be set within the call.
        Object connected = call(activity, "connectSamsungHealth", null).value;
        final HealthPermissionManager.PermissionKey writeWeight =
                new HealthPermissionManager.PermissionKey("com.samsung.health.weight", HealthPermissionManager.PermissionType.WRITE);
        // Export starts only after the write permission on weight records is reported granted.
        TestSession.waitFor(() -> new HealthPermissionManager(null).isPermissionAcquired(Collections.singleton(writeWeight)).get(writeWeight));

        String weight = "{\"biometrics\":[{\"metricId\":1,\"unitId\":1,\"amount\":80,\"userId\":7}]}";
        Object exported = await(call(activity, "run_export_sh", args("day", "2024-4-10", "dayInfo", "7",
                "biometricsJson", weight, "nutrientsJson", "{\"nutrients\":[]}"))).value;
        // dayInfo is null, so the import gets no list of the day's existing entries.
        Object imported = await(call(activity, "run_import_sh", args("day", "2024-4-10", "userId", "7", "dayInfo", null))).value;
        System.out.println("NATIVE_DEVICE answers: connectSamsungHealth -> " + connected
                + ", run_export_sh (80 kg on 2024-4-10) -> " + exported + ", run_import_sh -> " + imported);
        assertEquals("Samsung Health connected", connected);
        assertEquals("[]", exported);
    }
}
