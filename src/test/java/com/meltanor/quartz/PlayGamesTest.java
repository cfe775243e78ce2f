/*
 * Tests GameActivity's Play Games handling. Submitted scores and achievements are read back from
 * the PlayGames shared preferences, keyed by the leaderboard and achievement string resources.
 * Unsent ones wait in GooglePlay.instance().outbox and its data_outbox file. Sign-in is simulated
 * by calling onActivityResult with request code 9001, and the leaderboards and achievements
 * screens are checked through the action and request code of the next activity started for a
 * result.
 */
package com.meltanor.quartz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.games.GamesActivityResultCodes;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** Scores and achievements, the leaderboard and achievements screens. */
public class PlayGamesTest extends GameTestBase {
    SharedPreferences playGames() {
        return activity.getSharedPreferences("PlayGames", Context.MODE_PRIVATE);
    }

    void signInResult(int resultCode, Intent data) {
        // 9001 is the request code the sign-in screen is started with, as nextScreen shows in the
        // tests below.
        activity.onActivityResult(9001, resultCode, data);
        idle();
    }

    void signIn() {
        // A result carrying an account extra counts as a successful sign-in.
        signInResult(Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", "player"));
    }

    /** The screen started for a result, as action and request code. */
    String nextScreen() {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        return started.intent.getAction() + " " + started.requestCode;
    }

    @Test
    public void signedOutAccomplishmentsWaitInOutboxAcrossRestarts() {
        start();
        view.onAddScores(1200);
        view.onAddAchievement(2);
        // A full teardown and a new activity: the outbox must be read back from its file, with
        // only the reported achievement index set.
        controller.pause().stop().destroy();
        start();
        assertEquals(1200, GooglePlay.instance().outbox.score);
        assertTrue(GooglePlay.instance().outbox.achievements[2]);
        assertFalse(GooglePlay.instance().outbox.achievements[0]);
    }

    @Test
    public void signInResultPushesOutboxAndCancelKeepsIt() {
        start();
        view.onAddScores(500);
        view.onAddAchievement(0);
        // A cancelled sign-in leaves the player signed out and keeps the outbox file.
        signInResult(Activity.RESULT_CANCELED, null);
        assertNull(GoogleSignIn.getLastSignedInAccount(activity));
        assertTrue(activity.getFileStreamPath("data_outbox").exists());
        // On success the waiting score and achievement 0 are pushed, and the outbox file is
        // deleted.
        signIn();
        assertTrue(playGames().getBoolean(activity.getString(R.string.achievement_pathfinder_of_the_pyramids), false));
        assertEquals(500, playGames().getLong(activity.getString(R.string.leaderboard_high_score), 0));
        assertFalse(activity.getFileStreamPath("data_outbox").exists());
    }

    @Test
    public void silentSignInOnResumeConnects() {
        start();
        signIn();
        controller.pause().stop().destroy();
        // The new activity signs in silently from the earlier sign-in, so a new score is pushed at
        // once and nothing goes into the outbox.
        start();
        assertNotNull(GoogleSignIn.getLastSignedInAccount(activity));
        view.onAddScores(300);
        assertEquals(300, playGames().getLong(activity.getString(R.string.leaderboard_high_score), 0));
        assertFalse(activity.getFileStreamPath("data_outbox").exists());
    }

    @Test
    public void accomplishmentsAndScreensBeforeSilentSignInAnswersWaitForIt() {
        start();
        signIn();
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(GameActivity.class).create().start(); // silent sign-in asks on resume
        activity = controller.get();
        view = activity.findViewById(R.id.mainview);
        // Before resume the silent sign-in has not answered: the score waits, and the achievements
        // click opens the sign-in screen first.
        view.onAddScores(700);
        view.onClick(1);
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN 9001", nextScreen());
        // Once resume lets the silent sign-in answer, the waiting score is pushed and the
        // achievements screen opens as well.
        controller.resume();
        idle();
        assertEquals(700, playGames().getLong(activity.getString(R.string.leaderboard_high_score), 0));
        assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS 5002", nextScreen());
    }

    @Test
    public void screensAskForSignInFirstThenOpen() {
        start();
        // Click 0 asks for the leaderboards and click 1 for the achievements, as the screens they
        // open show.
        view.onClick(0);
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN 9001", nextScreen());
        signIn();
        // After sign-in, the leaderboards screen that was asked for opens without another click.
        assertEquals("com.google.android.gms.games.VIEW_LEADERBOARDS 5001", nextScreen());
        view.onClick(1);
        idle();
        assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS 5002", nextScreen());
    }

    @Test
    public void leaderboardAnsweringReconnectRequiredSignsOut() {
        start();
        signIn();
        view.onClick(0);
        idle();
        assertEquals("com.google.android.gms.games.VIEW_LEADERBOARDS 5001", nextScreen());
        // RESULT_RECONNECT_REQUIRED from the leaderboards screen signs the player out.
        activity.onActivityResult(5001, GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED, null);
        idle();
        assertNull(GoogleSignIn.getLastSignedInAccount(activity));
    }
}
