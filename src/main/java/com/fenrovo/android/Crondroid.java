/*
 * Shared helpers for the activities: request and permission codes, error reporting,
 * phone-versus-tablet checks and dialog dismissal. The public handleError with an exception picks
 * a live activity and sorts the failure into one of three paths: an authentication error logs out
 * and goes back to SplashActivity; a subscription error shows a dialog that opens the store
 * listing; any other error checks connectivity on a worker thread and then shows a dialog on the
 * UI thread. dismissProgressAndHandleError and dismissAndShow chain dismiss with handleError or a
 * new ProgressDialog, so callers close their progress dialog first.
 */
package com.fenrovo.android;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.Toast;

import com.fenrovo.android.activities.SplashActivity;
import com.fenrovo.android.exceptions.QueryException;
import com.fenrovo.android.helpers.UIHelper;
import com.fenrovo.android.utils.FenrovoQuery;
import com.fenrovo.android.utils.Utils;

public class Crondroid {

    public static final String TAG = "CRONODROID";

    public static String packageName = null;


    /**
     * Request codes: all constants of this kind in the class hold different values, from 1 to
     * 1007, listed in no order. When adding one, scan every value, since a repeated code would
     * make two results or permission callbacks that share a handler impossible to tell apart.
     */
    public static final int DIARY = 1;

    public static final int SET_TARGETS = 25;

    public static final int LICENSE = 26;

    public static final int GOOGLE_LOGIN = 27;
   
    public static String PACKAGE_NAME;

    public static final int ADD_SERVING_TO_RECIPE = 30;

    public static final int EDIT_INGREDIENT_ON_RECIPE = 31;

    public static final int CREATE_RECIPE_FROM_SERVINGS = 33;

    public static final int EDIT_SERVING = 34;

    public static final int EDIT_EXERCISE = 35;

    public static final int EDIT_BIOMETRIC = 36;

    public static final int EDIT_NOTE = 37;
    public static final int ADD_DIARY_ITEMS = 40;

    public static final int DIARY_SCAN_FOOD = 41;

    public static final int ADD_SERVING = 10;

    public static final int ADD_EXERCISE = 11;

    public static final int ADD_BIOMETRIC = 12;

    public static final int ADD_NOTE = 13;

    public static final int VIEW_NUTRITION_SUMMARY = 14;
    public static final int CHANGE_PASSWORD = 56;
    public static final int WEB_LOGIN = 15;
    public static final int NUTRIENT_REPORT_SETTING = 52;
    public static final int SUBSCRIPTION_REQ = 1002;
    public static final int PICK_NUTRIENT = 60;
    public static final int PICK_METRIC = 61;
    public static final int CHANGE_AGE_REQ = 1005;
    public static final int CHANGE_HEIGHT_REQ = 1006;
    public static final int CHANGE_WEIGHT_REQ = 1004;
    public static final int CHANGE_SEX_REQ = 1003;

    public static final int REPORT_ISSUE_REQ = 1007;
    public static final int PICK_DATE_RANGE = 62;
    public static final int PICK_DAYS_DISPLAYED = 63;
    public static final int TRENDS_MACROS_SETTING = 53;
    public static final int TRENDS_BIOMETRIC_SETTING = 54;
    public static final int TRENDS_NUTRIENT_SETTING = 55;
    public static final int ADD_RECIPE = 16;

    public static final int ADD_CUSTOM_FOOD = 17;

    public static final int ADD_CUSTOM_FOOD_FOR_BARCODE = 18;

    public static final int EDIT_RECIPE = 19;

    public static final int EDIT_CUSTOM_FOOD = 20;
    public static final int EDIT_RECIPE_INGREDIENT = 29;

    public static final int EDIT_RECIPE_OR_FOOD = 21;

    public static final int MY_FOODS = 22;

    public static final int ADD_CUSTOM_FOOD_FOR_BARCODE_AND_SEND_TO_SERVER = 73;

    public static final int PHOTO_FACTS = 71;

    public static final int PHOTO_LABEL = 70;

    public static final int PHOTO_NOTE = 80;

    public static final int VIEW_NOTE = 81;
    public static final int PICK_CUSTOM_DATE_RANGE = 51;
    public static final int PERMISSION_REQUEST_CAMERA_INTERNAL_EXTERNAL_STORAGE = 48;

    public static final int PERMISSION_REQUEST_EXTERNAL_STORAGE = 49;

    public static final int PERMISSION_REQUEST_CAMERA = 50;

    public static final int REQUEST_FIT_ACCESS = 74;
    /**
     * The three storage and camera permissions, in one array so they can be asked for in a single
     * request.
     */
    public static String[] PICTURE_PERMISSIONS = {
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.CAMERA,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    public static void doNewVersion(Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

            }
        });
    }


    /**
     * The dialog is built inside the posted Runnable, so the activity is checked again when it
     * runs; it may have become invalid since the post.
     */
    public static void handleError(Activity activity, final String title, final String message) {

        if (activity != null)
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (Utils.isValidActivity(activity))
                        UIHelper.showErrorDialog(activity, title, message);
                }
            });
    }

    /**
     * The exception's stack trace is printed before anything else, so it is logged even when there
     * is no usable activity and nothing is shown.
     */
    public static void handleError(final Activity activity, final String message, final Exception e) {
        e.printStackTrace();
        if (activity != null) {
            Activity a = activity;
            // From API 17 on, a destroyed activity is swapped for its parent. If there is no
            // parent, the method returns and nothing is shown. On older versions the activity is
            // used as given.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (activity.isDestroyed()) {
                    a = activity.getParent();
                }
                if (a == null)
                    return;
            }
            // An authentication failure reports the error, logs out, shows a toast and restarts at
            // SplashActivity. NEW_TASK with CLEAR_TOP closes the activities above it, so the user
            // cannot go back to screens that still hold the old session.
            if (e instanceof QueryException && ((QueryException) e).isAuthenticationError()) {
                Utils.reportGeneralError("authentication", e);
                FenrovoQuery.logout();
                final Activity temp = a;
                a.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(temp, "Authentication failed. Have to login again...", Toast.LENGTH_LONG).show();
                    }
                });
                final Activity resolved = a;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (resolved != null) {
                                Intent intent = new Intent(resolved.getBaseContext(), SplashActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                resolved.startActivity(intent);
                            }
                        } catch (Exception e2) {
                            Log.e("Crondroid", e2.getLocalizedMessage());
                        }
                    }
                });
            } else {
                final Activity resolved = a;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (resolved != null) {
                            if (e instanceof QueryException && ((QueryException) e).isSubscriptionError()) {
                                UIHelper.showErrorDialog(resolved, "Gold Subscription Required", "This app is for Fenrovo gold subscribers. You can subscribe to gold on our website, or you can purchase our app for  non-gold users from the app store", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.setData(Uri.parse("market://details?id=com.fenrovo.android"));
                                        resolved.startActivity(intent);
                                    }
                                });
                            } else {
                                // Check connectivity off the UI thread before choosing the message
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        final String networkError = Utils.isInternetConnection(activity.getApplicationContext());
                                        // A non-null result is a connectivity message, and it is
                                        // shown in place of the caller's message. Its button
                                        // dismisses the dialog and passes the exception on to the
                                        // private handleError.
                                        if (networkError != null) {
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    UIHelper.showErrorDialog(resolved, "An Error Occurred", networkError, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            Crondroid.dismiss((AlertDialog) dialog);
                                                            handleError(resolved, e);
                                                        }
                                                    });
                                                }
                                            });
                                        } else {
                                            String m = null;
                                            // A QueryException raised while the site status is
                                            // non-zero shows the site's own error message.
                                            // Otherwise the text is the caller's message, a space
                                            // and the exception message. For example, "Could not
                                            // save" and "HTTP 500" give "Could not save HTTP 500".
                                            if (e instanceof QueryException && Utils.getSiteStatus() != 0)
                                                m = Utils.getSiteErrorMessage();
                                            else m = message + " " + e.getMessage();
                                            final String fMessage = m;
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (resolved != null && !resolved.isDestroyed()) {
                                                        boolean activityIsNotFinished = !resolved.isFinishing();
                                                        try {
                                                            // A text containing "SocketTimeout", such as "Load
                                                            // failed java.net.SocketTimeoutException: read timed
                                                            // out", is replaced by a fixed timeout sentence. Any
                                                            // exception the dialog throws is caught and dropped,
                                                            // so a closing activity cannot crash here.
                                                            if (activityIsNotFinished)
                                                                UIHelper.showErrorDialog(resolved, "An Error Occurred", fMessage.contains("SocketTimeout") ? "Timeout - no reply received from server" : fMessage, new DialogInterface.OnClickListener() {

                                                                    @Override
                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                        Crondroid.dismiss((AlertDialog) dialog);
                                                                        handleError(activity, e);

                                                                    }
                                                                });
                                                        } catch (Exception e2) {
                                                        }
                                                    }
                                                }
                                            });
                                        }

                                    }
                                }).start();
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Reached from the error dialogs' buttons, which already run on the UI thread. It acts only on
     * authentication errors, restarting at SplashActivity the same way the public handleError
     * does, and does nothing for any other exception.
     */
    private static void handleError(final Activity activity, Exception e) {
        if (e instanceof QueryException && ((QueryException) e).isAuthenticationError()) {
            Utils.reportGeneralError("authentication", e);
            Toast.makeText(activity, "Authentication failed. Have to login again...", Toast.LENGTH_LONG).show();
            Intent intent = new Intent(activity.getBaseContext(), SplashActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
        }
    }

    /**
     * The value comes from the boolean resource R.bool.isTablet, so the answer depends on which
     * resource qualifiers match the device.
     */
    public static boolean isTablet(Context context) {
        return context.getResources().getBoolean(R.bool.isTablet);
    }


    /**
     * Phones are locked to portrait. On tablets the requested orientation is left unchanged.
     */
    public static void setScreenOrientation(Activity activity) {

        boolean tablet = activity.getResources().getBoolean(R.bool.isTablet);
        if (!tablet)
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }


    /**
     * If the dialog's context is an activity that is finishing or destroyed, nothing is done. Any
     * exception from dismissing is printed and not rethrown, so callers can call this on null or
     * hidden dialogs.
     */
    public static void dismiss(Dialog d) {
        if (d != null && d.getContext() != null && d.getContext() instanceof Activity) {
            Activity a = (Activity) d.getContext();
            if (a.isFinishing() || a.isDestroyed()) {
                return;
            }
        }
        try {
            if (d != null && d.isShowing())
                d.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The old dialog is closed before the new ProgressDialog is shown. The new one is returned so
     * the caller can dismiss it later.
     */
    public static ProgressDialog dismissAndShow(Dialog d, android.app.Activity a, String title, String message, boolean indeterminate) {
        Crondroid.dismiss(d);
        return ProgressDialog.show(a, title, message, indeterminate);

    }

    /**
     * The title is passed on as the message prefix of handleError, so it starts the text of the
     * error dialog.
     */
    public static void dismissProgressAndHandleError(Dialog d, android.app.Activity a, String title, Exception e) {
        dismiss(d);
        handleError(a, title, e);
    }
}
