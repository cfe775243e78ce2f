package com.meltanor.quartz;

import android.content.Context;
import android.media.MediaScannerConnection;

/**
 * Has the media scanner scan one file so that it shows in the gallery.
 */
public class SingleMediaScanner {
	public SingleMediaScanner(Context context, String path) {
		MediaScannerConnection.scanFile(context, new String[] {path}, null, null);
	}
}
