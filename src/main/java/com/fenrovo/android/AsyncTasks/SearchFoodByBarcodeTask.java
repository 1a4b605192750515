/*
 * Looks up a scanned barcode off the UI thread and turns the server's reply into one of several
 * outcomes. onPreExecute shows a blocking progress dialog. doInBackground calls
 * FenrovoQuery.searchFoodByBarcode and maps any thrown exception to the marker string "exception".
 * onPostExecute dismisses the dialog and branches on the reply: "failed" shows an error message,
 * an empty reply opens an upload dialog for the barcode, and any other reply is parsed as a food
 * id and passed to the callback. The context is cast to Activity on the error path, so it must be
 * an Activity there.
 */
package com.fenrovo.android.AsyncTasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;

import com.fenrovo.android.Crondroid;
import com.fenrovo.android.R;
import com.fenrovo.android.activities.NewFoodActivity;
import com.fenrovo.android.dialogs.UploadLabelDialog;
import com.fenrovo.android.helpers.UIHelper;
import com.fenrovo.android.model.interfaces.LabelUploader;
import com.fenrovo.android.utils.FenrovoQuery;

/**
 * Background task used when searching for foods by barcode.
 */
public class SearchFoodByBarcodeTask extends AsyncTask<String, Void, String> {
	private String barcode;
	private Context context;
	private ProgressDialog dialog;
	private LabelUploader uploader;
	private LoadFoodFoundCallback loadFoodFoundCallback;

	/**
	 * Receives the parsed food id, a fixed index of 0, and the barcode that was searched.
	 */
	public interface LoadFoodFoundCallback {
		void onFoodFoundCallback(int foodId, int foodInd, String barcode);
	}

	public SearchFoodByBarcodeTask(String barcode, Context appContext, LabelUploader uploader, LoadFoodFoundCallback loadFoodFoundCallback) {
		this.barcode = barcode;
		this.context = appContext;
		this.uploader = uploader;
		this.loadFoodFoundCallback = loadFoodFoundCallback;
	}

	@Override
	protected void onPreExecute() {
		// The dialog is indeterminate and stays up until onPostExecute dismisses it, whatever the
		// outcome.
		dialog = ProgressDialog.show(context, "", "Loading...", true);
	}

	@Override
	protected String doInBackground(String... params) {
		String response = null;
		try {
			response = FenrovoQuery.searchFoodByBarcode(barcode);
		} catch (Exception e) {
			Crondroid.handleError(((Activity) context), "", e);
			// The error has already been reported through handleError, and this marker makes
			// onPostExecute skip every branch.
			response = "exception";
		}
		return response;
	}

	@Override
	protected void onPostExecute(String response) {
		super.onPostExecute(response);
		Crondroid.dismiss(dialog);
		if (!response.equals("exception")) {
			if (response.equals("failed")) {
				UIHelper.showMessageDialog(context,
						"An unexpected scanning error occurred");
			}
			else if (response.equals("")) {
				// The uploader, when present, is assigned to the dialog before it is shown;
				// without one the dialog opens unassigned.
				UploadLabelDialog dialog = new UploadLabelDialog(context,
						barcode);
				if (uploader != null) {
					uploader.assignLabelUploader(dialog);
				}
				dialog.show();
			}
			else if (response.equals("")) {
				UIHelper.showMessageDialogWithPositiveButtonCallback(context,
						"Fenrovo", "Would you like to create a new custom food from the nutrition label?",
						"Yes", "No", R.mipmap.ic_launcher,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(context, NewFoodActivity.class);
								intent.putExtra("barcode", barcode);
								((Activity) context).startActivityForResult(intent,
										Crondroid.ADD_CUSTOM_FOOD_FOR_BARCODE);
							}
						});
			}
			else {
				if (loadFoodFoundCallback != null) {
					// Any reply not matched above is taken as a numeric food id, so "1234" gives
					// id 1234, and a non-numeric reply throws NumberFormatException here. Without
					// a callback the reply is dropped.
					int id = Integer.valueOf(response);
					loadFoodFoundCallback.onFoodFoundCallback(id, 0, barcode);
				}
			}
		}
	}
}
