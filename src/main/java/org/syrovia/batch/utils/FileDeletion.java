/*
 * Confirms a deletion in an alert dialog. On Yes, it removes each named file and the uris'
 * content-resolver entries, then messages handle with what 1. No dismisses the dialog without
 * acting.
 */
package org.syrovia.batch.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Handler;

import java.io.File;
import java.util.ArrayList;

public class FileDeletion {
	public static void deleteFiles(final Activity activity, final String fileArray[], final ArrayList<Uri> uris, int warningMessageId, final Handler handle) {
		// A null or empty array shows no dialog, so handle never hears back.
		if ((fileArray != null) && (fileArray.length != 0)) {
			AlertDialog.Builder b = new AlertDialog.Builder(activity);
			b.setIcon(android.R.drawable.ic_dialog_alert);
			b.setTitle(android.R.string.dialog_alert_title);
			b.setMessage(warningMessageId);
			b.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					for (String fileName : fileArray) {
						try {
							File f = new File(fileName);
							// A file that fails to delete, or throws, is skipped and the loop goes
							// on.
							f.delete();
						} catch (Exception e) {}
						for(Uri uri : uris) {
							activity.getContentResolver().delete(uri, null, null);
						}
						handle.sendEmptyMessage(1);
					}
				}
			});
			b.setNegativeButton(android.R.string.no, null);
			b.show();
		}
	}
}
