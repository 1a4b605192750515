/*
 * Covers a scanned barcode the catalogue does not know. UploadLabelDialog asks for a
 * nutrition-facts photo and a package photo; after upload a new food is created for the code, and
 * the label is stored with that food's id. The first test starts from MainActivity's add menu. The
 * second starts from ServingsActivity and destroys it while the new-food screen is open, to check
 * that the dialog and the pending upload survive state restore. The third skips the photos.
 * takePhoto fakes the camera through the shadow content resolver, createFood fills and saves
 * NewFoodActivity, and each result is fed back by hand in the order Android delivers it.
 */
package com.fenrovo.android.dialogs;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.fenrovo.android.FenrovoApplication;
import com.fenrovo.android.R;
import com.fenrovo.android.TestSession;
import com.fenrovo.android.activities.MainActivity;
import com.fenrovo.android.activities.NewFoodActivity;
import com.fenrovo.android.activities.ServingsActivity;
import com.fenrovo.android.barcodescanner.ScannerActivity;
import com.fenrovo.android.model.Day;
import com.fenrovo.android.utils.FenrovoQuery;
import com.fenrovo.android.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

import static com.fenrovo.android.TestFenrovoApplication.SERVER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** An unknown scanned barcode: label and package photos, a new food for the code, the upload. */
@RunWith(RobolectricTestRunner.class)
public class UploadLabelDialogTest {

    /**
     * The fake photos live here, and JUnit deletes them after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void unknownBarcodeUploadsLabelAndCreatesFood() throws Exception {
        String email = TestSession.readyUser();
        // Camera and storage are granted up front, so the scan and photo paths run without a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
        MainActivity main = mc.get();

        // add menu > scan; the scanner hands back a code the catalogue lacks
        main.findViewById(R.id.add_item_button).performClick();
        // The add menu is a DialogFragment tagged "ADD_ITEM", and it may not exist right after the
        // click.
        TestSession.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("ADD_ITEM") != null);
        ((android.support.v4.app.DialogFragment) main.getSupportFragmentManager().findFragmentByTag("ADD_ITEM"))
                .getDialog().findViewById(R.id.menu_scan_food).performClick();
        // The scanner is never run; its request is captured and answered with a barcode under
        // EXTRA_BARCODE.
        ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ScannerActivity.class.getName(), scan.intent.getComponent().getClassName());
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra(ScannerActivity.EXTRA_BARCODE, "2009999000008"));
        // An unknown code opens the upload dialog, possibly after a lookup, hence the wait.
        TestSession.waitFor(() -> ShadowDialog.getLatestDialog() instanceof UploadLabelDialog);
        UploadLabelDialog dialog = (UploadLabelDialog) ShadowDialog.getLatestDialog();

        // "Upload" needs both photos first
        dialog.findViewById(R.id.upload_save).performClick();
        // Without photos the upload button starts nothing.
        assertTrue(shadowOf(main).peekNextStartedActivityForResult() == null);
        // The nutrition row asks for request 70 and the package row for 71; both rows must be
        // filled before upload proceeds.
        takePhoto(main, dialog, R.id.nutritionPhotoLayout, 70);
        takePhoto(main, dialog, R.id.packagePhotoLayout, 71);
        assertTrue(dialog.labelPhoto && dialog.factsPhoto);
        ((CheckBox) dialog.findViewById(R.id.labelEmailNotification)).setChecked(true);
        dialog.findViewById(R.id.upload_save).performClick();
        ShadowActivity.IntentForResult create = shadowOf(main).getNextStartedActivityForResult();
        // After an upload the new-food screen is requested with 73; a skip uses 18 instead, as the
        // third test shows.
        assertEquals(73, create.requestCode);
        // the new-food screen covers the diary: the system stops it and saves its state
        mc.pause().saveInstanceState(new Bundle()).stop();

        NewFoodActivity nf = createFood(create.intent, "Oat crisps");
        mc.restart();
        // The result is delivered after restart and before resume, the order Android uses for
        // onActivityResult.
        shadowOf(main).receiveResult(create.intent, shadowOf(nf).getResultCode(), shadowOf(nf).getResultIntent());
        mc.resume();
        // Finding the food by the scanned code shows that the new food was tied to the barcode.
        int foodId = Integer.parseInt(FenrovoQuery.searchFoodByBarcode("2009999000008"));
        // The upload finishes in the background, so the test polls the server until one label is
        // stored.
        TestSession.waitFor(() -> new JSONArray(SERVER.labelsJson(email)).length() == 1);
        JSONObject label = new JSONArray(SERVER.labelsJson(email)).getJSONObject(0);
        assertEquals(foodId, label.getInt("foodId"));
        assertEquals("2009999000008", label.getString("barcode"));
        // Both photos were sent with the label.
        assertEquals(2, label.getInt("photos"));
        assertTrue(label.getBoolean("superScan"));
        // The dialog has closed once the upload is done.
        assertTrue(!dialog.isShowing());

        // the new food's serving screen opens next
        TestSession.waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        Intent servings = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(ServingsActivity.class.getName(), servings.getComponent().getClassName());
        assertEquals(foodId, servings.getIntExtra("foodId", 0));
        // 41 marks that the serving screen was opened from this flow.
        assertEquals(41, servings.getIntExtra("FromWhere", 0));
    }

    @Test
    public void recreatedServingsScreenStillUploadsLabel() throws Exception {
        String email = TestSession.readyUser();
        Intent intent = servingsIntent();
        ActivityController<ServingsActivity> sc = Robolectric.buildActivity(ServingsActivity.class, intent).setup();
        UploadLabelDialog dialog = scanUnknown(sc.get(), "2009999000015");
        takePhoto(sc.get(), dialog, R.id.nutritionPhotoLayout, 70);
        takePhoto(sc.get(), dialog, R.id.packagePhotoLayout, 71);
        dialog.findViewById(R.id.upload_save).performClick();
        ShadowActivity.IntentForResult create = shadowOf(sc.get()).getNextStartedActivityForResult();
        assertEquals(73, create.requestCode);

        // the system drops the screen while the new-food screen is open, and rebuilds it for the result
        Bundle state = new Bundle();
        // Destroying the instance forces the next one to rebuild the dialog from the saved Bundle
        // alone.
        sc.pause().saveInstanceState(state).stop().destroy();
        NewFoodActivity nf = createFood(create.intent, "Rye crackers");
        // create, start, restoreInstanceState and postCreate with the same Bundle follow the
        // system's recreate order.
        ActivityController<ServingsActivity> again = Robolectric.buildActivity(ServingsActivity.class, intent)
                .create(state).start().restoreInstanceState(state).postCreate(state);
        // The rebuilt dialog must be showing and still know both photos were taken.
        UploadLabelDialog restored = (UploadLabelDialog) ShadowDialog.getLatestDialog();
        assertTrue(restored.isShowing() && restored.labelPhoto && restored.factsPhoto);
        // receiveResult matches the intent against requests this instance started, and the rebuilt
        // instance started none, so the result is sent straight to onActivityResult under 73.
        shadowOf(again.get()).callOnActivityResult(73, shadowOf(nf).getResultCode(), shadowOf(nf).getResultIntent());
        // Resume comes after the result, as on a device.
        again.resume();

        int foodId = Integer.parseInt(FenrovoQuery.searchFoodByBarcode("2009999000015"));
        TestSession.waitFor(() -> new JSONArray(SERVER.labelsJson(email)).length() == 1);
        JSONObject label = new JSONArray(SERVER.labelsJson(email)).getJSONObject(0);
        assertEquals(foodId, label.getInt("foodId"));
        assertEquals(2, label.getInt("photos"));
        // The rebuilt screen goes on to the serving form for the food just created.
        assertServingScreen(again.get(), "Rye crackers");
    }

    @Test
    public void skipCreatesFoodForBarcodeWithoutPhotos() throws Exception {
        String email = TestSession.readyUser();
        ServingsActivity servings = Robolectric.buildActivity(ServingsActivity.class, servingsIntent()).setup().get();
        UploadLabelDialog dialog = scanUnknown(servings, "2009999000022");
        dialog.findViewById(R.id.skipAndCreateFood).performClick();
        // Skip closes the dialog before it opens the new-food screen.
        assertTrue(!dialog.isShowing());
        ShadowActivity.IntentForResult create = shadowOf(servings).getNextStartedActivityForResult();
        // Request 18 is the plain new-food request, which uploads no label.
        assertEquals(18, create.requestCode);
        NewFoodActivity nf = createFood(create.intent, "Seed bar");
        shadowOf(servings).receiveResult(create.intent, shadowOf(nf).getResultCode(), shadowOf(nf).getResultIntent());

        assertServingScreen(servings, "Seed bar");
        assertEquals("Seed bar", FenrovoQuery.getFood(Integer.parseInt(FenrovoQuery.searchFoodByBarcode("2009999000022"))).getName());
        // No label is stored, since no photos were taken.
        assertEquals(0, new JSONArray(SERVER.labelsJson(email)).length());
    }

    /** ServingsActivity as the add menu opens it, for a user whose account shows the barcode button. */
    private static Intent servingsIntent() throws Exception {
        // The barcode button is shown only when this preference is "true".
        FenrovoQuery.setPref("barcode", "true");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The day extra is read back from the application, so the current day is set first.
        FenrovoApplication.setCurDay(Day.today());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ServingsActivity.class);
        intent.putExtra("day", FenrovoApplication.getCurDay());
        // The order extra places the new serving after the day's current entries.
        intent.putExtra("order", Utils.getCurrentOrderForGroup(FenrovoApplication.getDiary()));
        return intent;
    }

    /** The food search's barcode button; the scanner hands back a code the catalogue lacks. */
    private static UploadLabelDialog scanUnknown(ServingsActivity servings, String code) throws Exception {
        servings.findViewById(R.id.iv_search_by_barcode).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(servings).getNextStartedActivityForResult();
        // The scan from the food search uses the activity's own request code.
        assertEquals(ServingsActivity.BARCODE_SCAN_RESULT, scan.requestCode);
        shadowOf(servings).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra(ScannerActivity.EXTRA_BARCODE, code));
        TestSession.waitFor(() -> ShadowDialog.getLatestDialog() instanceof UploadLabelDialog);
        return (UploadLabelDialog) ShadowDialog.getLatestDialog();
    }

    /** Fills and saves the new-food screen. */
    private static NewFoodActivity createFood(Intent intent, String name) throws Exception {
        NewFoodActivity nf = Robolectric.buildActivity(NewFoodActivity.class, intent).setup().get();
        // setup can return before the form's fields exist, so the test waits for the name field.
        TestSession.waitFor(() -> nf.findViewById(R.id.edtFoodName) != null);
        ((EditText) nf.findViewById(R.id.edtFoodName)).setText(name);
        ((EditText) nf.findViewById(R.id.edtServingName)).setText("piece");
        ((EditText) nf.findViewById(R.id.edtWeighs)).setText("30");
        // Saving stores the food in the background and then finishes the screen, so the caller
        // waits on isFinishing.
        nf.findViewById(R.id.tv_save_button).performClick();
        TestSession.waitFor(nf::isFinishing);
        return nf;
    }

    private static void assertServingScreen(ServingsActivity servings, String food) throws Exception {
        // The add button appears only once the serving form for the chosen food is shown.
        TestSession.waitFor(() -> servings.findViewById(R.id.addButton) != null);
        assertEquals(food, ((TextView) servings.findViewById(R.id.foodNameLabel)).getText().toString());
    }

    /** Taps a photo row; the camera writes a small JPEG where the dialog asked and returns RESULT_OK. */
    private void takePhoto(Activity main, UploadLabelDialog dialog, int row, int requestCode) throws Exception {
        dialog.findViewById(row).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(requestCode, camera.requestCode);
        // Each call makes a new file, so the two photos never share a path.
        File photo = tmp.newFile();
        // A blank 64 by 48 RGB image is written as JPEG, just enough to be a readable picture.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        // The dialog puts the photo's target URI in EXTRA_OUTPUT, and only that URI is registered
        // with the shadow resolver.
        Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The supplier opens a new stream on each read, so the file can be read more than once.
        shadowOf(main.getContentResolver()).registerInputStreamSupplier(out, () -> {
            try {
                return new FileInputStream(photo);
            } catch (FileNotFoundException e) {
                // The supplier cannot throw checked exceptions, so the exception is wrapped.
                throw new UncheckedIOException(e);
            }
        });
        // The result intent is empty because the picture is read from EXTRA_OUTPUT, not from the
        // result.
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
    }
}
