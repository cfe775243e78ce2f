/*
 * Stand-in for the Google Mobile Ads banner view (the ad service is not rebuilt): once loaded it
 * shows a plain banner, one solid colour. Its fields tell what was done to it.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public boolean loaded, paused, destroyed;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        loaded = true;
        setBackgroundColor(0xFF1565C0);
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public void destroy() {
        destroyed = true;
    }
}
