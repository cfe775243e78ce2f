/*
 * Stand-in for Google Play services' sign-in (the service is not rebuilt). There is no account
 * until a sign-in screen result carries one: the string extra "googleSignInAccount", the account's
 * name. Silent sign-in fails while there is none. The account is kept in the app's preferences
 * "GoogleSignIn" until signOut.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    static Context app;

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        app = activity.getApplicationContext();
        return new GoogleSignInClient(app);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        String name = prefs(context).getString("account", null);
        return name == null ? null : new GoogleSignInAccount(name);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String name = data == null ? null : data.getStringExtra("googleSignInAccount");
        if (name == null) return Tasks.forException(new ApiException(new Status(CommonStatusCodes.CANCELED)));
        prefs(app).edit().putString("account", name).commit();
        return Tasks.forResult(new GoogleSignInAccount(name));
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("GoogleSignIn", Context.MODE_PRIVATE);
    }
}
