// Stand-in for the device's media scanner: Robolectric's never calls back. Each existing path is
// indexed in the media store stand-in (its folder as the bucket or album) and the listener is
// called back once per path, on a thread of its own as the platform does.
package org.syrovia.stubs;

import android.content.ContentValues;
import android.content.Context;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.syrovia.image.Utils;
import org.robolectric.annotation.Implements;

@Implements(MediaScannerConnection.class)
public class ShadowMediaScannerConnection {

	@Implementation
	protected static void scanFile(final Context context, final String[] paths, String[] mimeTypes,
			final MediaScannerConnection.OnScanCompletedListener callback) {
		new Thread() {
			@Override
			public void run() {
				for (String path : paths) {
					Uri uri = index(context, path);
					if (callback != null)
						callback.onScanCompleted(path, uri);
				}
			}
		}.start();
	}

	/**
	 * Returns the content URI of the indexed file, or null for a missing file or one that is
	 * neither a picture nor music.
	 */
	public static Uri index(Context context, String path) {
		File file = new File(path);
		String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString()).toLowerCase();
		String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		if (!file.isFile() || mime == null)
			return null;
		File folder = file.getParentFile();
		long bucketId = folder.getAbsolutePath().toLowerCase().hashCode();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
		values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
		if (mime.startsWith("image/")) {
			values.put(MediaStore.Images.Media.BUCKET_ID, bucketId);
			values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, folder.getName());
			values.put(MediaStore.Images.Media.ORIENTATION, orientation(file));
			return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		}
		if (mime.startsWith("audio/")) {
			values.put(MediaStore.Audio.Media.ALBUM_ID, bucketId);
			return context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		}
		return null;
	}

	private static int orientation(File file) {
		try {
			return Utils.exifOrientationToDegrees(new ExifInterface(file.getAbsolutePath())
					.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
		} catch (IOException e) {
			return 0;
		}
	}
}
