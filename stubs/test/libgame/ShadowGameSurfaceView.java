/*
 * Stand-in for the native engine libGame ("Game"), which is not rebuilt: a Robolectric shadow that
 * takes the place of GameSurfaceView's native methods (robolectric.properties names it). It keeps
 * what the engine was handed and draws each frame as one plain colour. It never calls into Java by
 * itself; whoever plays the engine makes its calls into GameSurfaceView.
 */
package libgame;

import android.graphics.Bitmap;

import com.meltanor.quartz.GameSurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Implements(GameSurfaceView.class)
public class ShadowGameSurfaceView extends ShadowSurfaceView {
    public static volatile String apkPath, language;
    public static volatile int width, height, frames, hints, shareRewards;
    public static volatile float density;
    public static volatile boolean running, released;
    /** Touches ("touch type id action x y") and keys ("key type code") in the order they came. */
    public static final List<String> input = Collections.synchronizedList(new ArrayList<String>());

    public static void reset() {
        apkPath = language = null;
        width = height = frames = hints = shareRewards = 0;
        density = 0;
        running = released = false;
        input.clear();
    }

    @Implementation
    protected void init(String apkPath, String language) {
        ShadowGameSurfaceView.apkPath = apkPath;
        ShadowGameSurfaceView.language = language;
        running = true;
        released = false;
    }

    @Implementation
    protected void reshape(int w, int h, float density) {
        width = w;
        height = h;
        ShadowGameSurfaceView.density = density;
        released = false;
    }

    @Implementation
    protected void draw(Bitmap bitmap) {
        bitmap.eraseColor(running ? 0xFF2E7D32 : 0xFF424242);
        frames++;
    }

    @Implementation
    protected void pause() {
        running = false;
    }

    @Implementation
    protected void resume() {
        running = true;
    }

    @Implementation
    protected void release() {
        released = true;
    }

    @Implementation
    protected void onTouch(int type, int id, int action, float x, float y) {
        input.add("touch " + type + " " + id + " " + action + " " + x + " " + y);
    }

    @Implementation
    protected void onKey(int type, int keyCode) {
        input.add("key " + type + " " + keyCode);
    }

    @Implementation
    protected void onPurchasedHints(int n) {
        hints += n;
    }

    @Implementation
    protected void onGetHints2() {
        shareRewards++;
    }
}
