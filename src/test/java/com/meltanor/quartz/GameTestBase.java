/*
 * Shared Robolectric setup. Before each test the engine shadow's static state is reset. start
 * builds GameActivity through create, start, resume and visible, finds the main view and runs
 * pending main-looper work. installStore registers a Store as the service for the store's billing
 * bind intent, the intent IabHelper.startSetup binds. Work from background game threads is awaited
 * with until, which keeps draining the main looper.
 */
package com.meltanor.quartz;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.Store;

import libgame.ShadowGameSurfaceView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

/** Builds GameActivity as Android would, with or without the store stand-in installed. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
    /**
     * Five catalogue entries, each a SKU, title and price joined by |, given to the Store that
     * installStore with no argument builds.
     */
    static final String[] CATALOGUE = {
            "hints_1_1|20 Hints (Quartz)|$0.99", "hints_2|50 Hints (Quartz)|$1.99",
            "hints_3|100 Hints (Quartz)|$2.99", "hints_4|Unlimited Hints (Quartz)|$4.99",
            "rid_of_ads|No Ads (Quartz)|US$ 1.49"};

    Store store;
    ActivityController<GameActivity> controller;
    GameActivity activity;
    GameSurfaceView view;

    @Before
    public void resetEngine() {
        // The shadow's state is static, so without this reset counts and input from an earlier
        // test would carry over.
        ShadowGameSurfaceView.reset();
    }

    static Store installStore() {
        return installStore(new Store(RuntimeEnvironment.getApplication(), CATALOGUE));
    }

    static Store installStore(Store store) {
        // A bind with exactly this action and package now connects, and Robolectric hands the
        // given Store to the ServiceConnection as its binder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "Store"), store);
        return store;
    }

    GameActivity start() {
        return start(null);
    }

    GameActivity start(Bundle savedState) {
        controller = Robolectric.buildActivity(GameActivity.class).create(savedState).start().resume().visible();
        activity = controller.get();
        view = activity.findViewById(R.id.mainview);
        // Runs the work posted during creation, so each test starts from a settled activity.
        idle();
        return activity;
    }

    /** Hands the view a surface of w x h, which starts the game loop. */
    void size(int w, int h) {
        view.surfaceChanged(view.getHolder(), PixelFormat.RGB_565, w, h);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the UI thread until what the game's other threads hand it makes condition true. */
    static void until(Callable<Boolean> condition) throws Exception {
        // Polls every 5 ms for up to 5 seconds, draining the main looper each time so results
        // posted by other threads can run.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            idle();
            if (condition.call()) return;
        }
        // One last check after the deadline fails with "timed out" unless the condition has become
        // true.
        assertTrue("timed out", condition.call());
    }
}
