package org.syrovia.image;

import java.io.File;
import java.util.LinkedList;

import org.syrovia.image.bucket.BucketItem;

/**
 * Ordered list of gallery entries, each either a single MediaItem or a BucketItem that groups
 * images. Adding a bucket first removes any of its images listed on their own, so an image is not
 * shown both loose and in the bucket. Every removal path clears the checked flag, and clear()
 * removes entries one at a time for that reason. toMediaItemList flattens buckets into one image
 * list in order. removeUnexisting drops loose images whose files are gone.
 */
public class GalleryItemList extends LinkedList<GalleryItem> {

	private static final long serialVersionUID = -978549060451824006L;

	public void add(BucketItem bItem) {
		for (MediaItem mi : bItem.images) {
			// contains and remove match by equals; remove also unchecks the image.
			if (contains(mi)) {
				remove(mi);
			}
		}
		super.add(bItem);
	}

	public void add(int index, BucketItem bItem) {
		// Clamps the index to 0..size before the duplicate removals, then clamps again after them,
		// because removals shrink the list. Example: size 5, index 5, and two loose images removed
		// gives an insert at 3.
		if (index < 0)
			index = 0;
		if (index > this.size())
			index = this.size();
		for (MediaItem mi : bItem.images) {
			if (contains(mi)) {
				remove(mi);
			}
		}
		super.add(index > size() ? size() : index, bItem);
	}

	public MediaItemList toMediaItemList() {
		MediaItemList miList = new MediaItemList();
		for (GalleryItem item : this) {
			if (item instanceof MediaItem) {
				miList.add((MediaItem) item);
			} else {
				// Any entry that is not a MediaItem is cast to BucketItem.
				for (MediaItem mItem : ((BucketItem) item).images) {
					miList.add(mItem);
				}
			}
		}
		return miList;
	}

	public void removeUnexisting() {
		// A bucket is kept even when its own image list ends up empty. Entries are copied with the
		// inherited add(E), so no duplicate removal happens.
		GalleryItemList newList = new GalleryItemList();
		for (GalleryItem item : this) {
			if (item instanceof BucketItem) {
				((BucketItem) item).images.removeUnexisting();
				newList.add(item);
			} else {
				MediaItem mItem = (MediaItem) item;
				File f = new File(mItem.mFilePath);
				if (f.exists()) {
					newList.add(mItem);
				}
			}
		}
		// clear() goes through remove(int), so every entry, kept ones included, ends up unchecked
		// before addAll puts the kept ones back.
		clear();
		addAll(newList);
	}

	@Override
	public boolean remove(Object item) {
		((GalleryItem) item).checked = false;
		return super.remove(item);
	}

	@Override
	public GalleryItem remove(int index) {
		// get throws for an index out of range; the null branch applies only to a stored null
		// element.
		GalleryItem item = get(index);
		if (item != null) {
			item.checked = false;
			return super.remove(index);
		}
		return null;
	}

	@Override
	public void clear() {
		while (size() > 0) {
			remove(0);
		}
	}

	public void add(int index, MediaItem item) {
		// Clamps the index into 0..size but, unlike the bucket overloads, removes no duplicates.
		if (index < 0)
			index = 0;
		super.add(index > size() ? size() : index, item);
	}

}
