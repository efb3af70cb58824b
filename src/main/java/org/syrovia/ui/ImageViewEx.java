package org.syrovia.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that can swap its bitmap without asking its parents for a new layout, so the grid
 * is not laid out again each time a cell shows another picture.
 */
public class ImageViewEx extends ImageView {
	private boolean blockLayout;

	public ImageViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImageBitmapNoRequestLayout(Bitmap bitmap) {
		blockLayout = true;
		setImageBitmap(bitmap);
		blockLayout = false;
		invalidate();
	}

	@Override
	public void requestLayout() {
		if (!blockLayout)
			super.requestLayout();
	}
}
