package org.syrovia.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Zoomable, pannable view of one picture. A base matrix fits the (turned) picture into the view;
 * a user matrix adds zoom and pan on top. The picture can be turned by any angle, and its colours
 * are shown through one colour matrix.
 */
class ImageEditView extends ImageView {

	public interface Recycler {
		void recycle(Bitmap b);
	}

	private static final float ZOOM_RATE = 1.25f;
	private static final int FRAME_MS = 16;

	protected RotateBitmap mBitmapDisplayed = new RotateBitmap(null);
	/**
	 * Degrees the picture is turned by, as the last finished gesture left it.
	 */
	protected int rotation;

	private final Matrix mBaseMatrix = new Matrix();
	private final Matrix mSuppMatrix = new Matrix();
	private final Handler mHandler = new Handler();
	private Recycler mRecycler;
	private float mMaxZoom = 4f;
	private boolean limitUpScale;
	private boolean pendingLayout;

	private float contrast = 1f, brightness = 1f, saturation = 1f;
	private float[] rgb = { 1f, 1f, 1f };

	public ImageEditView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
	}

	public void setRecycler(Recycler recycler) {
		mRecycler = recycler;
	}

	public void setLimitUpScale(boolean limitUpScale) {
		this.limitUpScale = limitUpScale;
		setBaseMatrix();
		setImageMatrix(getImageViewMatrix());
	}

	public void setMaxZoom(float maxZoom) {
		mMaxZoom = maxZoom;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mBitmapDisplayed.getBitmap() != null && (changed || pendingLayout)) {
			pendingLayout = false;
			setBaseMatrix();
			setImageMatrix(getImageViewMatrix());
		}
	}

	/**
	 * Shows the bitmap fitted to the view; with resetSupp the user's zoom and pan are dropped.
	 */
	public void setImageBitmapResetBase(Bitmap bitmap, boolean resetSupp) {
		mBitmapDisplayed.setBitmap(bitmap);
		super.setImageBitmap(bitmap);
		if (resetSupp) {
			mSuppMatrix.reset();
			// A new layout lets the owner's layout listener fit the picture again.
			requestLayout();
		}
		if (getWidth() <= 0) {
			pendingLayout = true;
			return;
		}
		setBaseMatrix();
		setImageMatrix(getImageViewMatrix());
	}

	private void setBaseMatrix() {
		mBaseMatrix.reset();
		Bitmap b = mBitmapDisplayed.getBitmap();
		if (b == null || getWidth() <= 0 || getHeight() <= 0)
			return;
		float scale = Math.min((float) getWidth() / mBitmapDisplayed.getWidth(),
				(float) getHeight() / mBitmapDisplayed.getHeight());
		if (limitUpScale)
			scale = Math.min(scale, 1f);
		mBaseMatrix.postScale(scale, scale);
		mBaseMatrix.postTranslate((getWidth() - b.getWidth() * scale) / 2f, (getHeight() - b.getHeight() * scale) / 2f);
	}

	/**
	 * The picture's own pixels to the screen, without the turn: the crop box lives here.
	 */
	protected Matrix getImageMatrixNoRotation() {
		Matrix m = new Matrix(mBaseMatrix);
		m.postConcat(mSuppMatrix);
		return m;
	}

	protected Matrix getImageViewMatrix() {
		Matrix m = mBitmapDisplayed.getBitmap() == null ? new Matrix() : mBitmapDisplayed.getRotateMatrix();
		m.postConcat(getImageMatrixNoRotation());
		return m;
	}

	protected float getScale() {
		float[] values = new float[9];
		mSuppMatrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	protected void zoomTo(float scale) {
		zoomTo(scale, getWidth() / 2f, getHeight() / 2f);
	}

	protected void zoomTo(float scale, float centerX, float centerY) {
		scale = Math.min(scale, mMaxZoom);
		float delta = scale / getScale();
		mSuppMatrix.postScale(delta, delta, centerX, centerY);
		setImageMatrix(getImageViewMatrix());
		center(true, true);
	}

	/**
	 * Zooms in steps over durationMs, one step a frame.
	 */
	protected void zoomTo(final float scale, final float centerX, final float centerY, final float durationMs) {
		final float oldScale = getScale();
		final long start = SystemClock.uptimeMillis();
		mHandler.post(new Runnable() {
			public void run() {
				float t = Math.min(durationMs, SystemClock.uptimeMillis() - start);
				zoomTo(oldScale + (scale - oldScale) * t / durationMs, centerX, centerY);
				if (t < durationMs)
					mHandler.postDelayed(this, FRAME_MS);
			}
		});
	}

	protected void zoomIn() {
		zoomTo(getScale() * ZOOM_RATE);
	}

	protected void zoomOut() {
		float delta = 1f / ZOOM_RATE;
		mSuppMatrix.postScale(delta, delta, getWidth() / 2f, getHeight() / 2f);
		setImageMatrix(getImageViewMatrix());
		center(true, true);
	}

	protected void postTranslate(float dx, float dy) {
		mSuppMatrix.postTranslate(dx, dy);
	}

	protected void panBy(float dx, float dy) {
		postTranslate(dx, dy);
		setImageMatrix(getImageViewMatrix());
	}

	/**
	 * A picture smaller than the view is centred; a larger one is moved so no gap shows at an
	 * edge.
	 */
	protected void center(boolean horizontal, boolean vertical) {
		Bitmap b = mBitmapDisplayed.getBitmap();
		if (b == null)
			return;
		RectF rect = new RectF(0, 0, b.getWidth(), b.getHeight());
		getImageViewMatrix().mapRect(rect);
		float dx = horizontal ? centerDelta(rect.left, rect.right, getWidth()) : 0;
		float dy = vertical ? centerDelta(rect.top, rect.bottom, getHeight()) : 0;
		if (dx != 0 || dy != 0) {
			postTranslate(dx, dy);
			setImageMatrix(getImageViewMatrix());
		}
	}

	private static float centerDelta(float start, float end, int size) {
		if (end - start < size)
			return (size - (end - start)) / 2 - start;
		if (start > 0)
			return -start;
		if (end < size)
			return size - end;
		return 0;
	}

	/**
	 * Turns the shown picture to rotation + degrees, refitting it to the view.
	 */
	public void rotate(int degrees) {
		mBitmapDisplayed.setRotation(rotation + degrees);
		setBaseMatrix();
		setImageMatrix(getImageViewMatrix());
		invalidate();
	}

	public int getBitmapRotation() {
		return mBitmapDisplayed.getRotation();
	}

	public Matrix getBitmapRotationMatrix(int x, int y) {
		return mBitmapDisplayed.getRotateMatrix(x, y);
	}

	public void setContrast(float contrast) {
		this.contrast = contrast;
		updateColors();
	}

	public void setBrightness(float brightness) {
		this.brightness = brightness;
		updateColors();
	}

	public void setSaturation(float saturation) {
		this.saturation = saturation;
		updateColors();
	}

	/**
	 * Red, green and blue sliders of 0..255, where 127 leaves the channel as it is.
	 */
	public void setRgb(int[] rgb) {
		for (int i = 0; i < 3; i++)
			this.rgb[i] = rgb[i] / 127f;
		updateColors();
	}

	/**
	 * Saturation, then contrast around mid grey, then brightness and the channel factors.
	 */
	public ColorMatrix getColorMatrix() {
		ColorMatrix cm = new ColorMatrix();
		cm.setSaturation(saturation);
		float shift = 128f * (1f - contrast);
		cm.postConcat(new ColorMatrix(new float[] { contrast, 0, 0, 0, shift, 0, contrast, 0, 0, shift, 0, 0, contrast,
				0, shift, 0, 0, 0, 1, 0 }));
		ColorMatrix scale = new ColorMatrix();
		scale.setScale(brightness * rgb[0], brightness * rgb[1], brightness * rgb[2], 1f);
		cm.postConcat(scale);
		return cm;
	}

	private void updateColors() {
		setColorFilter(new ColorMatrixColorFilter(getColorMatrix()));
	}

	public void clear() {
		dropBitmap();
	}

	public void destroy() {
		dropBitmap();
		mHandler.removeCallbacksAndMessages(null);
	}

	private void dropBitmap() {
		Bitmap old = mBitmapDisplayed.getBitmap();
		mBitmapDisplayed.setBitmap(null);
		super.setImageBitmap(null);
		if (old != null && mRecycler != null)
			mRecycler.recycle(old);
	}
}
