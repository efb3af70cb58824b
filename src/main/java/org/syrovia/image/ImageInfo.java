package org.syrovia.image;

import android.graphics.BitmapFactory;

/**
 * Gathers an item's caption, file path and a "WIDTHxHEIGHT" string, decoding only the image
 * bounds.
 */
public class ImageInfo {
	public String name;
	public String path;
	public String resolution;

	public ImageInfo(MediaItem mItem) {
		name = mItem.mCaption;
		path = mItem.mFilePath;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		// When BitmapFactory cannot decode the file, both sizes are -1, giving "-1x-1".
		resolution = opts.outWidth + "x" + opts.outHeight;
	}
}
