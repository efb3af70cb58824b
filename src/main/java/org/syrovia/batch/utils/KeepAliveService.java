package org.syrovia.batch.utils;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started while a resize batch runs behind a paused screen, so the process keeps running; the
 * screen stops it when it resumes. It does no work of its own.
 */
public class KeepAliveService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
