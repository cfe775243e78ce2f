/*
 * Stand-in for Play Games' leaderboards (the service is not rebuilt); see Games.
 */
package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class LeaderboardsClient {
    private final SharedPreferences games;

    LeaderboardsClient(Context context) {
        games = context.getSharedPreferences("PlayGames", Context.MODE_PRIVATE);
    }

    /**
     * Keeps only a higher local best, starting from 0; Play Games submits every score online.
     */
    public void submitScore(String leaderboardId, long score) {
        if (score > games.getLong(leaderboardId, 0)) games.edit().putLong(leaderboardId, score).commit();
    }

    public Task<Intent> getAllLeaderboardsIntent() {
        return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS"));
    }
}
