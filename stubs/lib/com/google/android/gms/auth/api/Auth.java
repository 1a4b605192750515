// Stand-in for play-services-auth (Google sign-in, a sign-in service): com.google.android.gms.auth.api.Auth.
// Its sign-in API's client connects in-process as the Fitness stand-in's does; the sign-in screen is the
// Play services app's, answered by its activity result.
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.fitness.Fitness;

public final class Auth {
    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<>("Auth.GOOGLE_SIGN_IN_API",
            new Fitness.FitClientBuilder<GoogleSignInOptions>(), new Api.ClientKey<Fitness.FitClient>());

    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi() {
        /** The Play services app's sign-in screen. */
        @Override
        public Intent getSignInIntent(GoogleApiClient client) {
            return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN").setPackage("com.google.android.gms");
        }

        /** The screen's answer: the account it hands back, or none when it hands back nothing. */
        @Override
        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            return new GoogleSignInResult(data == null ? null : (GoogleSignInAccount) data.getParcelableExtra("googleSignInAccount"));
        }
    };

    private Auth() {
    }
}
