/*
 * Drives the main albums screen: the album grid, its scale bar and long-press popup, select and
 * hide modes with their help overlays, the strip of selected items, and the resize, edit, share,
 * move and delete actions on the selection. The helpers keep the screen and its grid in fields, so
 * openAlbums must run before the others, and selectFirstAlbum builds on selectMode. Each flow
 * waits on settle for the app's threads and answers started activities by hand with receiveResult.
 */
package org.syrovia.batch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.syrovia.AppTest;
import org.syrovia.batch.free.R;
import org.syrovia.image.ImageEditorActivity;
import org.syrovia.ui.VerticalSeekBar;

@RunWith(RobolectricTestRunner.class)
public class MainBRActivityTest extends AppTest {
	/**
	 * Set by openAlbums; each test opens one screen.
	 */
	private MainBRActivity activity;
	private GridView grid;

	/**
	 * Waits until the adapter counts the expected albums and a cell is drawn for each, since
	 * clicks go to drawn children.
	 */
	private void openAlbums(int albums) {
		activity = start(MainBRActivity.class, new Intent());
		grid = (GridView) activity.findViewById(R.id.gridView);
		settle(() -> grid.getAdapter().getCount() == albums && grid.getChildCount() == albums);
	}

	private void click(int id) {
		// A button may sit in the action bar's custom view or in the layout; the bar is searched
		// first, the layout is the fallback.
		View bar = activity.getSupportActionBar().getCustomView();
		View view = bar.findViewById(id);
		(view != null ? view : activity.findViewById(id)).performClick();
	}

	/**
	 * Help overlays, the details popup and the edit overlay are added here, so tests count its
	 * children.
	 */
	private ViewGroup mainLayout() {
		return (ViewGroup) activity.findViewById(R.id.mainLayout);
	}

	/**
	 * Select mode with its first-use help closed again, as a user who read it.
	 */
	private void selectMode() {
		// Back closes the help shown on the first entry with fresh settings, leaving select mode
		// on.
		click(R.id.select_mode);
		activity.onBackPressed();
	}

	private void selectFirstAlbum() {
		selectMode();
		// In select mode a tap puts the album into the strip instead of opening it.
		grid.getChildAt(0).performClick();
		Gallery strip = (Gallery) activity.findViewById(R.id.selectedItemsView);
		settle(() -> strip.getAdapter().getCount() == 1);
	}

	@Test
	public void albumsShowFoldersCameraFirstOpenOnTapAndResize() throws Exception {
		picture("Pictures/Trips", "a.jpg", 64, 48);
		picture("Pictures/Trips", "b.jpg", 64, 48);
		picture("DCIM/Camera", "c.jpg", 64, 48);
		// Two albums, Trips and Camera; Camera comes first although it holds a single picture.
		openAlbums(2);
		assertEquals("Camera", ((TextView) grid.getChildAt(0).findViewById(R.id.name)).getText());
		assertEquals("(2)", ((TextView) grid.getChildAt(1).findViewById(R.id.textNumber)).getText());

		// The width before scaling, so the change at progress 0 can be checked as narrower
		// columns.
		int width = grid.getColumnWidth();
		((VerticalSeekBar) activity.findViewById(R.id.scaleBar)).setProgress(0);
		settle(() -> grid.getColumnWidth() < width);
		assertTrue(grid.getColumnWidth() < width);

		// Holding a cell shows its details popup.
		View cell = grid.getChildAt(1);
		long now = SystemClock.uptimeMillis();
		// Only the down event is sent; running the looper lets the hold time pass, and a child
		// beyond the layout's six is the popup.
		cell.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		settle(() -> mainLayout().getChildCount() > 6);
		View popup = mainLayout().getChildAt(mainLayout().getChildCount() - 1);
		assertTrue(((TextView) popup.findViewById(R.id.name)).getText().toString().startsWith("Trips (2)"));
		// The up event 900 ms later ends the hold.
		cell.dispatchTouchEvent(MotionEvent.obtain(now, now + 900, MotionEvent.ACTION_UP, 5, 5, 0));

		grid.getChildAt(1).performClick();
		// Outside select mode a tap swaps the adapter to the album's pictures, and Back swaps it
		// back.
		settle(() -> grid.getAdapter().getCount() == 2 && grid.getAdapter() instanceof ImageGridAdapter);
		assertTrue(grid.getAdapter() instanceof ImageGridAdapter);
		activity.onBackPressed();
		assertFalse(grid.getAdapter() instanceof ImageGridAdapter);
	}

	@Test
	public void selectedAlbumsAndPicturesMoveIntoTheStrip() throws Exception {
		picture("Pictures/Trips", "a.jpg", 64, 48);
		picture("Pictures/Trips", "b.jpg", 64, 48);
		picture("DCIM/Camera", "c.jpg", 64, 48);
		openAlbums(2);
		click(R.id.select_mode);
		// First use shows the help overlay, once.
		assertTrue(ConfigData.getConfigData().isAlbumSelectHelpShown());
		int withHelp = mainLayout().getChildCount();
		activity.onBackPressed();
		assertEquals(withHelp - 1, mainLayout().getChildCount());

		Gallery strip = (Gallery) activity.findViewById(R.id.selectedItemsView);
		// check_on puts both albums in the strip; check_invert then takes both out.
		click(R.id.check_on);
		assertEquals(2, strip.getAdapter().getCount());
		click(R.id.check_invert);
		assertEquals(0, strip.getAdapter().getCount());

		grid.getChildAt(1).performClick();
		settle(() -> strip.getAdapter().getCount() == 1);
		assertEquals(1, strip.getAdapter().getCount());
		// Tapping the strip item takes it out again once its animation ends.
		settle(() -> strip.getChildCount() == 1);
		// Clicking the strip's drawn child is expected to take it out.
		strip.performItemClick(strip.getChildAt(0), 0, 0);
		settle(() -> strip.getAdapter().getCount() == 0);
		assertEquals(0, strip.getAdapter().getCount());

		grid.getChildAt(0).performClick();
		settle(() -> strip.getAdapter().getCount() == 1);
		// clear_selection empties the strip at once, with no wait.
		click(R.id.clear_selection);
		assertEquals(0, strip.getAdapter().getCount());
	}

	@Test
	public void anAlbumSelectedAfterItsPicturesTakesTheirPlaceInTheStrip() throws Exception {
		picture("Pictures/Trips", "a.jpg", 64, 48);
		picture("Pictures/Trips", "b.jpg", 64, 48);
		openAlbums(1);
		Gallery strip = (Gallery) activity.findViewById(R.id.selectedItemsView);
		// Outside select mode the album opens, and taps on its pictures put each into the strip.
		grid.getChildAt(0).performClick();
		settle(() -> grid.getAdapter() instanceof ImageGridAdapter && grid.getChildCount() == 2);
		grid.getChildAt(0).performClick();
		grid.getChildAt(1).performClick();
		settle(() -> strip.getAdapter().getCount() == 2);
		activity.onBackPressed();
		settle(() -> grid.getChildCount() == 1);
		// Two pictures in the strip become one album entry.
		selectFirstAlbum();
		assertEquals(1, strip.getAdapter().getCount());
	}

	@Test
	public void hiddenAlbumsAreStoredAndMusicFoldersHide() throws Exception {
		picture("Pictures/Trips", "a.jpg", 64, 48);
		File music = picture("Music/Band", "cover.jpg", 64, 48);
		File song = new File(music.getParentFile(), "song.mp3");
		song.createNewFile();
		org.syrovia.stubs.ShadowMediaScannerConnection.index(app, song.getPath());
		ConfigData.getConfigData(app).setFirstTimeFalse();
		openAlbums(2);

		click(R.id.hide_mode);
		assertTrue(ConfigData.getConfigData().isAlbumFilterHelpShown());
		activity.onBackPressed();
		// In hide mode a tap stores the album's folder as hidden; cell 1 is Trips here.
		grid.getChildAt(1).performClick();
		assertEquals(Arrays.asList(storage("Pictures/Trips").getPath()),
				Arrays.asList(ConfigData.getConfigData().getHidden()));

		// hide_mp3 adds the music folder, making two hidden entries.
		shadowOf(activity).clickMenuItem(R.id.hide_mp3);
		settle(() -> ConfigData.getConfigData().getHidden().length == 2);
		assertEquals(2, ConfigData.getConfigData().getHidden().length);
	}

	@Test
	public void resizeWritesBoundedJpegsAfterTheFirstOutputSettings() throws Exception {
		// Against the default size 1000, 1600x1200 scales by 0.625 to 1000x750; 900x1600 must
		// reach 1000 high, which at the same factor gives about 562 wide, within 750.
		picture("DCIM/Camera", "wide.jpg", 1600, 1200);
		picture("DCIM/Camera", "tall.jpg", 900, 1600);
		// A solid red mark at full opacity is easy to tell from the blue picture.
		File mark = picture("Marks", "mark.jpg", 100, 100, android.graphics.Color.RED);
		ConfigData config = ConfigData.getConfigData(app);
		config.setWatermarkUri(org.syrovia.image.Utils.createMediaItemFromFilePath(app, mark.getPath()).mContentUri);
		config.setUseWatermark(true);
		config.setWatermarkAlpha(255);
		openAlbums(2);
		selectFirstAlbum();

		click(R.id.ic_resize);
		// The first resize opens the output settings before any file is written.
		Intent output = nextStarted();
		assertEquals(ConfigOutput.class.getName(), output.getComponent().getClassName());
		ConfigOutput settings = start(output);
		// The flag is cleared while the settings are still shown.
		assertFalse(ConfigData.getConfigData().isFirstTimeOutput());
		shadowOf(activity).receiveResult(output, Activity.RESULT_CANCELED, null);

		settle(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent completed = nextStarted();
		assertEquals(ResizeCompleted.class.getName(), completed.getComponent().getClassName());
		ArrayList<Uri> resized = completed.getParcelableArrayListExtra("resized");
		assertEquals(2, resized.size());
		String dest = ConfigData.getConfigData().getDestination();
		Bitmap wide = BitmapFactory.decodeFile(dest + "/wide_1000.jpg");
		Bitmap tall = BitmapFactory.decodeFile(dest + "/tall_1000.jpg");
		assertEquals(1000, wide.getWidth());
		assertEquals(750, wide.getHeight());
		// The watermark sits at its stored place, top right by default.
		assertEquals(255, android.graphics.Color.red(wide.getPixel(950, 50)), 10);
		assertEquals(200, android.graphics.Color.blue(wide.getPixel(50, 700)), 10);
		// A portrait picture fits the box turned: 750 wide, 1000 high at most.
		assertEquals(1000, tall.getHeight());
		assertTrue(tall.getWidth() <= 750);
		settings.finish();
	}

	@Test
	public void aBatchWithNothingWrittenEndsAndTheButtonsWorkAgain() throws Exception {
		File picture = picture("DCIM/Camera", "a.jpg", 64, 48);
		ConfigData config = ConfigData.getConfigData(app);
		config.setFirstTimeOutputFalse();
		// An output folder that cannot be made: every resize of the batch fails.
		config.setDestination(picture.getPath() + "/Resized");
		openAlbums(1);
		selectFirstAlbum();
		// Counted before the resize, so the edit overlay can be checked as one extra child.
		int children = mainLayout().getChildCount();
		click(R.id.ic_resize);
		// Once the batch has ended, Edit works again; the resize overlay is gone, the edit one shown.
		settle(() -> {
			// Edit is clicked on every pass; the first click that starts an activity ends the
			// wait.
			click(R.id.ic_edit);
			return shadowOf(app).peekNextStartedActivity() != null;
		});
		assertEquals(ImageEditorActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals(children + 1, mainLayout().getChildCount());
	}

	@Test
	public void editOpensTheEditorPerPictureAndShowsTheSavedOnes() throws Exception {
		picture("DCIM/Camera", "one.jpg", 800, 600);
		picture("DCIM/Camera", "two.jpg", 800, 600);
		ConfigData.getConfigData(app).setFirstTimeOutputFalse();
		openAlbums(1);
		selectFirstAlbum();

		click(R.id.ic_edit);
		Intent first = nextStarted();
		ImageEditorActivity editor = start(first);
		settle(() -> shadowOf(editor.getWindow().getDecorView()) != null);
		shadowOf(editor).clickMenuItem(R.id.save);
		settle(editor::isFinishing);
		// The editor's result is passed back, and the main screen then opens the editor for the
		// second picture.
		shadowOf(activity).receiveResult(first, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());

		Intent second = nextStarted();
		assertEquals(ImageEditorActivity.class.getName(), second.getComponent().getClassName());
		// Cancelling the second editor ends the batch, with only the saved first picture listed as
		// resized.
		shadowOf(activity).receiveResult(second, Activity.RESULT_CANCELED, null);

		settle(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent completed = nextStarted();
		assertEquals(ResizeCompleted.class.getName(), completed.getComponent().getClassName());
		assertEquals(1, completed.getParcelableArrayListExtra("resized").size());
		// The editor's output extra names the file it wrote, and that file must exist.
		assertTrue(new File(Uri.parse(editor.getIntent().getParcelableExtra("output").toString()).getPath()).exists());
	}

	@Test
	public void shareDeleteAndMoveActOnTheSelection() throws Exception {
		File a = picture("DCIM/Camera", "a.jpg", 64, 48);
		File b = picture("DCIM/Camera", "b.jpg", 64, 48);
		openAlbums(1);
		selectFirstAlbum();

		click(R.id.ibShare);
		// Share goes through a chooser wrapping an ACTION_SEND_MULTIPLE with both pictures.
		Intent chooser = nextStarted();
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
		assertEquals(2, share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

		click(R.id.ibMove);
		Intent move = nextStarted();
		// The mover starts a FileDialog to pick the destination.
		org.syrovia.batch.utils.ImageMoverActivity mover = start(move);
		Intent pick = nextStarted();
		assertEquals(org.syrovia.explorer.FileDialog.class.getName(), pick.getComponent().getClassName());
		File dest = storage("Moved");
		dest.mkdirs();
		shadowOf(mover).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("RESULT_PATH", dest.getPath()));
		settle(mover::isFinishing);
		// After moving both files the mover finishes with RESULT_OK, and the originals are gone.
		assertEquals(Activity.RESULT_OK, shadowOf(mover).getResultCode());
		assertTrue(new File(dest, "a.jpg").exists() && new File(dest, "b.jpg").exists());
		assertFalse(a.exists() || b.exists());

		// With the mover's OK passed back, the grid reloads and shows one album, Moved.
		shadowOf(activity).receiveResult(move, Activity.RESULT_OK, null);
		settle(() -> grid.getChildCount() == 1
				&& "Moved".equals(((TextView) grid.getChildAt(0).findViewById(R.id.name)).getText()));
		grid.getChildAt(0).performClick();
		Gallery strip = (Gallery) activity.findViewById(R.id.selectedItemsView);
		settle(() -> strip.getAdapter().getCount() == 1);
		// Delete asks first; after confirming, both files go, and a.jpg also leaves the media
		// store, so no item is found for it.
		click(R.id.ibDelete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		settle(() -> !new File(dest, "a.jpg").exists());
		assertFalse(new File(dest, "a.jpg").exists() || new File(dest, "b.jpg").exists());
		assertNull(org.syrovia.image.Utils.createMediaItemFromFilePath(app, new File(dest, "a.jpg").getPath()));
	}
}
