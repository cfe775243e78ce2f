/*
 * Checks that starting the activity leaves it resumed with the engine running, hands the engine
 * the app's APK path and the default locale's language, and lays out a game view and an AdView.
 */
package com.meltanor.quartz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.ads.AdView;

import libgame.ShadowGameSurfaceView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

public class StartTest extends GameTestBase {
    @Test
    public void startsResumedWithEngineAndLayout() {
        start();
        assertTrue(activity.isResumed() && ShadowGameSurfaceView.running);
        assertEquals(RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir, ShadowGameSurfaceView.apkPath);
        assertEquals(Locale.getDefault().getLanguage(), ShadowGameSurfaceView.language);
        assertTrue(view != null && activity.findViewById(R.id.adView) instanceof AdView);
    }
}
