/*
 * Drives the three settings screens, output, watermark and input folders, as a user would, and
 * checks that each change reaches the shared ConfigData at once. Where a picker only has to return
 * a path, the test reads the intent the screen fires, builds the reply itself and passes it
 * through receiveResult; the output folder alone goes through the real FileDialog.
 */
package org.syrovia.batch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.syrovia.AppTest;
import org.syrovia.batch.free.R;
import org.syrovia.explorer.FileDialog;
import org.syrovia.image.Utils;

@RunWith(RobolectricTestRunner.class)
public class ConfigScreensTest extends AppTest {

	@Test
	public void outputFolderSizeAndQualityAreStored() throws Exception {
		File out = storage("Out");
		out.mkdirs();
		// Opened first, as after a restore, the screen loads the settings itself.
		ConfigOutput screen = start(ConfigOutput.class, new Intent());
		ConfigData config = ConfigData.getConfigData();

		screen.findViewById(R.id.ibEditTarget).performClick();
		Intent pick = nextStarted();
		// The folder dialog opens at the stored destination.
		assertEquals(config.getDestination(), pick.getStringExtra("START_PATH"));
		FileDialog dialog = start(pick);
		ListView folders = dialog.getListView();
		// More than one row means the listing of external storage has been drawn.
		settle(() -> folders.getChildCount() > 1);
		// Folder rows carry a trailing slash, so the row labelled Out/ is the one clicked.
		for (int i = 0; i < folders.getCount(); i++)
			if ("Out/".equals(folders.getItemAtPosition(i)))
				folders.performItemClick(null, i, i);
		dialog.findViewById(R.id.fdButtonSelect).performClick();
		shadowOf(screen).receiveResult(pick, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
		assertEquals(out.getPath(), config.getDestination());
		assertEquals(out.getPath(), ((TextView) screen.findViewById(R.id.txtTargetDirectory)).getText().toString());

		RadioGroup presets = (RadioGroup) screen.findViewById(R.id.sizeRG);
		// Size presets carry their pixel value as an Integer tag, so the 1400 button is found by
		// its tag.
		for (int i = 0; i < presets.getChildCount(); i++)
			if (Integer.valueOf(1400).equals(presets.getChildAt(i).getTag()))
				presets.getChildAt(i).performClick();
		assertEquals(1400, config.getSize());

		// Custom with an empty field keeps the stored size until a value is typed.
		((RadioButton) screen.findViewById(R.id.rbCustom)).setChecked(true);
		assertEquals(1400, config.getSize());
		((EditText) screen.findViewById(R.id.numSize)).setText("1234");
		assertEquals(1234, config.getSize());
		// lblSize2 shows the other side for the typed size: three quarters of 1234 is 925.5, and
		// the fraction is dropped, giving 925.
		assertEquals("925", ((TextView) screen.findViewById(R.id.lblSize2)).getText().toString());

		((SeekBar) screen.findViewById(R.id.sbJpegQuality)).setProgress(80);
		// The stored quality follows the slider position one to one.
		assertEquals(80, config.getJpegQuality());
		assertEquals("80", ((TextView) screen.findViewById(R.id.txtJpegQuality)).getText().toString());
	}

	@Test
	public void watermarkPictureTransparencyAndPositionAreStoredAndPreviewed() throws Exception {
		File mark = picture("Pictures/Marks", "mark.jpg", 40, 30);
		// The watermark is stored as a media-store content URI, so the expected value is built the
		// same way.
		String markUri = Utils.createMediaItemFromFilePath(app, mark.getPath()).mContentUri;
		ConfigWatermark screen = start(ConfigWatermark.class, new Intent());
		ConfigData config = ConfigData.getConfigData();

		screen.findViewById(R.id.imgEdit).performClick();
		Intent pick = nextStarted();
		// The watermark picture comes from a system ACTION_PICK, answered here by hand.
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// A pick that returns no picture changes nothing.
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent());
		assertEquals(null, config.getWatermarkUri());
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse(markUri)));
		assertEquals(markUri, config.getWatermarkUri());
		assertTrue(((CheckBox) screen.findViewById(R.id.cbAddWatermark)).isChecked());
		assertTrue(config.getUseWatermark());

		((SeekBar) screen.findViewById(R.id.transparencySlider)).setProgress(0);
		// Transparency 0 is stored as the full opacity 255.
		assertEquals(255, config.getWatermarkAlpha());
		// The ul button stores vertical 0 and horizontal 1, and the preview then shows the mark
		// near its top left corner.
		screen.findViewById(R.id.ul).performClick();
		assertEquals(0, config.getWMvPosition());
		assertEquals(1, config.getWMhPosition());
		Bitmap preview = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.select_wm_location)).getDrawable()).getBitmap();
		// The mark has the default colour rgb(40,120,200), so a corner pixel with blue near 200 is
		// mark; the opposite corner is expected to have blue near 170 instead.
		int marked = preview.getPixel(5, 5), plain = preview.getPixel(preview.getWidth() - 5, preview.getHeight() - 5);
		assertTrue(Math.abs(Color.blue(marked) - 200) < 20);
		assertTrue(Math.abs(Color.blue(plain) - 170) < 20);
	}

	@Test
	public void sourceFoldersAreAddedReplacedRemovedAndSubfoldersFlagged() throws Exception {
		ConfigData config = ConfigData.getConfigData(app);
		config.setFirstTimeFalse();
		// With the first-run flag off, the Classic screen starts without its question.
		BatchResize classic = start(BatchResize.class, new Intent(Intent.ACTION_MAIN));
		nextStarted(); // the picture picker the Classic screen opens at start
		shadowOf(classic).clickMenuItem(R.id.config_folders);
		ConfigInput screen = start(nextStarted());
		String root = Environment.getExternalStorageDirectory().getPath();
		ListView list = (ListView) screen.findViewById(R.id.lvSourceDirectories);
		// The five default sources fill the list.
		assertEquals(5, list.getCount());

		screen.findViewById(R.id.imgAdd).performClick();
		Intent add = nextStarted();
		// The added folder comes back under RESULT_PATH, the key the folder dialog's results use.
		shadowOf(screen).receiveResult(add, Activity.RESULT_OK, new Intent().putExtra("RESULT_PATH", root + "/Added"));
		assertEquals(6, config.getSources().length);

		settle(() -> list.getChildCount() > 1);
		// Each row has its own edit and remove buttons; row 0 holds the first default source,
		// Camera360.
		list.getChildAt(0).findViewById(R.id.imgEdit).performClick();
		Intent edit = nextStarted();
		assertEquals(root + "/Camera360", edit.getStringExtra("START_PATH"));
		shadowOf(screen).receiveResult(edit, Activity.RESULT_OK, new Intent().putExtra("RESULT_PATH", root + "/Other"));
		assertEquals(root + "/Other", config.getSources()[0]);

		settle(() -> list.getChildCount() > 1);
		// Removing row 1 drops the second source, leaving the replaced first folder, the other
		// defaults and the added one.
		list.getChildAt(1).findViewById(R.id.imgRemove).performClick();
		assertArrayEquals(new String[] { root + "/Other", root + "/Pictures", root + "/Pictures/HDR", root + "/DCIM/Camera",
				root + "/Added" }, config.getSources());

		((CheckBox) screen.findViewById(R.id.cbReadSubdirectories)).setChecked(true);
		assertTrue(config.getReadSubfolders());
	}
}
