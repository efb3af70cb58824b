// The start command's launcher, not a test: runs the app in Robolectric as a launcher does. It
// copies the pictures of -Dpictures=<folder> to external storage and scans them, starts
// StartActivity with MAIN/LAUNCHER, lets the app's loopers and threads run, follows each
// activity the app starts, prints its class and visible texts and writes a PNG of its window
// under target/screens/.
package org.syrovia.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.syrovia.batch.StartActivity;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void start() throws Exception {
		// The app leaves empty media store cursors open; the leak warnings would bury the screens.
		dalvik.system.CloseGuard.setEnabled(false);
		copyPictures(System.getProperty("pictures"));
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), StartActivity.class);
		List<Activity> shown = new ArrayList<Activity>();
		Activity activity = Robolectric.buildActivity(StartActivity.class, intent).setup().get();
		for (int step = 1; activity != null && step <= 8; step++) {
			settle();
			show(activity, step);
			shown.add(activity);
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			activity = next == null ? null : start(next);
		}
	}

	@SuppressWarnings("unchecked")
	private static Activity start(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static void copyPictures(String folder) throws Exception {
		if (folder == null)
			return;
		File source = new File(folder);
		File album = new File(Environment.getExternalStorageDirectory(), "DCIM/" + source.getName());
		album.mkdirs();
		File[] files = source.listFiles();
		if (files == null)
			throw new IllegalArgumentException("No folder " + folder);
		for (File f : files) {
			if (f.isFile()) {
				File copy = new File(album, f.getName());
				Files.copy(f.toPath(), copy.toPath());
				ShadowMediaScannerConnection.index(RuntimeEnvironment.getApplication(), copy.getPath());
			}
		}
	}

	/**
	 * Runs the main looper until the app's own threads have had time to finish and post back.
	 */
	private static void settle() throws InterruptedException {
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			Thread.sleep(50);
		}
	}

	private static void show(Activity activity, int step) throws Exception {
		View root = activity.getWindow().getDecorView();
		List<String> texts = new ArrayList<String>();
		collectTexts(root, texts);
		System.out.println("Screen " + step + ": " + activity.getClass().getName() + " " + texts);
		int width = Math.max(root.getWidth(), 1), height = Math.max(root.getHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File(System.getProperty("user.dir"), "target/screens");
		dir.mkdirs();
		File png = new File(dir, step + "-" + activity.getClass().getSimpleName() + ".png");
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("  screenshot " + png);
	}

	private static void collectTexts(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
	}
}
