/*
 * Gesture listener that turns a mostly horizontal fling into an activity launch: a leftward fling
 * starts left's intent and a rightward one starts right's, each with a slide animation.
 */
package org.syrovia.batch.utils;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;

import org.syrovia.batch.free.R;

public class FlingGesturesDetector extends GestureDetector.SimpleOnGestureListener {
	private final Activity activity;
	protected final static int SWIPE_MIN_DISTANCE = 120;
	protected final static int SWIPE_MAX_OFF_PATH = 250;
	/**
	 * Distances are in pixels and velocity in pixels per second, as GestureDetector reports them.
	 */
	protected final static int SWIPE_THRESHOLD_VELOCITY = 200;
	
	private final IntentGetter left, right;

	public FlingGesturesDetector(Activity activity, IntentGetter left, IntentGetter right) {
		this.activity = activity;
		this.left = left;
		this.right = right;
	}

	/**
	 * With every field null, onFling's checks on left and right keep it from launching anything.
	 */
	public FlingGesturesDetector() {
		this.activity = null;
		left = null;
		right = null;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Returning true on down lets GestureDetector go on to report the fling.
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
			return false;
		}
		// right to left swipe
		if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY && left != null) {
			// Reached when, for example, x goes from 400 to 200: 200 > 120 leftward.
			activity.startActivityForResult(left.getIntent(), left.getIntentResult());
			activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY && right != null) {
			activity.startActivityForResult(right.getIntent(), right.getIntentResult());
			activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		}
		return false;
	}
}
