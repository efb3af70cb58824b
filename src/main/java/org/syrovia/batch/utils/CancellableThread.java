/*
 * Thread with a cancel flag: run clears it, requestStop sets it.
 */
package org.syrovia.batch.utils;

public class CancellableThread extends Thread {
	protected boolean cancel;
	
	public void run() {
		cancel = false;
		super.run();
	}
	
	public synchronized void requestStop() {
		cancel = true;
	}
}
