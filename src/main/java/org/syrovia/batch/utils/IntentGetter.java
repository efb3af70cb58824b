/*
 * Supplies an intent and the request code to launch it with, as FlingGesturesDetector uses.
 */
package org.syrovia.batch.utils;

import android.content.Intent;

public interface IntentGetter {
	public Intent getIntent();
	
	public int getIntentResult();
}
