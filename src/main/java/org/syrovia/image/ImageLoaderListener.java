/*
 * Callback base with empty load-started and load-finished hooks; subclasses override only the ones
 * they need.
 */
package org.syrovia.image;

import android.graphics.Bitmap;

public class ImageLoaderListener {
	public void onLoadStarted() {
	};

	public void onLoadFinished(Bitmap bitmap) {
	};
}
