/*
 * Stand-in for the Facebook SDK's access token (login needs Facebook's servers and app). There is
 * none until a login result; such a token grants no permissions.
 */
package com.facebook;

import java.util.Collections;
import java.util.Set;

public class AccessToken {
    static AccessToken current;

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        current = token;
    }

    public Set<String> getPermissions() {
        return Collections.emptySet();
    }
}
