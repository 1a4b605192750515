/*
 * Collects a label photo, a package photo and a comment to report a problem with a food, then
 * uploads them on a background thread. newInstance stores the food id and barcode as arguments,
 * and onCreateDialog copies them into a Serializable ReportIssueContainer that also holds the
 * photo URIs, the photo-ready flags and the comment. A photo tap runs takePhoto, which reserves an
 * image URI and starts the camera from the host activity. When the dialog resumes, setPhotos runs
 * processPhoto for each stored URI and sets each flag from whether its thumbnail loaded.
 * onSaveInstanceState and restore carry the container across recreation.
 */
package com.fenrovo.android.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.fenrovo.android.Crondroid;
import com.fenrovo.android.R;
import com.fenrovo.android.helpers.UIHelper;
import com.fenrovo.android.model.interfaces.ReportIssueCallbacks;
import com.fenrovo.android.utils.FenrovoQuery;
import com.fenrovo.android.utils.Utils;

import java.io.Serializable;

public class ReportIssueDialog extends DialogFragment implements View.OnClickListener {

    LinearLayout nutritionLabelPhotoLayout;
    LinearLayout packagePhotoLayout;
    ImageView nutritionLabelCamera;
    EditText comment;
    ImageView packageCamera;
    Button uploadSave;
    Button cancelButton;
    /**
     * Set by takePhoto before the permission check, so onClickClickedView can repeat the same tap;
     * null until a photo area has been tapped.
     */
    public View clickedView;
    /**
     * Holds all state that must outlive recreation; onCreateDialog fills foodId and barcode, and
     * restore may replace the whole object with the saved copy.
     */
    ReportIssueContainer container =new ReportIssueContainer();



    /**
     * A null barcode is stored as an empty string, so the key always exists; e.g. newInstance(12,
     * null) leaves container.barcode as "" rather than null.
     */
    public static ReportIssueDialog newInstance(int foodId, String barcode) {
        ReportIssueDialog reportIssueDialog = new ReportIssueDialog();
        Bundle b = new Bundle();
        b.putInt("foodId", foodId);
        b.putString("barcode", barcode == null ? "" : barcode);
        reportIssueDialog.setArguments(b);
        return reportIssueDialog;
    }

    /**
     * Serializable so onSaveInstanceState can put it in a Bundle; labelPhoto and factsPhoto become
     * true only through processPhoto loading a thumbnail for the matching URI.
     */
    public static class ReportIssueContainer implements Serializable{
        public int foodId;
        public String barcode;
        public String labelURI;
        public String factsURI;
        public boolean labelPhoto =false;
        public boolean factsPhoto =false;
        public String comment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature has to run before the window's content is set, which is why it happens
        // here and not in onViewCreated.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        Bundle b = getArguments();
        // Arguments are read here, before onCreateView, so foodId and barcode are set before any
        // upload can start.
        container.foodId = b.getInt("foodId");
        container.barcode = b.getString("barcode", null);
        return dialog;
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setStyle(STYLE_NO_FRAME, android.R.style.Theme);
        // Restoring here, after onCreateView, means the views that setPhotos writes to already
        // exist.
        if(savedInstanceState!=null) restore(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_report_issue, container, false);

        // photo
        nutritionLabelPhotoLayout = (LinearLayout) v.findViewById(R.id.nutritionPhotoLayout);
        packagePhotoLayout = (LinearLayout) v.findViewById(R.id.packagePhotoLayout);

        nutritionLabelCamera = (ImageView) v.findViewById(R.id.nutritionCamera);
        comment = (EditText) v.findViewById(R.id.issueComment);
        packageCamera = (ImageView) v.findViewById(R.id.packageCamera);

        // save
        uploadSave = (Button) v.findViewById(R.id.upload_save);
        cancelButton = (Button) v.findViewById(R.id.cancelButton);
        // listeners
        packagePhotoLayout.setOnClickListener(this);
        nutritionLabelPhotoLayout.setOnClickListener(this);
        uploadSave.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        return v;
    }
    private void restore(Bundle savedInstanceState) {
        // A missing key yields null, and then the container built in onCreateDialog is kept.
        ReportIssueContainer c = (ReportIssueContainer) savedInstanceState.getSerializable("container");
        if(c!=null){
            this.container = c;
            setPhotos();
        }
    }
    private void setPhotos(){
        // Each URI is redrawn only when non-empty, and processPhoto sets that photo's flag from
        // the load result.
        if(container.factsURI!=null && !container.factsURI.isEmpty()) processPhoto(71);
        if(container.labelURI!=null && !container.labelURI.isEmpty()) processPhoto(70);
        // This also runs on every onResume, so the comment box is rewritten with the stored text
        // whenever it is non-null; container.comment changes only in reportIssue and
        // onSaveInstanceState.
        if(container.comment!=null){
            comment.setText(container.comment);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cancelButton:
                // Allowing state loss avoids the exception a plain dismiss throws once the host's
                // state has been saved.
                dismissAllowingStateLoss();
                break;
            case R.id.nutritionPhotoLayout:
                // The same code selects the branch in takePhoto and becomes the camera request
                // code; takePhoto takes the label branch only when it equals
                // Crondroid.PHOTO_LABEL.
                takePhoto(view,  70);
                break;
            case R.id.packagePhotoLayout:
                takePhoto(view,  71);
                break;
            case R.id.upload_save:
                reportIssue();
                break;
        }


    }


    private void reportIssue(){
        // Both flags must be true, meaning a thumbnail loaded for each URI; after that an empty or
        // whitespace-only comment is rejected.
        if (!container.labelPhoto || !container.factsPhoto) {
            Toast.makeText(getContext(), "Please take two photos", Toast.LENGTH_LONG).show();
        } else {
            if(comment.getText().toString().trim().isEmpty()){
                Toast.makeText(getContext(), "Please enter a comment", Toast.LENGTH_LONG).show();
            }else{
                // The comment and the activity are captured before the thread starts, because the
                // dialog is dismissed right after, and the worker uses only the container and act.
                container.comment = getComment();
                final Activity act =  getActivity();
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        try{
                            // Reading the photo bytes and uploading both happen off the UI thread;
                            // an exception from either lands in the catch below.
                            FenrovoQuery.reportIssue(Utils.getPhotoByteArray(container.labelURI, act.getContentResolver()),
                                    Utils.getPhotoByteArray(container.factsURI, act.getContentResolver()), container.comment, container.foodId, new ReportIssueCallbacks() {
                                        @Override
                                        public void onReportResponse(final String response) {
                                            // The reply is shown through act on the UI thread: "0"
                                            // shows a pending-issue toast, any other non-null text
                                            // shows the thanks dialog, and null shows nothing.
                                            act.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        if (response != null) {
                                                            if(response.equals("0")){
                                                                Toast.makeText(act, "You already have a pending issue", Toast.LENGTH_LONG).show();
                                                            }else{
                                                                UIHelper.showMessageDialogWithTitle(act, "Thanks!", "Your report will be reviewed by our nutrition commandos and they will correct any errors");
                                                            }
                                                        }
                                                    } catch (Exception ex) {

                                                        Log.e("SumFrag", ex.getMessage());
                                                    }
                                                }
                                            });

                                        }
                                    }, container.barcode);
                        }catch (Exception ex){
                            // A message containing "No such" is shown as an unsupported-device
                            // error; any other failure, including one with a null message, goes to
                            // Crondroid.handleError.
                            if(ex.getMessage() != null && ex.getMessage().contains("No such")){
                                act.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        UIHelper.showErrorDialog(act, "Error", "Your device does not support image uploads");
                                    }
                                });
                            }else{
                                Crondroid.handleError(act, ex.getMessage(), ex);
                            }
                        }
                    }
                }).start();



                // The dialog closes as soon as the thread starts, without waiting for the upload,
                // which is why results are shown through act rather than this dialog.
                dismissAllowingStateLoss();
            }
        }
    }
    public String getComment(){
        // Trimmed, so a comment of only spaces becomes empty and fails the check in reportIssue.
        return comment.getText().toString().trim();
    }

    public void takePhoto(View view, int photoToTake) {
        clickedView = view;
        // When the check fails nothing more happens here, and no URI is reserved until the tap is
        // repeated.
        if (Utils.checkPermissions(getActivity(), Crondroid.PICTURE_PERMISSIONS, Crondroid.PERMISSION_REQUEST_CAMERA_INTERNAL_EXTERNAL_STORAGE)) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (photoToTake == Crondroid.PHOTO_LABEL) {
               // The URI is stored before the camera starts, so it stays in the container if the
               // dialog is recreated while the camera is open.
               container.labelURI = Utils.buildSaveUri(intent, getActivity().getContentResolver());
            } else {
               container.factsURI = Utils.buildSaveUri(intent, getActivity().getContentResolver());
            }
            // Started from the activity, so the result goes to the activity; when this dialog
            // resumes, setPhotos picks up the new URI.
            getActivity().startActivityForResult(intent, photoToTake);
        }
    }
    /**
     * Code 70 selects the label URI and nutritionLabelCamera; any other code selects the package
     * pair. A failed thumbnail clears the flag, so only the current URI counts.
     */
    public void processPhoto(int requestCode) {
        boolean loaded = Utils.processPhotoAddThumbnailToImageView(getActivity(), requestCode == Crondroid.PHOTO_LABEL ?
                container.labelURI : container.factsURI, requestCode == Crondroid.PHOTO_LABEL ? nutritionLabelCamera : packageCamera);
        if (requestCode == Crondroid.PHOTO_LABEL) {
            container.labelPhoto = loaded;
        } else {
            container.factsPhoto = loaded;
        }
    }
    public void onClickClickedView() {
        // Re-dispatches the stored view through onClick, repeating whichever action it triggered.
        onClick(clickedView);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The live comment is copied first so the serialized container includes text typed since
        // the last save.
        container.comment = getComment();
        outState.putSerializable("container", container);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes thumbnails and flags on each resume, which is how a photo taken in the camera
        // app shows up once control returns.
        setPhotos();
    }
}
