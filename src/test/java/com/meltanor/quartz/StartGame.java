package com.meltanor.quartz;

import libgame.ShadowGameSurfaceView;

import org.junit.Test;

/**
 * The start: does Android's part and no more, then prints what the engine stand-in was handed.
 * Left out of the test run; start it with: mvn -B test -Dtest=StartGame
 */
public class StartGame extends GameTestBase {
    @Test
    public void run() throws Exception {
        installStore();
        start();
        System.out.println("engine init: apk " + ShadowGameSurfaceView.apkPath + ", language " + ShadowGameSurfaceView.language);
        size(1080, 1920);
        Thread.sleep(300);
        controller.pause();
        int frames = ShadowGameSurfaceView.frames;
        System.out.println("engine reshape: " + ShadowGameSurfaceView.width + "x" + ShadowGameSurfaceView.height
                + ", density " + ShadowGameSurfaceView.density + "; frames drawn: " + frames
                + "; after pause running: " + ShadowGameSurfaceView.running);
        controller.resume();
        Thread.sleep(200);
        System.out.println("after resume running: " + ShadowGameSurfaceView.running + "; frames drawn: " + ShadowGameSurfaceView.frames);
        until(() -> !view.getProductList().isEmpty());
        System.out.print("product list:\n" + view.getProductList());
        controller.pause().stop().destroy();
    }
}
