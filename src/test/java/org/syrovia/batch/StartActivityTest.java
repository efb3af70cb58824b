/*
 * Drives the launcher activity through the intents it sends. With a mode stored, it forwards to
 * that mode's screen. With mode 0, it first starts ConfigMode and forwards once that result comes
 * back. Shared pictures travel on in the forwarded intent. Each step is checked by reading the
 * next activity the launcher started.
 */
package org.syrovia.batch;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.syrovia.AppTest;
import org.syrovia.batch.free.R;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest extends AppTest {

	@Test
	public void modeZeroAsksForAModeAndEachModeOpensItsScreen() throws Exception {
		// Fresh install: Modern (8) is stored, so the launcher goes straight to the albums.
		StartActivity launcher = start(StartActivity.class, new Intent(Intent.ACTION_MAIN));
		// settle is given the condition that some activity has been started, so nextStarted has an
		// intent to read.
		settle(() -> shadowOf(app).peekNextStartedActivity() != null);
		MainBRActivity albums = start(nextStarted());

		// The change-mode menu item stores mode 0 and starts the launcher again, as the next two
		// assertions check.
		shadowOf(albums).clickMenuItem(R.id.change_mode);
		assertEquals(0, ConfigData.getConfigData().getMode());
		assertEquals(StartActivity.class.getName(), nextStarted().getComponent().getClassName());

		launcher = start(StartActivity.class, new Intent(Intent.ACTION_MAIN));
		settle(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent askMode = nextStarted();
		ConfigMode configMode = start(askMode);
		configMode.findViewById(R.id.bClassic).performClick();
		assertEquals(ConfigData.CLASSIC, ConfigData.getConfigData().getMode());
		assertEquals(Activity.RESULT_OK, shadowOf(configMode).getResultCode());

		// The first launcher only opens the Classic screen once this RESULT_OK reaches it, as the
		// platform would deliver it after ConfigMode finishes.
		shadowOf(launcher).receiveResult(askMode, Activity.RESULT_OK, null);
		assertEquals(BatchResize.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void picturesSharedToTheAppBecomeTheClassicList() throws Exception {
		// Classic mode is stored beforehand, so the launcher forwards straight to BatchResize
		// rather than starting ConfigMode.
		ConfigData config = ConfigData.getConfigData(app);
		config.setMode(ConfigData.CLASSIC);
		config.setFirstTimeFalse();
		ArrayList<Uri> shared = new ArrayList<Uri>();
		for (String name : new String[] { "a.jpg", "b.jpg" }) {
			File f = picture("DCIM/Camera", name, 64, 48);
			// Each picture is registered as a media item, so the shared list holds content URIs
			// rather than file paths.
			shared.add(Uri.parse(org.syrovia.image.Utils.createMediaItemFromFilePath(app, f.getPath()).mContentUri));
		}
		Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg")
				.putParcelableArrayListExtra(Intent.EXTRA_STREAM, shared);
		start(StartActivity.class, send);
		settle(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent handedOn = nextStarted();
		assertEquals(BatchResize.class.getName(), handedOn.getComponent().getClassName());

		BatchResize classic = start(handedOn);
		assertEquals(2, classic.mediaItemList.size());
		// The list came with the intent, so the picture picker is not opened.
		assertEquals(null, nextStarted());
	}
}
