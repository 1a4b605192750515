/*
 * Lets the user add, edit or only view one diary note, with its text, an optional photo, a time of
 * day and, for some users, a diary group, then uploads the result and returns it to the caller.
 * onCreate reads the mode from the intent, builds the note and its photo box through
 * InitialisePhotoAndNote, and sets up the group spinner and time text. The photo box comes from
 * saved state, from the server on a worker thread, or starts empty. Saving runs NoteTask, which
 * uploads off the UI thread and finishes with the parsed note as the result.
 */
package com.fenrovo.android.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.fenrovo.android.Crondroid;
import com.fenrovo.android.FenrovoApplication;
import com.fenrovo.android.R;
import com.fenrovo.android.helpers.UIHelper;
import com.fenrovo.android.model.Day;
import com.fenrovo.android.model.Diary;
import com.fenrovo.android.model.DiaryEntry;
import com.fenrovo.android.model.DiaryGroup;
import com.fenrovo.android.model.Note;
import com.fenrovo.android.model.Time;
import com.fenrovo.android.utils.FenrovoQuery;
import com.fenrovo.android.utils.Utils;
import com.fenrovo.android.widget.PhotoUploadBox;
import com.google.android.gms.ads.AdView;

import java.text.ParseException;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddNoteActivity extends Activity implements View.OnClickListener, TimePickerDialog.OnTimeSetListener {

    private static final String TAG = "AddNoteActivity";

    /**
     * Keys under which onSaveInstanceState stores, and InitialisePhotoAndNote restores, the typed
     * text and pending photo changes across recreation.
     */
    private static final String DeleteExistingPhotoBundleKey = "deleteExistingPhoto";
    private static final String NotePhotoUriBundleKey = "notePhotoUri";
    private static final String NoteValueBundleKey = "noteValue";

    private EditText noteValue;

    private View addPhotoButton;

    /**
     * Stays null until one of the initialise paths adds a box, which for edit and view mode
     * happens only after the server calls return, so later uses check for null.
     */
    private PhotoUploadBox photoUploadBox;

    private TextView timeText;

    private Spinner diaryGroupSpinner;

    /**
     * False only in view mode; it locks the text field, spinner and time picker and hides the save
     * and cancel buttons.
     */
    private boolean editable;

    /**
     * The note being built or edited; attemptNoteUpdate may swap it for a newer copy loaded from
     * the server.
     */
    private Note note;

    int fromWhere; //Mode the screen was opened in: 13 = add, 37 = edit, 81 = view.

    /**
     * Restoring from saved state adds a photo box only when a photo was deleted or a new one was
     * picked. Otherwise photoUploadBox stays null, so the mode branch below rebuilds it from the
     * server or as an empty box. The local note shadows the field, which onCreate assigns from the
     * return value.
     */
    private Note InitialisePhotoAndNote (Bundle savedInstanceState, int fromWhere) {
        TextView title = (TextView) findViewById(R.id.tvTitleLabel);

        ViewGroup addPhotoHolder = (ViewGroup)findViewById(R.id.addPhotoHolder);

        if (savedInstanceState != null) {
            boolean deleteExistingPhoto = savedInstanceState.getBoolean(DeleteExistingPhotoBundleKey);

            noteValue.setText(savedInstanceState.getString(NoteValueBundleKey));

            String savedPhotoUri = savedInstanceState.getString(NotePhotoUriBundleKey);

            if (deleteExistingPhoto) {
                photoUploadBox = PhotoUploadBox.InitialiseWithNoPhoto(this, addPhotoButton, editable);
                addPhotoHolder.addView(photoUploadBox);
            } else if (savedPhotoUri != null) {
                photoUploadBox = PhotoUploadBox.InitialiseWithFileSystemPhoto(this, savedPhotoUri, addPhotoButton, editable);
                addPhotoHolder.addView(photoUploadBox);
            }
        }

        Note note;

        //Initialize the note and check for its photo
        if (fromWhere == Crondroid.EDIT_NOTE || fromWhere == Crondroid.VIEW_NOTE) {

            // Edit and view mode expect the caller to pass the whole note under "note"; its text
            // is set after any saved text, so the saved text is overwritten here.
            note = (Note) getIntent().getExtras().get("note");
            noteValue.setText(note.getText());
            if (!editable) {
                noteValue.setEnabled(false);
                noteValue.setBackground(null);
            }

            if (photoUploadBox == null) {
                initialisePhotoBoxFromServerInBackground(addPhotoHolder, note);
            }
            title.setText(editable ? "Edit Note" : "View Note");
        } else { //add mode
            note = new Note();
            // Add mode expects "order" and "day" extras; a missing "order" would fail the unboxing
            // cast.
            note.setOrder((Integer)getIntent().getExtras().get("order"));
            note.setDay((Day)getIntent().getExtras().get("day"));

            if (photoUploadBox == null) {
                photoUploadBox = PhotoUploadBox.InitialiseWithNoPhoto(this, addPhotoButton, editable);
                addPhotoHolder.addView(photoUploadBox);
            }
        }
        return note;
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        // Runs before super.onCreate so the orientation is set before the layout is built.
        Crondroid.setScreenOrientation(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_note);

        Utils.initAd((AdView) findViewById(R.id.ad_add_note));

        noteValue = (EditText) findViewById(R.id.noteValue);
        addPhotoButton = findViewById(R.id.addPhotoButton);

        // Falls back to add mode when no "FromWhere" extra is given.
        fromWhere = getIntent().getExtras().getInt("FromWhere", Crondroid.ADD_NOTE);
        editable = fromWhere != Crondroid.VIEW_NOTE;
        // noteValue, addPhotoButton and editable must be set first because InitialisePhotoAndNote
        // uses them; the spinner and time text below need the returned note.
        note = InitialisePhotoAndNote(savedInstanceState, fromWhere);

        //If Diary Group activated, Set up Diary Group spinner if activated and gold user
        if (FenrovoQuery.getBooleanPref("DG_ON", false)
                && FenrovoApplication.getDiary().getDiaryGroups() != null
                && FenrovoQuery.isGold()) {
            findViewById(R.id.diaryGroupSelectionView).setVisibility(View.VISIBLE);

            diaryGroupSpinner = (Spinner) findViewById(R.id.diaryGroupSpinner);

            // The third argument is true only in add mode.
            Utils.initDiaryGroupSpinner(diaryGroupSpinner, this, (fromWhere != Crondroid.ADD_NOTE ? false : true), note);
            diaryGroupSpinner.setEnabled(editable);
        } else {
            diaryGroupSpinner = null;
            findViewById(R.id.diaryGroupSelectionView).setVisibility(View.GONE);
        }

        // Exactly one of the two time layouts stays shown: the combined group-and-time row when
        // the group picker is visible, the standalone time row otherwise.
        if (findViewById(R.id.diaryGroupSelectionView).getVisibility() == View.GONE){
            findViewById(R.id.diaryAndTimeSelectionView).setVisibility(View.GONE);
        } else {
            findViewById(R.id.timeSelectionView).setVisibility(View.GONE);
        }

        timeText = (TextView) findViewById(R.id.timeText);
        setTimeText();

        if (editable) {
            findViewById(R.id.addButton).setOnClickListener(this);
            findViewById(R.id.cancelButton).setOnClickListener(this);
            findViewById(R.id.timeText).setOnClickListener(this);
        } else {
            findViewById(R.id.addButton).setVisibility(View.GONE);
            findViewById(R.id.cancelButton).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Text is trimmed when saved, so leading and trailing spaces are lost on recreation.
        outState.putString(NoteValueBundleKey, noteValue.getText().toString().trim());

        if (photoUploadBox!= null) {
            outState.putBoolean(DeleteExistingPhotoBundleKey, photoUploadBox.isPhotoDeleted());

            // Only a newly picked local photo is saved; a photo loaded from the server is fetched
            // again after recreation.
            if (photoUploadBox.getPhotoUrlToUpload() != null) {
                outState.putString(NotePhotoUriBundleKey, photoUploadBox.getPhotoUrlToUpload());
            }
        }
    }

    public void showTimePickerDialog() {
        if (editable) {
            final Calendar cal = Calendar.getInstance();
            Time time = note.getTime();
            // Opens at the note's time, or at the current time if none is set; for example a note
            // with no time opened at 14:05 shows 14:05.
            int hour = time != null ? time.getHours() : cal.get(Calendar.HOUR_OF_DAY);
            int minute = time != null ? (int)time.getMinutes() : cal.get(Calendar.MINUTE);
            new TimePickerDialog(this, this, hour, minute,	FenrovoQuery.getBooleanPref("time.24hr", false)).show();
        }
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Hours 0–23 and minutes 0–59 fit in a byte without loss.
        note.setTime(new Time((byte) hourOfDay, (byte) minute));
        setTimeText();
    }

    public void setTimeText() {
        // The current-time fallback is only displayed, not stored, so an untouched note keeps a
        // null time when saved.
        Time t = (note.getTime() != null ? note.getTime() : Time.fromCurrentTime());

        try {
            timeText.setText(Time.toStringHoursMinutes(t));
        } catch (ParseException e) {
            Crondroid.handleError(this, "Error", "Error parsing time");
        }
    }

    /**
     * Despite its name, this overload runs on the caller's thread; it uses runOnUiThread because
     * attemptNoteUpdate calls it from a worker thread. Only the first photo in the note's meta is
     * loaded, and a note without photos gets an empty box.
     */
    private void initialisePhotoBoxFromServerInBackground(final ViewGroup addPhotoHolder, Note note) {
        try {
            JSONArray photosFromMeta = note.getPhotosFromMeta();

            if (photosFromMeta.length() > 0) {
                initialisePhotoBoxFromServerInBackground(addPhotoHolder, photosFromMeta.getJSONObject(0));
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        photoUploadBox = PhotoUploadBox.InitialiseWithNoPhoto(AddNoteActivity.this, addPhotoButton, editable);
                        addPhotoHolder.addView(photoUploadBox);
                    }
                });
            }
        } catch (Exception e) {
            Crondroid.handleError(this, "Error", "Error parsing note meta");
        }
    }

    /**
     * Makes two server calls in order, one for the full photo URL and one for the thumbnail, each
     * reading "signed_url", and adds the box on the UI thread only after both succeed.
     */
    private void initialisePhotoBoxFromServerInBackground(final ViewGroup addPhotoHolder, final JSONObject facephoto) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject getPhotoUrlResponse = FenrovoQuery.apiV2("get_photo_url", facephoto);
                    final String url = getPhotoUrlResponse.getString("signed_url");
                    getPhotoUrlResponse = FenrovoQuery.apiV2("get_photo_thumbnail_url", facephoto);
                    final String thumbnailUrl = getPhotoUrlResponse.getString("signed_url");

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            photoUploadBox = PhotoUploadBox.InitialiseWithRemotePhotoUrl(AddNoteActivity.this, url, thumbnailUrl,  addPhotoButton, editable);
                            addPhotoHolder.addView(photoUploadBox);
                        }
                    });
                } catch (final Exception e) {
                    //A 403 means the stored photo link is stale, so try to reload the note
                    if (e != null && e.getMessage() != null && e.getMessage().contains("403") && note != null && note.getId() != 0) {
                        attemptNoteUpdate(addPhotoHolder);
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Crondroid.handleError(AddNoteActivity.this, "Error retrieving note photo", e);
                            }
                        });
                    }
                }

            }
        }).start();
    }

    /**
     * Runs on the photo worker thread. It reloads the current day's diary and takes the entry with
     * the same id only if its meta differs from ours, then loads that note's photo. If the reload
     * fails or nothing has changed, no photo box is added.
     */
    private void attemptNoteUpdate(final ViewGroup addPhotoHolder) {
        try {
            Diary diary = FenrovoQuery.loadDiary(FenrovoApplication.getCurDay());

            for(DiaryEntry entry : diary.getDiaryEntries()) {
                if (entry.getId() == note.getId() &&
                        entry instanceof Note &&
                        ((Note)entry).getMeta() != null &&
                        note.getMeta() != null &&
                        !note.getMeta().equals(((Note)entry).getMeta())) {
                    //We have a new note!
                    note = (Note) entry;
                    initialisePhotoBoxFromServerInBackground(addPhotoHolder, note);
                    break;
                }
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onClick (View view) {
        switch (view.getId()) {
            case R.id.addButton:
                addButtonClicked();
                break;
            case R.id.cancelButton:
                this.setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.timeText:
                // Falls through to default, which only breaks.
                showTimePickerDialog();
            default:
                break;
        }
    }

    /**
     * Notes longer than 1023 characters are refused, so 1023 is the largest allowed length.
     */
    private void addButtonClicked() {
        if (noteValue.getText().length() > 1023) {
            UIHelper.showErrorDialog(this, "Error", "Note too long");
        } else {
            if (diaryGroupSpinner != null && FenrovoApplication.getDiary().getDiaryGroups()!= null) {
                // A selection of -1 leaves the note's order as it was.
                int diarrgroup = Utils.getDiaryEntryDiaryGroupSelection (diaryGroupSpinner);
                if (diarrgroup != -1) {
                    // getInt returns 0 when no "order" extra was passed, so in edit mode the
                    // sequence part comes from 0.
                    int curentorder = getIntent().getExtras().getInt("order");
                    // Keeps the sequence taken from the original order and puts the chosen group
                    // into the order, both through DiaryGroup.
                    note.setOrder(DiaryGroup.toOrder(diarrgroup, DiaryGroup.getSeq(curentorder)));
                }
            }
            // The text is stored untrimmed here, unlike in onSaveInstanceState.
            note.setText(noteValue.getText().toString());
            if (fromWhere == Crondroid.ADD_NOTE) {
                new NoteTask(true).execute(note);
            } else {
                new NoteTask(false).execute(note);
            }
        }
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case Crondroid.PHOTO_NOTE: //Picture chosen
                    // Only successful picks with the photo request code reach the photo box, so
                    // resultCode is always RESULT_OK here.
                    photoUploadBox.onPhotoChosen(resultCode, data);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == Crondroid.PERMISSION_REQUEST_EXTERNAL_STORAGE) { //Photo permissions request
            // Passes the storage permission answer back to the photo box that asked for it.
            photoUploadBox.onPhotoPermissionsResult(permissions, grantResults);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy ();
    }

    //Handles the adding,uploading, and editing of notes
    class NoteTask extends AsyncTask<Note, Void, Note> {
        /**
         * Created in onPreExecute and dismissed in onPostExecute, so the user cannot interact
         * during the upload.
         */
        private ProgressDialog dialog;
        /**
         * Chooses the progress text, the log messages and whether the "note logged" event is sent.
         */
        private final boolean isNewNote;

        NoteTask (boolean isNewNote) {
            this.isNewNote = isNewNote;
        }

        @Override
        protected void onPreExecute() {
            dialog = ProgressDialog.show(AddNoteActivity.this, "", isNewNote ? "Adding Note..." : "Saving changes...", true);
        }

        //Uploads the note together with its photo changes
        @Override
        protected Note doInBackground (Note... notes) {
            Note entry = null;
            try {

                // Reads the photo box state on the worker thread just before the upload; a null
                // box means no photo change and no deletion.
                String photoUrlToUpload = photoUploadBox == null ? null : photoUploadBox.getPhotoUrlToUpload();
                boolean existingPhotoDeleted = photoUploadBox != null && photoUploadBox.isPhotoDeleted();

                // Reads the picked photo's bytes through the content resolver only when one was
                // chosen. Only the first note argument is uploaded. Any failure here or in parsing
                // returns null, which onPostExecute reports as an upload error.
                String resp = FenrovoQuery.uploadNote(photoUrlToUpload == null ? null : Utils.getPhotoByteArray(photoUrlToUpload, getContentResolver()), notes[0], existingPhotoDeleted);
                entry = parseUploadResponse(resp);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return entry;
        }

        @Override
        protected void onPostExecute(Note result) {
            super.onPostExecute(result);

            try {
                Crondroid.dismiss(dialog);
                if (result != null) {
                    if (isNewNote) {
                        Answers.getInstance().logCustom(new CustomEvent("note logged"));
                    }
                    Intent intent = new Intent();
                    // The saved note goes back to the caller under "entry" with RESULT_OK; on
                    // failure the screen stays open so the user can retry.
                    intent.putExtra("entry", result);
                    AddNoteActivity.this.setResult(RESULT_OK, intent);
                    finish();
                }
                else {
                    UIHelper.showErrorDialog(AddNoteActivity.this, "Error", "Error uploading your note");
                }
            }
            catch (Exception e) {
                // Exceptions here are only logged, so a failure after the dialog is dismissed
                // leaves the screen open with no message.
                if (e.getMessage() != null) {
                    Log.e(TAG, e.getMessage());
                }
                else {
                    Log.e(TAG, isNewNote ? "Adding note failed" : "Editing note failed");
                }
            }
        }

        /**
         * Expects the upload response body to be one JSON object that a Note can be built from;
         * malformed JSON throws, which doInBackground turns into a null result.
         */
        Note parseUploadResponse(String note) throws JSONException {
            JSONObject json = new JSONObject(note);
            return new Note(json);
        }
    }
}
