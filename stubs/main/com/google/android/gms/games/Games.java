/*
 * Stand-in for Play Games (the service is not rebuilt). Its clients keep what was unlocked and
 * each leaderboard's best score in the app's preferences "PlayGames", under the ids.
 */
package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public final class Games {
    public static AchievementsClient getAchievementsClient(Activity activity, GoogleSignInAccount account) {
        return new AchievementsClient(activity);
    }

    public static LeaderboardsClient getLeaderboardsClient(Activity activity, GoogleSignInAccount account) {
        return new LeaderboardsClient(activity);
    }
}
