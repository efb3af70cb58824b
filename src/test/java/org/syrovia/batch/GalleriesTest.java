/*
 * Exercises the picture galleries: the results gallery reached after a resize, the selection
 * picker's share, move and delete menu, recursive reading of source folders, the album picker's
 * music filter and its clean-up on destroy, and the folder scan screen. Pictures are handed in as
 * media-store content URIs built by uris, and the screens are driven through their views and
 * menus, with replies fed back by receiveResult and waits done by settle.
 */
package org.syrovia.batch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.view.View;
import android.widget.GridView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.syrovia.AppTest;
import org.syrovia.batch.free.R;
import org.syrovia.batch.utils.ImageMoverActivity;
import org.syrovia.image.ImageViewerActivity;
import org.syrovia.image.MediaItemList;
import org.syrovia.image.bucket.BucketGridAdapter;
import org.syrovia.image.bucket.BucketsGalleryActivity;
import org.syrovia.ui.VerticalSeekBar;

@RunWith(RobolectricTestRunner.class)
public class GalleriesTest extends AppTest {

	/**
	 * Maps files to the content URIs the media store holds for them, in argument order; each file
	 * is looked up, so it is indexed first by picture.
	 */
	private ArrayList<Uri> uris(File... files) {
		ArrayList<Uri> uris = new ArrayList<Uri>();
		for (File f : files)
			uris.add(Uri.parse(org.syrovia.image.Utils.createMediaItemFromFilePath(app, f.getPath()).mContentUri));
		return uris;
	}

	@Test
	public void resultsGallerySwitchesToTheOriginalsAndBack() throws Exception {
		// Builds the settings singleton on the application before the screen reads it.
		ConfigData.getConfigData(app);
		File original = picture("DCIM/Camera", "a.jpg", 64, 48);
		File resized = picture("Resized", "a_1000.jpg", 64, 48);
		ResizeCompleted done = start(ResizeCompleted.class,
				new Intent().putExtra("resized", uris(resized)).putExtra("originals", uris(original)));
		// ResizeCompleted opens a gallery at once, with the resized pictures as its stream.
		Intent gallery = nextStarted();
		assertEquals(uris(resized), gallery.getParcelableArrayListExtra(Intent.EXTRA_STREAM));

		// A reply with code 12 makes the screen open the originals next, with the big button
		// labelled for the way back; a second such reply returns to the resized ones.
		shadowOf(done).receiveResult(gallery, 12, new Intent());
		Intent originals = nextStarted();
		assertEquals(uris(original), originals.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
		assertEquals("To resized", originals.getStringExtra("bigButton"));
		shadowOf(done).receiveResult(originals, 12, new Intent());
		assertEquals(uris(resized), nextStarted().getParcelableArrayListExtra(Intent.EXTRA_STREAM));
		// Any other reply, here a cancel, ends the screen.
		shadowOf(done).receiveResult(originals, Activity.RESULT_CANCELED, null);
		assertTrue(done.isFinishing());
	}

	@Test
	public void galleryMenuSharesMovesAndDeletesTheCheckedPictures() throws Exception {
		// Marks the selection help as seen, so no overlay covers the grid.
		ConfigData.getConfigData(app).setImageSelectHelpShown();
		File a = picture("DCIM/Camera", "a.jpg", 64, 48), b = picture("DCIM/Camera", "b.jpg", 64, 48);
		// An empty id array is passed as checkedItemIds, so no picture starts checked.
		PictureGallery gallery = start(PictureGallery.class, new Intent().putExtra("mode", BucketsGalleryActivity.Mode.SELECTION)
				.putExtra(Intent.EXTRA_STREAM, uris(a, b)).putExtra("checkedItemIds", new MediaItemList(app, new long[0]).getIds()));
		GridView grid = (GridView) gallery.findViewById(R.id.gridView);
		settle(() -> grid.getChildCount() == 2);
		// Only cell 0, a.jpg, is checked; share and move act on it alone.
		grid.getChildAt(0).performClick();

		shadowOf(gallery).clickMenuItem(R.id.share);
		// Share goes through a chooser, whose wrapped intent holds the stream.
		Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(uris(a), share.getParcelableArrayListExtra(Intent.EXTRA_STREAM));

		shadowOf(gallery).clickMenuItem(R.id.move);
		Intent move = nextStarted();
		ImageMoverActivity mover = start(move);
		File dest = storage("Moved");
		dest.mkdirs();
		// The mover asks for a folder, and the reply hands it Moved.
		shadowOf(mover).receiveResult(nextStarted(), Activity.RESULT_OK, new Intent().putExtra("RESULT_PATH", dest.getPath()));
		settle(mover::isFinishing);
		assertTrue(new File(dest, "a.jpg").exists());
		// Passing the mover's OK back makes the gallery drop the moved picture, leaving one.
		shadowOf(gallery).receiveResult(move, Activity.RESULT_OK, null);
		assertEquals(1, gallery.mediaItemList.size());

		settle(() -> grid.getChildCount() == 1);
		grid.getChildAt(0).performClick();
		shadowOf(gallery).clickMenuItem(R.id.delete);
		// Delete needs the dialog's confirmation, and the list empties later, so it is awaited.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle(() -> gallery.mediaItemList.isEmpty());
		assertFalse(b.exists());
	}

	@Test
	public void pickerReadsSubfoldersOfTheSourcesOnce() throws Exception {
		ConfigData.getConfigData(app).setImageSelectHelpShown();
		picture("Pictures/Harbour", "boat.jpg", 64, 48);
		picture("Pictures/Hills/Archive", "old.jpg", 64, 48);
		// Two sources, one inside the other, with recursive on: Harbour is reached twice yet
		// boat.jpg must appear once, and old.jpg is found two levels below Pictures.
		PictureGallery gallery = start(PictureGallery.class, new Intent().putExtra("mode", BucketsGalleryActivity.Mode.SELECTION)
				.putExtra("sources", new String[] { storage("Pictures").getPath(), storage("Pictures/Harbour").getPath() })
				.putExtra("recursive", true));
		GridView grid = (GridView) gallery.findViewById(R.id.gridView);
		settle(() -> grid.getChildCount() == 2);
		ArrayList<String> names = new ArrayList<String>();
		for (org.syrovia.image.MediaItem item : gallery.mediaItemList)
			names.add(new File(item.mFilePath).getName());
		java.util.Collections.sort(names);
		assertEquals(Arrays.asList("boat.jpg", "old.jpg"), names);
		// Every picture gets its preview, and the bar counts them all.
		ProgressBar progress = (ProgressBar) gallery.findViewById(R.id.progressBar);
		// The bar hides once all previews are made; its max and progress both equal the picture
		// count, 2.
		settle(() -> progress.getVisibility() == View.GONE);
		assertEquals(2, progress.getMax());
		assertEquals(2, progress.getProgress());
	}

	@Test
	public void albumPickerMenuButtonHidesMusicFolders() throws Exception {
		File cover = picture("Music/Band", "cover.jpg", 64, 48);
		// The song is indexed too, so Band holds audio next to its cover; hide_mp3 is expected to
		// hide that folder.
		File song = new File(cover.getParentFile(), "song.mp3");
		song.createNewFile();
		org.syrovia.stubs.ShadowMediaScannerConnection.index(app, song.getPath());
		picture("DCIM/Camera", "a.jpg", 64, 48);
		ActivityController<BucketsGalleryActivity> controller =
				Robolectric.buildActivity(BucketsGalleryActivity.class, new Intent()).setup();
		BucketsGalleryActivity albums = controller.get();
		GridView grid = (GridView) albums.findViewById(R.id.gridView);
		settle(() -> grid.getChildCount() == 2);

		albums.findViewById(R.id.ibMenu).performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		// The popup's item is fired through its listener, as a tap would.
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.hide_mp3));
		settle(() -> grid.getAdapter().getCount() == 1);
		assertEquals(1, grid.getAdapter().getCount());
		assertEquals(cover.getParent(), ConfigData.getConfigData().getHidden()[0]);

		// Once the screen is gone, its grid stops changing pictures: none of its tasks stays queued.
		controller.pause().stop().destroy();
		// Five seconds of looper time run every task due by then; whatever stays queued is still
		// pending.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// The queue's private list is walked by reflection, from the head message along each next
		// link.
		Field head = MessageQueue.class.getDeclaredField("mMessages"), next = Message.class.getDeclaredField("next");
		head.setAccessible(true);
		next.setAccessible(true);
		// The name prefix also matches the adapter's inner and anonymous classes, so none of their
		// callbacks may stay queued.
		for (Message m = (Message) head.get(Looper.getMainLooper().getQueue()); m != null; m = (Message) next.get(m))
			assertFalse(m.getCallback() != null && m.getCallback().getClass().getName().startsWith(BucketGridAdapter.class.getName()));
	}

	@Test
	public void folderScanShowsThePicturesOfTheChosenFolder() throws Exception {
		File folder = storage("Scans");
		folder.mkdirs();
		// a.jpg, b.JPEG, c.png and d.jpg have picture extensions, b.JPEG in capitals, and
		// notes.txt does not: four cells are expected, empty files included.
		for (String name : new String[] { "a.jpg", "b.JPEG", "c.png", "notes.txt" })
			new File(folder, name).createNewFile();
		picture("Scans", "d.jpg", 64, 48);
		MainBRActivity albums = start(MainBRActivity.class, new Intent());
		shadowOf(albums).clickMenuItem(R.id.scan_folder);
		FolderScanActivity scan = start(nextStarted());
		Intent pick = nextStarted();
		// The folder dialog starts with no start path.
		assertFalse(pick.hasExtra("START_PATH"));
		GridView grid = (GridView) scan.findViewById(R.id.gridView);
		// A folder that cannot be listed shows nothing.
		shadowOf(scan).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("RESULT_PATH", storage("Gone").getPath()));
		assertEquals(0, grid.getAdapter().getCount());
		shadowOf(scan).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("RESULT_PATH", folder.getPath()));
		settle(() -> grid.getAdapter().getCount() == 4);
		assertEquals(4, grid.getAdapter().getCount());
		// Cells are measured once drawn; a width above zero shows layout has run.
		settle(() -> grid.getChildCount() > 0);
		assertTrue(grid.getChildAt(0).getWidth() > 0);

		((VerticalSeekBar) scan.findViewById(R.id.scaleBar)).setProgress(2);
		// Scale step 2 is expected to set the column width to 290.
		settle(() -> grid.getColumnWidth() == 290);
		assertEquals(290, grid.getColumnWidth());
		settle(() -> grid.getChildCount() > 0);
		// Tapping a picture of the scan opens the viewer.
		grid.getChildAt(0).performClick();
		assertEquals(ImageViewerActivity.class.getName(), nextStarted().getComponent().getClassName());
	}
}
