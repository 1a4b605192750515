/*
 * A dialog for changing the account email. Its two address fields must match before the save
 * button is enabled. A tap sends a "change_email" request through FenrovoQuery.apiV2 on a
 * background thread. On success, the target fragment receives RESULT_OK and the dialog closes. On
 * failure, the server's message appears in the error text view.
 */
package com.fenrovo.android.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.fenrovo.android.Crondroid;
import com.fenrovo.android.R;
import com.fenrovo.android.utils.FenrovoQuery;

import org.json.JSONObject;

public class ChangeEmailDialogFragment extends DialogFragment {

	public static ChangeEmailDialogFragment newInstance() {

		return new ChangeEmailDialogFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
	}

	@Override
	public void show(FragmentManager manager, String tag) {

		FragmentTransaction ft = manager.beginTransaction();
		ft.add(this, tag);
		ft.commitAllowingStateLoss();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.dialog_change_email, container, false);

		final EditText newEmail = (EditText) v.findViewById(R.id.txt_new_email);
		final EditText confirmEmail = (EditText) v.findViewById(R.id.txt_confirm_email);

		final TextView emailError = (TextView) v.findViewById(R.id.tv_email_error);
		final TextView changeEmail = (TextView) v.findViewById(R.id.change_email_button);
		// The button starts disabled and the error text starts hidden; only the TextWatcher can
		// enable the button.
		emailError.setVisibility(View.GONE);
		changeEmail.setEnabled(false);
		changeEmail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// The loading dialog is local to each click and is closed on both the success path
				// and the failure path.
				final ProgressDialog loadingDialog = ProgressDialog.show(getActivity(), "",
						"Changing Email...", true);
				// Clears the error left from an earlier failed attempt before the new request
				// starts.
				emailError.setVisibility(View.GONE);
				new Thread(new Runnable() {
					@Override
					public void run() {

						try {
							// Sends the trimmed confirm field, which the watcher has already
							// checked equals the trimmed new field.
							FenrovoQuery.apiV2("change_email",
									new JSONObject().put("email",
											confirmEmail.getText().toString().trim()));
							// Runs back on the UI thread, because the target fragment and the
							// dialog views can only be touched there.
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {

									Crondroid.dismiss(loadingDialog);
									getTargetFragment().onActivityResult(getTargetRequestCode(),
											Activity.RESULT_OK, getActivity().getIntent());
									dismiss();
								}
							});
						} catch (final Exception e1) {
							// A dialog left while the request ran has no activity to show the error in.
							final Activity activity = getActivity();
							if (activity != null) activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {

									Crondroid.dismiss(loadingDialog);
									// Show the server message without the exception class prefix
									emailError.setText(e1.getMessage()
											.replace("com.fenrovo.android.exceptions.QueryException: ", ""));
									emailError.setVisibility(View.VISIBLE);
								}
							});

						}
					}
				}).start();
			}
		});
		// Enables the button only when both addresses match and are long enough
		TextWatcher textWatcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void afterTextChanged(Editable editable) {

				if (confirmEmail.getText().toString().trim()
						.equals(newEmail.getText().toString().trim())
						&& confirmEmail.getText().toString().length() > 5) {
					changeEmail.setEnabled(true);
					changeEmail.setBackgroundResource(R.drawable.ic_btn_orange_bg);
				} else {
					changeEmail.setEnabled(false);
					changeEmail.setBackgroundResource(R.drawable.ic_btn_gray_bg);
				}

			}
		};

		// The same watcher listens to both fields, so editing either one re-checks the whole rule.
		newEmail.addTextChangedListener(textWatcher);
		confirmEmail.addTextChangedListener(textWatcher);

		// Cancel closes the dialog without sending any request.
		v.findViewById(R.id.tv_email_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				dismiss();
			}
		});

		return v;
	}

}
