package com.fenrovo.android.model.interfaces;

import com.fenrovo.android.dialogs.UploadLabelDialog;

/**
 * A screen that hosts an UploadLabelDialog and keeps it across restarts.
 */
public interface LabelUploader {
    void assignLabelUploader(UploadLabelDialog dialog);
}
