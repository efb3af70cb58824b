/*
 * Abstract callback handed a crop rectangle; implementers supply cropRectangleChanged.
 */
package org.syrovia.image;

import android.graphics.Rect;

public abstract class OnCropRectangleChanged {
	public abstract void cropRectangleChanged(Rect cropRectangle);
}
