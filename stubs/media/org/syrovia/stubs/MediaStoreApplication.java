// Test application for Robolectric runs: registers the media store stand-in, so the app finds a
// media provider as it does on a device.
package org.syrovia.stubs;

import android.app.Application;

import org.robolectric.Robolectric;

public class MediaStoreApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
	}
}
