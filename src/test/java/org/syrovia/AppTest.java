package org.syrovia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.syrovia.batch.utils.RyUncaughtExceptionHandler;
import org.syrovia.stubs.ShadowMediaScannerConnection;

/**
 * Helpers for driving the app as a user does: pictures on external storage in the media store
 * stand-in, the main looper run while the app's threads work, and started activities followed.
 */
public abstract class AppTest {
	protected Application app;

	@Before
	public void freshProcess() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// A new test is a new install: the app's singletons must not keep the last test's state.
		clear(org.syrovia.batch.ConfigData.class, "configData");
		clear(org.syrovia.batch.utils.ScreenProps.class, "instance");
		clear(org.syrovia.image.PreviewImageCache.class, "cache");
		clear(org.syrovia.image.Watermarker.class, "watermarker");
		clear(org.syrovia.batch.PictureGallery.class, "imageThumbs");
		// Robolectric's graphics runtime looks up its buffer classes on first use in each test, and
		// aborts the JVM when that first use is on one of the app's threads: it is made here.
		Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
	}

	/**
	 * The app logs the errors it swallows; they are printed with the test's output.
	 */
	@After
	public void printAppLog() throws Exception {
		File log = RyUncaughtExceptionHandler.getLogFile();
		if (log.exists())
			System.out.println("App log: " + new String(Files.readAllBytes(log.toPath())));
	}

	private static void clear(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, null);
	}

	protected static File storage(String path) {
		return new File(Environment.getExternalStorageDirectory(), path);
	}

	/**
	 * A JPEG of one colour, indexed in the media store as the scanner would.
	 */
	protected File picture(String folder, String name, int width, int height) throws Exception {
		return picture(folder, name, width, height, Color.rgb(40, 120, 200));
	}

	protected File picture(String folder, String name, int width, int height, int color) throws Exception {
		File dir = storage(folder);
		dir.mkdirs();
		File file = new File(dir, name);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		out.close();
		ShadowMediaScannerConnection.index(app, file.getPath());
		return file;
	}

	/**
	 * Runs the main looper, letting time pass, until the condition holds or 10 s have gone.
	 */
	protected static void settle(BooleanSupplier done) {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void settle() {
		settle(() -> false);
	}

	protected Intent nextStarted() {
		return shadowOf(app).getNextStartedActivity();
	}

	@SuppressWarnings("unchecked")
	protected <T extends Activity> T start(Intent intent) throws Exception {
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	protected <T extends Activity> T start(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent.setClass(app, type)).setup().get();
	}
}
