package org.syrovia.batch.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

/**
 * Writes uncaught errors, and any line given to appendLog, to a log file on external storage. An
 * uncaught error is then handed to the handler that was installed before, so the app ends as
 * before.
 */
public class RyUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
	public static final String LOG_NAME = "ryresize.log";

	private final Thread.UncaughtExceptionHandler defaultHandler;

	public RyUncaughtExceptionHandler() {
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		// Every activity installs a new one; chaining to an older one would log each error twice.
		if (previous instanceof RyUncaughtExceptionHandler)
			previous = ((RyUncaughtExceptionHandler) previous).defaultHandler;
		defaultHandler = previous;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable e) {
		appendLog(e);
		if (defaultHandler != null)
			defaultHandler.uncaughtException(thread, e);
	}

	public static File getLogFile() {
		return new File(Environment.getExternalStorageDirectory(), LOG_NAME);
	}

	public static synchronized void appendLog(String text) {
		try {
			FileWriter writer = new FileWriter(getLogFile(), true);
			writer.write(new Date() + ": " + text + "\n");
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void appendLog(Throwable e) {
		StringWriter trace = new StringWriter();
		e.printStackTrace(new PrintWriter(trace));
		appendLog(trace.toString());
	}
}
