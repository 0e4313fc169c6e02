/*
 * Asks the media scanner to index recorded audio files, and opens web links in a viewer activity.
 */
package me.freecall.callindia.util;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

import me.freecall.callindia.CallIndiaApplication;

public class MediaHelper {
	private static String scanPath = "";
	private static String scanMimeType = "";
	private static MediaScannerConnection scanPathConn;

	static String getScanPath() {
		return scanPath;
	}

	public static void scanFile(String path, String filename) {
		String mimeType = "";
		// The type follows the first known extension found after position 0 of the name; an
		// unrecognised name sends an empty type.
		if (filename.indexOf(".wav") > 0) {
			mimeType = "audio/x-wav";
		} else if (filename.indexOf(".mp3") > 0) {
			mimeType = "audio/mpeg";
		} else if (filename.indexOf(".m4a") > 0) {
			mimeType = "audio/mp4";
		} else if (filename.indexOf(".aac") > 0) {
			mimeType = "audio/aac";
		}
		// One connection is created and kept; the path from the call that creates it is stored in
		// the static fields so that the connected callback can scan it.
		if (scanPathConn == null) {
			scanPath = path + File.separator + filename;
			scanMimeType = mimeType;
			scanPathConn = new MediaScannerConnection(
					CallIndiaApplication.getContext(),
					new MediaScannerConnection.MediaScannerConnectionClient() {
						@Override
						public void onScanCompleted(String scanPath, Uri uri) {

						}

						@Override
						public void onMediaScannerConnected() {
							scanPathConn.scanFile(getScanPath(), scanMimeType);
						}
					});
			scanPathConn.connect();
		}
		// Later calls scan directly, but only while the connection reports itself connected.
		if (scanPathConn.isConnected()) {
			scanPathConn.scanFile(path + File.separator + filename, mimeType);
		}
	}

    public static void openUrl(Activity activity, String url)
    {
        // Only http and https links, matched case-sensitively, start a view intent; anything else
        // is ignored without notice.
        if (url.startsWith("http://") || url.startsWith("https://")) {
            Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(myIntent);
        }
    }
}
