/*
 * Signs a user in with e-mail and password and decides which screen follows. The click handler
 * starts LoginTask, ResetPasswordTask or the signup screen. LoginTask calls the server, saves the
 * credentials and session data to shared preferences, then hands its progress dialog to
 * showDiaryOrWizard. That static routine, also callable from other screens, loads targets and
 * metrics on a thread and opens the next needed screen as a new task, or the branding dialog,
 * which opens the diary when dismissed.
 */
package com.fenrovo.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.fenrovo.android.Crondroid;
import com.fenrovo.android.FenrovoApplication;
import com.fenrovo.android.R;
import com.fenrovo.android.exceptions.QueryException;
import com.fenrovo.android.exceptions.VersionException;
import com.fenrovo.android.helpers.UIHelper;
import com.fenrovo.android.utils.FenrovoQuery;
import com.fenrovo.android.utils.SharePref;
import com.fenrovo.android.utils.Utils;

import java.nio.charset.StandardCharsets;

/**
 * E-mail and password login. Its static helpers route every login (splash, signup, licence) to the
 * next screen: licence, e-mail validation, targets wizard or the diary.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    private EditText emailText;
    private EditText passwordText;
    /**
     * Shared by both tasks: each replaces it in onPreExecute, and onDestroy dismisses whichever
     * one is current.
     */
    private Dialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Crondroid.setScreenOrientation(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        emailText = (EditText) findViewById(R.id.login_email);
        passwordText = (EditText) findViewById(R.id.login_password);
        // The last used address is offered again.
        emailText.setText(SharePref.getString(this, "username", ""));

        findViewById(R.id.login_button).setOnClickListener(this);
        findViewById(R.id.login_forgot_password).setOnClickListener(this);
        findViewById(R.id.login_signup).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The e-mail is trimmed but the password is passed as typed, so spaces in it count.
        String email = emailText.getText().toString().trim();
        switch (v.getId()) {
            case R.id.login_button:
                new LoginTask().execute(email, passwordText.getText().toString());
                break;
            case R.id.login_forgot_password:
                new ResetPasswordTask().execute(email);
                break;
            case R.id.login_signup:
                startActivity(new Intent(this, CreateAccountActivityV2.class));
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Dismisses any dialog still showing when the activity is destroyed, for example if it is
        // left mid-login.
        Crondroid.dismiss(progressDialog);
        super.onDestroy();
    }

    /**
     * Logs in off the UI thread and stores what SplashActivity and the silent re-login read back.
     * Returns the failure, or null on success.
     */
    class LoginTask extends AsyncTask<String, Void, Exception> {

        @Override
        protected void onPreExecute() {
            progressDialog = Utils.safeStartProgressDialog(LoginActivity.this);
        }

        @Override
        protected Exception doInBackground(String... params) {
            try {
                // The id and session key are read from the application's user only after login
                // returns without throwing; a failure skips all four writes.
                FenrovoQuery.login(params[0], params[1]);
                SharePref.putString(LoginActivity.this, "username", params[0]);
                SharePref.putString(LoginActivity.this, "pwd", encrypt(params[1]));
                SharePref.putInt(LoginActivity.this, "uid", FenrovoApplication.get().getUser_2().getUserId());
                SharePref.putString(LoginActivity.this, "authtoken", FenrovoApplication.get().getUser_2().getSessionKey());
                return null;
            } catch (Exception e) {
                return e;
            }
        }

        @Override
        protected void onPostExecute(Exception e) {
            if (e == null) {
                // The routing dismisses the dialog once targets and metrics are loaded.
                showDiaryOrWizard(LoginActivity.this, progressDialog);
                return;
            }
            // Every failure path dismisses the progress dialog before any message is shown.
            Crondroid.dismiss(progressDialog);
            // VersionException extends QueryException, so it is tested first and an outdated app
            // gets the upgrade prompt rather than the generic handler.
            if (e instanceof VersionException) {
                doNewVersion(LoginActivity.this);
            } else if (e instanceof QueryException && ((QueryException) e).isPasswordError()) {
                UIHelper.showErrorDialog(LoginActivity.this, "Login failed", "Invalid username or password");
            } else {
                Crondroid.handleError(LoginActivity.this, "", e);
            }
        }
    }

    class ResetPasswordTask extends AsyncTask<String, Void, Exception> {
        private String email;

        @Override
        protected void onPreExecute() {
            progressDialog = Utils.safeStartProgressDialog(LoginActivity.this);
        }

        @Override
        protected Exception doInBackground(String... params) {
            // Kept in a field so onPostExecute can name the address in the confirmation.
            email = params[0];
            try {
                FenrovoQuery.resetPassword(email);
                return null;
            } catch (Exception e) {
                return e;
            }
        }

        @Override
        protected void onPostExecute(Exception e) {
            Crondroid.dismiss(progressDialog);
            if (e == null) {
                UIHelper.showMessageDialog(LoginActivity.this, "A password reset e-mail was sent to " + email);
            } else {
                Crondroid.handleError(LoginActivity.this, "", e);
            }
        }
    }

    /**
     * Only the Upgrade button has a callback; it opens the download page through a view intent.
     */
    private static void doNewVersion(final Activity activity) {
        UIHelper.showMessageDialogWithPositiveButtonCallback(activity, "", "A new version of this app is required",
                "Upgrade", "Cancel", R.mipmap.ic_launcher, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://app.example/android/")));
                    }
                });
    }

    /**
     * Entry for callers with no progress dialog showing; null is passed on as the dialog.
     */
    public static void showDiaryOrWizard(Activity activity) {
        showDiaryOrWizard(activity, null);
    }

    /**
     * Loads targets and metrics in the background, dismisses progress, then opens the first screen
     * the account still needs: licence, e-mail validation, targets wizard, else the diary.
     */
    public static void showDiaryOrWizard(final Activity activity, final Dialog progress) {
        // The network loads run on a plain thread; only dismissing and starting screens are posted
        // to the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    FenrovoQuery.loadTargets();
                    FenrovoQuery.loadMetrics();
                } catch (final Exception e) {
                    // On failure the routing stops: no screen is opened and the calling activity
                    // stays where it is.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Crondroid.dismiss(progress);
                        }
                    });
                    Crondroid.handleError(activity, "", e);
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Crondroid.dismiss(progress);
                        // The loads can outlast the activity. The dialog is dismissed first either
                        // way, but no screen is started from a finishing or destroyed activity.
                        if (activity.isFinishing() || activity.isDestroyed())
                            return;
                        // The checks run in order and the first unmet one wins. For example,
                        // licence accepted but e-mail not validated opens ValidationActivity even
                        // if targets are also missing.
                        Class<?> next = null;
                        if (!FenrovoQuery.getBooleanPref(FenrovoQuery.USER_PREF_LICENSE_KEY, false)) {
                            next = LicenseAgreementActivity.class;
                        } else if (!FenrovoQuery.getBooleanPref(FenrovoQuery.USER_PREF_EMAIL_VALIDATED, false)) {
                            next = ValidationActivity.class;
                        } else if (FenrovoQuery.needsToSetTargets()) {
                            next = SetTargetsActivity.class;
                        }
                        if (next != null) {
                            Intent intent = new Intent(activity, next);
                            // NEW_TASK with CLEAR_TASK empties the back stack, so Back cannot
                            // return to login or splash.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            activity.startActivity(intent);
                        } else if (FenrovoQuery.getProLogo() != null || FenrovoQuery.getProName() != null) {
                            showProBrandingDialog(activity, null);
                        } else {
                            startDiary(activity, null);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Opens the diary as the root of a new task; MainActivity acts on the "action" extra.
     */
    public static void startDiary(Activity activity, String action) {
        // action may be null, which puts a null "action" extra.
        Intent intent = new Intent(activity, MainActivity.class);
        intent.putExtra("action", action);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }

    /**
     * Shows the professional's name and logo; closing it opens the diary. A framework dialog, so
     * it also works on activities without an AppCompat theme.
     */
    public static void showProBrandingDialog(final Activity activity, final String action) {
        // Each part is added only if present. The route in this class calls this only when at
        // least one part is known.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (FenrovoQuery.getProName() != null)
            builder.setTitle(FenrovoQuery.getProName());
        Bitmap logo = FenrovoQuery.getProLogo();
        if (logo != null) {
            ImageView logoView = new ImageView(activity);
            logoView.setAdjustViewBounds(true);
            logoView.setImageBitmap(logo);
            builder.setView(logoView);
        }
        // OK has no listener and only dismisses; the dismiss listener then opens the diary, so
        // cancelling with Back does too.
        builder.setPositiveButton("OK", null);
        AlertDialog dialog = builder.create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                startDiary(activity, action);
            }
        });
        dialog.show();
    }

    /**
     * Reversible encoding of the stored password ("pwd"), read back by decrypt for the silent
     * re-login.
     */
    public static String encrypt(String plain) {
        // UTF-8 and NO_WRAP on both sides keep the round trip exact and the stored value on one
        // line. For example, "abc" becomes "YWJj".
        return Base64.encodeToString(plain.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * The inverse of encrypt; Base64.decode throws IllegalArgumentException on text that is not
     * Base64.
     */
    public static String decrypt(String encoded) {
        return new String(Base64.decode(encoded, Base64.NO_WRAP), StandardCharsets.UTF_8);
    }
}
