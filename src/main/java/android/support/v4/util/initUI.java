package android.support.v4.util;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

/**
 * Readies the activity's window for the full-screen game surface: no title bar, full screen.
 * Must run before setContentView.
 */
public class initUI {
	public initUI(Activity activity) {
		activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
		activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
}
