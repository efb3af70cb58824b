/*
 * Checks the stored settings: their defaults on a fresh install, the values a new ConfigData built
 * on the same application reads back, how list settings are cleaned, and how out-of-range strings
 * written through set fall back to defaults. It also pins the per-instance counters behind
 * canRotate and canAdjustColor.
 */
package org.syrovia.batch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.syrovia.AppTest;

@RunWith(RobolectricTestRunner.class)
public class ConfigDataTest extends AppTest {

	@Test
	public void aFreshInstallHasTheDefaultsAndKeepsTheLastValueSet() {
		ConfigData config = ConfigData.getConfigData(app);
		String root = Environment.getExternalStorageDirectory().toString();
		// Five default source folders, with the camera folder last.
		assertEquals(5, config.getSources().length);
		assertEquals(root + "/DCIM/Camera", config.getSources()[4]);
		assertEquals(root + "/Resized", config.getDestination());
		assertEquals(1000, config.getSize());
		assertEquals(95, config.getJpegQuality());
		assertEquals(ConfigData.MODERN, config.getMode());
		assertTrue(config.isFirstTime());
		assertTrue(config.isFirstTimeOutput());
		assertFalse(config.getDeleteOriginals());
		assertFalse(config.getDoShare());
		assertArrayEquals(new String[0], config.getShare());

		// The input question and the output settings have flags of their own.
		config.setFirstTimeFalse();
		assertTrue(config.isFirstTimeOutput());
		config.setFirstTimeOutputFalse();
		config.setMode(ConfigData.CLASSIC);
		config.setSize(800);
		// Two writes in a row: the new instance must see only the second.
		config.setSize(1400);

		// A new instance on the same application reads what the first stored, as after a restart.
		ConfigData restarted = new ConfigData(app);
		assertEquals(1400, restarted.getSize());
		assertEquals(ConfigData.CLASSIC, restarted.getMode());
		assertFalse(restarted.isFirstTime());
		assertFalse(restarted.isFirstTimeOutput());
	}

	@Test
	public void listsDropDuplicatesAndEmptyPieces() {
		ConfigData config = ConfigData.getConfigData(app);
		assertArrayEquals(new String[0], config.getHidden());
		// Duplicates keep their first position and the empty piece is dropped.
		config.setHidden(new String[] { "/a", "/b", "/a", "" });
		assertArrayEquals(new String[] { "/a", "/b" }, config.getHidden());
		config.setSources(new String[] { "/x", "/x", "/y" });
		assertArrayEquals(new String[] { "/x", "/y" }, config.getSources());
	}

	@Test
	public void oddValuesFallBackAndTheEditorLimitCountsDown() {
		ConfigData config = ConfigData.getConfigData(app);
		// set takes raw strings by key: size 5 reads back as the default 1000, quality 1000 as the
		// default 95, and mode 12 as 0.
		config.set("size", "5");
		assertEquals(1000, config.getSize());
		config.set("jpegQ", "1000");
		assertEquals(95, config.getJpegQuality());
		config.set("mode", "12");
		assertEquals(0, config.getMode());
		assertFalse(config.getReadSubfolders());
		assertFalse(config.getUseWatermark());

		// Rotation is allowed twice on one instance and refused on the third call; colour
		// adjustment keeps a count of its own.
		assertTrue(config.canRotate());
		assertTrue(config.canRotate());
		assertFalse(config.canRotate());
		assertTrue(config.canAdjustColor());
		// The uses are counted per run: a new start allows two again.
		assertTrue(new ConfigData(app).canRotate());

		// A reset brings the defaults back at once, and the uses left stay as they were.
		config.resetConfig();
		assertEquals(1000, config.getSize());
		assertEquals(ConfigData.MODERN, config.getMode());
		assertFalse(config.canRotate());
		assertTrue(config.canAdjustColor());
	}
}
