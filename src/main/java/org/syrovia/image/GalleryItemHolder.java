package org.syrovia.image;

/**
 * Abstract holder that exposes one GalleryItem through a public field and a package-private
 * getter.
 */
public abstract class GalleryItemHolder {
	public GalleryItem item;

	GalleryItem getItem() {
		return item;
	}
}
