/*
 * Opens ImageViewerActivity on a picture's content URI and uses its CropImageView's matrix to
 * check that the picture is fitted to the view's width. It then sends MotionEvents to the activity
 * to check the details shown while a finger is down, double-tap zoom, and a pinch built by the
 * pinch helper.
 */
package org.syrovia.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.syrovia.AppTest;
import org.syrovia.batch.free.R;

@RunWith(RobolectricTestRunner.class)
public class ImageViewerActivityTest extends AppTest {

	/**
	 * Set by viewFitted; the tests and pinch send their events to this instance.
	 */
	private ImageViewerActivity viewer;

	/**
	 * Views the picture and checks that it is fitted to the screen's width.
	 */
	private CropImageView viewFitted(File file) {
		Uri uri = Uri.parse(Utils.createMediaItemFromFilePath(app, file.getPath()).mContentUri);
		viewer = start(ImageViewerActivity.class, new Intent(Intent.ACTION_VIEW, uri));
		CropImageView view = (CropImageView) viewer.findViewById(R.id.image);
		// Waits for a displayed bitmap and a laid-out view, then a further second of uptime,
		// before the matrix is read.
		settle(() -> view.mBitmapDisplayed.getBitmap() != null && view.getWidth() > 0);
		long loaded = SystemClock.uptimeMillis() + 1000;
		settle(() -> SystemClock.uptimeMillis() > loaded);

		RectF shown = new RectF(0, 0, view.mBitmapDisplayed.getWidth(), view.mBitmapDisplayed.getHeight());
		Matrix matrix = view.getImageViewMatrix();
		// Mapping the bitmap's bounds through the view matrix gives where it lands: the full view
		// width within 2 px, and wholly inside the height.
		matrix.mapRect(shown);
		assertEquals(view.getWidth(), shown.width(), 2);
		assertTrue(shown.top >= 0 && shown.bottom <= view.getHeight());
		return view;
	}

	@Test
	public void aSmallPictureIsFittedToo() throws Exception {
		// Passing requires this 160 x 120 picture to cover the view's full width as well.
		viewFitted(picture("DCIM/Camera", "small.jpg", 160, 120));
	}

	@Test
	public void aPictureIsShownFittedZoomsOnDoubleTapAndTellsItsDetailsWhileTouched() throws Exception {
		File file = picture("DCIM/Camera", "view.jpg", 1600, 1200);
		CropImageView view = viewFitted(file);

		TextView name = (TextView) viewer.findViewById(R.id.name);
		long t = SystemClock.uptimeMillis();
		viewer.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		assertEquals(View.VISIBLE, name.getVisibility());
		assertEquals("view.jpg", name.getText().toString());
		// The resolution shown is the file's own 1600x1200, not the fitted size on screen.
		assertEquals("1600x1200", ((TextView) viewer.findViewById(R.id.resolution)).getText().toString());
		assertEquals(file.getPath(), ((TextView) viewer.findViewById(R.id.path)).getText().toString());
		viewer.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
		assertEquals(View.INVISIBLE, name.getVisibility());

		float before = view.getScale();
		viewer.onTouchEvent(MotionEvent.obtain(t + 100, t + 100, MotionEvent.ACTION_DOWN, 100, 100, 0));
		// This down and up follow the first tap within 100 ms at the same point, making a double
		// tap.
		viewer.onTouchEvent(MotionEvent.obtain(t + 100, t + 150, MotionEvent.ACTION_UP, 100, 100, 0));
		assertTrue(view.getScale() > before);

		// Once the pinch has begun, fingers moved from 200 to 300 px apart zoom by half again.
		view.zoomTo(1f);
		before = view.getScale();
		t += 1000;
		pinch(t, MotionEvent.ACTION_DOWN, 100);
		// The second finger goes down as pointer index 1, shifted into the action's index bits.
		pinch(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100);
		for (int span = 200; span <= 300; span += 20)
			pinch(t + span, MotionEvent.ACTION_MOVE, span);
		assertEquals(1.5f * before, view.getScale(), 0.05f);
	}

	/**
	 * Two fingers on the middle row of the screen, span pixels apart.
	 */
	private void pinch(long time, int action, int span) {
		MotionEvent.PointerProperties[] ids = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		for (int i = 0; i < 2; i++) {
			ids[i].id = i;
			// For span 200 the fingers sit at x = 60 and x = 260, each half the span from x = 160.
			at[i].x = 160 + (i == 0 ? -span : span) / 2f;
			at[i].y = 200;
		}
		// ACTION_DOWN carries only the first finger; every other action carries both.
		int count = action == MotionEvent.ACTION_DOWN ? 1 : 2;
		viewer.onTouchEvent(MotionEvent.obtain(time, time, action, count, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
	}
}
