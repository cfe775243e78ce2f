/*
 * Stand-in for Google Play services' sign-in client (the service is not rebuilt); see GoogleSignIn.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    private final Context context;

    GoogleSignInClient(Context context) {
        this.context = context;
    }

    public Intent getSignInIntent() {
        // Unlike Play services, whose sign-in intent carries the client's options, this bare
        // action intent carries none.
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        return account != null ? Tasks.forResult(account)
                : Tasks.<GoogleSignInAccount>forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
    }

    public Task<Void> signOut() {
        GoogleSignIn.prefs(context).edit().remove("account").commit();
        return Tasks.forResult(null);
    }
}
