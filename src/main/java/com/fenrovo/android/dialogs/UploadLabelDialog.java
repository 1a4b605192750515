/*
 * Plain Dialog that asks for a nutrition-label photo and a package photo, then sends the user to
 * NewFoodActivity to create a food for a barcode. A photo tap checks storage permission, reserves
 * a MediaStore image URI, clears that photo's flag and launches the camera from the host activity.
 * processPhoto draws a thumbnail and sets the flag when the image loads. A Dialog saves no state
 * of its own, so UploadLabelInfoContainer copies the fields out with save and the second
 * constructor rebuilds the dialog from it. Upload-save and skip both start NewFoodActivity for a
 * result on the host, with different request codes.
 */
package com.fenrovo.android.dialogs;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrovo.android.R;
import com.fenrovo.android.activities.NewFoodActivity;
import com.fenrovo.android.utils.Utils;

import java.io.Serializable;
import com.fenrovo.android.Crondroid;

public class UploadLabelDialog extends Dialog implements View.OnClickListener {

    LinearLayout nutritionLabelPhotoLayout;
    LinearLayout packagePhotoLayout;
    ImageView nutritionLabelCamera;
    public CheckBox email;
    ImageView packageCamera;
    Button uploadSave;
    Button cancelButton;
    private TextView skipAndCreate;
    /**
     * Both are requested together, although checkPermissions tests only WRITE_EXTERNAL_STORAGE.
     */
    private String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    public boolean labelPhoto =false;
    /**
     * Null until permission was found missing on a photo tap.
     */
    View clickedView;
    public boolean factsPhoto =false;
    public String labelURI;
    public String factsURI;
    public String barcode;
    /**
     * Has to be an Activity: startActivityForResult and requestPermissions cast it, so any other
     * Context type fails with ClassCastException when a photo or button is tapped.
     */
    Context createdActivtiy;

    public UploadLabelDialog(Context context, String barcode) {
        super(context);
        createdActivtiy =context;
        this.barcode = barcode;
        // init inflates the layout and binds the views, so it must run before any field that holds
        // a view is used.
        init();
    }

    /**
     * Flags are copied first, then processPhoto redraws each non-null URI; processPhoto can only
     * set flags to true, so a saved true flag stays true even if its image no longer loads.
     */
    public UploadLabelDialog(Context context, UploadLabelInfoContainer container) {
        super(context);
        createdActivtiy =context;
        barcode = container.barcode;
        labelURI = container.labelURI;
        factsURI = container.factsURI;
        labelPhoto = container.labelPhoto;
        factsPhoto = container.factsPhoto;
        init();
        if(factsURI!=null) processPhoto(71);
        if(labelURI!=null) processPhoto(70);
        // email is bound in init, so this line has to follow init().
        email.setChecked(container.email);
    }
    private void init(){
        // requestFeature must come before setContentView, or Android throws.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_upload_labels);
        // Set after setContentView so the dialog spans the screen width and is only as tall as its
        // content.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        // photo
        nutritionLabelPhotoLayout = (LinearLayout) findViewById(R.id.nutritionPhotoLayout);
        packagePhotoLayout = (LinearLayout) findViewById(R.id.packagePhotoLayout);

        nutritionLabelCamera = (ImageView) findViewById(R.id.nutritionCamera);
        email = (CheckBox) findViewById(R.id.labelEmailNotification);
        packageCamera = (ImageView) findViewById(R.id.packageCamera);

        // save
        uploadSave = (Button) findViewById(R.id.upload_save);
        cancelButton = (Button) findViewById(R.id.cancelButton);

        skipAndCreate = (TextView) findViewById(R.id.skipAndCreateFood);
        // underline
        skipAndCreate.setPaintFlags(skipAndCreate.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // listeners
        packagePhotoLayout.setOnClickListener(this);
        nutritionLabelPhotoLayout.setOnClickListener(this);
        uploadSave.setOnClickListener(this);
        skipAndCreate.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cancelButton:
                // cancel() also fires any cancel listener the host set, then dismisses.
                cancel();
                break;
            case R.id.nutritionPhotoLayout:
                // takePhoto runs only when permission is already held; otherwise permissions are
                // requested and this tap does nothing more.
                if(checkPermissions(view)) takePhoto(Crondroid.PHOTO_LABEL);
                break;
            case R.id.packagePhotoLayout:
                if(checkPermissions(view)) takePhoto(Crondroid.PHOTO_FACTS);
                break;
            case R.id.upload_save:
                createCustomFoodAndOnResultSave();
                break;
            case R.id.skipAndCreateFood:
                SkipAndCreateFood();
                break;
        }


    }
    private void SkipAndCreateFood(){
        Intent i = new Intent(createdActivtiy, NewFoodActivity.class);
        i.putExtra("barcode", barcode);
        ((Activity)createdActivtiy).startActivityForResult(i, Crondroid.ADD_CUSTOM_FOOD_FOR_BARCODE);
        cancel();
    }

    private void createCustomFoodAndOnResultSave() {
        // Both photos must have loaded; the dialog stays open while NewFoodActivity runs, and its
        // URIs remain in the public fields.
        if (!labelPhoto || !factsPhoto) {
            Toast.makeText(createdActivtiy, "Please take two photos", Toast.LENGTH_LONG).show();
        } else {
            Intent i = new Intent(createdActivtiy, NewFoodActivity.class);
            i.putExtra("barcode", barcode);
            ((Activity)createdActivtiy).startActivityForResult(i, Crondroid.ADD_CUSTOM_FOOD_FOR_BARCODE_AND_SEND_TO_SERVER);
        }
    }

    private void takePhoto(int photoToTake) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (photoToTake == Crondroid.PHOTO_LABEL) {
            labelURI = buildSaveUri(intent);
            // The flag is cleared because the new URI has no image yet; it turns true only when
            // processPhoto loads the new picture.
            labelPhoto = false;
        } else {
            factsURI = buildSaveUri(intent);
            factsPhoto = false;
        }
        ((Activity)createdActivtiy).startActivityForResult(intent, photoToTake);
    }
    private boolean checkPermissions(View view){
        boolean permissionCheck = true;
        if (ActivityCompat.checkSelfPermission(createdActivtiy,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // remembered so onClickClickedView can repeat the click later
            clickedView = view;
            ActivityCompat.requestPermissions((Activity)createdActivtiy, PERMISSIONS_STORAGE, Crondroid.PERMISSION_REQUEST_EXTERNAL_STORAGE);
            permissionCheck = false;
        }
        return permissionCheck;
    }
    public String buildSaveUri(Intent intent) {
        // Inserting a JPEG row gives the camera a content URI to write into through EXTRA_OUTPUT;
        // the string form is what the Serializable container can hold.
        ContentValues values = new ContentValues(1);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        Uri mCameraTempUri = createdActivtiy.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraTempUri);
        return mCameraTempUri.toString();
    }

    public void processPhoto(int requestCode) {
        // A failed load leaves the flag as it was, which after takePhoto is false.
        if (Utils.processPhotoAddThumbnailToImageView((Activity) createdActivtiy, requestCode == Crondroid.PHOTO_LABEL ?
                labelURI : factsURI, requestCode == Crondroid.PHOTO_LABEL ? nutritionLabelCamera : packageCamera)) {
            if (requestCode == Crondroid.PHOTO_LABEL) {
                labelPhoto = true;
            } else {
                factsPhoto = true;
            }
        }
    }
    public void onClickClickedView() {
        onClick(clickedView);
    }

    /**
     * Carries the dialog's data across activity recreation; the dialog reference is transient, so
     * only the copied fields are serialized.
     */
    public static class UploadLabelInfoContainer implements Serializable{
        public transient  UploadLabelDialog dialog;
        public String barcode;
        public String labelURI;
        public String factsURI;
        public boolean labelPhoto =false;
        public boolean factsPhoto =false;
        public boolean email =false;

        public UploadLabelInfoContainer(UploadLabelDialog dialog){
            this.dialog=dialog;
        }
        /**
         * Copies the current fields and checkbox state; it does nothing when dialog is null, as it
         * is after deserialization.
         */
        public void save(){
            if(dialog!=null){
                barcode = dialog.barcode;
                labelURI = dialog.labelURI;
                factsURI = dialog.factsURI;
                labelPhoto = dialog.labelPhoto;
                factsPhoto = dialog.factsPhoto;
                email = dialog.email.isChecked();
            }
        }
        /**
         * True only while the referenced dialog is on screen, so a dismissed dialog or a
         * deserialized container is not saved again.
         */
        public boolean shouldSave(){
            return dialog!=null && dialog.isShowing();
        }
    }

}
