// Test application for Robolectric runs: registers the media store stand-in, so the app finds a
// media provider as it does on a device. A MEDIA_MOUNTED broadcast makes the stand-in drop the
// entries whose files are gone, as the platform's rescan of the volume did.
package org.syrovia.stubs;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

import org.robolectric.Robolectric;

public class MediaStoreApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		IntentFilter mounted = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
		mounted.addDataScheme("file");
		registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				prune(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				prune(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
			}
		}, mounted);
	}

	private void prune(Uri table) {
		Cursor c = getContentResolver().query(table, new String[] { MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA },
				null, null, null);
		while (c.moveToNext())
			if (!new File(c.getString(1)).exists())
				getContentResolver().delete(ContentUris.withAppendedId(table, c.getLong(0)), null, null);
		c.close();
	}
}
