/*
 * Serves preview bitmaps for media items from three tiers: an in-memory map of small previews kept
 * in least-recently-used order, JPEG files on disk named by item id and size, and fresh decodes
 * from the media store thumbnail, the content URI or the file path. getPreview either decodes on
 * the caller's thread or queues a CreateBitmapThread on a priority pool that reports through
 * listeners. Both paths end in createBitmap, which fills the memory and disk tiers on the way out.
 * The map and the history list are shared with pool threads and are changed under one lock.
 */
package org.syrovia.image;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.syrovia.batch.utils.CancellableThread;
import org.syrovia.batch.utils.PriorityExecutor;
import org.syrovia.batch.utils.RyThreadFactory;
import org.syrovia.batch.utils.ScreenProps;

public class PreviewImageCache {
    /**
     * Shared instance, created on first call to getCache; the constructors stay public, so other
     * instances keep their own maps.
     */
    private static PreviewImageCache cache;
    /**
     * Default capacity; reaching it in addToCache evicts half of the entries.
     */
    private static int MAX_COUNT = 400;
    /**
     * Pixel sizes of the big and small previews stay -1 until the first getPreview reads them from
     * ScreenProps. Only these two sizes use the disk cache, and only the small one uses the memory
     * cache.
     */
    private int bigPSize = -1;
    private int smallPSize = -1;

    public boolean isOk(Bitmap bitmap) {
        return bitmap != null && !bitmap.isRecycled();
    }

    private int maxCount;

    public static PreviewImageCache getCache() {
        if (cache == null) cache = new PreviewImageCache();
        return cache;
    }

    /**
     * Small previews keyed by media id. midsHistoryList holds the same ids from least to most
     * recently used, and the two are edited together under the lock.
     */
    private HashMap<Long, Bitmap> hashMap = new HashMap<>();
    private LinkedList<Long> midsHistoryList = new LinkedList<>();

    Lock lock = new ReentrantLock();

    public PreviewImageCache() {
        this(MAX_COUNT);
    }

    public PreviewImageCache(int maxCount) {
        this.maxCount = maxCount;
        pool = new PriorityExecutor(new RyThreadFactory());
    }

    /**
     * Decodes on the calling thread, as no listener is passed.
     */
    public Bitmap getPreview(Activity activity, MediaItem mItem, int size) {
        return getPreview(activity, mItem, size, null);
    }

    public Bitmap getPreview(Activity activity, MediaItem mItem, int size, ImageLoaderListener loaderListener) {
        return getPreview(activity, mItem, size, loaderListener, 3);
    }

    private final PriorityExecutor pool;

    /**
     * With a listener, the bitmap is delivered through it from a pool thread, so the return value
     * is not the loaded image. importance goes to CreateBitmapThread, whose getImportance reports
     * it to the pool.
     */
    public Bitmap getPreview(Activity activity, MediaItem mItem, int size, ImageLoaderListener loaderListener, int importance) {
        if (bigPSize == -1) bigPSize = ScreenProps.getProps(activity).getBigPreviewSize();
        if (smallPSize == -1) smallPSize = ScreenProps.getProps(activity).getBaseImageSize();
        Bitmap bmp = null;
        if (size == smallPSize) {
            // Looked up under the lock, as pool threads add and evict entries; a missing entry
            // gives null.
            lock.lock();
            bmp = hashMap.get(mItem.mId);
            if (isOk(bmp)) {
                // Moving the id to the end of the history marks it most recently used, so eviction
                // reaches it last.
                int i = midsHistoryList.indexOf(mItem.mId);
                if (i >= 0) midsHistoryList.remove(i);
                midsHistoryList.addLast(mItem.mId);

                int previewSize = Math.max(bmp.getHeight(), bmp.getWidth());
                // A cached preview smaller than requested is dropped and rebuilt unless its longer
                // side equals mItem.maxSize. For example, a 120 px preview for a 160 px request is
                // kept only if maxSize is 120.
                if (previewSize < size && mItem.maxSize != previewSize) {
                    bmp = null;
                }

            }
            lock.unlock();

            if (isOk(bmp)) {
                return bmp;
            }
        }
        if (loaderListener == null) {
            bmp = createBitmap(activity, mItem, size);
        } else {
            CreateBitmapThread getPreviewBitmaps = new CreateBitmapThread(activity, mItem, size, importance) {
            };


            getPreviewBitmaps.addLoadListener(loaderListener);

            // Each async request becomes its own task; requests for the same item are not merged.
            pool.execute(pool.newTaskFor(getPreviewBitmaps, 5));
        }
        return bmp;
    }

    /**
     * Requests over 512 px skip the thumbnail. A thumbnail smaller than the request is rejected,
     * so the caller falls back to a full decode. Otherwise the thumbnail is cut down to size by
     * size.
     */
    private Bitmap createBitmapFromMediaItem(Activity activity, MediaItem mItem, int size) {
        Bitmap bitmap;
        if (size > 512) {
            bitmap = null;
        } else {
            bitmap = MediaStore.Images.Thumbnails.getThumbnail(activity.getContentResolver(), mItem.mId, MediaStore.Images.Thumbnails.MINI_KIND, null);
            if (bitmap == null) {
                bitmap = null;
            } else if (size > Math.max(bitmap.getWidth(), bitmap.getHeight())) {
                bitmap = null;
            } else {
                bitmap = BitmapFactoryEx.extractMiniThumb(bitmap, size, size, true);
            }

        }
        return bitmap;
    }

    /**
     * Records the bitmap's size on the item when it is below the base image size, then inserts the
     * bitmap as most recently used. The capacity check runs after unlocking; with the default 400,
     * the 400th entry triggers clearCache(0.5), which drops the 200 oldest.
     */
    private void addToCache(MediaItem mItem, Bitmap bitmap) {
        if (isOk(bitmap)) {
            int size = Math.max(bitmap.getWidth(), bitmap.getHeight());
            if (size < ScreenProps.getProps().getBaseImageSize()) mItem.setSize(size);
            lock.lock();
            int i = midsHistoryList.indexOf(mItem.mId);
            if (i >= 0) midsHistoryList.remove(i);
            midsHistoryList.addLast(mItem.mId);
            hashMap.put(mItem.mId, bitmap);
            lock.unlock();
            if (midsHistoryList.size() >= maxCount) clearCache(0.5);
        }
    }

    /**
     * Empties only the memory tier; disk files stay.
     */
    public void clear() {
        clearCache(1);
        System.gc();
    }

    /**
     * Removes the oldest entries and keeps the list size minus maxCount*percent. With percent 1
     * and no more entries than maxCount, countForSave is 0 and everything goes; Math.max keeps it
     * from going negative.
     */
    private void clearCache(double percent) {
        final int count = (int) (maxCount * percent);
        lock.lock();
        int countForSave = Math.max(0, midsHistoryList.size() - count);
        while (midsHistoryList.size() > countForSave) {
            long mId = midsHistoryList.get(0);
            hashMap.remove(mId);
            midsHistoryList.remove(0);
        }
        lock.unlock();
    }

    /**
     * Pool task that loads one preview off the caller's thread. run calls onLoadStarted on every
     * listener, builds the bitmap, then passes it, possibly null, to onLoadFinished, all on the
     * pool thread.
     */
    private class CreateBitmapThread extends CancellableThread implements PriorityExecutor.Important {
        private Activity activity;
        private MediaItem mItem;
        private int size;
        private List<ImageLoaderListener> listeners;
        private int priority;

        public CreateBitmapThread(Activity activity, MediaItem mItem, int size, int priority) {
            this.activity = activity;
            this.mItem = mItem;
            this.size = size;
            listeners = new ArrayList<>();
            this.setPriority(priority);
            this.priority = priority;
        }

        @Override
        public void run() {
            for (ImageLoaderListener loaderListener : listeners) {
                loaderListener.onLoadStarted();
            }
            Bitmap bitmap = createBitmap(activity, mItem, size);
            for (ImageLoaderListener imageLoaderListener : listeners) {
                imageLoaderListener.onLoadFinished(bitmap);
            }
        }

        public void addLoadListener(ImageLoaderListener loaderListener) {
            listeners.add(loaderListener);
        }

        @Override
        public int getImportance() {
            return priority;
        }
    }

    /**
     * Tries the sources in order and stops at the first usable bitmap: memory (small size only),
     * the disk file and the media store thumbnail (these two only up to bigPSize), then the
     * content URI and the file path. Disk hits return at once, as they were saved already rotated.
     * Other results are rotated and, for sizes up to bigPSize, cached. The result is null if every
     * source fails.
     */
    private Bitmap createBitmap(Activity activity, MediaItem mItem, int size) {
        Bitmap bitmap = null;
        int rotation=0;
        int samplesize = 0;

        if (size == smallPSize) {
            lock.lock();
            // Checked again here because another task may have cached the item since the request
            // was queued.
            if (hashMap.containsKey(mItem.mId)) {
                bitmap = hashMap.get(mItem.mId);
            }
            lock.unlock();
            if (isOk(bitmap)) {
                int previewSize = Math.max(bitmap.getHeight(), bitmap.getWidth());
                if (previewSize < size && mItem.maxSize != previewSize) {
                    bitmap = null;
                } else {
                    return bitmap;
                }
            }
        }
        try {

            if (size <= bigPSize) {
                bitmap = createFromDiskCache(mItem, size);
                if (isOk(bitmap)) {
                    if (size == smallPSize) addToCache(mItem, bitmap);
                    return bitmap;
                }
                // Thumbnail rotation comes from the item record; the URI and file decodes below
                // read it from EXIF instead.
                bitmap=createBitmapFromMediaItem(activity,mItem,size);
                rotation=(int) mItem.mRotation;
            }

            if (!isOk(bitmap)) {
                try {
                    // If the EXIF read throws after a successful decode, the exception is logged
                    // and the bitmap keeps the earlier rotation value.
                    bitmap = BitmapFactoryEx.createFromUri(activity, mItem.mContentUri, size, size, samplesize, null);
                    ExifInterface exifInterface = new ExifInterface(mItem.mFilePath);
                    int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    rotation = Utils.exifOrientationToDegrees(orientation);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
            }
            if (!isOk(bitmap)) {
                try {
                    // The last attempt decodes straight from the file path, for when the content
                    // URI gives nothing.
                    bitmap = BitmapFactoryEx.createFromUri(activity, Uri.fromFile(new File(mItem.mFilePath)).toString(), size, size, samplesize, null);
                    ExifInterface exifInterface = new ExifInterface(mItem.mFilePath);
                    int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    rotation = Utils.exifOrientationToDegrees(orientation);

                } catch (IOException e) {
                    e.printStackTrace();
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
            }
        } catch (OutOfMemoryError e) {
            // out of memory: hand back whatever has been decoded so far
            return bitmap;
        }

        bitmap = Utils.rotate(bitmap, rotation);
        if (size <= bigPSize) {
            if (isOk(bitmap)) {
                int maxSize=Math.max(bitmap.getWidth(),bitmap.getHeight());
                // Records on the item a result smaller than requested.
                if (maxSize < size) mItem.setSize(maxSize);
            }
            // When all sources fail, a null bitmap reaches here; addToCache ignores it and the
            // disk task skips writing it.
            if (size == smallPSize) addToCache(mItem, bitmap);
            writeToDiskCache(mItem, size, bitmap);
        }
        return bitmap;
    }

    private Bitmap createFromDiskCache(MediaItem mItem, int size) {
        Bitmap bitmap;
        // Only the two preview sizes have disk files; any other size returns null without touching
        // the disk.
        if (size == smallPSize || size == bigPSize) {
            bitmap = null;
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inScaled = false;
                // RGB_565 uses half the memory of ARGB_8888 and has no alpha, which JPEG files
                // don't carry anyway.
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                options.inDither = true;
                if (mItem != null) {
                    File cachedFile;
                    String path = BitmapFactoryEx.URI_CACHE + "/" + mItem.mId + "_" + size + ".cached";
                    cachedFile = new File(path);
                    if (cachedFile.exists()) {
                        bitmap = BitmapFactory.decodeFile(path, options);
                    } else {
                        bitmap = null;
                    }

                }
                // A file whose width and height are both below the request is rejected; one side
                // reaching size is enough.
                if (bitmap != null && (bitmap.getWidth() < size && bitmap.getHeight() < size)) {
                    bitmap = null;
                }
            } catch (Exception e) {
                bitmap =  null;
            }
        } else {
            bitmap = null;
        }
        return bitmap;
    }

    /**
     * Writes run on the pool. createNewFile succeeds only for a missing file, so an existing file
     * is never overwritten; recreateThumb deletes the file first to replace it.
     */
    private void writeToDiskCache(final MediaItem mItem, final int size, final Bitmap bitmap) {
        if (size == smallPSize || size == bigPSize) {
            pool.submit(pool.newTaskFor(new Runnable() {
                @Override
                public void run() {
                    File file = new File(BitmapFactoryEx.URI_CACHE + "/" + mItem.mId + "_" + size + ".cached");
                    if(isOk(bitmap)) {
                        FileOutputStream fOut = null;
                        try {
                            if (file.createNewFile()) {
                                fOut = new FileOutputStream(file);
                                BufferedOutputStream buffOut = new BufferedOutputStream(fOut, 16384);
                                        // JPEG at quality 85; the 16 KB buffer batches the writes.
                                        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, buffOut);
                                buffOut.flush();
                                buffOut.close();
                                fOut.close();
                            }
                        } catch (Exception e) {
                            // writing the disk cache is best effort; a partial file is removed so
                            // that a later write can make it whole
                            file.delete();
                        } finally {
                            Utils.closeSilently(fOut);
                        }
                    }
                }
            }, 1));
        }
    }

    /**
     * Drops the item from memory. If a disk file of this size exists, deletes it and rebuilds it
     * on a new thread from the file path, with EXIF rotation. With no disk file, nothing is
     * rebuilt and the next request decodes afresh.
     */
    public void recreateThumb(final Activity activity, final MediaItem mItem, final int size) {
        lock.lock();
        hashMap.remove(mItem.mId);
        int i = midsHistoryList.indexOf(mItem.mId);
        if (i >= 0) midsHistoryList.remove(i);
        lock.unlock();
        File file = new File(BitmapFactoryEx.URI_CACHE + "/" + mItem.mId + "_" + size + ".cached");
        if (file.exists()) {
            file.delete();
            CancellableThread create = new CancellableThread() {
                @Override
                public void run() {
                    int rotation=0;
                    int samplesize=0;
                    Bitmap bitmap=null;
                    try {
                        bitmap= BitmapFactoryEx.createFromUri(activity, Uri.fromFile(new File(mItem.mFilePath)).toString(), size, size, samplesize, null);
                        ExifInterface exifInterface=new ExifInterface(mItem.mFilePath);
                        int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL);
                        rotation=Utils.exifOrientationToDegrees(orientation);

                    } catch (Exception e) {
                        // leave bitmap unset; nothing is written below
                    }
                    if(isOk(bitmap)) {
                        bitmap = Utils.rotate(bitmap, rotation);
                        writeToDiskCache(mItem, size, bitmap);
                    }
                }
            };
            create.start();
        }
    }
}
