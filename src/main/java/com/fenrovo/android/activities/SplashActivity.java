/*
 * Entry screen that decides how a user gets signed in. A deep link carrying act, auth and id logs
 * in straight away. Credentials saved from an install link are tried at once when their action has
 * not yet run, or after one second on the very first open. Otherwise initialize restores the
 * stored uid and token, and three seconds later authenticate tries a normal login if the
 * application's user reports being logged in. The magicLoginStarted flag stops that delayed
 * authenticate once any magic login has begun. Logins run on worker threads and post their results
 * back with runOnUiThread. On failure, authentication is cleared and the login and signup buttons
 * appear.
 */
package com.fenrovo.android.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.fenrovo.android.Crondroid;
import com.fenrovo.android.FenrovoApplication;
import com.fenrovo.android.R;
import com.fenrovo.android.exceptions.VersionException;
import com.fenrovo.android.helpers.UIHelper;
import com.fenrovo.android.utils.FenrovoQuery;
import com.fenrovo.android.utils.SharePref;
import com.fenrovo.android.utils.Utils;

public class SplashActivity extends BaseActivity {

    public static final String TAG = SplashActivity.class.getSimpleName();
    private ProgressBar mProgressBar;
    private ProgressDialog dialog;
    private LinearLayout signup, login;
    /**
     * Set on the UI thread when a magic login begins and read by the delayed runnable in
     * initialize, which also runs on the UI thread.
     */
    private boolean magicLoginStarted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Crondroid.setScreenOrientation(this);
        super.onCreate(savedInstanceState);
        Crondroid.PACKAGE_NAME = getPackageName();

        Utils.intializeFabric(this);

        setContentView(R.layout.activity_splash);

        // initialize schedules the three-second authenticate check before any magic path starts;
        // the flag decides later whether it still runs.
        initialize();

        Intent i = getIntent();
        if (i != null) {
            Log.e("SPLASH", "INTENT");
            Uri data = i.getData();
            if (data != null) {
                Log.e("SPLASH", "GOTDATA");
                handleIntent(data);
            } else {
                Log.e("SPLASH", "PROPER");

                // Try to login with credentials stored from the market install
                // link
                /*
                 * Only if there is an install action and the action hasn't been
                 * executed do we want to login with it, otherwise we just
                 * proceed as usual
                 */

                String savedInstall = SharePref.getString(this, "install_action_saved", null);
                String executedInstall = SharePref.getString(this, "install_action_executed", null);

               // Example: with install_action_saved set and install_action_executed null, the
               // stored login runs now. magicStoreLogin writes the executed key, so later launches
               // skip this branch.
               if(savedInstall != null && executedInstall == null) {
                   magicStoreLogin();
               }
               /* On the first open, the stored login is tried after a short delay
                    */
               else if (SharePref.getString(this, "firstopen", null) == null) {
                Log.e("SPLASH", "DELAY");
                   // One second falls inside the three-second authenticate delay. If the stored
                   // magic values are incomplete, nothing starts, the flag stays false and
                   // authenticate still runs.
                   new Handler().postDelayed(new Runnable() {
                       @Override
                       public void run() {
                           SharePref.putString(SplashActivity.this, "firstopen", "false");
                           magicStoreLogin();

                       }
                   }, 1000);
               }
            }

        }

    }

    private void magicStoreLogin() {

        String action = SharePref.getString(this, "magic_action", null);
        String auth = SharePref.getString(this, "magic_token", null);
        int userId = SharePref.getInt(this, "magic_user_id", 0);
        // All three values are required, and a user id of 0 counts as absent. The executed flag is
        // written before the login starts, so a failed attempt is not retried from these
        // credentials.
        if (action != null && auth != null && userId != 0) {
            Log.e("SPLASH", "EXECUTING");
            SharePref.putString(this, "install_action_executed", "true");
            magicLogin(userId, auth, action);
        }

    }


    private void handleIntent(Uri data) {
        if (data != null) {
            String action = data.getQueryParameter("act");
            // A missing or blank act only shows a message. The flag stays false, so the delayed
            // authenticate still runs.
            if (action == null || action.trim().isEmpty()) {
                UIHelper.showMessageDialog(this, "action not present");
            } else {
                try {
                    // Catches failures from reading the link, such as a missing or non-numeric id,
                    // before any login thread starts.
                    magicLogin(data, action);
                } catch (Exception e) {

                    Crondroid.handleError(SplashActivity.this, e.getMessage(), e);
                }
            }
        }
    }


    private void magicLogin(Uri data, final String action) {
        String auth = data.getQueryParameter("auth");
        // Integer.parseInt throws NumberFormatException when id is absent or not a number;
        // handleIntent catches it.
        int userId = Integer.parseInt(data.getQueryParameter("id"));
        if (auth == null || auth.trim().isEmpty()) {
            UIHelper.showMessageDialog(this, "Auth not present for action " + action);
        } else {
            magicLogin(userId, auth, action);
        }

    }

    private void magicLogin(final int userId, final String auth, final String action) {

        // Set before the thread starts, so the three-second timer cannot also start authenticate.
        magicLoginStarted = true;
        dialog = Utils.safeStartProgressDialog(this);
        new Thread(new Runnable() {

            @Override
            public void run() {

                // The supplied credentials are set before login() runs, and reset to 0 and null if
                // anything in the block throws.
                FenrovoQuery.setAuthentication(userId, auth);
                try {

                    login();

                    FenrovoQuery.loadTargets(); // Needs to be in background
                    FenrovoQuery.loadMetrics();

                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            Crondroid.dismiss(dialog);
                            // With neither a pro logo nor a pro name, the user goes straight to
                            // the diary. Otherwise the branding dialog is shown first, and only
                            // while the activity is still alive.
                            if(FenrovoQuery.getProLogo() == null && FenrovoQuery.getProName() == null){
                                LoginActivity.startDiary(SplashActivity.this,action);
                            }else if(SplashActivity.this != null && !isDestroyed() && !isFinishing()){
                                LoginActivity.showProBrandingDialog(SplashActivity.this,action);
                            }


                        }
                    });
                } catch (Exception e) {
                    FenrovoQuery.setAuthentication(0, null);

                    Crondroid.handleError(SplashActivity.this, e.getMessage(), e);
                    Crondroid.dismiss(dialog);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showLoginOrSignup();
                        }
                    });
                }
            }
        }).start();
    }

    void initialize() {

        try {
            // 2 is the value of Configuration.ORIENTATION_LANDSCAPE. Any exception while restyling
            // is printed and ignored, so setup continues.
            if (Crondroid.isTablet(this) && getResources().getConfiguration().orientation == 2) {
                RelativeLayout rl = (RelativeLayout) findViewById(R.id.splashLayout);
                rl.setBackgroundColor(Color.parseColor("#FA662A"));
                ImageView img = (ImageView) findViewById(R.id.splashbg);
                img.setScaleType(ImageView.ScaleType.CENTER);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        mProgressBar = (ProgressBar) findViewById(R.id.progressIndicator);

        login = (LinearLayout) findViewById(R.id.splash_login);
        signup = (LinearLayout) findViewById(R.id.splash_signup);

        login.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startLoginActivity(SplashActivity.this);
            }

        });

        signup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Signup opens account creation without finishing the splash, unlike login, which
                // finishes it.
                Intent myIntent = new Intent(SplashActivity.this, CreateAccountActivityV2.class);
                startActivity(myIntent);
            }
        });

        int userId = SharePref.getInt(this, "uid", 0);
        String token;
        // If reading authtoken as a String throws ClassCastException, the value is read as a long
        // and turned into a key with the uid through FenrovoQuery.getAuthKey.
        try{
            token = SharePref.getString(this, "authtoken", null);
        }catch (ClassCastException e){
            token = FenrovoQuery.getAuthKey(userId,SharePref.getLong(this, "authtoken", 0));
        }
        // Authentication is restored only when both a token and a non-zero uid are stored.
        if ((token != null && userId != 0)) {
            FenrovoQuery.setAuthentication(userId, token);
            SharePref.putBoolean(this, String.valueOf(userId), false);
        }
        // Example: if a deep link started a magic login within these 3000 ms, the flag is true and
        // authenticate is skipped.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                if (!magicLoginStarted) {
                    authenticate();
                }
            }
        }, 3000);
    }

    /**
     * Writes the same "uid" and "authtoken" keys that initialize reads, so the next launch can
     * restore them.
     */
    private void saveCredentials() {
        SharePref.putInt(this, "uid", FenrovoApplication.get().getUser_2().getUserId());
        SharePref.putString(this, "authtoken", FenrovoApplication.get().getUser_2().getSessionKey());

    }

    private void authenticate() {
        mProgressBar.setVisibility(View.VISIBLE);
        // Only a user that reports logged in triggers a background login; otherwise the buttons
        // appear at once.
        if (FenrovoApplication.get().getUser_2() != null && FenrovoApplication.get().getUser_2().isLoggedIn()) {

            Thread t = new Thread(new Runnable() {

                @Override
                public void run() {

                    try {
                        login();

                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                ProgressBar progress = (ProgressBar) findViewById(R.id.progressIndicator);
                                progress.setVisibility(View.INVISIBLE);

                                // Kept in the shared dialog field so onDestroy can dismiss it.
                                dialog = Utils.safeStartProgressDialog(SplashActivity.this);
                                LoginActivity.showDiaryOrWizard(SplashActivity.this, dialog);
                            }
                        });

                    } catch (VersionException e) {
                        doNewVersion(SplashActivity.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                        FenrovoQuery.setAuthentication(0, null);
                        saveCredentials();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showLoginOrSignup();
                            }
                        });
                    }
                }
            });
            t.start();
        } else {
            showLoginOrSignup();
        }
    }


    private void showLoginOrSignup() {
        mProgressBar.setVisibility(View.GONE);
        signup.setVisibility(View.VISIBLE);
        login.setVisibility(View.VISIBLE);
    }

    /**
     * Credentials are saved only after FenrovoQuery.login returns without throwing.
     */
    private void login() throws Exception {
        FenrovoQuery.login();
        saveCredentials();
    }

    /**
     * Can be called from a worker thread, so the dialog is posted to the given activity's UI
     * thread. Only the Upgrade button has a callback, which opens a web page through ACTION_VIEW.
     */
    public void doNewVersion(final Activity activity) {

        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                UIHelper.showMessageDialogWithPositiveButtonCallback(
                        SplashActivity.this,
                        "",
                        "A new version of this app is required",
                        "Upgrade",
                        "Cancel",
                        R.mipmap.ic_launcher,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent viewIntent = new Intent("android.intent.action.VIEW",
                                        Uri.parse("http://app.example/android/"));
                                activity.startActivity(viewIntent);
                            }
                        });
            }

        });
    }

    /**
     * Finishes the splash after starting login, so Back from login does not return here.
     */
    private void startLoginActivity(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent myIntent = new Intent(activity.getBaseContext(), LoginActivity.class);
                activity.startActivity(myIntent);
                SplashActivity.this.finish();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_splash, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Dismisses whichever progress dialog was last stored so it does not outlive the activity.
        Crondroid.dismiss(dialog);
        super.onDestroy();
    }

}
