/*
 * Robolectric tests that drive GameSurfaceView through GameTestBase and read what the engine saw
 * from the static fields and input list of ShadowGameSurfaceView. A loop test starts the activity,
 * hands the view a surface with size, which starts the game loop, and waits for the loop thread
 * with until. Tests that size a surface end with surfaceDestroyed, so the loop is released before
 * the next test.
 */
package com.meltanor.quartz;

import static libgame.ShadowGameSurfaceView.input;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;

import libgame.ShadowGameSurfaceView;

import org.junit.Test;

/** Frames, input, progress files, engine-asked actions. */
public class GameLoopTest extends GameTestBase {
    /**
     * Waits for at least three frames more than when called, which shows that the loop thread
     * keeps drawing.
     */
    void framesAdvance() throws Exception {
        final int frames = ShadowGameSurfaceView.frames;
        until(() -> ShadowGameSurfaceView.frames > frames + 2);
    }

    @Test
    public void loopDrawsPausesResumesAndReleases() throws Exception {
        start();
        size(1080, 1920);
        assertEquals(1080, ShadowGameSurfaceView.width);
        assertEquals(1920, ShadowGameSurfaceView.height);
        framesAdvance();
        controller.pause();
        int frames = ShadowGameSurfaceView.frames;
        // While paused, the frame count must not move for 50 ms, and the shadow must report that
        // the loop is not running.
        Thread.sleep(50);
        assertEquals(frames, ShadowGameSurfaceView.frames);
        assertFalse(ShadowGameSurfaceView.running);
        controller.resume();
        assertTrue(ShadowGameSurfaceView.running);
        framesAdvance();
        // Destroying the surface must release the engine.
        view.surfaceDestroyed(view.getHolder());
        assertTrue(ShadowGameSurfaceView.released);
    }

    @Test
    public void sizingRules() {
        start();
        float density = activity.getResources().getDisplayMetrics().density;
        // A 1440-wide surface is scaled to 1080 wide: a factor of 0.75 gives 1080x1920 and the
        // density times 0.75.
        size(1440, 2560);
        assertEquals("1080x1920 " + density * 0.75f, ShadowGameSurfaceView.width + "x" + ShadowGameSurfaceView.height + " " + ShadowGameSurfaceView.density);
        // Landscape 1920x1080 is drawn as a 1080 square centred across: offset (1920 - 1080) / 2 =
        // 420.
        size(1920, 1080);
        assertEquals("1080x1080 420", ShadowGameSurfaceView.width + "x" + ShadowGameSurfaceView.height + " " + view.offsetX);
        // a surface no wider than 1080 after a wider one is drawn at full scale again
        size(1080, 1920);
        assertEquals(density, ShadowGameSurfaceView.density, 0);
        view.surfaceDestroyed(view.getHolder());
    }

    static MotionEvent touch(int action, float x, float y, int... ids) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[ids.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ids.length];
        for (int i = 0; i < ids.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = ids[i];
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = x;
            coords[i].y = y;
        }
        // Zero times, meta, device, source and flags, with unit precision; only the action,
        // pointer ids and position matter here.
        return MotionEvent.obtain(0, 0, action, ids.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void touchesReachEngineInBitmapPixelsAndBackIsKey4() throws Exception {
        start();
        size(2560, 1440); // a centred 1440 square at offset 560, scaled by 0.75
        // Worked: x 960 minus offset 560 is 400, times 0.75 is 300; y 200 times 0.75 is 150, as
        // the first input line shows.
        assertTrue(view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 560 + 400, 200, 0)));
        // The back button reaches the engine as a key event, queued after the touch.
        activity.onBackPressed();
        until(() -> input.size() == 2);
        assertEquals("touch 1 0 0 300.0 150.0", input.get(0));
        assertEquals("key 0 4", input.get(1));
        view.surfaceDestroyed(view.getHolder());
    }

    @Test
    public void onlySinglePointerDownUpMoveWithLowIdsReachEngine() throws Exception {
        start();
        size(1080, 1920);
        // Rejected: a two-pointer move, a cancel and a down with pointer id 2; the up with id 1
        // and the single move with id 0 get through.
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 1, 1, 0, 1));
        view.onTouchEvent(touch(MotionEvent.ACTION_CANCEL, 2, 2, 0));
        view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 3, 3, 2));
        view.onTouchEvent(touch(MotionEvent.ACTION_UP, 4, 4, 1));
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 5, 5, 0));
        // Waits for the two accepted events, then lets more frames pass, so an event queued by
        // mistake would also show before the comparison.
        until(() -> input.size() == 2);
        framesAdvance();
        assertEquals("[touch 1 1 1 4.0 4.0, touch 1 0 2 5.0 5.0]", input.toString());
        view.surfaceDestroyed(view.getHolder());
    }

    @Test
    public void settingsSaveReplaceLoadAndPushAccomplishments() {
        start();
        // No saved file yet gives null.
        assertNull(view.loadSettings("progress"));
        view.saveSettings("progress", new byte[] {1, 2, 3, 4}, false);
        GooglePlay.instance().outbox.score = 7; // signed out: the push keeps it in the outbox file
        // The second save replaces the first entirely and writes the outbox to data_outbox; no
        // progress_temp file is left behind.
        view.saveSettings("progress", new byte[] {5, 6}, false);
        assertArrayEquals(new byte[] {5, 6}, view.loadSettings("progress"));
        assertTrue(activity.getFileStreamPath("data_outbox").exists());
        assertFalse(activity.getFileStreamPath("progress_temp").exists());
    }

    @Test
    public void engineAskedActions() {
        start();
        // An engine request to open a URL starts a VIEW intent for it.
        view.openURL("https://example.org/quartz");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.org/quartz", started.getDataString());
        // onExit finishes the activity.
        view.onExit();
        assertTrue(activity.isFinishing());
    }
}
