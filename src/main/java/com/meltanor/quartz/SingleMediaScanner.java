package com.meltanor.quartz;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

/**
 * Has the media scanner scan one file so that it shows in the gallery.
 */
public class SingleMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {
	private MediaScannerConnection mConnection;
	private String mPath;

	public SingleMediaScanner(Context context, String path) {
		mPath = path;
		mConnection = new MediaScannerConnection(context, this);
		mConnection.connect();
	}

	@Override
	public void onMediaScannerConnected() {
		mConnection.scanFile(mPath, null);
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
		mConnection.disconnect();
	}
}
