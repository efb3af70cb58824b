/*
 * setup must run before any other call, since the matrix and both rectangles are only made there.
 * A touch first goes to getHit, which picks edge flags or MOVE from screen coordinates.
 * handleMotion then turns a drag into picture pixels and passes it to moveBy or growBy. Both end
 * in changed, which redraws and reports the whole-pixel box to the listener. After clear, drawing
 * stops and no listener is told of changes.
 */
package org.syrovia.image;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.view.View;

/**
 * The crop box over the picture. The box is kept in picture pixels (mCropRect) and drawn on
 * screen through mMatrix (mDrawRect); the area outside it is dimmed.
 */
class CropView {
	/**
	 * The flags are powers of two so getHit can OR them: a top-left corner gives 2|8 = 10.
	 */
	public static final int GROW_NONE = 1;
	public static final int GROW_LEFT_EDGE = 2;
	public static final int GROW_RIGHT_EDGE = 4;
	public static final int GROW_TOP_EDGE = 8;
	public static final int GROW_BOTTOM_EDGE = 16;
	public static final int MOVE = 32;

	/**
	 * Slack in screen pixels around an edge within which a touch still grabs it.
	 */
	private static final float HYSTERESIS = 20f;
	/**
	 * Least box width in picture pixels; growBy widens any narrower result.
	 */
	private static final float MIN_SIZE = 25f;

	enum ModifyMode {
		None, Move, Grow
	}

	Matrix mMatrix;
	Rect mDrawRect;

	private View mContext;
	private RectF mCropRect;
	private RectF mImageRect;
	private boolean mCircle;
	private boolean mMaintainAspectRatio;
	private float mInitialAspectRatio;
	private boolean mFocused;
	private boolean mEnabled = true;
	private ModifyMode mMode = ModifyMode.None;
	private OnCropRectangleChanged listener;

	private final Paint mDimPaint = new Paint();
	private final Paint mOutlinePaint = new Paint();

	public CropView(View context) {
		mContext = context;
	}

	public void setup(Matrix m, Rect imageRect, RectF cropRect, boolean circle, boolean maintainAspectRatio) {
		mMatrix = new Matrix(m);
		// Kept by reference, so moves and grows write into the caller's RectF until setCropRect
		// replaces it.
		mCropRect = cropRect;
		mImageRect = new RectF(imageRect);
		mCircle = circle;
		mMaintainAspectRatio = circle || maintainAspectRatio;
		// Fixed at setup. A 200×100 box gives 2, so a later grow with dx 10 forces dy 5.
		mInitialAspectRatio = mCropRect.width() / mCropRect.height();
		mDrawRect = computeLayout();
		mDimPaint.setARGB(125, 50, 50, 50);
		mOutlinePaint.setStrokeWidth(3f);
		mOutlinePaint.setStyle(Paint.Style.STROKE);
		mOutlinePaint.setAntiAlias(true);
		// The matrix may predate the view's first layout; laying out again brings the box in
		// line with the picture.
		mContext.requestLayout();
	}

	public void setFocus(boolean focused) {
		mFocused = focused;
	}

	public void setEnabled(boolean enabled) {
		mEnabled = enabled;
		invalidate();
	}

	public void setMode(ModifyMode mode) {
		if (mode != mMode) {
			mMode = mode;
			mContext.invalidate();
		}
	}

	public void setOnCropRectangleChangeListener(OnCropRectangleChanged listener) {
		this.listener = listener;
	}

	public void setMatrix(Matrix m) {
		mMatrix.set(m);
		mDrawRect = computeLayout();
	}

	/**
	 * Which part of the box the screen point hits: an OR of the edge flags, MOVE inside, or
	 * GROW_NONE outside it (and always while the box is disabled).
	 */
	public int getHit(float x, float y) {
		if (!mEnabled)
			return GROW_NONE;
		Rect r = computeLayout();
		// An edge counts only when the touch lies alongside it, up to HYSTERESIS past its ends.
		boolean verticalCheck = (y >= r.top - HYSTERESIS) && (y < r.bottom + HYSTERESIS);
		boolean horizCheck = (x >= r.left - HYSTERESIS) && (x < r.right + HYSTERESIS);
		int retval = GROW_NONE;
		if ((Math.abs(r.left - x) < HYSTERESIS) && verticalCheck)
			retval |= GROW_LEFT_EDGE;
		if ((Math.abs(r.right - x) < HYSTERESIS) && verticalCheck)
			retval |= GROW_RIGHT_EDGE;
		if ((Math.abs(r.top - y) < HYSTERESIS) && horizCheck)
			retval |= GROW_TOP_EDGE;
		if ((Math.abs(r.bottom - y) < HYSTERESIS) && horizCheck)
			retval |= GROW_BOTTOM_EDGE;
		// A touch inside the box but near no edge moves it. Any edge hit clears the GROW_NONE bit,
		// leaving only edge flags.
		if (retval == GROW_NONE && r.contains((int) x, (int) y))
			retval = MOVE;
		else if (retval != GROW_NONE)
			retval &= ~GROW_NONE;
		return retval;
	}

	/**
	 * dx and dy are screen pixels; they are turned into picture pixels before the box moves or
	 * grows.
	 */
	public void handleMotion(int edge, float dx, float dy) {
		Rect r = computeLayout();
		// A box drawn with no width or height gives no screen-to-picture ratio, so the motion is
		// ignored.
		if (edge == GROW_NONE || r.width() == 0 || r.height() == 0)
			return;
		// Picture pixels per screen pixel: a 400-wide box drawn 200 wide gives 2, so a 10-pixel
		// drag becomes 20.
		float xScale = mCropRect.width() / r.width();
		float yScale = mCropRect.height() / r.height();
		if (edge == MOVE) {
			moveBy(dx * xScale, dy * yScale);
		} else {
			// Dragging only a side edge ignores the vertical part of the motion, and dragging only
			// the top or bottom ignores the horizontal part.
			if ((edge & (GROW_LEFT_EDGE | GROW_RIGHT_EDGE)) == 0)
				dx = 0;
			if ((edge & (GROW_TOP_EDGE | GROW_BOTTOM_EDGE)) == 0)
				dy = 0;
			// Dragging the left or top edge outward gives a negative delta, so its sign is
			// flipped. Dragging the left edge by -10 calls growBy(10, 0).
			growBy(((edge & GROW_LEFT_EDGE) != 0 ? -1 : 1) * dx * xScale,
					((edge & GROW_TOP_EDGE) != 0 ? -1 : 1) * dy * yScale);
		}
	}

	void moveBy(float dx, float dy) {
		mCropRect.offset(dx, dy);
		// Keep the box inside the picture.
		mCropRect.offset(Math.max(0, mImageRect.left - mCropRect.left), Math.max(0, mImageRect.top - mCropRect.top));
		mCropRect.offset(Math.min(0, mImageRect.right - mCropRect.right),
				Math.min(0, mImageRect.bottom - mCropRect.bottom));
		changed();
	}

	/**
	 * Grows (or shrinks) the box on both sides by dx and dy, keeping its centre, its aspect when
	 * asked, a least size and the picture's bounds.
	 */
	void growBy(float dx, float dy) {
		if (mMaintainAspectRatio) {
			// The axis that moved leads, and the other follows the setup aspect.
			if (dx != 0)
				dy = dx / mInitialAspectRatio;
			else if (dy != 0)
				dx = dy * mInitialAspectRatio;
		}
		RectF r = new RectF(mCropRect);
		// Growth past the picture is cut to what fits: a 300-wide box in a 400-wide picture with
		// dx 80 gets dx 50.
		if (dx > 0 && r.width() + 2 * dx > mImageRect.width()) {
			dx = (mImageRect.width() - r.width()) / 2;
			if (mMaintainAspectRatio)
				dy = dx / mInitialAspectRatio;
		}
		if (dy > 0 && r.height() + 2 * dy > mImageRect.height()) {
			dy = (mImageRect.height() - r.height()) / 2;
			if (mMaintainAspectRatio)
				dx = dy * mInitialAspectRatio;
		}
		// Negative insets push each side outward, so the width grows by 2·dx around the same
		// centre.
		r.inset(-dx, -dy);
		if (r.width() < MIN_SIZE)
			r.inset(-(MIN_SIZE - r.width()) / 2, 0);
		// With a kept aspect the least height follows from MIN_SIZE; a ratio of 2 gives 12.5.
		float minHeight = mMaintainAspectRatio ? MIN_SIZE / mInitialAspectRatio : MIN_SIZE;
		if (r.height() < minHeight)
			r.inset(0, -(minHeight - r.height()) / 2);
		// Growing about the centre can push a box near an edge past it, so it is shifted back
		// inside rather than shrunk.
		if (r.left < mImageRect.left)
			r.offset(mImageRect.left - r.left, 0);
		else if (r.right > mImageRect.right)
			r.offset(-(r.right - mImageRect.right), 0);
		if (r.top < mImageRect.top)
			r.offset(0, mImageRect.top - r.top);
		else if (r.bottom > mImageRect.bottom)
			r.offset(0, -(r.bottom - mImageRect.bottom));
		mCropRect.set(r);
		changed();
	}

	private void changed() {
		invalidate();
		if (listener != null)
			listener.cropRectangleChanged(getCropRect());
	}

	public Rect getCropRect() {
		// The casts truncate, so 10.9 becomes 10.
		return new Rect((int) mCropRect.left, (int) mCropRect.top, (int) mCropRect.right, (int) mCropRect.bottom);
	}

	public void setCropRect(Rect r) {
		// Copies the Rect and keeps the aspect ratio from setup. No listener is told of this
		// change.
		mCropRect = new RectF(r);
		invalidate();
	}

	public RectF getTransformedCropRect() {
		RectF r = new RectF(mCropRect);
		// mapRect gives the bounding box of the mapped corners.
		mMatrix.mapRect(r);
		return r;
	}

	private Rect computeLayout() {
		RectF r = getTransformedCropRect();
		// Rounded to whole screen pixels for hit tests and drawing.
		return new Rect(Math.round(r.left), Math.round(r.top), Math.round(r.right), Math.round(r.bottom));
	}

	public void invalidate() {
		mDrawRect = computeLayout();
		// After clear the screen box is still recomputed, but nothing is redrawn.
		if (mContext != null)
			mContext.invalidate();
	}

	public void draw(Canvas canvas) {
		if (!mEnabled || mContext == null)
			return;
		Path path = new Path();
		// The circle's diameter is the box width.
		if (mCircle)
			path.addCircle(mDrawRect.exactCenterX(), mDrawRect.exactCenterY(), mDrawRect.width() / 2f, Path.Direction.CW);
		else
			path.addRect(new RectF(mDrawRect), Path.Direction.CW);
		if (mFocused) {
			// Dims the picture outside the box.
			Rect viewRect = new Rect();
			mContext.getDrawingRect(viewRect);
			canvas.save();
			// DIFFERENCE removes the box from the clip, and restore drops that clip before the
			// outline is drawn.
			canvas.clipPath(path, Region.Op.DIFFERENCE);
			canvas.drawRect(viewRect, mDimPaint);
			canvas.restore();
		}
		// White at rest, pink while the box is being moved or grown.
		mOutlinePaint.setColor(mMode == ModifyMode.None ? Color.WHITE : Color.rgb(255, 100, 150));
		canvas.drawPath(path, mOutlinePaint);
	}

	public void clear() {
		// Afterwards draw returns at once, and motion still changes the box without telling
		// anyone.
		listener = null;
		mContext = null;
	}
}
