/*
 * Lists four interaction modes and holds a busy flag; CropImageView ignores touches while that
 * flag is set.
 */
package org.syrovia.image;

public class AbstractImageActivity extends MonitoredActivity {
	public enum Mode {
		VIEW, CROP, COLORS, ROTATE
	};

	boolean mBuisy;

}
