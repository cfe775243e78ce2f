/*
 * Lifecycle calls an activity forwards to a network, plus Publish, whose false return
 * SocialNetworks reports as failure.
 */
package com.meltanor.socnet;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public interface SocialNetwork {
	public void onCreate(Activity activity, Bundle savedInstanceState, OnPublishCallbacks callbacks);
	
	public void onSaveInstanceState(Bundle outState);
	
	public void onActivityResult(int requestCode, int resultCode, Intent data);

	public void onDestroy();
	
	public boolean Publish(String title, String text, String url);
}
