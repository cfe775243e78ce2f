/*
 * Stand-in for the Facebook SDK's profile: profiles come from Facebook's servers, so there is none.
 */
package com.facebook;

public class Profile {
    public static Profile getCurrentProfile() {
        return null;
    }
}
