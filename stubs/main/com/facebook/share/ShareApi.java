/*
 * Stand-in for the Facebook SDK's direct share: posting needs Facebook's servers, which cannot be
 * reached, so every share ends in an error.
 */
package com.facebook.share;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.ShareLinkContent;

public final class ShareApi {
    public static void share(ShareLinkContent content, FacebookCallback<Sharer.Result> callback) {
        callback.onError(new FacebookException("Facebook's servers cannot be reached"));
    }
}
