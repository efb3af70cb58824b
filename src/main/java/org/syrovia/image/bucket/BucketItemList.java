/*
 * Builds and manages the list of MediaStore image buckets shown in the gallery. Buckets come from
 * a DISTINCT query on the image table, optionally limited to folder names, and the overridden add
 * moves camera-like names to the front. Path filtering and hiding act only on buckets whose
 * details are filled, since only those carry a path. fillBuckets attaches one shared listener and
 * fills details off the UI thread; that listener keeps the visible list, the checked paths and the
 * stored hidden paths in step with bucket events.
 */
package org.syrovia.image.bucket;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.syrovia.batch.ConfigData;

public class BucketItemList extends ArrayList<BucketItem> {
    
    private static final long serialVersionUID = 1L;
    /**
     * Matched as substrings of the bucket name by add.
     */
    public static String[] photo_dirs = { "DCIM", "Camera" };

    /**
     * A name containing any entry goes to index 0, so later matches end up before earlier ones:
     * adding Camera then DCIM100 leaves DCIM100 first. Other buckets append in arrival order.
     */
    @Override
    public boolean add(BucketItem object) {
        for (int i = 0; i < photo_dirs.length; i++) {
            if (object.name.contains(photo_dirs[i])) {
                add(0, object);
                return true;
            }
        }
        return super.add(object);
    }

    public BucketItemList() {
        super();
    }

    public BucketItemList(ContentResolver cr) {
        this(cr, false, null);
    }

    /**
     * With detailed false, buckets carry only id and name until fillDetails runs.
     */
    public BucketItemList(ContentResolver cr, boolean detailed, List<String> paths) {
        super();
        fillFromContentResolver(cr, paths);
        if (detailed)
            fillDetails(cr);
        getMusicBuckets(cr);
    }

    public BucketItemList(BucketItemList bucketList) {
        super(bucketList);
    }

    private void fillFromContentResolver(ContentResolver cr, List<String> paths) {
        // The DISTINCT prefix on the first column yields one row per bucket id and name rather
        // than one per image.
        String[] projection = new String[] { "DISTINCT " + MediaStore.Images.ImageColumns.BUCKET_ID,
                MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME };
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String selection = null;
        String[] selectionArgs = null;
        if (paths != null && !paths.isEmpty()) {
            selection = MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME + " IN (";
            selectionArgs = new String[paths.size()];
            int i = 0;
            for (String path : paths) {
                // folder name only, passed as a bound argument
                selectionArgs[i] = path.substring(path.lastIndexOf('/') + 1);
                selection += "?";
                // One placeholder per path; i is incremented before the test, so two paths produce
                // IN (?,?).
                selection += ++i != paths.size() ? "," : ")";
            }
        }
        Cursor cur = cr
                .query(images, projection, selection, selectionArgs, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
        if (cur != null && cur.moveToFirst()) {
            do {
                this.add(new BucketItem(cur.getLong(0), cur.getString(1)));
            } while (cur.moveToNext());
        }
        if (cur != null)
            cur.close();
    }

    /**
     * Reads every audio album id, then queries each album's audio files and collects each file's
     * parent directory once, in first-seen order.
     */
    public static List<String> getMusicBuckets(ContentResolver cr) {
        List<String> paths = new ArrayList<String>();
        String[] album_proj = { MediaStore.Audio.Albums._ID };
        Cursor cur = cr.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, album_proj, null, null,
                null);
        List<Long> albumIds = new ArrayList<Long>();
        if (cur != null && cur.moveToFirst()) {
            do {
                albumIds.add(cur.getLong(0));
            } while (cur.moveToNext());
        }
        if (cur != null)
            cur.close();
        String[] projection = { MediaStore.Audio.Media.DATA };
        String selection = MediaStore.Audio.Media.ALBUM_ID + "=?";
        for (Long albumId : albumIds) {
            String[] selectionArgs = { String.valueOf(albumId) };
            cur = cr
                    .query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection,
                            selectionArgs, null);
            if (cur != null && cur.moveToFirst()) {
                do {
                    String dir = new File(cur.getString(0)).getParent();
                    if (!paths.contains(dir))
                        paths.add(dir);
                } while (cur.moveToNext());
            }
            if (cur != null)
                cur.close();
        }
        return paths;
    }

    /**
     * Only hides, never shows, and skips buckets without a path; each hit fires the visibility
     * listener. Subfolder mode is a plain prefix test, so /a/DCIM also hides /a/DCIM2.
     */
    public void filterOffPaths(List<String> paths, Boolean includingSubfolders) {
        Iterator<BucketItem> iterator = this.iterator();
        BucketItem bItem;
        while (iterator.hasNext()) {
            bItem = iterator.next();
            for (String path : paths) {
                if (bItem.path != null && path != null) {
                    if (includingSubfolders) {
                        if (bItem.path.startsWith(path))
                            bItem.setVisible(false);
                    } else {
                        if (bItem.path.equals(path))
                            bItem.setVisible(false);
                    }
                }
            }
        }
    }

    public void setBucketItemListener(BucketItemListener listener) {
        for (BucketItem bucket : this) {
            bucket.setBucketItemListener(listener);
        }
    }

    public void fillDetails(ContentResolver cr) {
        for (BucketItem bucket : this) {
            bucket.fillDetailes(cr);
        }
    }

    public void removeHidden() {
        // Collected first and removed afterwards, because removing from this list while iterating
        // it would break the iteration.
        BucketItemList bIToRemove = new BucketItemList();
        Iterator<BucketItem> iterator = this.iterator();
        BucketItem bItem;
        while (iterator.hasNext()) {
            bItem = iterator.next();
            if (!bItem.getVisible())
                bIToRemove.add(bItem);
        }
        this.removeAll(bIToRemove);
    }

    /**
     * Returns this same list when paths is null or empty, otherwise a new list. A bucket matching
     * several paths is added once.
     */
    public BucketItemList getFiltered(List<String> paths, boolean includingSubfolders) {
        BucketItemList filteredList;
        if (paths != null && paths.size() != 0) {
            filteredList = new BucketItemList();
            for (BucketItem bItem : this) {
                for (String path : paths)
                    if (bItem.path != null && !filteredList.contains(bItem)) {
                        if (includingSubfolders) {
                            if (bItem.path.startsWith(path))
                                filteredList.add(bItem);
                        } else {
                            if (bItem.path.equals(path))
                                filteredList.add(bItem);
                        }
                    }
            }
        } else {
            filteredList = this;
        }
        return filteredList;
    }

    /**
     * Attaches one listener to every bucket, then fills details on a further thread. Callbacks
     * therefore run off the UI thread and report through the handlers; a filled bucket is listed on
     * the UI thread. Message 1 is sent once all buckets are filled.
     */
    public static void fillBuckets(final Activity activity, final BucketItemList buckets,
            final BucketItemList visibleBuckets, final List<String> paths,
            final Handler refreshGridHandler, final BucketGridAdapter adapter,
            final Handler finishFillHandler) {
        // The outer thread only installs the listener and starts a second thread for the slow
        // detail queries.
        Thread cth = new Thread() {
            public void run() {
                buckets.setBucketItemListener(new BucketItemListener() {
                    @Override
                    public void onBucketItemFilled(final BucketItem bucket) {
                        // Runs on the UI thread, where the grid reads the visible list and checks
                        // change the paths.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (bucket.getVisible()) {
                                    visibleBuckets.add(bucket);
                                }
                                refreshGridHandler.sendEmptyMessage(0);

                                // With subfolder reading on, a substring match suffices; otherwise
                                // the path must be equal. checked is set directly, not through
                                // setChecked, so onBucketItemCheckChanged does not fire and paths
                                // stays as it is.
                                for (String path : paths) {
                                    if (ConfigData.getConfigData().getReadSubfolders()
                                            && bucket.path.contains(path)) {
                                        bucket.checked = true;
                                        break;
                                    } else if (path.equals(bucket.path)) {
                                        bucket.checked = true;
                                        break;
                                    }
                                }
                            }
                        });
                    }

                    @Override
                    public void onBucketItemCheckChanged(BucketItem bucket) {
                        // Rebuilds paths in place with clear and addAll, so the caller's list
                        // object sees the change. Checking adds the bucket path and sorts;
                        // unchecking drops every entry equal to it. Runs on whichever thread calls
                        // setChecked.
                        List<String> newList = new ArrayList<String>();

                        if (bucket.getChecked()) {
                            for (String path : paths) {
                                newList.add(path);
                            }
                            newList.add(bucket.path);
                            Collections.sort(newList);
                        } else {
                            for (String path : paths)
                                if (!path.equals(bucket.path))
                                    newList.add(path);
                        }
                        paths.clear();
                        paths.addAll(newList);
                    }

                    @Override
                    public void onMaxBitmapLimitReached() {
                        // Reached from a bucket's OutOfMemoryError handler on the loading thread.
                        // The bucket being loaded is cleaned too unless it is the detailed one;
                        // its lock is reentrant, so the thread already holding it can take it
                        // again.
                        for (BucketItem bucket : buckets) {
                            if (bucket != adapter.getDetailedBucketItem()) {
                                bucket.cleanUnusedBitmaps();
                            }
                        }
                    }

                    @Override
                    public void onBucketItemVisibleChanged(BucketItem bucketItem) {
                        // Rebuilds the visible list from scratch in list order and stores every
                        // invisible bucket's path as the hidden set.
                        visibleBuckets.clear();
                        List<String> hiddenPaths = new ArrayList<String>();
                        for (BucketItem item : buckets) {
                            if (item.getVisible()) {
                                visibleBuckets.add(item);
                            } else {
                                hiddenPaths.add(item.path);
                            }
                        }
                        ConfigData.getConfigData().setHidden(
                                hiddenPaths.toArray(new String[hiddenPaths.size()]));
                    }
                });
                new Thread() {
                    @Override
                    public void run() {
                        // Buckets are filled one after another on this thread; each non-empty
                        // bucket posts its UI update as it fills, and message 1 is sent after the
                        // loop.
                        buckets.fillDetails(activity.getContentResolver());
                        finishFillHandler.sendEmptyMessage(1);
                    }
                }.start();
            }
        };
        cth.start();
    }

    /**
     * Overloads rather than overrides ArrayList.remove(Object): only calls whose argument has
     * static type BucketItem reach it. Matches by id, so every entry with that id goes, and the
     * list is rebuilt with clear and addAll.
     */
    public void remove(BucketItem item) {
        ArrayList<BucketItem> newList = new ArrayList<BucketItem>();
        Iterator<BucketItem> IBucketList = this.iterator();
        BucketItem bi;
        while (IBucketList.hasNext()) {
            bi = IBucketList.next();
            if (!bi.id.equals(item.id)) {
                newList.add(bi);
            }
        }
        this.clear();
        this.addAll(newList);
    }
}
