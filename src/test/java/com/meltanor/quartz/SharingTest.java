/*
 * Tests GameActivity's rating prompt, screenshot sharing and Facebook sharing. promptAt calls
 * onStartLevel on its own thread, as the engine would, and returns whatever dialog is showing once
 * the main looper has run. Facebook shares go through the chooser that queryShare shows. The
 * game's reward is read from ShadowGameSurfaceView.shareRewards, which changes only once a surface
 * runs the game loop.
 */
package com.meltanor.quartz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;

import com.meltanor.socnet.SocialNetworks;

import libgame.ShadowGameSurfaceView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/** The rating prompt, screenshots, social sharing. */
public class SharingTest extends GameTestBase {
    AlertDialog promptAt(final int level) throws Exception {
        // The reset makes a level that shows no dialog return null instead of the previous dialog.
        ShadowAlertDialog.reset();
        // A separate thread, joined before idle, so whatever onStartLevel posts to the main thread
        // is run by idle.
        Thread engine = new Thread(() -> view.onStartLevel(level));
        engine.start();
        engine.join();
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    @Test
    public void ratingPromptOnLevels16To19UntilRatedOrDeclined() throws Exception {
        start();
        assertNull(promptAt(15));
        assertNull(promptAt(20));
        // Levels 15 and 20 show nothing; inside 16 to 19, "later" only closes the dialog, so the
        // next level asks again.
        click(promptAt(16), AlertDialog.BUTTON_NEUTRAL);
        click(promptAt(19), AlertDialog.BUTTON_POSITIVE);
        Intent store = shadowOf(activity).getNextStartedActivity();
        // The rate button opened this package's store page, so level 17 then shows nothing because
        // the flag is set.
        assertEquals(Intent.ACTION_VIEW + " market://details?id=com.meltanor.quartz", store.getAction() + " " + store.getDataString());
        assertNull(promptAt(17));
        // Clearing the apprater preferences brings the prompt back; declining sets the flag again,
        // so the same level no longer asks.
        activity.getSharedPreferences("apprater", 0).edit().clear().commit();
        click(promptAt(18), AlertDialog.BUTTON_NEGATIVE);
        assertNull(promptAt(18));
    }

    @Test
    public void screenshotsGoToPicturesAppFolderAndAreSharedThroughProvider() {
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
        start();
        String path = view.getScreenshotsPath();
        // Asking for the screenshots path requests permission to write external storage.
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Quartz");
        // The path is the Quartz folder under Pictures, with a trailing slash, and the folder is
        // created.
        assertEquals(dir.getAbsolutePath() + "/", path);
        assertTrue(dir.isDirectory());

        view.share(path + "shot.png", "Level 12 solved");
        // Sharing first has the media scanner scan the file, then opens a chooser that wraps an
        // ACTION_SEND.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(path + "shot.png"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND + " image/png", send.getAction() + " " + send.getType());
        // The stream is a content URI from the app's provider under its pictures path, and the
        // read-grant flag lets the receiving app open it.
        assertEquals(Uri.parse("content://com.meltanor.quartz.provider/pictures/Quartz/shot.png"), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("Quartz Walkthrough|Level 12 solved", send.getStringExtra(Intent.EXTRA_SUBJECT) + "|" + send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    /** Taps Facebook in the chooser that queryShare shows; returns Facebook's share screen. */
    ShadowActivity.IntentForResult shareOnFacebook() {
        view.queryShare();
        // Runs the posted work so the chooser dialog exists before its Facebook button is clicked.
        idle();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.facebook).performClick();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void facebookShareRewardsEngineOnlyWhenPosted() throws Exception {
        start();
        String[] quotations = activity.getResources().getStringArray(R.array.quotations);
        ShadowActivity.IntentForResult screen = shareOnFacebook();
        // The Facebook share carries the app name, the first quotation and the store link.
        assertEquals("Quartz|" + quotations[0] + "|https://play.google.com/store/apps/details?id=com.meltanor.quartz",
                screen.intent.getStringExtra("title") + "|" + screen.intent.getStringExtra("description") + "|" + screen.intent.getStringExtra("url"));
        // A cancelled share gives no reward.
        activity.onActivityResult(screen.requestCode, Activity.RESULT_CANCELED, null);
        assertEquals(0, ShadowGameSurfaceView.shareRewards);
        screen = shareOnFacebook();
        // Each share takes the next quotation.
        assertEquals(quotations[1], screen.intent.getStringExtra("description"));
        activity.onActivityResult(screen.requestCode, Activity.RESULT_OK, new Intent());
        assertEquals(0, ShadowGameSurfaceView.shareRewards); // the reward waits for the game loop
        // Sizing the surface starts the loop, which passes the waiting reward to the engine
        // exactly once.
        size(1080, 1920);
        until(() -> ShadowGameSurfaceView.shareRewards == 1);
        controller.pause().stop().destroy();
    }

    @Test
    public void quotationsWrapAroundAndPendingShareSurvivesRecreation() throws Exception {
        start();
        String[] quotations = activity.getResources().getStringArray(R.array.quotations);
        // Call n returns quotations[n % length], so the call after the last one wraps around to
        // the first.
        for (int i = 0; i <= quotations.length; i++)
            assertEquals(quotations[i % quotations.length], QuotePad.getQuotation(activity));
        // The quotation of this share is what the restored activity must resend.
        String shared = shareOnFacebook().intent.getStringExtra("description");
        Bundle state = new Bundle();
        controller.saveInstanceState(state).pause().stop().destroy();
        state.putString("com.meltanor.utils.facebook:PendingAction", "PUBLISH"); // a share still waiting
        ReflectionHelpers.setStaticField(SocialNetworks.class, "mSocialNetworks", null); // and the process was killed
        // Restoring with the PUBLISH action pending reopens Facebook's share screen with the same
        // description, without another tap.
        start(state);
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.facebook.share.SHARE " + shared, screen.intent.getAction() + " " + screen.intent.getStringExtra("description"));
        // An OK result, even with no data, is rewarded once the loop runs.
        activity.onActivityResult(screen.requestCode, Activity.RESULT_OK, null);
        size(1080, 1920);
        until(() -> ShadowGameSurfaceView.shareRewards == 1);
        controller.pause().stop().destroy();
        start(); // a later activity of the same process shares from itself
        shareOnFacebook();
        // The SocialNetworks instance is reached through reflection; its first network is the
        // Facebook one.
        Object facebook = ReflectionHelpers.<List<?>>getField(SocialNetworks.instance(), "networks").get(0);
        // The share dialog must hold the current activity, not the one that was restored earlier.
        assertSame(activity, ReflectionHelpers.getField(ReflectionHelpers.getField(facebook, "shareDialog"), "activity"));
        controller.pause().stop().destroy();
    }
}
