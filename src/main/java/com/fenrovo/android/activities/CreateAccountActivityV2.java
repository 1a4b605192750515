/*
 * Runs a three-page sign-up flow in one fragment container: a vitals editor first, then a
 * weight-goal page, then an email and password page. The public step methods store each page's
 * answers in the activity's string fields, hide the keyboard and swap in the next fragment. Those
 * fields are the shared state of the flow. They are written to the instance-state bundle and read
 * back in init, so a recreated activity keeps earlier answers. The last step runs
 * CreateAccountTask, which creates the account, logs in, stores the credentials in preferences,
 * shows a confirmation dialog and records the sign-up outcome.
 */
package com.fenrovo.android.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.inputmethod.InputMethodManager;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.SignUpEvent;
import com.fenrovo.android.Crondroid;
import com.fenrovo.android.R;
import com.fenrovo.android.fragments.SetEmailAndPasswordFragment;
import com.fenrovo.android.fragments.SetWeightGoalFragment;
import com.fenrovo.android.fragments.SignupVitalsEditorFragment;
import com.fenrovo.android.helpers.UIHelper;
import com.fenrovo.android.model.Day;
import com.fenrovo.android.utils.FenrovoQuery;
import com.fenrovo.android.utils.SharePref;
import com.fenrovo.android.utils.Utils;

import io.fabric.sdk.android.Fabric;

import java.util.Iterator;

public class CreateAccountActivityV2 extends AppCompatActivity {
    /**
     * Progress dialog shared by the background task and its completion callbacks, so onDestroy can
     * dismiss whichever one is current.
     */
    ProgressDialog dialog;
    /**
     * Back-stack name used for every page of the flow.
     */
    String TAG = "create";
    String gender;
    String status;
    String height;
    String weight;
    String birthday;
    String weightUnit;
    String heightUnit;
    String weightGoal;
    String email;
    String password;
    String confPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Crondroid.setScreenOrientation(this);
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.create_account_layout);
        // On recreation the fragment manager restores the visible page by itself, so only the
        // saved answers are reloaded; adding the vitals page here again would stack a second copy.
        if (savedInstanceState != null) {
            init(savedInstanceState);
        } else {
            vitalsTransaction();
        }
    }

    /**
     * Restores the fields under the same keys onSaveInstanceState writes; a missing key leaves the
     * field null.
     */
    private void init(Bundle savedState) {
        gender = savedState.getString("gender");
        status = savedState.getString("status");
        height = savedState.getString("height");
        weight = savedState.getString("weight");
        birthday = savedState.getString("birthday");
        weightUnit = savedState.getString("weightUnit");
        heightUnit = savedState.getString("heightUnit");
        weightGoal = savedState.getString("weightGoal");
        email = savedState.getString("email");
        password = savedState.getString("password");
        confPassword = savedState.getString("confPassword");
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putString("gender", gender);
        bundle.putString("status", status);
        bundle.putString("height", height);
        bundle.putString("weight", weight);
        bundle.putString("birthday", birthday);
        bundle.putString("weightUnit", weightUnit);
        bundle.putString("heightUnit", heightUnit);
        bundle.putString("weightGoal", weightGoal);
        bundle.putString("email", email);
        bundle.putString("password", password);
        bundle.putString("confPassword", confPassword);

    }

    /**
     * getCurrentFocus() returns null when no view has focus; the resulting exception is caught and
     * printed, so moving to the next page still goes ahead.
     */
    private void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus()
                    .getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Step after the weight-goal page: keeps the goal and shows the email and password page.
     */
    public void goToSetEmailAndPasswordTransaction(String weightGoal) {
        this.weightGoal = weightGoal;
        hideKeyboard();
        emailTransaction();
    }

    private void emailTransaction() {
        SetEmailAndPasswordFragment sharingSelectFragment = new SetEmailAndPasswordFragment();
        FragmentTransaction transaction = getSupportFragmentManager()
                .beginTransaction();
        // Each page goes on the back stack, the first vitals page included, which is why
        // onBackPressed treats a count of one as the start of the flow.
        transaction.addToBackStack(TAG);
        transaction.replace(R.id.create_account_fragment_container, sharingSelectFragment);
        transaction.commitAllowingStateLoss();
        executeTransaction();
    }

    private void vitalsTransaction() {
        SignupVitalsEditorFragment sharingSelectFragment = new SignupVitalsEditorFragment();
        FragmentTransaction transaction = getSupportFragmentManager()
                .beginTransaction();
        transaction.addToBackStack(TAG);
        transaction.replace(R.id.create_account_fragment_container, sharingSelectFragment);
        transaction.commitAllowingStateLoss();
        executeTransaction();
    }

    /**
     * Runs the committed replace at once, so the new page is attached when the step method
     * returns; this is skipped once the activity is destroyed.
     */
    private void executeTransaction() {
        if (!isDestroyed()) {
            getSupportFragmentManager().executePendingTransactions();
        }
    }

    /**
     * Step after the vitals page: records every vital in its field and then shows the weight-goal
     * page.
     */
    public void goToSetWeightGoal(String gender, String status, String height, String weight, String birthday, String weightUnit, String heightUnit) {
        this.gender = gender;
        this.height = height;
        this.weight = weight;
        this.birthday = birthday;
        this.status = status;
        this.weightUnit = weightUnit;
        this.heightUnit = heightUnit;
        hideKeyboard();
        weightGoalTransaction();
    }

    private void weightGoalTransaction() {
        SetWeightGoalFragment setWeightGoalFragment = new SetWeightGoalFragment();
        FragmentTransaction transaction = getSupportFragmentManager()
                .beginTransaction();
        transaction.addToBackStack(TAG);
        transaction.replace(R.id.create_account_fragment_container, setWeightGoalFragment);
        transaction.commitAllowingStateLoss();
        executeTransaction();
    }

    /**
     * Email and password come from the arguments, the rest from the fields. The argument order
     * must match the indices read in doInBackground: 0 email, 1 password, 2 gender, 3 status, 4
     * birthday, 5 weight, 6 height, 7 weight goal, 8 weight unit, 9 height unit.
     */
    public void allSetCreateAndLogin(String email, String password) {
        CreateAccountTask task = new CreateAccountTask(this);
        task.execute(email, password, gender, status, birthday, weight, height, weightGoal, weightUnit, heightUnit);
    }

    @Override
    public void onBackPressed() {
        // A count of one means only the vitals page is on the stack; popping it would leave an
        // empty container, so the activity finishes instead.
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            // Before leaving a later page, copies what the user entered on the first fragment the
            // manager reports into the fields, so the answers are kept in the saved state.
            Fragment fragment = getSupportFragmentManager().getFragments().get(0);
            if (fragment instanceof SetEmailAndPasswordFragment) {
                email = ((SetEmailAndPasswordFragment) fragment).getEmail();
                password = ((SetEmailAndPasswordFragment) fragment).getPassword();
                confPassword = ((SetEmailAndPasswordFragment) fragment).getConfirm();
            } else if (fragment instanceof SetWeightGoalFragment) {
                weightGoal = ((SetWeightGoalFragment) fragment).getWeightGoal();
            }
            getSupportFragmentManager().popBackStack();
        } else {
            this.finish();
        }
    }


    /**
     * Creates the account and logs in off the main thread, with a progress dialog shown around the
     * work.
     */
    class CreateAccountTask extends AsyncTask<String, Void, Boolean> {
        Context context;

        public CreateAccountTask(Context ctx) {
            context = ctx;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog goes into the outer field so that onPostExecute and onDestroy can dismiss
            // it.
            dialog = ProgressDialog.show(context, "", "Creating Account...");
        }

        @Override
        protected Boolean doInBackground(String... params) {
            boolean success = false;

            // Create the account and then login
            try {
                // The birthday string is parsed into a Day here, on the background thread; any
                // exception thrown by the parse, the create call or the login skips the rest of
                // the block.
                FenrovoQuery.createAccount(params[0], params[1], params[2], params[3], new Day(params[4]), params[5], params[6], params[7], params[8], params[9]);

                // Login runs only after createAccount returns without throwing.
                FenrovoQuery.login(params[0], params[1]);

                // Save the username and the encrypted password
                try {
                    // A failure while storing the username or the value from LoginActivity.encrypt
                    // is swallowed, so success still becomes true.
                    SharePref.putString(CreateAccountActivityV2.this,
                            "username", params[0]);
                    SharePref.putString(CreateAccountActivityV2.this,
                            "pwd",
                            LoginActivity.encrypt(params[1]));
                } catch (Exception ex2) {
                }

                success = true;
            } catch (Exception ex) {
                // Any failure from creating or logging in is handed to Crondroid.handleError, and
                // success stays false.
                Crondroid.handleError(CreateAccountActivityV2.this, "", ex);
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            Crondroid.dismiss(dialog);

            if (success) {
                // Both buttons do the same thing: close the message, start a new progress dialog
                // held in the shared field, and pass it to LoginActivity.showDiaryOrWizard.
                UIHelper.showMessageDialogWithCallback(CreateAccountActivityV2.this,
                        "YOU'RE ALL SET", "All your personalized nutrition targets have been configured. You can change any of these settings, and much more, on the Profile tab. You're ready to start tracking!", "OK", "", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int id) {
                                dlg.dismiss();
                                dialog = Utils.safeStartProgressDialog(CreateAccountActivityV2.this);
                                LoginActivity.showDiaryOrWizard(CreateAccountActivityV2.this, dialog);
                            }

                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int whichButton) {
                                dlg.dismiss();
                                dialog = Utils.safeStartProgressDialog(CreateAccountActivityV2.this);
                                LoginActivity.showDiaryOrWizard(CreateAccountActivityV2.this, dialog);
                            }
                        }, false);
            }

            // Log the fact we tried to create an account
            logSignup(success);
        }
    }

    /**
     * Reports a form sign-up to Answers only when Fabric is initialized; any exception is printed
     * and ignored.
     */
    private void logSignup(boolean success) {
        try {
            if (Fabric.isInitialized()) {
                Answers.getInstance().logSignUp(new SignUpEvent()
                        .putMethod("form")
                        .putSuccess(success));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // Dismisses whichever progress dialog is current when the activity goes away.
        Crondroid.dismiss(dialog);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results for the height, sex and weight request codes are handled; they
        // go to the first SignupVitalsEditorFragment found, and any other code is ignored.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case Crondroid.CHANGE_HEIGHT_REQ:
                case Crondroid.CHANGE_SEX_REQ:
                case Crondroid.CHANGE_WEIGHT_REQ:
                    Iterator<Fragment> it = getSupportFragmentManager().getFragments().iterator();
                    while (it.hasNext()) {
                        Fragment frag = it.next();
                        if (frag instanceof SignupVitalsEditorFragment) {
                            ((SignupVitalsEditorFragment) frag).viewUpdate(requestCode, data);
                            break;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Public entry point that sends a result through the same dispatch as onActivityResult.
     */
    public void onResult(int requestCode, int resultCode, Intent data) {
        this.onActivityResult(requestCode, resultCode, data);
    }
}
