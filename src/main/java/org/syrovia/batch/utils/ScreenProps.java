/*
 * Works out thumbnail sizes from the display of the first activity passed in. One lazily created
 * shared instance keeps the screen width, height and smaller dimension. getImageSize keeps its
 * last zoom and result in static fields, so repeated calls with the same zoom return the cached
 * size. getProps() with no argument returns null until getProps(Activity) has run.
 */
package org.syrovia.batch.utils;

import android.app.Activity;
import android.util.DisplayMetrics;

public class ScreenProps {
	static int imageSize;
	static float inches;
	static int prevZoom = -1;
	public int width;
	public int height;
	private final int numOfImages;
	private int baseImageSize;
	private final int minDimension;
	static ScreenProps instance;

	public static ScreenProps getProps(Activity activity) {
		if (instance == null)
			instance = new ScreenProps(activity);
		return instance;
	}

	public static ScreenProps getProps() {
		return instance;
	}

	public ScreenProps(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		width = metrics.widthPixels;
		height = metrics.heightPixels;
		minDimension = Math.min(metrics.heightPixels, metrics.widthPixels);
		inches = (float) minDimension / metrics.densityDpi;
		float imageSizeInch = inches * 0.65f / (inches < 3 ? 2 : 3);
		// The ratio inches / (inches * 0.65 / k) does not depend on inches: k = 2 gives 3.07,
		// truncated to 3, and k = 3 gives 4.61, truncated to 4.
		numOfImages = (int) (inches / imageSizeInch);
		baseImageSize = getImageSize(2);
	}

	public int getImageSize(int zoom) {
		if (zoom == prevZoom) {
			return imageSize;
		} else {
			// Each zoom step changes the column count by one. Example: minDimension 1080 with
			// numOfImages 3 at zoom 2 gives 1080 / 3.3 = 327. At zoom 1 it gives 1080 / 4.4 = 245.
			int n = numOfImages + (2 - zoom);
			prevZoom = zoom;
			imageSize = (int) (minDimension / (n * 1.1F));
			return imageSize;
		}
	}

	public int getBaseImageSize() {
		return baseImageSize;
	}

	public int getBigPreviewSize() {
		return minDimension;
	}

	public static boolean isBig() {
		return inches > 3;
	}
}
