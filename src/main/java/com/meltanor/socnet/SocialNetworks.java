/*
 * Holds the app's single list of networks, with Facebook as its only entry, forwards the activity
 * lifecycle calls to each, and shows a chooser dialog that sends a publish to the tapped network.
 * onCreate must run before Publish, since the dialog is built on the stored activity. The same
 * callbacks object is handed to every network and is also used for failures found here.
 */
package com.meltanor.socnet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.meltanor.quartz.R;

import java.util.ArrayList;

public class SocialNetworks {
	private static SocialNetworks mSocialNetworks = null;

	private ArrayList<SocialNetwork> networks = new ArrayList<SocialNetwork>();
	private Activity activity = null;
	private OnPublishCallbacks callbacks = null;

	/**
	 * Position in this list is the index the chooser uses, so Facebook is network 0.
	 */
	private SocialNetworks(){
		// add facebook
		networks.add(new Facebook());
	}

	public static SocialNetworks instance(){
        if(mSocialNetworks == null){
        	mSocialNetworks = new SocialNetworks();
        }
        return mSocialNetworks;
    }

	public void onCreate(Activity activity, Bundle savedInstanceState, OnPublishCallbacks callbacks) {
		this.activity = activity;
		this.callbacks = callbacks;
		for(int i=0; i<networks.size(); i++)
			networks.get(i).onCreate(activity, savedInstanceState, this.callbacks);
	}

	/**
	 * All networks write into one bundle, so their keys must not clash.
	 */
	public void onSaveInstanceState(Bundle outState) {
		for(int i=0; i<networks.size(); i++)
			networks.get(i).onSaveInstanceState(outState);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result goes to every network, and each one decides which results it handles.
		for(int i=0; i<networks.size(); i++)
			networks.get(i).onActivityResult(requestCode, resultCode, data);
	}

	public void onDestroy() {
		for(int i=0; i<networks.size(); i++)
			networks.get(i).onDestroy();
	}

	public void Publish(String title, String text, String url) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		LayoutInflater inflater = LayoutInflater.from(activity.getApplicationContext());
		View inflatedView = inflater.inflate(R.layout.socnet, null);
        builder.setView(inflatedView);
        builder.setTitle(R.string.share_to);
        final AlertDialog dialog = builder.create();
        
        View.OnClickListener buttonsListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chooser closes before publishing; a view with no known id leaves the index
                // at -1 and reports failure.
                dialog.dismiss();
                int network_index = -1;
                switch(v.getId()){
                	case R.id.facebook:
                		network_index = 0;
                	break;
                }
                if(network_index < 0){
                	if(callbacks != null)
                		callbacks.onFail();
                }else{
                	// call network; a network that cannot publish reports failure
                	if(!networks.get(network_index).Publish(title, text, url) && callbacks != null)
                		callbacks.onFail();
                }
            }
        };

        inflatedView.findViewById(R.id.facebook).setOnClickListener(buttonsListener);
        
        dialog.show();
	}
}
