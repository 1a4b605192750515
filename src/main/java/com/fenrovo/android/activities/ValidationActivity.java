/*
 * Holds a newly registered user on an e-mail confirmation screen until the server reports the
 * address as validated, then restarts at the splash screen. While the screen is in the foreground,
 * a repeating timer polls in the background and watches a stored VALIDATED_EMAIL flag. Two panels
 * share one screen: a check panel and a resend panel. On the resend panel the user can edit the
 * address and request a new link through an AsyncTask. Back returns from the resend panel to the
 * check panel; from the check panel it logs the user out.
 */
package com.fenrovo.android.activities;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrovo.android.Crondroid;
import com.fenrovo.android.FenrovoApplication;
import com.fenrovo.android.R;
import com.fenrovo.android.helpers.MessageTimer;
import com.fenrovo.android.model.Message;
import com.fenrovo.android.utils.FenrovoQuery;
import com.fenrovo.android.utils.PollingService;
import com.fenrovo.android.utils.SharePref;
import com.fenrovo.android.utils.Utils;

import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Asks the user to confirm their e-mail address and lets them resend the validation link.
 *
 */
public class ValidationActivity extends AppCompatActivity implements View.OnClickListener {

    private LinearLayout checkEmailLayout, resendLayout;
    private Dialog progressDialog;

    private EditText emailText;
    private TextView emailedTo, linkSent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Crondroid.setScreenOrientation(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_validate_email);

        // The settings button is part of the shared layout but is hidden on this screen.
        findViewById(R.id.tv_settings_button).setVisibility(View.INVISIBLE);

        emailedTo = (TextView) findViewById(R.id.tv_email_to);
        // The stored "username" is shown as the address the link was sent to, and is also used
        // below to prefill the editable field.
        emailedTo.setText(SharePref.getString(this, "username", ""));
        checkEmailLayout = (LinearLayout) findViewById(R.id.checkLayout);
        resendLayout = (LinearLayout) findViewById(R.id.resendLayout);
        linkSent = (TextView) findViewById(R.id.tv_linksent);
        // The send button's enabled state is driven only by the text watcher, so requests cannot
        // be sent with an invalid address.
        final Button resendButton = (Button) findViewById(R.id.sendLinkButton);
        resendButton.setOnClickListener(this);
        findViewById(R.id.resendButton).setOnClickListener(this);
        findViewById(R.id.cancelButton).setOnClickListener(this);

        emailText = (EditText) findViewById(R.id.edtUserName);
        emailText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (emailText.getText().toString().trim().isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(emailText.getText().toString().trim()).matches()) {
                    emailText.setBackgroundResource(R.drawable.shape_orange_border);
                    resendButton.setEnabled(false);
                } else {
                    emailText.setBackgroundResource(R.drawable.shape_green_border);
                    resendButton.setEnabled(true);
                }
            }
        });
        // This is set after the watcher is attached, so the watcher runs on the prefilled address
        // and sets the initial button state and border.
        emailText.setText(SharePref.getString(this, "username", ""));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Polling runs only between onResume and onPause, so a background screen does not poll.
        startMessageTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MessageTimer.cancelMessageTimer(messageTimer);
    }

    private MessageTimer messageTimer;

    private void startMessageTimer() {
        // The previous timer is handed back to MessageTimer together with the two timing values
        // 3000 and 10000.
        messageTimer = MessageTimer.createMessageTimer(messageTimer, new TimerTask() {

            public void run() {
                // A tick does nothing once the user has logged out or the activity is no longer
                // valid.
                if (FenrovoApplication.get().getUser_2().isLoggedIn() && Utils.isValidActivity(ValidationActivity.this)) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            // The poll runs on its own thread rather than the timer's. The stored
                            // flag is read afterwards, on the expectation that polling may set it.
                            PollingService.poll();

                            if (SharePref.getString(FenrovoApplication.get(), Message.Type.VALIDATED_EMAIL.name(), "false").equals("true")) {

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The flag is reset before navigating so that a single
                                        // validation triggers only one jump to the splash screen.
                                        SharePref.putString(FenrovoApplication.get(), Message.Type.VALIDATED_EMAIL.name(), "false");
                                        if (Utils.isValidActivity(ValidationActivity.this))
                                            backToSplash();
                                    }
                                });
                            }
                        }
                    }).start();
                }
            }


        }, 3000, 10000);

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The progress dialog can still be showing if the activity is destroyed during a send.
        Crondroid.dismiss(progressDialog);
    }

    @Override
    public void onBackPressed() {
        if (resendLayout.getVisibility() == View.VISIBLE) {
            backToCheck();
        } else {
            // Leaving from the check panel ends the session, since an unvalidated user cannot go
            // further.
            logoutAndSplash();
        }
    }

    private void backToCheck() {
        resendLayout.setVisibility(View.GONE);
        checkEmailLayout.setVisibility(View.VISIBLE);

    }

    private void logoutAndSplash() {
        FenrovoQuery.logoutSilent();
        backToSplash();
    }

    private void backToSplash() {
        Intent myIntent = new Intent(ValidationActivity.this,
                SplashActivity.class);
        // NEW_TASK together with CLEAR_TASK removes this activity and the rest of the task, so
        // finish is not called here.
        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(myIntent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sendLinkButton:
                sendLink();
                break;
            case R.id.resendButton:
                checkEmailLayout.setVisibility(View.GONE);
                resendLayout.setVisibility(View.VISIBLE);
                // The earlier "link sent" notice is hidden each time the resend panel opens, so it
                // only reflects the latest request.
                linkSent.setVisibility(View.GONE);
                break;
            case R.id.cancelButton:
                backToCheck();
                break;
        }
    }

    private void sendLink() {
        new AsyncTask<String, Void, String>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = Crondroid.dismissAndShow(progressDialog, ValidationActivity.this, "", "Sending...", true);
            }

            @Override
            protected String doInBackground(String... args) {

                String error;

                try {
                    JSONObject requstData = new JSONObject();
                    // args[0] is the trimmed address passed to execute below.
                    requstData.put("email", args[0]);

                    JSONObject response = FenrovoQuery.apiV2("resend_validation", requstData);

                    // Calling toString on the response makes a null response throw, so it is
                    // reported as an error and not as success.
                    response.toString();

                    error = null;
                } catch (Exception e) {

                    // null means success. Otherwise the exception message, or the exception itself
                    // when it has no message, is shown to the user as a toast.
                    error = e.getMessage() != null ? e.getMessage() : e.toString();
                }

                return error;

            }

            @Override
            protected void onPostExecute(String result) {
                if (result == null) {

                    // Only after a successful send do the displayed address and the stored
                    // username change to the new trimmed input.
                    emailedTo.setText(emailText.getText().toString().trim());
                    SharePref.putString(ValidationActivity.this, "username", emailText.getText().toString().trim());

                    linkSent.setVisibility(View.VISIBLE);
                } else {
                    Toast.makeText(ValidationActivity.this, result, Toast.LENGTH_LONG).show();
                }
                // The progress dialog is dismissed on both outcomes.
                Crondroid.dismiss(progressDialog);
            }

        }.execute(emailText.getText().toString().trim());

    }
}
