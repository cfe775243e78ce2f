/*
 * Stand-in for the Facebook SDK's share dialog: it starts Facebook's share screen for a result
 * (request code 64207, the link content in extras "title", "description" and "url"). That screen's
 * result ok is success, anything else cancel.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {
    public enum Mode { AUTOMATIC, NATIVE, WEB, FEED }

    static final int REQUEST_CODE = 64207;
    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public static boolean canShow(Class<?> contentType) {
        return contentType == ShareLinkContent.class;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Sharer.Result> callback) {
        callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.Callback() {
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK)
                    callback.onSuccess(new Sharer.Result());
                else
                    callback.onCancel();
            }
        });
    }

    public void show(ShareLinkContent content, Mode mode) {
        activity.startActivityForResult(new Intent("com.facebook.share.SHARE").putExtra("title", content.title)
                .putExtra("description", content.description).putExtra("url", content.url.toString()), REQUEST_CODE);
    }
}
