/*
 * Holds two integer constants that name a create mode and an open mode.
 */
package org.syrovia.explorer;

public class SelectionMode {
	public static final int MODE_CREATE = 0;
	public static final int MODE_OPEN = 1;
}
