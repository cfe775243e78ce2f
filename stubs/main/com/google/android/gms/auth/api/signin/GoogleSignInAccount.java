/*
 * Stand-in for Google Play services' signed-in account (the service is not rebuilt): a name.
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    final String name;

    GoogleSignInAccount(String name) {
        this.name = name;
    }
}
