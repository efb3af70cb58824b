package org.syrovia.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;

/**
 * Decodes pictures from content and file URIs no larger than a given box.
 */
public class BitmapFactoryEx {
	/**
	 * Folder of the "<id>_<size>.cached" preview files.
	 */
	public static final String URI_CACHE = Environment.getExternalStorageDirectory() + "/.ryresize_cache";

	static {
		new File(URI_CACHE).mkdirs();
	}

	public static Bitmap createFromUri(Context context, String uri, int maxWidth, int maxHeight)
			throws IOException, URISyntaxException {
		return createFromUri(context, uri, maxWidth, maxHeight, 0, null);
	}

	/**
	 * A sampleSize of 0 or less is worked out from the picture's bounds: the largest power of two
	 * that keeps it at least as large as the box. Returns null when the picture cannot be decoded.
	 */
	public static Bitmap createFromUri(Context context, String uri, int maxWidth, int maxHeight, int sampleSize,
			BitmapFactory.Options options) throws IOException, URISyntaxException {
		if (uri == null)
			throw new URISyntaxException("null", "no picture URI");
		Uri u = Uri.parse(uri);
		if (options == null)
			options = new BitmapFactory.Options();
		if (sampleSize <= 0) {
			options.inJustDecodeBounds = true;
			decode(context, u, options);
			sampleSize = 1;
			while (options.outWidth / (sampleSize * 2) >= maxWidth && options.outHeight / (sampleSize * 2) >= maxHeight)
				sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		Bitmap bitmap = decode(context, u, options);
		if (bitmap == null || (bitmap.getWidth() <= maxWidth && bitmap.getHeight() <= maxHeight))
			return bitmap;
		float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
				Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
		if (scaled != bitmap)
			bitmap.recycle();
		return scaled;
	}

	private static Bitmap decode(Context context, Uri uri, BitmapFactory.Options options) throws IOException {
		InputStream is = context.getContentResolver().openInputStream(uri);
		try {
			return BitmapFactory.decodeStream(is, null, options);
		} finally {
			Utils.closeSilently(is);
		}
	}

	/**
	 * Centre-crops the bitmap to the given size, after scaling it so that it covers that size.
	 */
	public static Bitmap extractMiniThumb(Bitmap source, int width, int height, boolean recycle) {
		if (source == null)
			return null;
		Bitmap thumb = Utils.transform(new android.graphics.Matrix(), source, width, height, true);
		if (recycle && thumb != source)
			source.recycle();
		return thumb;
	}
}
