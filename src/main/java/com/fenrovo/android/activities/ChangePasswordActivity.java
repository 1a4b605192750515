/*
 * Collects a current and a new password, checks them locally and returns them to the caller in the
 * activity result; no password change is sent from here. A "force_set" extra hides the
 * current-password field and the cancel button, and then lets an empty current password through.
 * Both success and cancel leave through onBackPressed, which finishes with a slide-down animation.
 */
package com.fenrovo.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fenrovo.android.Crondroid;
import com.fenrovo.android.R;
import com.google.common.base.Strings;

public class ChangePasswordActivity extends AppCompatActivity {

    TextView tvChangePasswordbutton;
    TextView tvCancelButton;
    EditText edtCurrentPassword;
    EditText edtNewPassword;
    EditText edtRepeatPassword;
    TextView pwdError;

    /**
     * Set by setup from the "force_set" extra.
     */
    private boolean forceSet = false;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Crondroid.setScreenOrientation(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);


        tvChangePasswordbutton = (TextView) findViewById(R.id.tv_change_password_button);
        tvCancelButton = (TextView) findViewById(R.id.tv_cancel_button);
        edtCurrentPassword = (EditText)findViewById(R.id.edt_current_password);
        edtNewPassword = (EditText)findViewById(R.id.edt_new_password);
        edtRepeatPassword = (EditText)findViewById(R.id.edt_confirm_password);
        pwdError = (TextView)findViewById(R.id.pwdError);

        tvChangePasswordbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onChangePassword(view);
            }
        });
        tvCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        setup();
    }

    private void setup(){
        Bundle b = this.getIntent().getExtras();

        if(b != null && b.getBoolean("force_set",false)){
            forceSet = true;

            edtCurrentPassword.setVisibility(View.GONE);
            this.findViewById(R.id.current_password_label).setVisibility(View.GONE);

            tvCancelButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Checks run in order and stop at the first failure, shown in pwdError: current password
     * (skipped when forceSet), new, confirmation, then equality. Example: new "abc" with
     * confirmation "abd" passes the empty checks and fails with "Passwords do not match". On
     * success the result carries "new" and "old", where "old" is an empty string in force mode.
     */
    void onChangePassword(View v){
        String newPwd = edtNewPassword.getText().toString();
        String oldPwd = edtCurrentPassword.getText().toString();
        String newPwd1 = edtRepeatPassword.getText().toString();

        if(Strings.isNullOrEmpty(oldPwd) && !forceSet){
            setError("Please enter current password.");
        }else if(Strings.isNullOrEmpty(newPwd)){
            setError("Please enter new password.");
        }else if(Strings.isNullOrEmpty(newPwd1)){
            setError("Please confirm new password.");
        }else if(!newPwd.equals(newPwd1)){
            setError("Passwords do not match");

        }else {

            Intent intent = new Intent();
            intent.putExtra("new",newPwd);
            intent.putExtra("old",oldPwd);

            setResult(RESULT_OK,intent);

            // The result is set before leaving; a cancel never sets one, so the caller gets the
            // default RESULT_CANCELED.
            onBackPressed();
        }
    }

    private void setError(String error){
        pwdError.setVisibility(View.VISIBLE);
        pwdError.setText(error);
    }
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.move_in_fade, R.anim.move_out_down);
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();



    }
}
