/*
 * Shows a signup form whose license blurb has two tappable ranges that open a web page in
 * WebLoginActivity, then creates an account on a background task. The Continue tap disables the
 * button and starts the task only when both password fields match and the license box is checked;
 * on every other path it re-enables the button. The task shows a progress dialog, calls
 * FenrovoQuery.createAccount, and on success swaps in a second dialog and hands off to
 * LoginActivity.showDiaryOrWizard. The dialog field is shared by the task and the activity so that
 * onDestroy can dismiss whichever dialog is current.
 */
package com.fenrovo.android.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.SignUpEvent;
import com.fenrovo.android.Crondroid;
import com.fenrovo.android.R;
import com.fenrovo.android.utils.FenrovoQuery;
import com.fenrovo.android.utils.Utils;

public class CreateAccountActivity extends Activity {

	private ProgressDialog dialog;

	private EditText emailBox;

	private EditText passwordBox;

	private EditText confirmBox;

	private CheckBox licenseCheck;

	private Button continueButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Crondroid.setScreenOrientation(this);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_signup);

		final String signupBlurb = getResources().getString(R.string.license_agreement_blurb);
		SpannableString ss= new SpannableString(Html.fromHtml(signupBlurb));
		// The range runs from the first "Terms" to just past the last "Service", with both found
		// in the resource string; if "Terms" starts at 20 and the last "Service" at 29, the range
		// is 20 to 36.
		ss.setSpan(new UnderlineSpan(), signupBlurb.indexOf("Terms"), signupBlurb.lastIndexOf("Service")+"Service".length(), 0);

		ClickableSpan clickableSpan = new ClickableSpan() {
			public void onClick(View widget) {
				Intent i = new Intent(CreateAccountActivity.this, WebLoginActivity.class);
				i.setData(Uri.parse("https://service.example/terms/"));
				startActivity(i);

			}
			public void updateDrawState(TextPaint ds) {
				ds.setColor(Color.BLUE);
			}
		};

		// The clickable span covers the same range as the underline, so only the underlined text
		// responds to taps.
		ss.setSpan(clickableSpan, signupBlurb.indexOf("Terms"), signupBlurb.lastIndexOf("Service")+"Service".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		ss.setSpan(new UnderlineSpan() , signupBlurb.indexOf("Privacy"), signupBlurb.lastIndexOf("Policy")+"Policy".length(), 0);

		ClickableSpan clickableSpan2 = new ClickableSpan() {
			public void onClick(View widget) {
				Intent intent = new Intent(CreateAccountActivity.this, WebLoginActivity.class);
				intent.setData(Uri.parse("https://service.example/privacy/"));
				startActivity(intent);

			}
			public void updateDrawState(TextPaint ds) {
				ds.setColor(Color.BLUE);
			}
		};
		ss.setSpan(clickableSpan2, signupBlurb.indexOf("Privacy"), signupBlurb.lastIndexOf("Policy")+"Policy".length(),   Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		((TextView)findViewById(R.id.tvDesc)).setText(Html.fromHtml(getString(R.string.create_account_desc)));
		
		((TextView)findViewById(R.id.signup_license_blurb)).setText(ss);
		((TextView)findViewById(R.id.signup_license_blurb)).setMovementMethod(LinkMovementMethod.getInstance());

		emailBox = (EditText) findViewById(R.id.edtUserName);
		passwordBox = (EditText) findViewById(R.id.edtPassword);
		confirmBox = (EditText) findViewById(R.id.edtConfirmPassword);
		
		
		licenseCheck = (CheckBox) findViewById(R.id.licenseCheck);
		
		continueButton = (Button) findViewById(R.id.btnCreateAccount);
		continueButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Disabling the button first stops a second tap from starting another task while
				// this one runs.
				continueButton.setEnabled(false);

				String email = emailBox.getText().toString();
				String pwd1 = passwordBox.getText().toString();
				String pwd2 = confirmBox.getText().toString();
				
				if(pwd1.equals(pwd2)){
					if(licenseCheck.isChecked()){
						CreateAccountTask task = new CreateAccountTask(CreateAccountActivity.this);
						task.execute(email, pwd1);
					} else{
						continueButton.setEnabled(true);
					}
				}else{
					// The mismatch message is shown only when the license box is checked; if it is
					// unchecked, the button is simply re-enabled with no message.
					if(licenseCheck.isChecked() == true) {
						Crondroid.handleError(CreateAccountActivity.this, "Account Creation Failed", "Passwords do not match");
					}
					continueButton.setEnabled(true);
				}
			}
		});
	}
	
	public void onClickCancel(View v) {
		finish();
	}
	
	private void logSignup(boolean isSuccess) {
		Answers.getInstance().logSignUp(new SignUpEvent().putMethod("form").putSuccess(isSuccess));
	}

	class CreateAccountTask extends AsyncTask<String, Void, Boolean> {

		Context context;

		/**
		 * This field shadows the activity's dialog; each dialog shown here is also stored in the
		 * activity's field so the activity's onDestroy dismisses it.
		 */
		ProgressDialog dialog;
		
		public CreateAccountTask(Context context) {
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = ProgressDialog.show(context, "", "Creating Account...");
			// The task's dialog is also stored in the activity's field, so onDestroy can dismiss
			// it if the activity closes while the task runs.
			CreateAccountActivity.this.dialog = dialog;

		}
		@Override
		protected Boolean doInBackground(String... params) {
			try {
				FenrovoQuery.createAccount(params[0], params[1]);
			} catch (Exception e) {
				// Returning false makes onPostExecute re-enable the button so the user can try
				// again.
				Crondroid.handleError(CreateAccountActivity.this, "", e);
				return false;
			}
			return true;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			Crondroid.dismiss(dialog);
			if (result) {
        // The second dialog is passed to showDiaryOrWizard and stored in the activity's field, so
        // onDestroy can still dismiss it.
        dialog = Utils.safeStartProgressDialog(CreateAccountActivity.this);
        CreateAccountActivity.this.dialog = dialog;
				LoginActivity.showDiaryOrWizard(CreateAccountActivity.this, dialog);
			} else {
				continueButton.setEnabled(true);
			}
			// Both outcomes are logged, with the method recorded as "form".
			logSignup(result);
		}
	}

	@Override
	protected void onDestroy() {
		Crondroid.dismiss(dialog);
		super.onDestroy();
	}
}
