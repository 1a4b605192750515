/*
 * Drives AddNoteActivity through plain and photo notes against the test server. A non-gold user's
 * photo button leads to GoldGateActivity, and the note is then saved without photos. After the
 * server marks the user gold and the user logs in again, the photo button starts a chooser. The
 * test answers it by serving a generated JPEG at the camera's EXTRA_OUTPUT uri. The stored note is
 * then reopened for editing (FromWhere 37), its photo viewed in FullScreenPhotoActivity, and
 * opened again as read-only (FromWhere 81). Native graphics mode lets the Bitmap calls really
 * encode and decode the picture.
 */
package com.fenrovo.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;

import com.fenrovo.android.Crondroid;
import com.fenrovo.android.FenrovoApplication;
import com.fenrovo.android.R;
import com.fenrovo.android.TestSession;
import com.fenrovo.android.model.Day;
import com.fenrovo.android.model.DiaryEntry;
import com.fenrovo.android.model.Note;
import com.fenrovo.android.utils.FenrovoQuery;
import com.fenrovo.android.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Date;

import static com.fenrovo.android.TestFenrovoApplication.SERVER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A note without a photo (a non-gold user meets the gold gate at the photo button), a gold user's note with a
 * camera photo (request 13), the photo viewed full screen and the note edited (37), read-only on a completed day (81).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AddNoteActivityTest {

    @Test
    public void notesWithAndWithoutPhoto() throws Exception {
        String email = TestSession.readyUser();
        Day day = new Day(new Date());
        FenrovoApplication.setCurDay(day);

        AddNoteActivity a = openAdd();
        // For a user who is not gold, the photo button starts the gold gate rather than a picker.
        a.findViewById(R.id.addPhotoButton).performClick();
        Intent gate = shadowOf(a).getNextStartedActivity();
        assertEquals(GoldGateActivity.class.getName(), gate.getComponent().getClassName());
        // The gate is built from the started intent to check that its subscribe control is shown.
        assertTrue(Robolectric.buildActivity(GoldGateActivity.class, gate).setup().get().findViewById(R.id.gate_subscribe).isShown());
        save(a, "Rest day");
        JSONObject plain = note(email, day, "Rest day");
        // The note saved after the gate carries no "photos" key in its meta.
        assertFalse(plain.getJSONObject("meta").has("photos"));

        SERVER.setGold(email, true);
        // Logs in again after the server marks the user gold, before the next add form opens.
        FenrovoQuery.login(email, TestSession.PASSWORD);
        // Granting the picture permissions up front lets the photo button go straight to the
        // chooser without a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Crondroid.PICTURE_PERMISSIONS);
        a = openAdd();
        a.findViewById(R.id.addPhotoButton).performClick();
        // the camera writes its picture to the chooser's EXTRA_OUTPUT and answers without data
        ShadowActivity.IntentForResult chooser = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(80, chooser.requestCode);
        // The first initial intent of the chooser is the camera intent, and its EXTRA_OUTPUT uri
        // is where the activity expects to read the picture.
        Intent camera = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        // A 40x30 red bitmap encoded as JPEG; its width of 40 is what the full-screen check below
        // looks for.
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // The content resolver serves the JPEG at the camera's output uri, so reading that uri
        // yields the picture.
        shadowOf(a.getContentResolver()).registerInputStreamSupplier(
                (Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), () -> new ByteArrayInputStream(jpeg.toByteArray()));
        // The result arrives with null data, as a camera that writes to EXTRA_OUTPUT answers, so
        // the activity has to read the output uri.
        shadowOf(a).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        // Once a photo is attached, the preview is shown and the add-photo button is hidden.
        assertTrue(a.findViewById(R.id.noteCamera).isShown());
        assertFalse(a.findViewById(R.id.addPhotoButton).isShown());
        save(a, "Lunch");
        JSONArray photos = note(email, day, "Lunch").getJSONObject("meta").getJSONArray("photos");
        // Exactly one photo is stored in the note's meta.
        assertEquals(1, photos.length());

        // as DiaryFragmentV2.editOrViewNote on the photo note's row: the photo loads, opens full screen, the text changes
        Note n = null;
        // Selects the note whose text is "Lunch", the one with the photo.
        for (DiaryEntry e : FenrovoQuery.loadDiary(day).getDiaryEntries())
            if (e instanceof Note && ((Note) e).getText().equals("Lunch")) n = (Note) e;
        final AddNoteActivity edit = Robolectric.buildActivity(AddNoteActivity.class, noteIntent(n, 37)).setup().get();
        // The stored photo loads asynchronously, so the view button is awaited before the click.
        TestSession.waitFor(() -> edit.findViewById(R.id.viewPhotoButton) != null && edit.findViewById(R.id.viewPhotoButton).isShown());
        edit.findViewById(R.id.viewPhotoButton).performClick();
        Intent full = shadowOf(edit).getNextStartedActivity();
        // The full-screen activity is built from the intent the view button started.
        final FullScreenPhotoActivity f = Robolectric.buildActivity(FullScreenPhotoActivity.class, full).setup().get();
        final ImageView big = (ImageView) f.findViewById(R.id.full_screen_photo);
        TestSession.waitFor(() -> big.getDrawable() != null);
        // A width of 40 shows that the image shown is the bitmap generated above.
        assertEquals(40, ((BitmapDrawable) big.getDrawable()).getBitmap().getWidth());
        save(edit, "Lunch, salad");
        JSONObject edited = note(email, day, "Lunch, salad");
        // The same noteId shows that the edit changed the existing note.
        assertEquals(n.getId(), edited.getLong("noteId"));
        // Comparing the photos arrays as strings shows that changing the text left the photo list
        // as it was.
        assertEquals(photos.toString(), edited.getJSONObject("meta").getJSONArray("photos").toString());

        // completed day: the note opens read-only
        AddNoteActivity view = Robolectric.buildActivity(AddNoteActivity.class, noteIntent(n, 81)).setup().get();
        // On the completed-day path (FromWhere 81) the text field is disabled and the save button
        // hidden.
        assertFalse(view.findViewById(R.id.noteValue).isEnabled());
        assertFalse(view.findViewById(R.id.addButton).isShown());
    }

    /** As AddItemDialogFragment.addNote. */
    private static AddNoteActivity openAdd() {
        // Same extras as the add menu, with FromWhere 13 for the add path.
        Intent add = new Intent(RuntimeEnvironment.getApplication(), AddNoteActivity.class)
                .putExtra("day", FenrovoApplication.getCurDay())
                .putExtra("order", Utils.getCurrentOrderForGroup(FenrovoApplication.getDiary()))
                .putExtra("FromWhere", 13);
        return Robolectric.buildActivity(AddNoteActivity.class, add).setup().get();
    }

    /**
     * Edit and view intents share the current day and take their order and the note itself from
     * the stored note; fromWhere selects the mode.
     */
    private static Intent noteIntent(Note n, int fromWhere) {
        return new Intent(RuntimeEnvironment.getApplication(), AddNoteActivity.class).putExtra("day", FenrovoApplication.getCurDay())
                .putExtra("order", n.getOrder()).putExtra("FromWhere", fromWhere).putExtra("note", n);
    }

    /**
     * Sets the text, taps save and waits for the activity to finish so the server holds the note.
     */
    private static void save(final AddNoteActivity a, String text) throws Exception {
        ((EditText) a.findViewById(R.id.noteValue)).setText(text);
        a.findViewById(R.id.addButton).performClick();
        TestSession.waitFor(a::isFinishing);
    }

    /**
     * Returns the first diary row whose text equals the given one, or fails with the whole diary
     * in the message.
     */
    private static JSONObject note(String email, Day day, String text) throws Exception {
        JSONArray diary = new JSONObject(SERVER.diaryJson(email, day.toString())).getJSONArray("diary");
        for (int i = 0; i < diary.length(); i++)
            if (text.equals(diary.getJSONObject(i).optString("text"))) return diary.getJSONObject(i);
        throw new AssertionError("no note " + text + " in " + diary);
    }
}
