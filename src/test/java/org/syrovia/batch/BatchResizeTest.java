/*
 * Drives the Classic resize screen end to end under Robolectric: pictures are written to external
 * storage and indexed, activities are started from the intents the app fires, and their replies
 * are handed back with receiveResult. Each step waits on settle until the app's threads have shown
 * their effect, then reads the shared ConfigData singleton, which AppTest clears before every
 * test.
 */
package org.syrovia.batch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.widget.GridView;
import android.widget.Spinner;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.syrovia.AppTest;
import org.syrovia.batch.free.R;
import org.syrovia.image.ImageEditorActivity;
import org.syrovia.image.bucket.BucketsGalleryActivity;

@RunWith(RobolectricTestRunner.class)
public class BatchResizeTest extends AppTest {

	@Test
	public void firstRunOffersTheInputAlbumsAndStoresTheChosenOnes() throws Exception {
		File trips = picture("Pictures/Trips", "a.jpg", 64, 48).getParentFile();
		// Classic mode with the first-run flag still set is expected to show a question dialog;
		// its positive button leads to the album picker.
		ConfigData.getConfigData(app).setMode(ConfigData.CLASSIC);
		BatchResize classic = start(BatchResize.class, new Intent(Intent.ACTION_MAIN));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The picker is started from the app's own work, so the looper runs until an intent is
		// queued; peek leaves that intent for nextStarted to take.
		settle(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent pick = nextStarted();
		assertEquals(BucketsGalleryActivity.class.getName(), pick.getComponent().getClassName());

		BucketsGalleryActivity albums = start(pick);
		GridView grid = (GridView) albums.findViewById(R.id.gridView);
		// Only Trips holds a picture, so a single drawn cell means the albums have loaded.
		settle(() -> grid.getChildCount() == 1);
		albums.onBackPressed(); // closes the first-use help
		// Tapping the only album marks it for the result the picker builds when it is left.
		grid.getChildAt(0).performClick();
		// A picker closed without a result changes nothing.
		shadowOf(classic).receiveResult(pick, Activity.RESULT_CANCELED, null);
		albums.onBackPressed();
		// The picker's own result code and intent are passed on, and the Classic screen is
		// expected to store the chosen folder as a source.
		shadowOf(classic).receiveResult(pick, shadowOf(albums).getResultCode(), shadowOf(albums).getResultIntent());
		assertTrue(Arrays.asList(ConfigData.getConfigData().getSources()).contains(trips.getPath()));
	}

	@Test
	public void picturesPickedInTheGalleryAreResizedToTheChosenSize() throws Exception {
		// 1600x1200 at the 800 preset gives 800x600, which the last asserts check; b.jpg is the
		// second picture of the batch.
		File trips = picture("Pictures/Trips", "a.jpg", 1600, 1200).getParentFile();
		picture("Pictures/Trips", "b.jpg", 1200, 900);
		ConfigData config = ConfigData.getConfigData(app);
		config.setFirstTimeFalse();
		config.setSources(new String[] { trips.getPath() });
		// The controller is kept so the screen can be paused and resumed around the output
		// settings.
		ActivityController<BatchResize> controller = Robolectric.buildActivity(BatchResize.class,
				new Intent(Intent.ACTION_MAIN).setClass(app, BatchResize.class)).setup();
		BatchResize classic = controller.get();
		// With the first-run flag cleared and a source stored, the Classic screen opens the
		// picture picker at start.
		Intent pick = nextStarted();
		PictureGallery gallery = start(pick);
		GridView grid = (GridView) gallery.findViewById(R.id.gridView);
		// Two drawn cells mean both pictures of Trips are listed.
		settle(() -> grid.getChildCount() == 2);
		gallery.onBackPressed(); // closes the first-use help
		grid.getChildAt(0).performClick();
		grid.getChildAt(1).performClick();
		// R.id.forth confirms the two checked pictures and sets the picker's result.
		shadowOf(gallery).clickMenuItem(R.id.forth);
		shadowOf(classic).receiveResult(pick, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
		assertEquals(2, classic.mediaItemList.size());

		Spinner sizes = (Spinner) classic.findViewById(R.id.cb_size);
		// Position 1 of the size spinner is expected to store 800; the wait lets the selection
		// reach the stored settings through the looper.
		sizes.setSelection(1);
		settle(() -> config.getSize() == 800);
		assertEquals(800, config.getSize());

		shadowOf(classic).clickMenuItem(R.id.resize);
		// Pausing puts the screen in the background while the output settings are shown.
		controller.pause();
		settle(() -> shadowOf(app).peekNextStartedActivity() != null);
		// The first resize opens the output settings first.
		Intent output = nextStarted();
		assertEquals(ConfigOutput.class.getName(), output.getComponent().getClassName());
		ConfigOutput settings = start(output);
		// Nothing is resized until the settings are closed.
		Thread.sleep(1000);
		// The second of sleep above gives the resize threads time to run, so a missing file shows
		// they wait for the settings.
		assertFalse(new File(config.getDestination(), "a_800.jpg").exists());
		settings.finish();
		// Cancelling the settings screen lets the batch go on; output names join the source name
		// and the size, as in b_800.jpg.
		shadowOf(classic).receiveResult(output, Activity.RESULT_CANCELED, null);
		settle(() -> new File(config.getDestination(), "b_800.jpg").exists());
		// Exactly one notification is expected while the Classic screen stays paused.
		assertEquals(1, shadowOf((NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE))
				.getAllNotifications().size());
		// The completion screen is awaited only after the Classic screen is resumed.
		controller.resume();
		settle(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals(ResizeCompleted.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals(800, BitmapFactory.decodeFile(config.getDestination() + "/a_800.jpg").getWidth());
		assertEquals(600, BitmapFactory.decodeFile(config.getDestination() + "/a_800.jpg").getHeight());

		// Back returns to the picker, and Edit opens the editor for the first picture.
		classic.onBackPressed();
		assertEquals(PictureGallery.class.getName(), nextStarted().getComponent().getClassName());
		shadowOf(classic).clickMenuItem(R.id.edit);
		settle(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent edit = nextStarted();
		assertEquals(ImageEditorActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(trips.getPath() + "/a.jpg", edit.getStringExtra("image-path"));
		// Cancelling the editor is expected to lead to another editor start.
		shadowOf(classic).receiveResult(edit, Activity.RESULT_CANCELED, null);
		settle(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals(ImageEditorActivity.class.getName(), nextStarted().getComponent().getClassName());
	}
}
