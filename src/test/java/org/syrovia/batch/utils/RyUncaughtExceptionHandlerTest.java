/*
 * Checks that the logging handler writes both explicit log lines and uncaught errors to its log
 * file. It also checks that the error is still passed on to the handler that was the default. The
 * previous default is put back in finally, so other tests keep theirs.
 */
package org.syrovia.batch.utils;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RyUncaughtExceptionHandlerTest {

	@Test
	public void linesAndUncaughtErrorsGoToTheLogAndOnToThePlatformHandler() throws Exception {
		// A one-element array lets the lambda record the throwable it is handed.
		Throwable[] handed = new Throwable[1];
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handed[0] = e);
		IllegalStateException crash = new IllegalStateException("no memory for the preview");
		try {
			// Every activity installs its own; the error still reaches the platform's handler.
			Thread.setDefaultUncaughtExceptionHandler(new RyUncaughtExceptionHandler());
			// This handler is made while another RyUncaughtExceptionHandler is the default;
			// assertSame below shows the crash still arrives at the recording lambda installed
			// first.
			RyUncaughtExceptionHandler handler = new RyUncaughtExceptionHandler();
			RyUncaughtExceptionHandler.appendLog("resize started");
			handler.uncaughtException(Thread.currentThread(), crash);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}

		String log = new String(Files.readAllBytes(RyUncaughtExceptionHandler.getLogFile().toPath()));
		assertTrue(log.contains(": resize started\n"));
		assertTrue(log.contains("IllegalStateException: no memory for the preview"));
		assertSame(crash, handed[0]);
	}
}
