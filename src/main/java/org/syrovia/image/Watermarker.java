/*
 * Draws a watermark bitmap onto images at one of nine anchors, three horizontal by three vertical,
 * with a paint alpha. getWatermarker keeps one static instance: it creates it on the first call
 * and refreshes its position, alpha, enable flag and watermark image from ConfigData on every
 * call. watermark(bitmap, rotation) remaps the anchor and turns the watermark to suit an image
 * rotated by that angle. It then draws through watermark(bitmap) and puts the earlier anchor and
 * watermark reference back.
 */
package org.syrovia.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import org.syrovia.batch.ConfigData;

public class Watermarker {
	/**
	 * Horizontal and vertical constants share the values 0 to 2, so hPosition must be read against
	 * the H_ set and vPosition against the V_ set.
	 */
	public static final int H_RIGHT = 0;
	public static final int H_LEFT = 1;
	public static final int H_CENTER = 2;
	public static final int V_TOP = 0;
	public static final int V_CENTER = 1;
	public static final int V_BOTTOM = 2;

	public static final int MAX_WATERMARK_SIZE = 480;

	public static Watermarker watermarker;

	int hPosition = H_RIGHT;
	int vPosition = V_BOTTOM;

	boolean useWatermark = true;

	int rotation;

	private int alpha;
	Bitmap watermarkBitmap;

	/**
	 * Later calls overwrite whatever the shared instance held, including a position set through
	 * setPoistion.
	 */
	public static Watermarker getWatermarker(ConfigData config, Context context) {
		if (watermarker == null) {
			watermarker = new Watermarker(config, context);
		}

		watermarker.hPosition = config.getWMhPosition();
		watermarker.vPosition = config.getWMvPosition();
		watermarker.alpha = config.getWatermarkAlpha();
		watermarker.useWatermark = config.getUseWatermark();

		String watermakUri = config.getWatermarkUri();
		try {
			// A null or empty URI means no watermark, so watermark(bitmap) returns its input
			// untouched.
			watermarker.watermarkBitmap = (watermakUri == null || watermakUri.length() == 0) ? null: BitmapFactoryEx.createFromUri(context, watermakUri, MAX_WATERMARK_SIZE, MAX_WATERMARK_SIZE);
		} catch (Exception ex) {
			// A watermark that cannot be loaded is none, not the one loaded before.
			watermarker.watermarkBitmap = null;
		}
		return watermarker;
	}

	/**
	 * Position stays bottom-right and alpha stays 0, a fully transparent paint, until the
	 * five-argument watermark sets them.
	 */
	public Watermarker(Bitmap watermarkBitmap) {
		this.watermarkBitmap = watermarkBitmap;
	}

	public Watermarker(ConfigData config, Context context) {
		this.hPosition = config.getWMhPosition();
		this.vPosition = config.getWMvPosition();
		this.alpha = config.getWatermarkAlpha();
		this.useWatermark = config.getUseWatermark();

		String watermakUri = config.getWatermarkUri();
		try {
			this.watermarkBitmap = (watermakUri == null || watermakUri.length() == 0) ? null: BitmapFactoryEx.createFromUri(context, watermakUri, MAX_WATERMARK_SIZE, MAX_WATERMARK_SIZE);
		} catch (Exception ex) {
			watermarkBitmap = null;
		}
	}

	/**
	 * Values are not checked. Anything other than H_RIGHT, H_CENTER, V_BOTTOM or V_CENTER leaves x
	 * or y at 0 in watermark(bitmap), which is the left or top edge.
	 */
	public void setPoistion(int h, int v) {
		hPosition = h;
		vPosition = v;
	}

	// Maps the watermark position and bitmap into the frame of an image rotated by the given angle.
	public void setRotation(int rotation) {
		// Fields change in place, so a second call turns them again. Any nonzero angle other than
		// 90, 180 or 270 leaves hpos and vpos at 0, which is H_RIGHT with V_TOP.
		this.rotation = rotation;
		if (rotation != 0) {
			int vpos = 0;
			int hpos = 0;
			// Example: a bottom-right anchor at 270 gives vpos V_BOTTOM from H_RIGHT and hpos
			// H_LEFT from V_BOTTOM, so the watermark lands bottom-left.
			if (rotation == 270) {
				switch (hPosition) {
					case H_RIGHT:
						vpos = V_BOTTOM;
						break;
					case H_LEFT:
						vpos = V_TOP;
						break;
					case H_CENTER:
						vpos = V_CENTER;
						break;
				}
				switch (vPosition) {
					case V_TOP:
						hpos = H_RIGHT;
						break;
					case V_BOTTOM:
						hpos = H_LEFT;
						break;
					case V_CENTER:
						hpos = H_CENTER;
						break;
				}
			}

			if (rotation == 180) {
				switch (hPosition) {
					case H_RIGHT:
						hpos = H_LEFT;
						break;
					case H_LEFT:
						hpos = H_RIGHT;
						break;
					case H_CENTER:
						hpos = H_CENTER;
						break;
				}
				switch (vPosition) {
					case V_TOP:
						vpos = V_BOTTOM;
						break;
					case V_BOTTOM:
						vpos = V_TOP;
						break;
					case V_CENTER:
						vpos = V_CENTER;
						break;
				}
			}

			if (rotation == 90) {
				switch (hPosition) {
					case H_RIGHT:
						vpos = V_TOP;
						break;
					case H_LEFT:
						vpos = V_BOTTOM;
						break;
					case H_CENTER:
						vpos = V_CENTER;
						break;
				}
				switch (vPosition) {
					case V_BOTTOM:
						hpos = H_RIGHT;
						break;
					case V_CENTER:
						hpos = H_CENTER;
						break;
					case V_TOP:
						hpos = H_LEFT;
						break;
				}
			}

			this.vPosition = vpos;
			this.hPosition = hpos;

			// The watermark turns by the complement of the image angle, for example 270 for 90.
			this.watermarkBitmap = Utils.rotate(watermarkBitmap, 360 - rotation);

		}
	}

	/**
	 * Unlike the rotation, the position and alpha set here are kept for later calls.
	 */
	public Bitmap watermark(Bitmap bitmap, int h, int v, int alpha, int rotation) {
		setPoistion(h, v);
		setAlpha(alpha);
		return watermark(bitmap, rotation);
	}

	public Bitmap watermark(Bitmap bitmap, int rotation) {
		int origHPos = hPosition;
		int origVPos = vPosition;
		Bitmap origBitmap = watermarkBitmap;

		setRotation(rotation);
		bitmap = watermark(bitmap);
		vPosition = origVPos;
		hPosition = origHPos;
		watermarkBitmap = origBitmap;

		return bitmap;
	}

	public Bitmap watermark(Bitmap bitmap) {
		if (useWatermark && watermarkBitmap != null) {
			// An immutable input is copied to a mutable ARGB_4444 bitmap, and that copy is drawn
			// on and returned. A mutable input is drawn on in place.
			if (!bitmap.isMutable()) {
				bitmap = bitmap.copy(android.graphics.Bitmap.Config.ARGB_4444, true);
			}

			Canvas c = new Canvas(bitmap);

			int canvasWidth = c.getWidth();
			int canvasHeight = c.getHeight();

			int x = 0;
			int y = 0;
			Bitmap wBitmap = watermarkBitmap;
			// The watermark only ever shrinks, and keeps its aspect by using the smaller ratio. A
			// 480x240 watermark on a 400x300 image gives min(0.833, 1.25), so it is drawn at
			// 400x200.
			if ((canvasWidth < watermarkBitmap.getWidth()) || (canvasHeight < watermarkBitmap.getHeight())) {
				float radio = Math.min((float) canvasWidth / watermarkBitmap.getWidth(), (float) canvasHeight / watermarkBitmap.getHeight());
				Matrix matrix = new Matrix();
				matrix.postScale(radio, radio);
				wBitmap = Bitmap.createBitmap(watermarkBitmap, 0, 0, watermarkBitmap.getWidth(), watermarkBitmap.getHeight(), matrix, false);
			}

			// H_LEFT and V_TOP keep 0. The center cases use integer division, so an odd leftover
			// puts the watermark one pixel nearer the top-left.
			switch (hPosition) {
				case H_RIGHT:
					x = canvasWidth - wBitmap.getWidth();
					break;
				case H_CENTER:
					x = (canvasWidth - wBitmap.getWidth()) / 2;
					break;
			}

			switch (vPosition) {
				case V_BOTTOM:
					y = canvasHeight - wBitmap.getHeight();
					break;
				case V_CENTER:
					y = (canvasHeight - wBitmap.getHeight()) / 2;
					break;
			}

			Paint p = new Paint();
			p.setAlpha(getAlpha());
			c.drawBitmap(wBitmap, x, y, p);
		}
		return bitmap;
	}

	private int getAlpha() {
		return alpha;
	}

	private void setAlpha(int alpha) {
		this.alpha = alpha;
	}

	public Bitmap getWatermarkBitmap() {
		return watermarkBitmap;
	}

	public void setUseWatermark(boolean useWatermark) {
		this.useWatermark = useWatermark;
	}
}
