// Stand-in for Google sign-in's GoogleSignInAccount (play-services-auth): the account that
// GoogleSignIn.signInAs signed in.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String email;

    GoogleSignInAccount(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }
}
