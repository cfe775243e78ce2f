/*
 * Stand-in for the Facebook SDK's login manager: a login screen's result (request code 64206)
 * ok gives an access token and success, anything else cancel.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

public class LoginManager {
    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(64206, new CallbackManager.Callback() {
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode != Activity.RESULT_OK) {
                    callback.onCancel();
                    return;
                }
                AccessToken.setCurrentAccessToken(new AccessToken());
                callback.onSuccess(new LoginResult());
            }
        });
    }
}
