/*
 * Publishes a link post with a title, description and URL to Facebook for a hosting activity,
 * preferring the SDK share dialog and falling back to a direct share when a profile and the
 * "publish_actions" permission exist. Publish stores the content, calls init if needed, marks a
 * publish as pending and runs handlePending, which clears the mark and posts; if neither share
 * route works, postStatusUpdate sets the mark again. A later login success or profile change
 * retries the waiting post, and the mark and content survive activity recreation through the
 * saved-instance bundle. The activity must forward onCreate, onSaveInstanceState, onActivityResult
 * and onDestroy.
 */
package com.meltanor.socnet;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

/**
 * Wraps Facebook login and link sharing; SDK objects are created lazily by init() on first publish
 * or on restore with a pending publish, and again for each later activity.
 */
public class Facebook implements SocialNetwork{

	private ShareDialog shareDialog;
	private Activity activity = null;
	private OnPublishCallbacks callbacks = null;
	private CallbackManager callbackManager;
	
	/**
	 * Content of the latest Publish call, held so that a deferred or restored post still has it.
	 */
	private String title;
	private String text;
	private String url;

	/**
	 * Guards callbackManager, shareDialog and profileTracker, which stay null until init runs.
	 */
	private boolean initialized = false;
	
	private enum PendingAction {
	    NONE,
	    PUBLISH
	}
	private final String PENDING_ACTION_BUNDLE_KEY =
		        "com.meltanor.utils.facebook:PendingAction";
	private final String CONTENT_BUNDLE_KEY =
		        "com.meltanor.utils.facebook:Content";
	/**
	 * PUBLISH means a post is waiting for a usable share route; handlePending consumes it.
	 */
	private PendingAction pendingAction = PendingAction.NONE;
	private ProfileTracker profileTracker;
	private boolean canPresentShareDialog = false;

	/**
	 * Shared by the dialog and the direct ShareApi path; cancel and error both report failure, and
	 * callbacks may be null.
	 */
	private FacebookCallback<Sharer.Result> shareCallback = new FacebookCallback<Sharer.Result>() {
	    @Override
	    public void onCancel() {
	        if(callbacks != null)
	        	callbacks.onFail();
	    }

	    @Override
	    public void onError(FacebookException error) {
	        Log.d("Facebook publish", String.format("Error: %s", error.toString()));
	        if(callbacks != null)
	        	callbacks.onFail();
	    }

	    @Override
	    public void onSuccess(Sharer.Result result) {
	        Log.d("Facebook publish", "Success!");
	        if(callbacks != null)
	        	callbacks.onSuccess();
	    }
	};

	@Override
	public void onCreate(Activity activity, Bundle savedInstanceState, OnPublishCallbacks c){
		this.activity = activity;
		callbacks = c;
		// The dialog and profile tracker of an earlier activity are bound to it, so they are made again.
		if(initialized)
			init();
		if (savedInstanceState != null) {
			String name = savedInstanceState.getString(PENDING_ACTION_BUNDLE_KEY);
			pendingAction = PendingAction.valueOf(name);
			String[] content = savedInstanceState.getStringArray(CONTENT_BUNDLE_KEY);
			title = content[0];
			text = content[1];
			url = content[2];
			// следовательно, нажали поделиться и нужно продолжить
			if(pendingAction != PendingAction.NONE){
				if(!initialized)
					init();
				handlePending();
			}
        }
	}

	public void onSaveInstanceState(Bundle outState) {
			outState.putString(PENDING_ACTION_BUNDLE_KEY, pendingAction.name());
			// What a pending publish posts, so a restarted process can still post it.
			outState.putStringArray(CONTENT_BUNDLE_KEY, new String[] {title, text, url});
    }

	private void init(){
		initialized = true;
		
		// The SDK is set up before the callback manager, login callback and dialog below are
		// created.
		FacebookSdk.sdkInitialize(activity.getApplicationContext());
    	callbackManager = CallbackManager.Factory.create();
    	
    	// On login success a waiting publish is retried; a cancel or an authorization error drops
    	// it, while other errors leave it pending.
    	LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        handlePending();
                    	
                    }

                    @Override
                    public void onCancel() {
                    	pendingAction = PendingAction.NONE;
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        if (exception instanceof FacebookAuthorizationException) {
                            pendingAction = PendingAction.NONE;
                        }
                    }
                });

        shareDialog = new ShareDialog(activity);
        shareDialog.registerCallback(callbackManager, shareCallback);
        
        // Retries a waiting publish whenever the current profile changes.
        profileTracker = new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
                handlePending();
            }
        };

        // Computed once per init, so Publish calls init before testing it.
        canPresentShareDialog = ShareDialog.canShow(ShareLinkContent.class);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// callbackManager is null before init; otherwise it routes login and share dialog results
		// to the callbacks registered in init.
		if(!initialized)
			return;

		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDestroy(){
		if(!initialized)
			return;

		// Stops profile changes from reaching handlePending for this activity.
		profileTracker.stopTracking();
	}
	
	private boolean hasPublishPermission() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // False when no access token exists.
        return accessToken != null && accessToken.getPermissions().contains("publish_actions");
    }
	
	@Override
	public boolean Publish(String t, String txt, String u) {
		title = t;
		text = txt;
    	url = u;
    	
        if(!initialized)
			init();

		// Facebook should be available
		if (AccessToken.getCurrentAccessToken() != null || canPresentShareDialog) {
			pendingAction = PendingAction.PUBLISH;
			handlePending();
			// Also true when only a token exists and the post stays pending for lack of a route;
			// the outcome then comes later, if at all.
			return true;
		}else{
			return false;
		}
	}

	private void handlePending(){
		// The mark is cleared before posting so postStatusUpdate can set it again when it cannot
		// post; e.g. with no dialog and no publish permission it stays PUBLISH for the next login
		// or profile change.
		PendingAction previouslyPendingAction = pendingAction;
		pendingAction = PendingAction.NONE;

        if (previouslyPendingAction == PendingAction.PUBLISH) {
            postStatusUpdate();
        }
	}
	
	private void postStatusUpdate() {
		Profile profile = Profile.getCurrentProfile();
        ShareLinkContent content = new ShareLinkContent.Builder()
        	.setContentTitle(title)
        	.setContentDescription(text)
            .setContentUrl(Uri.parse(url))
            .build();
        // The dialog is chosen even when a direct share would work; its result reaches
        // shareCallback through callbackManager.
        if (canPresentShareDialog) {
            shareDialog.show(content, ShareDialog.Mode.FEED);
        } else if (profile != null && hasPublishPermission()) {
            ShareApi.share(content, shareCallback);
        } else {
            pendingAction = PendingAction.PUBLISH;
        }
	}
}
