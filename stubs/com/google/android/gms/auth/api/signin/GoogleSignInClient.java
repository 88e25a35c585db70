// Stand-in for Google sign-in's GoogleSignInClient (play-services-auth): its sign-in intent opens
// nothing here; a test signs an account in with GoogleSignIn.signInAs.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInClient {
    GoogleSignInClient() {
    }

    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.api.signin.SIGN_IN");
    }
}
