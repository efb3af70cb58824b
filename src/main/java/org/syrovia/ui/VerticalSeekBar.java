/*
 * Width and height are swapped in the measure and size callbacks, so the base SeekBar lays itself
 * out as if horizontal along this view's height. onDraw turns the canvas to match. Touches are
 * turned into progress by hand from their distance above the bottom padding, not by the base
 * class. The wrapping listener passes the base callbacks on with this view in place of the
 * SeekBar.
 */
package org.syrovia.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar standing upright: the top end is the maximum. Its listener gets the VerticalSeekBar,
 * and hears progress set by code as well as by touch.
 */
public class VerticalSeekBar extends SeekBar {

	public interface OnSeekBarChangeListener {
		void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser);

		void onStartTrackingTouch(VerticalSeekBar seekBar);

		void onStopTrackingTouch(VerticalSeekBar seekBar);
	}

	private OnSeekBarChangeListener listener;

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
		listener = l;
		super.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				listener.onProgressChanged(VerticalSeekBar.this, progress, fromUser);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				listener.onStartTrackingTouch(VerticalSeekBar.this);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				listener.onStopTrackingTouch(VerticalSeekBar.this);
			}
		});
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Measured with the specs swapped and the result swapped back, so the bar's length lies
		// along the height.
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The base class is given swapped sizes, matching the turned drawing.
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		// Turning by -90 degrees and then shifting by the height maps base point (x, y) to (y,
		// height - x). The track's start therefore sits at the bottom.
		canvas.rotate(-90);
		canvas.translate(-getHeight(), 0);
		super.onDraw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled())
			return false;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (listener != null)
				listener.onStartTrackingTouch(this);
			// fall through: the touch point already sets the progress
		case MotionEvent.ACTION_MOVE:
			// The track length without padding, kept at least 1 so a bar that has not been laid
			// out does not divide by zero.
			int height = Math.max(getHeight() - getPaddingTop() - getPaddingBottom(), 1);
			float fromBottom = getHeight() - getPaddingBottom() - event.getY();
			// With max 100, a 200-pixel track and a touch 50 above the bottom padding, progress is
			// 25. Touches past either end clamp to 0 or max.
			int progress = Math.round(getMax() * fromBottom / height);
			// Goes through the setProgress override below, so the thumb is placed again.
			setProgress(Math.max(0, Math.min(getMax(), progress)));
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (listener != null)
				listener.onStopTrackingTouch(this);
			break;
		}
		// While enabled, every touch is consumed, even actions this switch ignores.
		return true;
	}

	/**
	 * SeekBar places the thumb along its width; it is placed again along the height.
	 */
	@Override
	public synchronized void setProgress(int progress) {
		super.setProgress(progress);
		// The current size goes through the swap in onSizeChanged, as a real resize would.
		onSizeChanged(getWidth(), getHeight(), 0, 0);
	}
}
