/*
 * Creates plain threads at priority 3, two below Thread.NORM_PRIORITY (5).
 */
package org.syrovia.batch.utils;

import java.util.concurrent.ThreadFactory;

public class RyThreadFactory implements ThreadFactory {

	@Override
	public Thread newThread(Runnable r) {
		Thread t = new Thread(r);
		t.setPriority(Thread.NORM_PRIORITY - 2);
		return t;
	}
	
}
