/*
 * Bridges a native game engine to a SurfaceView. The engine renders into an RGB_565 bitmap, which
 * a background thread copies to the surface through a flip-and-scale matrix. Touch, back-key,
 * purchase and reward events are wrapped as Runnables in a shared queue, which the loop thread
 * drains before each frame, so input reaches native code on that thread. The thread starts once
 * the surface has a size and stops on pause or surface destruction. The remaining public methods
 * serve settings files, Google Play scores, the shop, screenshots and sharing.
 */
package com.meltanor.quartz;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.meltanor.socnet.SocialNetworks;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class GameSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
	
	/**
	 * Guarded by its own monitor: queueEvent appends from any thread and the loop removes from the
	 * head, so events run in order.
	 */
	private ArrayList<Runnable> mEventQueue = new ArrayList<Runnable>();
	private Bitmap mBitmap = null;
	
	static final String LOG_TAG = "QUARTZ";
	
	
	
	private MainThread thread = null;

	private Matrix transform = new Matrix();
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}
	
	/**
	 * Bitmap width cap; wider surfaces render at a lower resolution and are scaled up when drawn.
	 */
	final int maxWidth = 1080;
	
	float scale = 1.0f;
	float density = 0.0f;
	int offsetX = 0;
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		// A repeated size change first stops the thread and releases native state before
		// rebuilding.
		if (mBitmap!=null) surfaceDestroyed(holder);
		// full surface height, used for the vertical flip below
		final int surfaceHeight = h;
		offsetX = 0;
		scale = 1.0f;
		// Landscape surfaces are cropped to a centred square: 1920x1080 gives offsetX 420 and w
		// 1080.
		if(w > h) {
			offsetX = (w-h)/2;
			w = h;
		}
		// Example: 1440x2560 gives scale 0.75, h 1920 and w 1080.
		if(w > maxWidth) {
			scale = (float)maxWidth/(float)w;
			h = h * maxWidth/w;
			w = maxWidth;
		}
		mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
		
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);		
		// Density is scaled with the bitmap so native sizes shrink in step.
		density = displayMetrics.density * scale;
		reshape(w, h, density);
		// preTranslate and preScale prepend, so a bitmap point is first scaled by 1/scale with y
		// negated, then shifted by offsetX and the full surface height; this flips the image
		// vertically into the surface.
		transform.reset();
		transform.preTranslate(offsetX, surfaceHeight);
		transform.preScale(1.0f/scale, -1.0f/scale);
		// Re-registered on every resize; purchase counts then reach native code through the queue.
		Shop.instance().registerPurchasedCallback(mPurchasedCallback);
		startThread();
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		stopThread();
		release();
		mBitmap = null;
	}
	
	Shop.PurchasedCallback mPurchasedCallback = new Shop.PurchasedCallback() {		
		@Override
		public void onPurchased(final int hintCount) {
			queueEvent(new Runnable(){
				@Override
				public void run() {
					onPurchasedHints(hintCount);
				}
			});
		}
	};
	
	public void surfaceRedraw(SurfaceHolder holder) {
		if (mBitmap==null) return;
		draw(mBitmap);                    
        Canvas c = holder.lockCanvas(null);
        // lockCanvas returns null when the surface is not valid; that frame is skipped.
        if (c==null) return;
        c.drawBitmap(mBitmap, transform, null);
        holder.unlockCanvasAndPost(c); 
	}

	class MainThread extends Thread {		
		volatile boolean running = true;
		@Override
		public void run() {			
			while (running) {
				// Events queued while the queue is being drained run in the same pass. A Runnable
				// that calls queueEvent re-enters the monitor it already holds.
				synchronized (mEventQueue) {
					while (!mEventQueue.isEmpty()) {
						Runnable event = mEventQueue.remove(0);
						event.run();
					}
				}			
				// Drawing exceptions are swallowed so one failed frame does not end the loop.
				try{
					SurfaceHolder holder = getHolder();
					synchronized (holder) {
						surfaceRedraw(holder);
					}
				} catch(Exception e) {					
				}
			}
		}
		
		public void breakLoop() {
			running = false;
		}
	}

	
	public void queueEvent(Runnable r) {
		synchronized (mEventQueue) {
			mEventQueue.add(r);
		}
	}
	
	
	private Context context;
	public void startThread() {
		// Start and stop both lock the context, so they cannot interleave. A thread is created
		// only when none is running and a bitmap exists, so onResume before the first
		// surfaceChanged does nothing.
		synchronized (context) {
			try {
				if(thread!=null || mBitmap ==null) return;
				thread = new MainThread();			
				thread.start();
			} catch (Exception e) {				
			}
		}
	}
	
	public void stopThread() {
		synchronized (context) {
			try {
				if(thread==null) return;
				try {
					thread.breakLoop();
					// join waits for the current frame and its drained events to finish before
					// native state is paused or released.
					thread.join();			
				} catch (InterruptedException e) {
				}
				thread = null;
			} catch (Exception e) {				
			}
		}
	}
	
	
	public void onPause() {
		stopThread();		
		pause();
	}
	
	public void onResume() {
		startThread();
		resume();
	}
	
	public native void init(String apkPath, String language);
	public native void reshape(int w, int h, float density);
    public native void draw(Bitmap bitmap);
    public native void pause();
    public native void resume();
    public native void release();
    public native void destroy();
    
	public native void onTouch(int type, int id, int action, float x, float y);
	public native void onKey(int type, int keyCode);
	public native void onPurchasedHints(int n);
	public native void onGetHints2();
    
	public GameSurfaceView(Context aContext, AttributeSet aAttrs) {
        super(aContext, aAttrs);
		context = aContext;
        PackageManager pm = context.getPackageManager();
        ApplicationInfo info = null;
		try {
			info = pm.getApplicationInfo(getClass().getPackage().getName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			throw new RuntimeException("Unable to locate assets, aborting...");
		}
		// Native init receives the APK path and the default locale's language code before any
		// surface exists.
		init(info.sourceDir, Locale.getDefault().getLanguage());
		getHolder().addCallback(this);
	}
	
	/**
	 * Deletes any existing target, then renames within the app's private files directory; returns
	 * renameTo's result.
	 */
	public static boolean renameAppFile(Context context, String from, String to) {

        File file = context.getFileStreamPath(from);
        File newFile = new File(file.getParent(), to);
        if (newFile.exists()) context.deleteFile(to);
        return file.renameTo(newFile);
		
	}
	
	/**
	 * For fName "s" it writes "s_temp" and renames that over "s" only after a complete write, so a
	 * failed write leaves the old file in place. Google Play is updated only after a successful
	 * save.
	 */
	public void saveSettings(String fName, byte[] bytes, boolean temporary) {
		String name = fName+"_temp";
		FileOutputStream file = null;
		try {
			file = context.openFileOutput(name, Context.MODE_PRIVATE);
			file.write(bytes);
			file.close();
		} catch (FileNotFoundException e) {
			Log.e(LOG_TAG, name+" file not found!");
			e.printStackTrace();
			return;
		} catch (IOException e) {
			Log.e(LOG_TAG, name+" IO exception.");
			e.printStackTrace();
			try { file.close(); } catch (IOException ex) { }
			return;
		}
		renameAppFile(context,name,fName);
		GooglePlay.instance().pushAccomplishments();
	}
	
	/**
	 * Reads the whole file in one call sized by available(); returns null when the file cannot be
	 * opened or read.
	 */
	public byte[] loadSettings(String fName) {
		byte[] result = null;
		try {
			DataInputStream is = new DataInputStream(context.openFileInput(fName));
			result = new byte[is.available()];  
			is.read(result, 0, is.available());
			is.close();
		} catch (IOException e) {
			return null;
		}
		return result;
	}
	
	public void onExit() {
		((Activity)context).finish();
	}
	
	public void openURL(String url) {
		final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		context.startActivity(intent);
	}
	
	@Override
	protected void onDetachedFromWindow () {				
		super.onDetachedFromWindow();
	}
	
	@Override
	public boolean onTouchEvent (MotionEvent event) {		
		// Only single-pointer DOWN, UP and MOVE events (action codes 0 to 2) for pointer id 0 or 1
		// are forwarded; all others are consumed.
		if (event.getPointerCount()>1) 
			return true;
		final int action = event.getAction()&MotionEvent.ACTION_MASK;
		if (action>MotionEvent.ACTION_MOVE) 
			return true;
		final int id = event.getPointerId(0);
		if (id>1) 
			return true;
		class TouchEvent implements Runnable {
			int id,action;
			float x,y;
			/**
			 * x is shifted left by the centring offset, then x and y are scaled to bitmap pixels.
			 */
			public TouchEvent(int i,int a, float px,float py) {id=i;action=a;x=(px-offsetX)*scale;y=py*scale;}
			@Override
			public void run() {
				onTouch(1,id,action,x,y);
			}
		}
		// Coordinates are converted when the event is created, using offsetX and scale as they
		// stand now.
		queueEvent(new TouchEvent(id, action, event.getX(0), event.getY(0)));
		return true;		
	}
	
	@Override
	public boolean onKeyDown (int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);		
	}
	
	@Override
	public boolean onKeyUp (int keyCode, KeyEvent event) {
		return super.onKeyUp(keyCode, event);		
	}

	/**
	 * Sends KEYCODE_BACK on the game loop.
	 */
	public void onBackPressed() {
		queueEvent(new Runnable(){
			public void run() {
				GameSurfaceView.this.onKey(0, KeyEvent.KEYCODE_BACK);
			}
		});
	}
	
	public void onAddScores(long scores) {
		GooglePlay.instance().onAddScores(scores);
	}
	
	public void onAddAchievement(int id) {
		GooglePlay.instance().onAddAchievement(id);
	}
	
	public void onClick(int id) {
		// 0 opens the leaderboard and 1 the achievements; other ids are ignored.
		switch (id) {
		case 0: GooglePlay.instance().onShowLeaderboardRequested(); break;
		case 1: GooglePlay.instance().onShowAchievementsRequested(); break;
		}
	}
	
	public void onStartLevel(int idx) {
		((GameActivity)context).onStartLevel(idx);
	}
		
	private boolean checkIfAlreadyhavePermission() {
		
		return ContextCompat.checkSelfPermission(context,Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		
	}
	
	private void requestForSpecificPermission() {
		
			ActivityCompat.requestPermissions((Activity) context, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},101);
				
	}	
	
	public String getScreenshotsPath() {
		// From API 23 on, a missing storage permission is requested. The request is asynchronous,
		// so the path is returned at once either way.
		if (android.os.Build.VERSION.SDK_INT >22) {
			
			if (!checkIfAlreadyhavePermission())			
				requestForSpecificPermission();
			
		}
	    
	    String appDisplayName = context.getResources().getString(R.string.app_name);
	    // Screenshots go to a folder named after the app under public Pictures; the returned path
	    // ends with a slash.
	    File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), appDisplayName);
	    if (!dir.exists()) dir.mkdirs();
		return dir.getAbsolutePath()+"/";
	}

	
	public void share(String filePath, String text) {
    	SingleMediaScanner scanner = new SingleMediaScanner(this.context, filePath );
    	
    	File file = new File(filePath);
    	// The authority is the package name plus ".provider" and must match a FileProvider
    	// declared for the app.
    	Uri fileUri = FileProvider.getUriForFile(this.context, this.context.getApplicationContext().getPackageName() + ".provider", file);

        Intent intentShare = new Intent(Intent.ACTION_SEND);
    	intentShare.setType("image/png");
		intentShare.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getString(R.string.app_name)+" Walkthrough");
		intentShare.putExtra(Intent.EXTRA_TEXT, text);
		intentShare.putExtra(Intent.EXTRA_STREAM, fileUri);
		intentShare.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		context.startActivity(Intent.createChooser(intentShare, context.getResources().getString(R.string.share_to)));
		
	}
	
	public String getProductList() {
		return Shop.instance().getProductList();
	}
	
	public void restorePurchases() {
		Shop.instance().restorePurchases();
	}
	
	public void purchase(String sku) {
		Shop.instance().onPurchaseProduct(sku);
	}
	
	public void queryShare() {
		// post runs the publish on the UI thread; init passes the context into the anonymous
		// Runnable.
		post(new Runnable() {
			Context context;
			private Runnable init(Context context) {
				this.context = context;
				return this;
			}		
			
			public void run() {
				String description = QuotePad.getQuotation(context.getApplicationContext());
				String gameName = context.getResources().getString(R.string.app_name);
				String downloadLink = "https://play.google.com/store/apps/details?id="+context.getClass().getPackage().getName();
				
				SocialNetworks.instance().Publish(gameName, description, downloadLink);				
			}
		}.init(context));
	}

}
