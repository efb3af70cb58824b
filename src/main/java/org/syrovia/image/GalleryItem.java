package org.syrovia.image;

import android.view.View;

/**
 * Base gallery entry with an abstract id, an attached view and a checked flag that GalleryItemList
 * resets on removal.
 */
public abstract class GalleryItem {
	abstract public long getId();

	public View view;

	public boolean checked;

	public boolean getChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
