/*
 * Shows, picks and toggles a single photo attached to a note inside a host Activity. A static
 * factory tells the constructor how to load the starting photo: from a content URI on the UI
 * thread, from a remote thumbnail on a worker thread, or not at all. When the box is editable,
 * tapping a shown photo swaps between the plain image and a blurred, desaturated copy with change
 * and delete buttons. Picking a new photo passes a gold check, a permission check and a
 * camera/gallery chooser. The host passes results back through onPhotoChosen and
 * onPhotoPermissionsResult, and removeAnyPhotoAndHide resets the shared image and flag state.
 */
package com.fenrovo.android.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.fenrovo.android.Crondroid;
import com.fenrovo.android.R;
import com.fenrovo.android.activities.FullScreenPhotoActivity;
import com.fenrovo.android.activities.GoldGateActivity;
import com.fenrovo.android.utils.FenrovoQuery;
import com.fenrovo.android.utils.PhotoBluring;
import com.fenrovo.android.utils.Utils;

import java.io.InputStream;

@SuppressWarnings("deprecation")
public class PhotoUploadBox extends LinearLayout implements View.OnClickListener
{
    /**
     * The chooser, the permission request and the full-screen view are launched from this
     * Activity, so their results come back to it.
     */
    private final Activity callingActivity;
    /**
     * Only takePhoto and onPhotoChosen assign this; the constructor does not. A box built from a
     * starting photo therefore has no upload URL until a new photo is picked.
     */
    private String localPhotoURI;
    private String externalPhotoURI;
    private Bitmap image;
    private Bitmap blurredImage;
    private final View takePhotoButton;
    private final ColorMatrixColorFilter greyFilter;

    private boolean blurred;
    private final boolean editable;
    private boolean photoSelected;
    private boolean photoDeleted;
    private boolean showViewButton = false;

    private LinearLayout photoButtons;
    private ImageView photoImageView;
    private final ImageButton viewPhotoButton;

	private Dialog loadingDialog;

    // =======================  INITIALISATION ====================================

    private PhotoUploadBox(Activity context, String photoURI, String photoThumbnailUri, boolean isRemoteUrl, View takePhotoButton, boolean editable)
    {
        super(context);
        this.editable = editable;
        this.takePhotoButton = takePhotoButton;
        callingActivity = context;
        final ColorMatrix matrix = new ColorMatrix();
        // A saturation of 0.7 keeps 70% of the colour, which gives the dimmed look of the blurred
        // state.
        matrix.setSaturation(0.7f);
        greyFilter = new ColorMatrixColorFilter(matrix);

		loadingDialog = this.loadingDialog;

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.photo_upload_box, this, true);

        viewPhotoButton = (ImageButton)findViewById(R.id.viewPhotoButton);
        photoImageView = (ImageView)findViewById(R.id.noteCamera);
        photoButtons = (LinearLayout)findViewById(R.id.photoButtons);

        // A null URI means there is no photo, so the box starts hidden and takePhotoButton is
        // shown.
        if(photoURI != null)
        {
            photoSelected = true;
            if(isRemoteUrl) {
                externalPhotoURI = photoURI;
                // Only the thumbnail is fetched here. externalPhotoURI keeps the full photo URL
                // for viewPhoto.
                getImageFromServerInBackground(photoThumbnailUri);
            }
            // need to draw on the photo upload bar as it is not always done through onPhotoChosen (already on bar after 1st use)
            else {
                photoSelected = true;
                processLocalPhoto(photoImageView, photoURI);
            }
        }
        else {
            // This also sets photoDeleted, so a box created without a photo reports isPhotoDeleted
            // as true.
            removeAnyPhotoAndHide();
        }

        // setup button listeneres
        photoImageView.setOnClickListener(this);
        takePhotoButton.setOnClickListener(this);
        findViewById(R.id.changePhotoButton).setOnClickListener(this);
        findViewById(R.id.deletePhotoButton).setOnClickListener(this);
        findViewById(R.id.notePhotoLayout).setOnClickListener(this);
        viewPhotoButton.setOnClickListener(this);
    }


    /**
     * True once the photo has been removed by delete, a failed load, a failed pick, or an empty
     * start. The shown code never sets it back to false.
     */
    public boolean isPhotoDeleted()
    {
        return photoDeleted;
    }

    public static PhotoUploadBox InitialiseWithFileSystemPhoto(Activity context, String photoFileSystemURI, View takePhotoButton, boolean editable)
    {
        return new PhotoUploadBox(context, photoFileSystemURI, photoFileSystemURI, false, takePhotoButton, editable);
    }

    public static PhotoUploadBox InitialiseWithNoPhoto(Activity context, View takePhotoButton, boolean editable)
    {
        return new PhotoUploadBox(context, null, null, false, takePhotoButton,  editable);
    }

    public static PhotoUploadBox InitialiseWithRemotePhotoUrl(Activity context, String remotePhotoUri, String remotePhotoThumbnailUri, View takePhotoButton, boolean editable)
    {
        return new PhotoUploadBox(context, remotePhotoUri, remotePhotoThumbnailUri, true, takePhotoButton, editable);
    }


    /**
     * Returns null while no photo is selected. It also returns null for a remote starting photo,
     * because localPhotoURI is never set for one.
     */
    public String getPhotoUrlToUpload()
    {
        return photoSelected ? localPhotoURI : null;
    }

    // ==================== Loading images from the server ===========================

    private void getImageFromServerInBackground(final String remoteUrl)
    {
        // show the image view, but keep it disabled until the photo has loaded
        photoImageView.setVisibility(View.VISIBLE);

        // The view stays disabled so taps do nothing until both the image and its blurred copy
        // exist.
        photoImageView.setEnabled(false);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The download and blur run on this worker thread, which writes the fields.
                    // Views are touched only inside post, which runs on the UI thread.
                    final Bitmap bitmap = Utils.getBitmapFromURL(remoteUrl);
                    image = bitmap;
                    // Only remote photos get the view button, since viewPhoto opens
                    // externalPhotoURI.
                    showViewButton = true;
                    blurredImage = PhotoBluring.blur(getContext(), bitmap);

                    post(new Runnable() {
                        @Override
                        public void run() {
                            photoImageView.setEnabled(true);
                            showNormalPhoto();
                        }
                    });

                } catch (final Exception e) {
                    // Any failure in the download or the blur clears the box and reports the error
                    // through Crondroid.handleError on the UI thread.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            removeAnyPhotoAndHide();
                            photoImageView.setEnabled(true);
                            Crondroid.handleError(callingActivity, "Error retrieving note photo", e);
                        }
                    });
                }
            }
        }).start();
    }


    // ========================== showing photos =============================


    private void showNormalPhoto() {
        photoImageView.clearColorFilter();
        photoImageView.setImageBitmap(image);
        photoButtons.setVisibility(View.GONE);
        photoImageView.setVisibility(View.VISIBLE);
        viewPhotoButton.setVisibility(showViewButton ? View.VISIBLE : View.GONE);
        blurred = false;
        // Once a photo is shown, the separate take-photo button is hidden; removeAnyPhotoAndHide
        // shows it again.
        takePhotoButton.setVisibility(View.GONE);
    }

    private void showBlurredImageAndOptions()
    {
        viewPhotoButton.setVisibility(View.GONE);
        photoButtons.setVisibility(View.VISIBLE);
        // The blurred state shows the change and delete buttons and hides the view button. The
        // blurred flag records which state handleImageClicked toggles from.
        photoImageView.setColorFilter(greyFilter);
        photoImageView.setImageBitmap(blurredImage);
        blurred = true;
    }

    private void removeAnyPhotoAndHide()
    {
        photoButtons.setVisibility(View.GONE);
        viewPhotoButton.setVisibility(View.GONE);
        image = null;
        blurredImage = null;
        blurred = false;
        photoSelected = false;
        photoImageView.setVisibility(View.GONE);
        photoDeleted = true;
        takePhotoButton.setVisibility(View.VISIBLE);
    }

    /**
     * Decodes the content URI, then resizes and orientation-corrects the bitmap, makes the blurred
     * copy and shows it. A read or decode failure is only logged and leaves image and the view
     * unchanged, which is how onPhotoChosen detects a failed pick.
     */
    private void processLocalPhoto(ImageView photoElement, String noteUri)
    {
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options options=new BitmapFactory.Options();
            Uri uri = Uri.parse(noteUri);
            InputStream in = getContext().getContentResolver().openInputStream(uri);
            try {
                bitmap = BitmapFactory.decodeStream(in , null, options);
            } finally {
                // The stream is closed even if decoding throws.
                if (in != null)
                    in.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(bitmap != null)
        {
            image = Utils.resize(bitmap);
            image = Utils.imageOreintationValidator(getContext().getContentResolver(), image, noteUri);
            blurredImage = PhotoBluring.blur(getContext(), image);
            showNormalPhoto();
        }
    }

    // ===================== CLICK HANDLERS ========================

    private void handleImageClicked()
    {
        // Taps are ignored on a box that is not editable, so its photo never shows the change and
        // delete options.
        if(editable) {
            if(blurred)
                showNormalPhoto();
            else
                showBlurredImageAndOptions();
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            // Adding and changing a photo both require gold; other users are sent to
            // GoldGateActivity instead.
            case R.id.addPhotoButton:
                if (FenrovoQuery.isGold()) {
                    takePhotoIfPermission();
                } else {
                    goldGate();
                }
                break;
            case R.id.changePhotoButton:
                if (FenrovoQuery.isGold()) {
                    takePhotoIfPermission();
                } else {
                    goldGate();
                }
                break;
            case R.id.deletePhotoButton:
                removeAnyPhotoAndHide();
                break;
            case R.id.noteCamera:
                handleImageClicked();
                break;
            case R.id.viewPhotoButton:
                viewPhoto();
                break;
            // Any other clickable child, such as the notePhotoLayout container, behaves like a tap
            // on the image.
            default:
                handleImageClicked();
                break;
        }
    }

    private void viewPhoto() {
        Intent intent = new Intent(callingActivity, FullScreenPhotoActivity.class);
        intent.putExtra("url", externalPhotoURI);
        callingActivity.startActivity(intent);
    }


    // ============================== Take photo ===============================

    private void takePhotoIfPermission() {
        // If permissions are missing, nothing happens here, and the flow resumes in
        // onPhotoPermissionsResult once the host forwards the result.
        if (Utils.checkPermissions(callingActivity, Crondroid.PICTURE_PERMISSIONS, Crondroid.PERMISSION_REQUEST_EXTERNAL_STORAGE)) {
            takePhoto();
        }
    }

    private void takePhoto() {

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera's save location is recorded now because the camera result may come back
        // without data. In that case onPhotoChosen falls back to this URI.
        localPhotoURI = Utils.buildSaveUri(takePictureIntent, getContext().getContentResolver());
        Intent galleryintent = new Intent(Intent.ACTION_GET_CONTENT, null);
        galleryintent.setType("image/*");
        // The gallery is the chooser's main intent and the camera is added as an extra initial
        // option, so the user sees both in one list.
        Intent chooser = new Intent(Intent.ACTION_CHOOSER);
        chooser.putExtra(Intent.EXTRA_INTENT, galleryintent);
        chooser.putExtra(Intent.EXTRA_TITLE, "Select from:");

        Intent[] intentArray = new Intent[] {takePictureIntent};
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

        // The result goes to callingActivity's onActivityResult under the request code
        // Crondroid.PHOTO_NOTE. onPhotoChosen takes that result code and data.
        callingActivity.startActivityForResult(chooser, Crondroid.PHOTO_NOTE);
    }

    public void onPhotoChosen(int resultCode, Intent data)
    {
        if(resultCode == Activity.RESULT_OK)
        {
            // A gallery pick carries its URI in data. A camera result without one keeps the save
            // URI set in takePhoto.
            if(data != null && data.getData() != null)
                localPhotoURI = data.getData().toString();
            photoSelected = true;
            // A locally picked photo has no remote URL, so the full-screen view button stays
            // hidden.
            showViewButton = false;
            Bitmap previousImage = image;
            processLocalPhoto(photoImageView, localPhotoURI);
            // processLocalPhoto assigns image only on success, so an unchanged reference means the
            // chosen photo could not be decoded.
            if (image == previousImage)
            {
                // The chosen photo could not be read, so it is cleared as on a failed pick.
                localPhotoURI = null;
                removeAnyPhotoAndHide();
            }
        }
        else
        {
            // A cancelled pick also clears any photo that was shown before the chooser opened.
            localPhotoURI = null;
            removeAnyPhotoAndHide();
        }
    }

    public void onPhotoPermissionsResult(String[] permissions, int[] grantResults) {
        // Only the first grant result is checked, and an empty result array leads to no action.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            takePhoto();
        }
    }

	// Gold gate

	private void goldGate() {
		((Activity)getContext()).startActivity(new Intent(getContext(), GoldGateActivity.class));
	}


}
