/*
 * Models one MediaStore image bucket for the gallery grid. The constructor sets only id and name.
 * fillDetailes then loads the bucket's image rows, derives path, counts images, sets visibility
 * and tells the listener. Previews load lazily through PreviewImageCache and are kept on each
 * MediaItem, with currentBitmap holding the last one loaded. getPreview and cleanUnusedBitmaps
 * take the same lock, so freeing previews cannot interleave with loading them.
 */
package org.syrovia.image.bucket;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.syrovia.batch.ConfigData;
import org.syrovia.batch.utils.ScreenProps;
import org.syrovia.image.GalleryItem;
import org.syrovia.image.ImageLoaderListener;
import org.syrovia.image.MediaItem;
import org.syrovia.image.MediaItemList;
import org.syrovia.image.PreviewImageCache;
import org.syrovia.image.Utils;

public class BucketItem extends GalleryItem {
    public int numberOfPreviewImages;
    private int imageBase;
    boolean changed;
    private Bitmap currentBitmap;
    private BucketItemListener listener;
    public String path;
    public MediaItemList images; // all items from bucket
    public Long id;
    public String name;
    public int numberOfImages; // filled in getNumberOfImages()
    private Lock lock;
    private boolean visible;
    public static int bitmapCount = 0;
    

    /**
     * Only getPath sets path, and only after images were found, so a non-null path means the
     * detail query has run.
     */
    public boolean isDetailed() {
        return path != null;
    }

    public void setBucketItemListener(BucketItemListener listener) {
        this.listener = listener;
    }

    public void fillDetailes(ContentResolver cr) {
        // An empty bucket leaves path null, so it stays undetailed and a later call queries again;
        // the listener is not told and visible stays false.
        if (!isDetailed()) {
            // Every image is appended to images, but the return is capped at 9: a bucket of 25
            // images gives 25 entries and 9 preview slots.
            numberOfPreviewImages = getImgs(cr, 9);
            if (images == null || images.size() == 0) {
                return;
            }
            getPath();
            getNumberOfImages();
            String[] hidden = ConfigData.getConfigData().getHidden();
            visible = true;
            // Matching is exact string equality, so a hidden parent folder does not hide its
            // subfolders here.
            for (String path1 : hidden) {
                if (path1.equals(path)) {
                    visible = false;
                }
            }
            if (listener != null) {
                listener.onBucketItemFilled(this);
            }
        }
    }

    /**
     * Keeps everything before the last slash of the first image's path, e.g. /sdcard/DCIM/a.jpg
     * gives /sdcard/DCIM; rows are sorted by file path, so this is the alphabetically first file.
     */
    private String getPath() {
        path = images.size() == 0 ? null
                : images.get(0).mFilePath.substring(0, images.get(0).mFilePath.lastIndexOf("/"));
        return path;
    }
    
    /**
     * Appends rather than replaces, so each call adds the rows once more. The parameter shadows
     * the field; the result is min(rows, limit), e.g. 4 rows with limit 9 returns 4.
     */
    public int getImgs(ContentResolver cr, int numberOfImages) {
        int counter = 0;
        Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                Utils.PROJECTION_IMAGES, "bucket_id = ?", new String[] { id.toString() },
                MediaStore.Images.Media.DATA);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                MediaItem item = new MediaItem();
                Utils.populateMediaItemFromCursor(item, cursor,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString() + "/");
                images.add(item);
                counter++;
            } while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();
        return Math.min(counter, numberOfImages);
    }

    private int getNumberOfImages() {
        numberOfImages = images.size();
        return numberOfImages;
    }

    /**
     * Without force, changed becomes false and the current index is reused; with force, a new
     * index in [0, numberOfPreviewImages) is drawn and changed is true only if it differs.
     */
    public Bitmap getRandomImage(Activity activity, boolean force) {
        changed = force;
        if (force) {
            int oldBase = imageBase;
            imageBase = (int) (Math.random() * numberOfPreviewImages);
            changed = oldBase != imageBase;
        }
        return getPreview(activity, imageBase, null);
    }

    /**
     * Indexes at or past numberOfPreviewImages wrap once, e.g. with 9 previews index 11 maps to 2;
     * a recycled stored preview counts as missing and is reloaded while the lock is held.
     */
    public Bitmap getPreview(Activity activity, int i, ImageLoaderListener listener) {
        if (i >= numberOfPreviewImages) {
            i -= numberOfPreviewImages;
        }
        Bitmap preview = null;
        lock.lock();
        Bitmap b = images.get(i).preview;
        if (b == null || b.isRecycled()) {
            b = null;
        }
        if (b == null) {
            b = getImage(activity, i, listener);            
        }
        preview = b;
        lock.unlock();
        return preview;
    }

    public int getIndex(MediaItem mItem) {
        return images.indexOf(mItem);
    }

    /**
     * On success the bitmap is stored on the item and as currentBitmap. On OutOfMemoryError the
     * bucket's own listener, not the loader listener passed in, is told, and the previous
     * currentBitmap, possibly null, is returned.
     */
    private Bitmap getImage(Activity activity, int i, ImageLoaderListener imageLoaderListener) {
        Bitmap b = null;
        int previewSize = ScreenProps.getProps(activity).getBaseImageSize();
        try {
            MediaItem mItem = images.get(i);
            if (mItem != null) {
                Bitmap cachedBitmap = PreviewImageCache.getCache().getPreview(activity, mItem, previewSize,
                        imageLoaderListener);
                if (cachedBitmap != null && !cachedBitmap.isRecycled()) {
                    images.get(i).preview = cachedBitmap;
                    currentBitmap = cachedBitmap;
                    b = currentBitmap;
                }
            }
        } catch (OutOfMemoryError e) {
            if (listener != null) {
                listener.onMaxBitmapLimitReached();
            }
            b = currentBitmap;
        }
        return b;
    }

    public Bitmap getBitmap(Activity activity, ImageLoaderListener imageLoaderListener) {
        return currentBitmap == null || currentBitmap.isRecycled() ? getPreview(activity, 0,
                imageLoaderListener) : currentBitmap;
    }

    public boolean changed() {
        return changed;
    }


    public boolean hasBitmap() {
        return currentBitmap != null && !currentBitmap.isRecycled();
    }

    @Override
    public boolean getChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        if (listener != null) {
            listener.onBucketItemCheckChanged(this);
        }
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        if (listener != null) {
            listener.onBucketItemVisibleChanged(this);
        }
    }

    public boolean getVisible() {
        return visible;
    }

    /**
     * Drops references to previews among the first numberOfPreviewImages items except
     * currentBitmap, decrementing the static bitmapCount for each; the bitmaps are not recycled
     * here.
     */
    public void cleanUnusedBitmaps() {
        lock.lock();
        for (int i = 0; i < numberOfPreviewImages; i++) {
            MediaItem item = images.get(i);
            if (item != null && item.preview != null && item.preview != currentBitmap) {
                item.preview = null;
                bitmapCount--;
            }
        }
        lock.unlock();
    }

    public BucketItem(Long id, String name) {
        this.name = name;
        this.id = id;
        numberOfImages = 0;
        numberOfPreviewImages = 0;
        checked = false;
        changed = false;
        currentBitmap = null;
        lock = new ReentrantLock();
        images = new MediaItemList();
    }

    @Override
    public long getId() {
        return id;
    }
}
