/*
 * Reports how many processors the Java runtime says this process may use.
 */
package org.syrovia.batch.utils;

public class RyRuntime {
	public static int getNumCores() {
		return Runtime.getRuntime().availableProcessors();
	}
}
