/*
 * Drives ImageEditorActivity with touch and menu events. open starts it and waits for the crop
 * box, drag sends a one-step finger gesture to the CropImageView, and mode clicks the action-bar
 * buttons that switch between crop, rotate and colours. The tests read the crop rectangle,
 * rotation and colour matrix back. After save they check the result intent and the written file's
 * size, colour and EXIF, or the ResizeCompleted screen started for shared pictures.
 */
package org.syrovia.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.syrovia.AppTest;
import org.syrovia.batch.ConfigData;
import org.syrovia.batch.ResizeCompleted;
import org.syrovia.batch.free.R;
import org.syrovia.ui.VerticalSeekBar;

@RunWith(RobolectricTestRunner.class)
public class ImageEditorActivityTest extends AppTest {
	/**
	 * Set by open and used by drag and mode, so open must run first.
	 */
	private ImageEditorActivity editor;
	private CropImageView view;

	/**
	 * The config is loaded before the activity starts, and the help is only dismissed after mCrop
	 * exists and a further second of uptime has passed.
	 */
	private void open(Intent intent) {
		ConfigData.getConfigData(app);
		editor = start(ImageEditorActivity.class, intent);
		view = (CropImageView) editor.findViewById(R.id.image);
		settle(() -> editor.mCrop != null);
		long zoomed = SystemClock.uptimeMillis() + 1000;
		settle(() -> SystemClock.uptimeMillis() > zoomed);
		editor.onBackPressed(); // closes the first-use help
	}

	/**
	 * The three events share one down time and are 50 ms apart, so each gesture is one finger
	 * moving straight from start to end.
	 */
	private void drag(float x, float y, float toX, float toY) {
		long t = SystemClock.uptimeMillis();
		view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, toX, toY, 0));
		view.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, toY, 0));
	}

	/**
	 * The mode buttons live in the action bar's custom view, not the activity layout, so they are
	 * looked up there.
	 */
	private void mode(int id) {
		editor.getSupportActionBar().getCustomView().findViewById(id).performClick();
	}

	@Test
	public void cropRotateAndColoursAreEditedAndSavedScaledWithExif() throws Exception {
		File source = picture("DCIM/Camera", "photo.jpg", 1600, 1200);
		ExifInterface exif = new ExifInterface(source.getPath());
		exif.setAttribute(ExifInterface.TAG_MAKE, "Syrovia");
		exif.saveAttributes();
		ConfigData.getConfigData(app);
		// The output path is built with size 1000, the size the saved picture's long side is
		// checked against below.
		File output = new File(Utils.getNewFilePath(source.getPath(), 1000));
		open(new Intent().setData(Uri.fromFile(source)).putExtra("output", Uri.fromFile(output))
				.putExtra("JpegQuality", 90));

		// The box starts as the whole picture; dragging its right edge in shrinks it on both sides,
		// then it is moved.
		Rect box = new Rect(editor.mCrop.mDrawRect);
		// whole is the crop width in picture pixels before any drag; the tolerances below are 5%
		// of it.
		int whole = editor.mCrop.getCropRect().width();
		drag(box.right, box.centerY(), box.right - box.width() / 4, box.centerY());
		assertEquals(whole / 2, editor.mCrop.getCropRect().width(), whole / 20);
		box = new Rect(editor.mCrop.mDrawRect);
		drag(box.centerX(), box.centerY(), box.centerX() - box.width() / 4, box.centerY());
		// After the first drag the box spans about whole/4 to 3·whole/4, so a left edge below
		// whole/4 minus the tolerance shows the move took effect.
		assertTrue(editor.mCrop.getCropRect().left < whole / 4 - whole / 20);

		mode(R.id.mode_rotate);
		float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// A finger 100 px right of the centre, moved to (+70, +70), sweeps 45 degrees around the
		// centre, read back while still down.
		view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx + 100, cy, 0));
		view.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, cx + 70, cy + 70, 0));
		assertEquals(45, view.getBitmapRotation());
		view.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, cx + 100, cy, 0));
		view.onTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, cx + 100, cy, 0));
		// A quarter turn stays 90 degrees once the finger is lifted; the next one turns it back.
		drag(cx + 100, cy, cx, cy + 100);
		// A down and up at one point makes no turn, so the 90 degrees from the previous drag
		// remains.
		drag(cx + 100, cy, cx + 100, cy);
		assertEquals(90, view.getBitmapRotation());
		drag(cx, cy + 100, cx + 100, cy);

		mode(R.id.mode_colors);
		assertEquals(View.VISIBLE, editor.findViewById(R.id.colorsLayout).getVisibility());
		((VerticalSeekBar) editor.findViewById(R.id.brightnessSlider)).setProgress(63);
		// A new ColorMatrix is the identity, so inequality shows the slider changed the view's
		// matrix and equality after Reset shows it was cleared.
		assertNotEquals(new ColorMatrix(), view.getColorMatrix());
		editor.findViewById(R.id.bReset).performClick();
		assertEquals(new ColorMatrix(), view.getColorMatrix());
		((VerticalSeekBar) editor.findViewById(R.id.brightnessSlider)).setProgress(63);

		// Rotate and colours were each used once; a second rotate is allowed, a third is not.
		mode(R.id.mode_rotate);
		// The refusal comes as an alert dialog whose message is the limited string.
		mode(R.id.mode_rotate);
		assertEquals(editor.getString(R.string.limited), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		shadowOf(editor).clickMenuItem(R.id.save);
		settle(editor::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		// The saved file's URI comes back as the action of the result intent, not as its data.
		assertEquals(Uri.fromFile(output).toString(), shadowOf(editor).getResultIntent().getAction());
		// Half the width of a 4:3 picture: the long side is scaled to the set size, 1000.
		Bitmap saved = BitmapFactory.decodeFile(output.getPath());
		assertEquals(1000, saved.getHeight());
		// The crop is about 800 x 1200, so with the height at 1000 the width is 800 × 1000 / 1200
		// ≈ 667, allowed 30 off for the hand-made drags.
		assertEquals(667, saved.getWidth(), 30);
		// The picture was blue (40, 120, 200); half brightness darkens it.
		assertEquals(100, android.graphics.Color.blue(saved.getPixel(10, 10)), 15);
		// The Make tag written to the source before opening is found in the output.
		assertEquals("Syrovia", new ExifInterface(output.getPath()).getAttribute(ExifInterface.TAG_MAKE));
	}

	@Test
	public void aPictureSentToTheEditorIsSavedToTheOutputFolderAndShown() throws Exception {
		File source = picture("DCIM/Camera", "sent.jpg", 640, 480);
		// The picture is registered as a media item, so the shared stream is a content URI; the
		// next test sends a file URI instead.
		Uri sent = Uri.parse(Utils.createMediaItemFromFilePath(app, source.getPath()).mContentUri);
		open(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, sent));
		shadowOf(editor).clickMenuItem(R.id.save);
		settle(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent shown = nextStarted();
		assertEquals(ResizeCompleted.class.getName(), shown.getComponent().getClassName());
		assertEquals(1, shown.getParcelableArrayListExtra("resized").size());
		// With no output extra the file goes to the configured destination, named after the source
		// with _1000 added.
		assertTrue(new File(ConfigData.getConfigData().getDestination(), "sent_1000.jpg").exists());
	}

	@Test
	public void aPictureSentAsAFileIsSavedToTheOutputFolderAndShown() throws Exception {
		File source = picture("DCIM/Camera", "file.jpg", 640, 480);
		open(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(source)));
		shadowOf(editor).clickMenuItem(R.id.save);
		settle(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals(ResizeCompleted.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(new File(ConfigData.getConfigData().getDestination(), "file_1000.jpg").exists());
	}

	@Test
	public void theFirstCropBoxKeepsTheAskedShapeInsideThePicture() throws Exception {
		File wide = picture("DCIM/Camera", "wide.jpg", 1600, 400);
		open(new Intent().setData(Uri.fromFile(wide)).putExtra("aspectX", 4).putExtra("aspectY", 3));
		// The editor shows the picture at 1024 x 256: 4:3 fits as 341 x 256.
		assertEquals(new Rect(0, 0, 341, 256), editor.mCrop.getCropRect());
		// The first editor is finished before a second is opened on the same picture, and open
		// repoints editor and view to it.
		editor.finish();
		// A circle is cut from a square, whatever the picture's shape.
		open(new Intent().setData(Uri.fromFile(wide)).putExtra("circleCrop", "true"));
		assertEquals(new Rect(0, 0, 256, 256), editor.mCrop.getCropRect());
	}

	@Test
	public void cancelReturnsNothing() throws Exception {
		File source = picture("DCIM/Camera", "photo.jpg", 320, 240);
		open(new Intent().setData(Uri.fromFile(source)));
		shadowOf(editor).clickMenuItem(R.id.cancel);
		assertTrue(editor.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
		// Cancel leaves no result intent at all, not an empty one.
		assertEquals(null, shadowOf(editor).getResultIntent());
	}
}
