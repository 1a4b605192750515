/*
 * Collects the sign-up email, password and confirmation, checks them as the user types, and shows
 * the next bar only when the email matches the platform email pattern, both passwords agree with
 * at least MIN_LENGTH characters, and the license box is checked. One text watcher on all three
 * fields recolours their borders and calls canGoToNext, which in turn calls emailValid and
 * passwordValid. These checks share the passwordWarning view, each setting or hiding its message,
 * so the last one to run decides what is shown. Field text is saved trimmed to the instance
 * bundle, read back in onCreate, and written into the fields by initValues once the views exist.
 */
package com.fenrovo.android.fragments;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatCheckBox;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenrovo.android.R;
import com.fenrovo.android.activities.CreateAccountActivityV2;
import com.fenrovo.android.utils.Utils;

import java.util.regex.Matcher;

public class SetEmailAndPasswordFragment extends BaseFragment {
    private EditText email, password, confPassword;
    private AppCompatCheckBox licenseCheck;
    private LinearLayout nextBar;
    private TextView nextText, signup_license_blurb, passwordWarning;
    /**
     * Hold values read from the saved bundle until initValues can put them into the views; they
     * stay null on a first creation.
     */
    private String passedEmail, passedPassword, passedConfPassword;
    /**
     * Compared against the trimmed password, so leading or trailing spaces never count toward the
     * length.
     */
    private final int MIN_LENGTH = 8;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            passedEmail = savedInstanceState.getString("email", null);
            passedPassword = savedInstanceState.getString("password", null);
            // The key here must match the one written in onSaveInstanceState, otherwise the
            // confirmation is lost on recreation.
            passedConfPassword = savedInstanceState.getString("passedConfPassword", null);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Values are trimmed before saving, so restored fields lose any leading or trailing
        // spaces.
        outState.putString("email", email.getText().toString().trim());
        outState.putString("password", password.getText().toString().trim());
        outState.putString("passedConfPassword", confPassword.getText().toString().trim());
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Clears whatever views are already in the shared container before this layout is
        // inflated.
        if (container != null) {
            container.removeAllViews();
        }

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View rootView = inflater.inflate(R.layout.fragment_set_email, container, false);
        initValues(rootView);
        return rootView;
    }

    @SuppressLint("RestrictedApi")
    private void initValues(View rootView) {

        email = (EditText) rootView.findViewById(R.id.edtUserName);
        password = (EditText) rootView.findViewById(R.id.edtPassword);
        confPassword = (EditText) rootView.findViewById(R.id.edtConfirmPassword);
        licenseCheck = (AppCompatCheckBox) rootView.findViewById(R.id.licenseCheck);
        nextBar = (LinearLayout) rootView.findViewById(R.id.nextBar);
        nextText = (TextView) rootView.findViewById(R.id.nextText);
        signup_license_blurb = (TextView) rootView.findViewById(R.id.signup_license_blurb);
        passwordWarning = (TextView) rootView.findViewById(R.id.passwordWarning);

        // The same watcher is added to all three fields, so an edit to any one of them
        // re-evaluates every border and the next bar.
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // emailValid is also called here for its side effect of showing or hiding the
                // email warning.
                if (email.getText().toString().trim().isEmpty() || !emailValid()) {
                    email.setBackgroundResource(R.drawable.shape_orange_border);
                } else {
                    email.setBackgroundResource(R.drawable.shape_green_border);
                }
                // The password borders only test for emptiness; length and matching are left to
                // passwordValid through canGoToNext.
                if (password.getText().toString().trim().isEmpty()) {
                    password.setBackgroundResource(R.drawable.shape_orange_border);
                } else {
                    password.setBackgroundResource(R.drawable.shape_green_border);
                }
                if (confPassword.getText().toString().trim().isEmpty()) {
                    confPassword.setBackgroundResource(R.drawable.shape_orange_border);
                } else {
                    confPassword.setBackgroundResource(R.drawable.shape_green_border);
                }
                canGoToNext();

            }
        };

        // The span offsets are computed from this literal, and every searched word must appear in
        // it, or indexOf returns -1 and setSpan throws.
        String signupBlurb = "I agree to the Fenrovo Terms of Service and Privacy Policy";
        SpannableString ss = new SpannableString(signupBlurb);

        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Utils.webLaunch(getActivity(), getResources().getString(R.string.tos_url));
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(Color.BLUE);
            }
        };

        // indexOf("Terms") is 23 and lastIndexOf("Service") is 32, so 32 + 7 gives the exclusive
        // end 39 and the span covers exactly "Terms of Service".
        ss.setSpan(clickableSpan, signupBlurb.indexOf("Terms"), signupBlurb.lastIndexOf("Service") + "Service".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.signup_orange_text)), signupBlurb.indexOf("Terms"), signupBlurb.lastIndexOf("Service") + "Service".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Utils.webLaunch(getActivity(), getResources().getString(R.string.privacy_policy_url));
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(Color.BLUE);
            }
        };

        // Here "Privacy" starts at 44 and "Policy" at 52, so the end is 52 + 6 = 58, the full
        // string length.
        ss.setSpan(clickableSpan, signupBlurb.indexOf("Privacy"), signupBlurb.lastIndexOf("Policy") + "Policy".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.signup_orange_text)), signupBlurb.indexOf("Privacy"), signupBlurb.lastIndexOf("Policy") + "Policy".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        signup_license_blurb.setText(ss);
        // Without LinkMovementMethod the TextView does not pass taps to the ClickableSpans.
        signup_license_blurb.setMovementMethod(LinkMovementMethod.getInstance());


        email.addTextChangedListener(watcher);
        password.addTextChangedListener(watcher);
        // When a password field gains focus the email field has lost it, so emailValid can now
        // show "Email not valid"; its return value is not used.
        password.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    emailValid();
                }
            }
        });
        confPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    emailValid();
                }
            }
        });
        confPassword.addTextChangedListener(watcher);
        licenseCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                canGoToNext();
            }
        });

        // The cast requires the host to be CreateAccountActivityV2, and only the trimmed email and
        // password are handed over.
        nextText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((CreateAccountActivityV2) getActivity()).allSetCreateAndLogin(email.getText().toString().trim(), password.getText().toString().trim());
            }
        });

        // The watchers are already attached, so each setText here also runs afterTextChanged and
        // recolours the borders.
        if (passedPassword != null)
            password.setText(passedPassword);
        if (passedEmail != null)
            email.setText(passedEmail);
        if (passedConfPassword != null) {
            confPassword.setText(passedConfPassword);
        }

        // Re-evaluates the next bar after a restore when any saved value is non-empty.
        if ((passedPassword != null && !passedPassword.isEmpty())
                || (passedEmail != null && !passedEmail.isEmpty())
                || (passedConfPassword != null && !passedConfPassword.isEmpty())) {
            canGoToNext();
        }

    }

    /**
     * The && chain short-circuits, so when the email is invalid passwordValid is never called. In
     * the else branch a password mismatch overwrites any email message: with a valid email,
     * "abc12345" and "abc12346" make passwordValid return false without touching the warning, and
     * then "Passwords do not match" is shown.
     */
    private void canGoToNext() {
        if (emailValid() && passwordValid() && licenseCheck.isChecked() && !email.getText().toString().trim().isEmpty()) {
            nextBar.setVisibility(View.VISIBLE);
            passwordWarning.setVisibility(View.GONE);
        } else {
            nextBar.setVisibility(View.GONE);
            if (!password.getText().toString().trim().equals(confPassword.getText().toString().trim()) && !password.getText().toString().trim().isEmpty() && !confPassword.getText().toString().trim().isEmpty()) {
                passwordWarning.setText("Passwords do not match");
                passwordWarning.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Returns true only when both fields are non-empty, equal after trimming, and at least
     * MIN_LENGTH long. For example, "abc123" in both fields shows the length warning and returns
     * false. A mismatch or an empty field returns false and leaves the warning as it was.
     */
    public boolean passwordValid() {
        if (!password.getText().toString().trim().isEmpty()
                && !confPassword.getText().toString().trim().isEmpty()
                && password.getText().toString().trim().equals(confPassword.getText().toString().trim())) {
            if (password.getText().toString().trim().length() < MIN_LENGTH) {
                passwordWarning.setText("Password must be 8 characters");
                passwordWarning.setVisibility(View.VISIBLE);
            } else {
                passwordWarning.setVisibility(View.GONE);
                return true;
            }
        }

        return false;
    }

    private boolean emailValid() {
        String username = email.getText().toString().trim();
        Matcher m = Patterns.EMAIL_ADDRESS.matcher(username);

        // while the email field is being edited, the warning stays hidden
        if (email.isFocused() || m.matches()) {
            passwordWarning.setVisibility(View.GONE);
            // While the field is focused, an invalid address returns false but the warning is
            // hidden, so no message appears mid-typing.
            return (m.matches());
        } else {
            passwordWarning.setText("Email not valid");
            passwordWarning.setVisibility(View.VISIBLE);
            return false;
        }
    }

    /**
     * The getters read the views, so they need onCreateView to have run, and they return trimmed
     * text.
     */
    public String getEmail() {
        return email.getText().toString().trim();
    }

    public String getPassword() {
        return password.getText().toString().trim();
    }

    public String getConfirm() {
        return confPassword.getText().toString().trim();
    }
}
