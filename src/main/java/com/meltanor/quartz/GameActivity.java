/*
 * Hosts the game: it loads the native library, inflates the layout, and creates the GooglePlay,
 * Ads and Shop singletons that later lifecycle callbacks reach through instance(). Social-network
 * rewards are forwarded to the surface view, which queues them onto its game-loop thread. Activity
 * results go first to GooglePlay, then to Shop, and reach SocialNetworks and the superclass only
 * when neither handler claims them.
 */
package com.meltanor.quartz;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.util.initUI;
import android.util.Log;
import android.widget.Toast;

import com.meltanor.socnet.OnPublishCallbacks;
import com.meltanor.socnet.SocialNetworks;

public class GameActivity extends Activity {
	static final String TAG = "Quartz";

	static {
		// Must load before layout inflation, because the surface view's constructor calls a native
		// init method.
		System.loadLibrary("Game");
	}

	private static final boolean USE_PURCHASE = true;
	private static final boolean USE_CONNECT_GOOGLE_PLAY_ON_START = true;

	private OnPublishCallbacks publishCallbacks = new OnPublishCallbacks(){
		@Override
		public void onSuccess() {
			// The reward reaches native code on the game loop, as purchases do.
			surfaceView.queueEvent(new Runnable() {
				@Override
				public void run() {
					surfaceView.onGetHints2();
				}
			});
		}
		@Override
		public void onFail() {
		}
	};
	
	private GameSurfaceView surfaceView = null;
	boolean debugMode = false;

	@Override
	public void onResume() {
		super.onResume();
		Ads.instance().onResume();
		surfaceView.onResume();
		Shop.instance().onResume();
		GooglePlay.instance().onResume();
	}

	@Override
	public void onPause() {
		// The surface view joins its render thread before the native pause runs.
		surfaceView.onPause();
		Ads.instance().onPause();
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		surfaceView.onBackPressed();
	}
	
	public void onStartLevel(final int idx) {
		
		// Only levels 16 to 19 prompt the rater: idx 16 shows it, idx 20 does not. The call
		// arrives through the surface view, so the prompt is moved to the UI thread.
		if (idx>15 && idx<20) {
			runOnUiThread(new Runnable() {
				Context context;
				// init stores the activity in the anonymous Runnable and returns it, so run() has
				// a context.
				private Runnable init(Context c) {
					context = c;
					return this;
				}		
				public void run() {
					AppRater.app_launched(context);
				}
			}.init(this));
		}
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
	    Toast.makeText(this, "\n更多游戏访问gamesite.example", Toast.LENGTH_LONG).show();
	    Toast.makeText(this, "\n更多游戏访问gamesite.example", Toast.LENGTH_LONG).show();
	    Toast.makeText(this, "\n更多游戏访问gamesite.example", Toast.LENGTH_LONG).show();
	    Toast.makeText(this, "\n更多游戏访问gamesite.example", Toast.LENGTH_LONG).show();
	    Toast.makeText(this, "\n更多游戏访问gamesite.example", Toast.LENGTH_LONG).show();

        new initUI(this);
        
		super.onCreate(savedInstanceState);


		
		new GooglePlay(this);
		
		ApplicationInfo appInfo = null;
		try {
			appInfo = getPackageManager().getApplicationInfo(getClass().getPackage().getName(), 0);
			// Taken from the manifest's debuggable bit and passed to Shop below.
			debugMode = (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			throw new RuntimeException("Unable to get allication info...");
		}
		
		setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.main);

		surfaceView = findViewById(R.id.mainview);
		// Constructed after setContentView so findViewById returns the banner view.
		new Ads(this, findViewById(R.id.adView));
		new Shop(this, debugMode);

		SocialNetworks.instance().onCreate(this, savedInstanceState, publishCallbacks);
	}

	@Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        SocialNetworks.instance().onSaveInstanceState(outState);        
    }
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    	Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // Each handler returns true when it consumed the request code, which ends the chain.
        if (GooglePlay.instance().onActivityResult(requestCode, resultCode, data)) return;
        if (Shop.instance().onActivityResult(requestCode, resultCode, data)) return;
        SocialNetworks.instance().onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
    	Ads.instance().release();
    	Shop.instance().release();
    	SocialNetworks.instance().onDestroy();
    	super.onDestroy();
    }

}
