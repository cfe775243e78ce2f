/*
 * Tells the caller whether a social network publish succeeded or failed.
 */
package com.meltanor.socnet;

public interface OnPublishCallbacks {
	public void onFail();
	
	public void onSuccess();
}
