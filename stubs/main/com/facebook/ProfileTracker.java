/*
 * Stand-in for the Facebook SDK's profile tracker: with no profile there is no change to report.
 */
package com.facebook;

public abstract class ProfileTracker {
    protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

    public void stopTracking() {
    }
}
