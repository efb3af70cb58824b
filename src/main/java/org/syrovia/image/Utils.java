package org.syrovia.image;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;

import java.io.Closeable;
import java.io.File;

import org.syrovia.batch.ConfigData;

/**
 * Media items from the media store, output names and bitmap helpers shared by the screens.
 */
public class Utils {
	public static final String[] PROJECTION_IMAGES = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME,
			MediaStore.Images.Media.DATA, MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.ORIENTATION,
			MediaStore.Images.Media.BUCKET_ID };

	/**
	 * The cursor holds the columns of PROJECTION_IMAGES, in that order; the content URI is uriBase
	 * followed by the id.
	 */
	public static void populateMediaItemFromCursor(MediaItem item, Cursor cursor, String uriBase) {
		item.mId = cursor.getLong(0);
		item.mCaption = cursor.getString(1);
		item.mFilePath = cursor.getString(2);
		item.mMimeType = cursor.getString(3);
		item.mRotation = cursor.getFloat(4);
		item.bucket_id = cursor.getLong(5);
		item.mContentUri = uriBase + item.mId;
	}

	private static MediaItem query(Context context, Uri uri, String selection, String[] args, String uriBase) {
		MediaItem item = null;
		Cursor cursor = context.getContentResolver().query(uri, PROJECTION_IMAGES, selection, args, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				item = new MediaItem();
				populateMediaItemFromCursor(item, cursor, uriBase);
			}
			cursor.close();
		}
		return item;
	}

	private static Uri baseUri(int mediaType) {
		return mediaType == MediaItem.MEDIA_TYPE_VIDEO ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
				: MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	}

	/**
	 * Content URIs are looked up in the media store, file URIs by their path. Null when the media
	 * store does not know the picture.
	 */
	public static MediaItem createMediaItemFromUri(Context context, Uri uri, int mediaType) {
		if (uri == null)
			return null;
		if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()))
			return query(context, uri, null, null, baseUri(mediaType) + "/");
		return createMediaItemFromFilePath(context, uri.getPath());
	}

	public static MediaItem createMediaItemFromId(Context context, long id, int mediaType) {
		return createMediaItemFromUri(context, Uri.withAppendedPath(baseUri(mediaType), String.valueOf(id)), mediaType);
	}

	public static MediaItem createMediaItemFromFilePath(Context context, String path) {
		Uri base = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		return query(context, base, MediaStore.Images.Media.DATA + " = ?", new String[] { path }, base + "/");
	}

	public static String uriToPath(Context context, Uri uri) {
		if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()))
			return uri.getPath();
		MediaItem item = createMediaItemFromUri(context, uri, MediaItem.MEDIA_TYPE_IMAGE);
		return item == null ? null : item.mFilePath;
	}

	/**
	 * The output file: the source's name with the width appended, as a JPEG in the configured
	 * destination, which is created when missing. "/sdcard/DCIM/a.b.png" at 800 gives
	 * "<destination>/a.b_800.jpg".
	 */
	public static String getNewFilePath(String sourcePath, int width) {
		String name = new File(sourcePath).getName();
		int dot = name.lastIndexOf('.');
		if (dot > 0)
			name = name.substring(0, dot);
		String destination = ConfigData.getConfigData().getDestination();
		new File(destination).mkdirs();
		return destination + "/" + name + "_" + width + ".jpg";
	}

	public static int exifOrientationToDegrees(int exifOrientation) {
		switch (exifOrientation) {
		case ExifInterface.ORIENTATION_ROTATE_90:
			return 90;
		case ExifInterface.ORIENTATION_ROTATE_180:
			return 180;
		case ExifInterface.ORIENTATION_ROTATE_270:
			return 270;
		default:
			return 0;
		}
	}

	/**
	 * A new bitmap turned clockwise by degrees; the source is left as it is. 0 or a null bitmap
	 * hand the source back.
	 */
	public static Bitmap rotate(Bitmap bitmap, int degrees) {
		if (degrees % 360 == 0 || bitmap == null)
			return bitmap;
		Matrix m = new Matrix();
		m.setRotate(degrees, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
	}

	/**
	 * Scales the source to cover the target size and crops its centre to that size. Without
	 * scaleUp a smaller source is not enlarged: it is centred on a target-sized bitmap instead.
	 */
	public static Bitmap transform(Matrix scaler, Bitmap source, int targetWidth, int targetHeight, boolean scaleUp) {
		if (!scaleUp && (source.getWidth() < targetWidth || source.getHeight() < targetHeight)) {
			Bitmap b = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
			new Canvas(b).drawBitmap(source, (targetWidth - source.getWidth()) / 2f,
					(targetHeight - source.getHeight()) / 2f, null);
			return b;
		}
		float scale = Math.max((float) targetWidth / source.getWidth(), (float) targetHeight / source.getHeight());
		scaler.setScale(scale, scale);
		Bitmap scaled = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), scaler, true);
		int x = Math.max(0, (scaled.getWidth() - targetWidth) / 2);
		int y = Math.max(0, (scaled.getHeight() - targetHeight) / 2);
		Bitmap cropped = Bitmap.createBitmap(scaled, x, y, Math.min(targetWidth, scaled.getWidth()),
				Math.min(targetHeight, scaled.getHeight()));
		if (cropped != scaled && scaled != source)
			scaled.recycle();
		return cropped;
	}

	/**
	 * Shows a progress dialog with the message while the job runs on a thread of its own; the
	 * dialog is dismissed through the handler when the job ends.
	 */
	public static void startBackgroundJob(MonitoredActivity activity, String title, String message, final Runnable job,
			final Handler handler) {
		final ProgressDialog dialog = ProgressDialog.show(activity, title, message, true, false);
		new Thread() {
			@Override
			public void run() {
				try {
					job.run();
				} finally {
					handler.post(new Runnable() {
						public void run() {
							if (dialog.isShowing())
								dialog.dismiss();
						}
					});
				}
			}
		}.start();
	}

	public static void closeSilently(Closeable c) {
		if (c == null)
			return;
		try {
			c.close();
		} catch (Throwable t) {
			// nothing to do
		}
	}
}
