/*
 * Preloads 1280-pixel previews into a PreviewImageCache built with 12, using a listener that
 * ignores every load callback.
 */
package org.syrovia.image;

import android.app.Activity;

class BigImageCache extends PreviewImageCache {

	public BigImageCache() {
		super(12);
	}

	public void addToCache(Activity activity, final MediaItem mItem) {
		getPreview(activity, mItem, 1280,
				new ImageLoaderListener() {
				}, 1);
	}

}
