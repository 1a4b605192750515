// Stand-in for play-services-auth (Google sign-in): com.google.android.gms.auth.api.signin.GoogleSignIn.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.auth.api.Auth;

public final class GoogleSignIn {
    private GoogleSignIn() {
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return GoogleSignInResult.lastSignedIn;
    }

    /** Opens the sign-in screen for the extension's scopes; its answer comes back to the activity under requestCode. */
    public static void requestPermissions(Activity activity, int requestCode, GoogleSignInAccount account,
                                          GoogleSignInOptionsExtension extension) {
        activity.startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(null), requestCode);
    }
}
