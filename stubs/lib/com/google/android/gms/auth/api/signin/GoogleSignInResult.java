// Stand-in for play-services-auth (Google sign-in): the sign-in screen's answer.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInResult {
    /** The account of the last successful sign-in, which GoogleSignIn.getLastSignedInAccount answers. */
    static volatile GoogleSignInAccount lastSignedIn;

    private final GoogleSignInAccount account;

    /** A result with an account signs that account in; one without signs nobody in. */
    public GoogleSignInResult(GoogleSignInAccount account) {
        this.account = account;
        if (account != null) lastSignedIn = account;
    }

    public boolean isSuccess() {
        return account != null;
    }

    public GoogleSignInAccount getSignInAccount() {
        return account;
    }
}
