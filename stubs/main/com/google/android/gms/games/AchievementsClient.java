/*
 * Stand-in for Play Games' achievements (the service is not rebuilt); see Games.
 */
package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class AchievementsClient {
    private final SharedPreferences games;

    AchievementsClient(Context context) {
        games = context.getSharedPreferences("PlayGames", Context.MODE_PRIVATE);
    }

    /**
     * Saves only a local flag; Play Games reports the unlock online.
     */
    public void unlock(String id) {
        games.edit().putBoolean(id, true).commit();
    }

    public Task<Intent> getAchievementsIntent() {
        return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS"));
    }
}
