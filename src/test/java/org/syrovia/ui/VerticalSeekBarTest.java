/*
 * Checks that VerticalSeekBar turns a vertical drag into progress, with the top edge giving the
 * maximum. It also checks that its listener hears, in order, the start of the touch, each reported
 * progress, the stop, and progress set by code.
 */
package org.syrovia.ui;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VerticalSeekBarTest {

	@Test
	public void draggingAlongTheHeightSetsProgressTopIsMaximum() {
		VerticalSeekBar bar = new VerticalSeekBar(RuntimeEnvironment.getApplication(), null);
		// With no padding the whole 400 px height is the track, so y=390 lies near the bottom end
		// and y=5 near the top.
		bar.setPadding(0, 0, 0, 0);
		bar.setMax(4);
		List<String> heard = new ArrayList<String>();
		bar.setOnSeekBarChangeListener(new VerticalSeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser) {
				heard.add("progress " + progress);
			}

			public void onStartTrackingTouch(VerticalSeekBar seekBar) {
				heard.add("start");
			}

			public void onStopTrackingTouch(VerticalSeekBar seekBar) {
				heard.add("stop");
			}
		});
		bar.measure(View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		bar.layout(0, 0, 40, 400);
		// The touch coordinates below assume this exact 400 px height.
		assertEquals(400, bar.getHeight());

		long t = SystemClock.uptimeMillis();
		bar.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 390, 0));
		// Dragging from y=390 to y=5 of 400, with max 4, must land on 4, the top value.
		bar.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 20, 5, 0));
		bar.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 20, 5, 0));
		assertEquals(4, bar.getProgress());
		// Progress set by code reaches the listener too (the editor's Reset relies on it).
		bar.setProgress(2);
		// The press at y=390 adds no progress entry of its own, and the drag gives a single report
		// of 4 between start and stop.
		assertEquals(List.of("start", "progress 4", "stop", "progress 2"), heard);
	}
}
