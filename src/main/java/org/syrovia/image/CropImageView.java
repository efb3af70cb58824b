/*
 * Image view whose touch handling depends on its mode. In VIEW mode, touches go to pinch-zoom,
 * double-tap and scroll detectors. In CROP mode, the finger drags or resizes a CropView. In ROTATE
 * mode, the finger's angle around the view center becomes degrees. Every zoom, pan, layout pass
 * and draw copies the image matrix without rotation into the CropView overlays, so they follow the
 * image. After a crop drag or a mode change, centerBasedOnHighlightView zooms until the overlay
 * fills about 90% of the view, then pans it to the center. The hosting context must be an
 * AbstractImageActivity.
 */
package org.syrovia.image;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import java.util.ArrayList;

import org.syrovia.batch.utils.RyUncaughtExceptionHandler;

class CropImageView extends ImageEditView {

	/**
	 * modeChanged only enables the first overlay for editing and only centers on that one.
	 */
	ArrayList<CropView> mHighlightViews = new ArrayList<CropView>();
	/**
	 * The overlay being edited between ACTION_DOWN and ACTION_UP; null when the touch hit no
	 * overlay.
	 */
	CropView mMotionHighlightView = null;

	AbstractImageActivity.Mode mode = AbstractImageActivity.Mode.VIEW;

	/**
	 * The previous touch position, so that each move passes only the distance since the last
	 * event.
	 */
	float mLastX, mLastY;
	/**
	 * The edge code from getHit, handed back to handleMotion on every move.
	 */
	int mMotionEdge;

	/**
	 * Origin for rotation angles; set in onSizeChanged.
	 */
	float centerX, centerY;

	private float savedScale = 0;
	private int savedRotation = 0;

	private GestureDetector simpleDetector;
	private ScaleGestureDetector scaleDetector;

	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);

		GestureDetector.OnGestureListener listener = new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// A double tap toggles zoom: any scale other than 1 goes back to 1, and scale 1
				// zooms to 100 around the tapped point. Every overlay is then re-centered.
				if (getScale() != 1.0f) {
					zoomTo(1.0f);
				} else {
					int pidx = e.getPointerId(0);
					float x = e.getAxisValue(MotionEvent.AXIS_X, pidx);
					float y = e.getAxisValue(MotionEvent.AXIS_Y, pidx);
					zoomTo(100f, x, y);
				}
				for (CropView hv : mHighlightViews) {
					centerBasedOnHighlightView(hv);
				}
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2,
					float distanceX, float distanceY) {
				// Panning applies only while zoomed in past scale 1.
				if (getScale() > 1.0F) {
					postTranslate(-distanceX, -distanceY);
					center(true, true);
					return false;
				}
				return true;

			}
		};
		simpleDetector = new GestureDetector(context, listener);

		scaleDetector = new ScaleGestureDetector(getContext(),
				new ScaleGestureDetector.OnScaleGestureListener() {

					@Override
					public boolean onScale(ScaleGestureDetector d) {
						float scale = getScale() * d.getScaleFactor();
						// Scales of 0.8 or less are ignored. Because onScale then returns false, the
						// detector keeps accumulating the factor from the last accepted event.
						if (scale > 0.8) {
							zoomTo(scale, d.getFocusX(), d.getFocusY());
							return true;
						}
						return false;
					}

					@Override
					public boolean onScaleBegin(ScaleGestureDetector d) {
						return true;
					}

					@Override
					public void onScaleEnd(ScaleGestureDetector d) {
					}
				});
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Forces onSizeChanged on every layout pass, so the center and overlays refresh even when
		// the size did not change.
		onSizeChanged(right - left, bottom - top, 0, 0);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Integer division happens before the float conversion, so a width of 1081 gives 540.
		centerX = w / 2;
		centerY = h / 2;
		updateHighlightViews();
		// Overlays are re-fitted only once a bitmap is shown.
		if (mBitmapDisplayed.getBitmap() != null) {
			for (CropView hv : mHighlightViews) {
				centerBasedOnHighlightView(hv);
				ensureVisible(hv, true);
				hv.invalidate();
			}
		}
	}

	public void setMode(AbstractImageActivity.Mode mode) {
		AbstractImageActivity.Mode oldMode = this.mode;
		this.mode = mode;
		modeChanged(oldMode);
	}

	private void modeChanged(AbstractImageActivity.Mode oldMode) {
		// Entering ROTATE zooms back to scale 1 around the view center, mapped through the image
		// matrix, and then re-centers on the first overlay.
		if (mode == AbstractImageActivity.Mode.ROTATE) {
			float[] coordinates = new float[] { getWidth() / 2, getHeight() / 2 };
			Matrix m = getImageMatrix();
			m.mapPoints(coordinates);
			zoomTo(1.0f, coordinates[0], coordinates[1], 300);
			centerBasedOnHighlightView(mHighlightViews.get(0));

		}

		if (mode == AbstractImageActivity.Mode.CROP
				&& mHighlightViews != null && mHighlightViews.size() > 0) {
			centerBasedOnHighlightView(mHighlightViews.get(0));
		}

		// The first overlay accepts edits only in CROP mode.
		if (mHighlightViews != null && mHighlightViews.size() > 0)
			mHighlightViews.get(0)
					.setEnabled(mode == AbstractImageActivity.Mode.CROP);
	}

	// zoom and scroll support
	@Override
	protected void zoomTo(float scale) {
		// Each zoom override re-syncs the overlay matrices after the superclass changes the image
		// matrix.
		super.zoomTo(scale);
		updateHighlightViews();
	}

	@Override
	protected void zoomTo(float scale, float centerX, float centerY) {
		super.zoomTo(scale, centerX, centerY);
		updateHighlightViews();
	}

	@Override
	protected void zoomIn() {
		super.zoomIn();
		updateHighlightViews();
	}

	@Override
	protected void zoomOut() {
		super.zoomOut();
		updateHighlightViews();
	}

	private void updateHighlightViews() {
		for (CropView hv : mHighlightViews) {
			// The overlays take the matrix without rotation, so their rectangles ignore the
			// image's rotation.
			hv.mMatrix.set(getImageMatrixNoRotation());
			hv.invalidate();
		}
	}

	/**
	 * Translates the highlight views together with the image.
	 */
	@Override
	protected void postTranslate(float deltaX, float deltaY) {
		super.postTranslate(deltaX, deltaY);
		for (int i = 0; i < mHighlightViews.size(); i++) {
			CropView hv = mHighlightViews.get(i);
			// The overlays get the same delta added, instead of a fresh copy of the matrix, and
			// the image matrix is then reapplied.
			hv.mMatrix.postTranslate(deltaX, deltaY);
			hv.invalidate();
		}
		setImageMatrix(getImageViewMatrix());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Context context = getContext();
		// The cast throws ClassCastException unless the hosting context is an
		// AbstractImageActivity.
		AbstractImageActivity cropImage = (AbstractImageActivity) context;
		if (cropImage.mBuisy) {
			return false;
		}

		// CROP and ROTATE consume the event. VIEW feeds both detectors and returns false.
		switch (mode) {
		case CROP:
			handleCropSelection(event, cropImage);
			break;
		case ROTATE:
			handleRotation(event);
			break;
		case VIEW:
			scaleDetector.onTouchEvent(event);
			simpleDetector.onTouchEvent(event);
			return false;
		}
		return true;
	}

	private void handleRotation(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Offset from the view center. acos gives 0 to π, and a negative y maps the angle to
			// 2π minus it. Example: a touch straight above the center (x 0, y -100) gives π/2,
			// then 3π/2.
			rotationStartX = event.getX() - centerX;
			rotationStartY = event.getY() - centerY;
			startLength = Math.sqrt(rotationStartX * rotationStartX
					+ rotationStartY * rotationStartY);
			startAngle = Math.acos(rotationStartX / startLength);
			if (rotationStartY < 0)
				startAngle = 2 * Math.PI - startAngle;
			break;
		case MotionEvent.ACTION_MOVE:
			float x = event.getX() - centerX;
			float y = event.getY() - centerY;
			double endLength = Math.sqrt(x * x + y * y);
			double endAngle = Math.acos(x / endLength);
			if (y < 0)
				endAngle = 2 * Math.PI - endAngle;
			double d = endAngle - startAngle;
			if (d > 2 * Math.PI)
				d -= 2 * Math.PI;
			// The whole angle since ACTION_DOWN, truncated to degrees, is passed to rotate on each
			// move rather than a step. Example: 90° at down and 180° now gives 90.
			currentRotation = (int) (180.0 * (endAngle - startAngle) / Math.PI);
			rotate(currentRotation);
			break;
		case MotionEvent.ACTION_UP:
			// Adds the finished gesture to the running total. One correction keeps the total
			// between -360 and 360 if it started there. Example: 300 + 90 = 390, which becomes 30.
			rotation += currentRotation;
			if (rotation >= 360) {
				rotation = rotation - 360;
			}
			if (rotation <= -360) {
				rotation = rotation + 360;
			}
			if (onRotationListener != null)
				onRotationListener.rotation(rotation);
			// Reset so the next gesture starts from zero.
			currentRotation = 0;
			break;
		}
	}

	/**
	 * Receives the total rotation after each release; may be null.
	 */
	OnRotationListener onRotationListener;
	private float rotationStartX;
	private float rotationStartY;
	private double startAngle;
	private double startLength;
	private int currentRotation;

	public void setOnRotationListener(OnRotationListener listener) {
		onRotationListener = listener;
	}

	private void handleCropSelection(MotionEvent event, AbstractImageActivity cropImage) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// The first overlay whose getHit reports a hit takes the gesture. A MOVE hit drags the
			// overlay; any other edge resizes it.
			for (CropView hv : mHighlightViews) {
				int edge = hv.getHit(event.getX(), event.getY());
				if (edge == CropView.GROW_NONE) {
					continue;
				}
				mMotionEdge = edge;
				mMotionHighlightView = hv;
				mLastX = event.getX();
				mLastY = event.getY();
				mMotionHighlightView
						.setMode((edge == CropView.MOVE) ? CropView.ModifyMode.Move
								: CropView.ModifyMode.Grow);
				break;
			}
			break;

		case MotionEvent.ACTION_UP:
			if (mMotionHighlightView != null) {
				// On release, zooms and centers on the edited overlay before leaving modify mode.
				centerBasedOnHighlightView(mMotionHighlightView);
				mMotionHighlightView.setMode(CropView.ModifyMode.None);
				invalidate();
			}
			mMotionHighlightView = null;
			break;

		case MotionEvent.ACTION_MOVE:
			if (mMotionHighlightView != null) {
				// Passes the distance since the previous event and then stores the current point,
				// so motion is incremental.
				mMotionHighlightView.handleMotion(mMotionEdge, event.getX()
						- mLastX, event.getY() - mLastY);
				mLastX = event.getX();
				mLastY = event.getY();

				// Pans only as far as needed to keep the overlay in view, without centering it.
				ensureVisible(mMotionHighlightView);
			}
			break;

		}
	}

	private void ensureVisible(CropView hv) {
		ensureVisible(hv, false);
	}

	private void ensureVisible(CropView hv, boolean center) {
		updateHighlightViews();
		// First of all - ensure that highlight is not oversized
		boolean zoomed_enough = true;
		Rect r = hv.mDrawRect;
		do {
			if (!zoomed_enough) {
				zoomOut();
				updateHighlightViews();
				r = hv.mDrawRect;
			}
			if (r.width() < getWidth() * 0.9 && r.height() < getHeight() * 0.9) {
				zoomed_enough = true;
			} else {
				zoomed_enough = false;
			}
		} while (!zoomed_enough);

		int panDeltaX = 0, panDeltaY = 0;
		// Gap between each view edge and the overlay edge; a positive left or top value means the
		// overlay sticks out on that side.
		int panDeltaLeft = getLeft() - r.left;
		int panDeltaRight = getRight() - r.right;
		int panDeltaTop = getTop() - r.top;
		int panDeltaBottom = getBottom() - r.bottom;

		if (center) {
			// Averaging the gaps moves the overlay's midpoint to the view's midpoint. Example:
			// view 0..1000 and rect 200..600 give left -200 and right 400, so it pans 100 and the
			// rect becomes 300..700.
			panDeltaX = (panDeltaLeft + panDeltaRight) / 2;
			panDeltaY = (panDeltaTop + panDeltaBottom) / 2;
		} else {
			// Without centering, it shifts only when an edge is outside, and left or top wins over
			// right or bottom.
			if (panDeltaLeft > 0)
				panDeltaX = panDeltaLeft;
			else if (panDeltaRight < 0)
				panDeltaX = panDeltaRight;
			if (panDeltaTop > 0)
				panDeltaY = panDeltaTop;
			else if (panDeltaBottom < 0)
				panDeltaY = panDeltaBottom;
		}

		if (panDeltaX != 0 || panDeltaY != 0) {
			panBy(panDeltaX, panDeltaY);
		}
	}

	private void centerBasedOnHighlightView(CropView hv) {
		Rect drawRect = hv.mDrawRect;
		float width = drawRect.width();
		float height = drawRect.height();
		float thisWidth = getWidth();
		float thisHeight = getHeight();
		// Finds the scale at which the rect fills 90% of the tighter dimension. Example: a
		// 1000x800 view with a 500x200 rect gives 1.8 and 3.6, so it takes 1.8, times the current
		// scale.
		float z1 = thisWidth / width * 0.9F;
		float z2 = thisHeight / height * 0.9F;
		float zoom = Math.min(z1, z2);
		zoom = getScale() * zoom;

		// Skips zooming when the relative change is 3% or less. Example: current 2.0 and target
		// 2.05 give 0.024, so there is no zoom.
		if (Math.abs(zoom - getScale()) / zoom > .03) { // more then 3% change ->
														// zoom
			RectF r = hv.getTransformedCropRect();
			float[] coordinates = new float[] { r.centerX(), r.centerY() };
			zoomTo(zoom, coordinates[0], coordinates[1], 300f);
		}

		ensureVisible(hv, true);
	}

	@Override
	protected void onDraw(Canvas canvas) {

		try {
			// If the image draw throws, the error is logged and the overlays are not drawn for
			// this frame.
			super.onDraw(canvas);

		} catch (Exception ex) {
			RyUncaughtExceptionHandler.appendLog(ex);
			return;
		}

		for (int i = 0; i < mHighlightViews.size(); i++) {
			// Refreshes each overlay's matrix right before drawing it, so it matches the current
			// image position.
			mHighlightViews.get(i).setMatrix(getImageMatrixNoRotation());
			mHighlightViews.get(i).draw(canvas);
		}
	}

	public void add(CropView hv) {
		mHighlightViews.add(hv);
		invalidate();
	}

	@Override
	public void clear() {
		if (mHighlightViews != null) {
			// Each overlay is cleared before the list is emptied.
			for (CropView hv : mHighlightViews) {
				hv.clear();
			}
			mHighlightViews.clear();
		}
	}

}
