/*
 * Drives the barcode path from start to finish for a ready user. It opens the add dialog from the
 * main screen, picks scanning, grants the camera permission, types a code into the scanner screen
 * and feeds the scanner's result back to the main activity. The main activity then looks the code
 * up and opens the servings screen for the food it finds. Adding the serving must finish that
 * screen with RESULT_OK and leave exactly one diary entry on the server, for the current day, with
 * the expected food and measure ids. Each step waits on the main looper because loading and
 * lookups finish asynchronously.
 */
package com.fenrovo.android.AsyncTasks;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.TextView;

import com.fenrovo.android.FenrovoApplication;
import com.fenrovo.android.R;
import com.fenrovo.android.TestSession;
import com.fenrovo.android.activities.MainActivity;
import com.fenrovo.android.activities.ServingsActivity;
import com.fenrovo.android.barcodescanner.ScannerActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static com.fenrovo.android.TestFenrovoApplication.SERVER;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The add menu's scan; the scanned code finds its food, whose serving is then logged. */
@RunWith(RobolectricTestRunner.class)
public class SearchFoodByBarcodeTaskTest {

    @Test
    public void scannedBarcodeOpensItsFood() throws Exception {
        // readyUser gives an account that has accepted the licence and loaded its targets, so the
        // main screen can open the diary.
        String email = TestSession.readyUser();
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
        // The current day is needed later to read back the server diary.
        TestSession.waitFor(() -> FenrovoApplication.getCurDay() != null);

        main.findViewById(R.id.add_item_button).performClick();
        // The add dialog is attached under the tag "ADD_ITEM" only after the click is processed,
        // so the lookup waits instead of getting null.
        TestSession.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("ADD_ITEM") != null);
        ((android.support.v4.app.DialogFragment) main.getSupportFragmentManager().findFragmentByTag("ADD_ITEM"))
                .getDialog().findViewById(R.id.menu_scan_food).performClick();
        // the camera permission is asked for (50), the user grants it
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(50, asked.requestCode);
        // No system permission dialog appears under Robolectric, so the grant is recorded on the
        // application and the result is delivered to the activity by hand.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        main.onRequestPermissionsResult(50, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});

        // the scanner hands its code back under the extra the caller reads
        ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ScannerActivity.class.getName(), scan.intent.getComponent().getClassName());
        // The scanner is built from the very intent the main activity started.
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class, scan.intent).setup().get();
        ((EditText) scanner.findViewById(R.id.scanner_code)).setText("2001234000017");
        scanner.findViewById(R.id.scanner_use_code).performClick();
        // Hands the scanner's result code and intent to the main activity as if the scanner had
        // finished.
        shadowOf(main).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());

        // peek waits without consuming, so the following get returns the same started intent.
        TestSession.waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(10, open.requestCode);
        ServingsActivity servings = Robolectric.buildActivity(ServingsActivity.class, open.intent).setup().get();
        // The add button appears only after the servings screen has loaded the food.
        TestSession.waitFor(() -> servings.findViewById(R.id.addButton) != null);
        assertEquals("Greek yogurt, plain, nonfat", ((TextView) servings.findViewById(R.id.foodNameLabel)).getText().toString());
        servings.findViewById(R.id.addButton).performClick();
        // The screen finishes only after the serving has been saved.
        TestSession.waitFor(servings::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(servings).getResultCode());
        // Reads the diary directly from the server for the day the app shows, so the assertions
        // check what was stored, not what the screen shows.
        JSONArray diary = new JSONObject(SERVER.diaryJson(email, FenrovoApplication.getCurDay().toString())).getJSONArray("diary");
        assertEquals(1, diary.length());
        assertEquals(1013, diary.getJSONObject(0).getInt("foodId"));
        assertEquals(10131, diary.getJSONObject(0).getInt("measureId"));
    }
}
