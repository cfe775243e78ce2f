/*
 * Shows a rating dialog at most until the player rates or declines, remembering that choice in the
 * private "apprater" preferences. app_launched returns early once the flag is set. The rate and
 * decline buttons both set it through dontShowAgain, the rate button before it opens the store
 * page. The neutral button has no listener, so it only closes the dialog and leaves the flag
 * unset, and the next call prompts again.
 */
package com.meltanor.quartz;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Asks the player to rate the game. Rate and no thanks are remembered, so the prompt is not shown
 * again; later only closes it.
 */
public class AppRater {
	private static final String PREF_DONT_SHOW_AGAIN = "dontshowagain";

	public static void app_launched(final Context context) {
		final SharedPreferences prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
		if (prefs.getBoolean(PREF_DONT_SHOW_AGAIN, false)) return;

		String appName = context.getResources().getString(R.string.app_name);
		new AlertDialog.Builder(context)
			.setTitle("Rate " + appName)
			.setMessage("If you enjoy " + appName + ", please take a moment to rate it. Thanks for your support!")
			.setPositiveButton("Rate " + appName, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dontShowAgain(prefs);
					context.startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse("market://details?id=" + context.getPackageName())));
				}
			})
			.setNeutralButton("Remind me later", null)
			.setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dontShowAgain(prefs);
				}
			})
			.show();
	}

	private static void dontShowAgain(SharedPreferences prefs) {
		// commit writes synchronously, so the flag is stored before the rate handler goes on to
		// open the store.
		prefs.edit().putBoolean(PREF_DONT_SHOW_AGAIN, true).commit();
	}
}
