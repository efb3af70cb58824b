/*
 * Supplies the tiles of an image grid from a media item list, hiding any items named in a filter,
 * and reacts to taps and presses on those tiles. getView binds each tile to its item through a
 * holder stored as the view tag, sizes it to the column size, shows a cached preview, and plays
 * any animation queued for that item. A preview that finishes loading later posts to a handler,
 * which redraws the grid. A tap toggles the checkmark in selection mode and opens a viewer
 * otherwise. A touch held for 800 ms pops a details panel onto the activity's main layout, and the
 * panel closes when the touch ends.
 */
package org.syrovia.batch;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.syrovia.batch.free.R;
import org.syrovia.batch.utils.ScreenProps;
import org.syrovia.image.GalleryItem;
import org.syrovia.image.GalleryItemHolder;
import org.syrovia.image.ImageLoaderListener;
import org.syrovia.image.ImageViewerActivity;
import org.syrovia.image.ItemAnimation;
import org.syrovia.image.MediaItem;
import org.syrovia.image.MediaItemList;
import org.syrovia.image.PreviewImageCache;
import org.syrovia.image.bucket.BucketsGalleryActivity;

public class ImageGridAdapter extends BaseAdapter implements View.OnClickListener, View.OnTouchListener {

    ActivityViewCache activityViewCache = null;

    /**
     * Keeps the activity's root layout, looked up once, so the details popup can be added to it
     * without a new lookup on every press.
     */
    class ActivityViewCache {
        ViewGroup mainLayout;

        public ActivityViewCache(Activity activity) {
            mainLayout = (ViewGroup) activity.findViewById(R.id.mainLayout);            
        }
    }

    /**
     * Per-tile holder kept as the tile's tag: iv shows the preview, cb is the checkmark overlay,
     * and the inherited item is set on each bind.
     */
    class ImageViewCache extends GalleryItemHolder {
        ImageView iv;
        ImageView cb;

        public ImageViewCache(View view) {
            iv = (ImageView) view.findViewById(R.id.iv);
            cb = (ImageView) view.findViewById(R.id.cb);
        }
    }

    private Activity activity;
    private MediaItemList itemList;
    private List<GalleryItem> filter;
    List<View.OnClickListener> onClickListeners;
    /**
     * Static, so every adapter shares it, and each constructor overwrites it with the current
     * screen's base size.
     */
    static int previewImageSize;
    /**
     * Tile width and height in pixels; changing it only resizes tiles, since previews are still
     * requested at previewImageSize.
     */
    private int columnSize;

    /**
     * Shared between onTouch and the delayed popup runnable; it tells the runnable whether the
     * finger is still down.
     */
    private boolean touchDown;
    private View imageDetailesView;

    /**
     * Created in the constructor, so notifyDataSetChanged runs on that thread's looper even when a
     * load finishes elsewhere.
     */
    Handler refreshGridHandle;
    /**
     * Animations waiting for their item's tile to be bound; each is played once and then dropped.
     */
    List<ItemAnimation> animateList;

    private Handler startDetailedViewHandler;

    private BucketsGalleryActivity.Mode mode;

    private class MyImageLoaderListener extends ImageLoaderListener {
        @Override
        public void onLoadFinished(final Bitmap bitmap) {
            refreshGridHandle.sendEmptyMessage(0);
        }
    }

    public ImageGridAdapter(MediaItemList miList, Activity _activity) {
        setMediaItems(miList);
        startDetailedViewHandler = new Handler();
        activity = _activity;
        DisplayMetrics metrics = new DisplayMetrics();
        _activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        previewImageSize = ScreenProps.getProps(activity).getBaseImageSize();
        columnSize = previewImageSize;
        refreshGridHandle = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                notifyDataSetChanged();
            }
        };
        onClickListeners = new ArrayList<View.OnClickListener>();
        animateList = new LinkedList<ItemAnimation>();
        mode = BucketsGalleryActivity.Mode.NORMAL;
        // Must follow the activity assignment, because the cache looks up the main layout through
        // it.
        activityViewCache = new ActivityViewCache(activity);
    }

    public void setMediaItems(MediaItemList miList) {
        itemList = miList;
        notifyDataSetChanged();
    }

    /**
     * Does not refresh the grid; the caller must trigger a redraw for the filter to show.
     */
    public void setFilter(List<GalleryItem> filter) {
        this.filter = filter;
    }

    public void setMode(BucketsGalleryActivity.Mode mode) {
        this.mode = mode;
    }

    /**
     * Rebuilt on every call, so getCount and getView each walk the lists. With a null or empty
     * filter it returns the live list itself, not a copy. Otherwise it copies the list and removes
     * the filter's MediaItem entries and skips other kinds. For example, items A, B, C with filter
     * [B] give A, C.
     */
    public MediaItemList getFilteredList() {
        MediaItemList displayItemList;
        if (filter == null || filter.isEmpty()) {
            displayItemList = itemList;
        } else {
            displayItemList = new MediaItemList(itemList);
            MediaItemList filterList = new MediaItemList();
            for (GalleryItem gi : filter) {
                if (gi instanceof MediaItem)
                    filterList.add((MediaItem) gi);
            }
            displayItemList.removeItems(filterList);
        }
        return displayItemList;
    }

    public int getCount() {
        return getFilteredList().size();
    }

    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions in the filtered list, so they shift whenever the filter or list
        // changes.
        return position;
    }

    public void setColumnSize(int newSize) {
        columnSize = newSize;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        final MediaItem mItem = getFilteredList().get(position);
        View imageView;
        if (mItem == null)
            imageView = null;
        else {
            ImageView iv;
            ImageView cb;
            ImageViewCache viewCache;

            // A fresh tile gets a new holder; a recycled tile reuses the holder kept in its tag.
            if (convertView == null) {
                imageView = activity.getLayoutInflater().inflate(R.layout.image_checked, null);
                viewCache = new ImageViewCache(imageView);
            } else {
                imageView = convertView;
                viewCache = (ImageViewCache) imageView.getTag();
            }

            iv = viewCache.iv;

            PreviewImageCache imageCache = PreviewImageCache.getCache();
            // The listener is passed so that a preview loaded later triggers a grid refresh.
            final Bitmap bitmap = imageCache.getPreview(activity, mItem, previewImageSize, new MyImageLoaderListener());
            ViewGroup.LayoutParams params = iv.getLayoutParams();
            // When the tile has no layout params yet, its size is left to the layout.
            if (params != null) {
                params.height = columnSize;
                params.width = columnSize;
                iv.setLayoutParams(params);
            }
            iv.setImageBitmap(bitmap);

            viewCache.item = mItem;
            assert imageView != null;
            // The tag is set on every bind so onClick and the delayed popup can read the tile's
            // current item.
            imageView.setTag(viewCache);

            cb = viewCache.cb;
            cb.setVisibility(mItem.getChecked() ? View.VISIBLE : View.INVISIBLE);
            imageView.setOnClickListener(this);
            imageView.setOnTouchListener(this);            

            // Linear search by id; the first match is played and removed so it runs only once.
            if (!animateList.isEmpty()) {
                ItemAnimation usedAnimation = null;
                for (ItemAnimation ia : animateList) {
                    if (ia.item.getId() == mItem.getId()) {
                        usedAnimation = ia;
                        break;
                    }
                }
                if (usedAnimation != null) {
                    usedAnimation.animate(activity, imageView);
                    animateList.remove(usedAnimation);
                }
            }

            // link image view to media item
            mItem.view = imageView;
        }
        return imageView;
    }

    /**
     * Reads the item from the tile's tag. In selection mode it flips the checked state, updates
     * the overlay and then calls the registered listeners in registration order. Any other mode
     * opens the item's content URI in the image viewer.
     */
    public void onClick(final View v) {
        ImageViewCache viewCache = (ImageViewCache) v.getTag();
        MediaItem mItem=(MediaItem) viewCache.item;

        if (mode == BucketsGalleryActivity.Mode.SELECTION) {
            mItem.setChecked(!mItem.getChecked());
            ImageView cb = viewCache.cb;
            cb.setVisibility(mItem.checked ? View.VISIBLE : View.INVISIBLE);
            for (View.OnClickListener listener : onClickListeners) {
                listener.onClick(v);
            }
        } else {
            Intent intent = new Intent(activity, ImageViewerActivity.class);
            intent.setData(Uri.parse(mItem.mContentUri));
            intent.setAction(Intent.ACTION_VIEW);
            activity.startActivity(intent);
        }

    }

    /**
     * Returns false so the click listener still receives the gesture. Up and cancel restore the
     * tile to full size, clear touchDown and close the open popup. Down shrinks the tile to 80%
     * around its centre over 200 ms and schedules the popup. Other actions such as move change
     * nothing.
     */
    public boolean onTouch(final View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP ||
                event.getAction() == MotionEvent.ACTION_CANCEL) {
            Animation animation =
                    new ScaleAnimation(0.8f, 1.0f, 0.8f, 1.0f,
                            Animation.RELATIVE_TO_SELF, 0.5f,
                            Animation.RELATIVE_TO_SELF, 0.5f);
            animation.setDuration(200);
            v.startAnimation(animation);
            touchDown = false;
            if (imageDetailesView != null) {
                closeDetailesView(imageDetailesView);
            }
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchDown = true;
            // Built at press time and captured by the runnable: wrap content, 20 px margins,
            // centred in the main layout.
            final RelativeLayout.LayoutParams relLayoutParameters =
                    new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);

            relLayoutParameters.setMargins(20, 20, 20, 20);
            relLayoutParameters.addRule(RelativeLayout.CENTER_IN_PARENT);

            Animation animation =
                    new ScaleAnimation(1.0f, 0.8f, 1.0f, 0.8f,
                            Animation.RELATIVE_TO_SELF, 0.5f,
                            Animation.RELATIVE_TO_SELF, 0.5f);
            animation.setDuration(200);
            v.startAnimation(animation);

            // show the details popup if the touch is held long enough
            startDetailedViewHandler.postDelayed(new Runnable() {
                public void run() {
                    // If the touch ended within the 800 ms delay, touchDown is false and no popup
                    // appears.
                    if (touchDown) {
                        Object o = v.getTag();
                        if (o != null && (o instanceof ImageViewCache)) {
                            MediaItem mItem=(MediaItem) ((ImageViewCache)o).item;

                            // Only one popup is kept: an earlier one is closed before a new one is
                            // created.
                            if (imageDetailesView != null)
                                closeDetailesView(imageDetailesView);
                            imageDetailesView = createImageDetailesView(activity, mItem);
                            ViewGroup vg =activityViewCache.mainLayout;
                            // Added as the last child so it draws above the grid.
                            vg.addView(imageDetailesView, vg.getChildCount(), relLayoutParameters);


                            // Absolute pivots are pixel offsets from the popup's own top-left;
                            // here they are the tile's centre in its parent. A tile at left 200,
                            // top 400 with columnSize 150 gives a pivot of (275, 475).
                            Animation animation =
                                    new ScaleAnimation(0f, 1.0f, 0f, 1.0f,
                                            Animation.ABSOLUTE, v.getLeft() + columnSize / 2,
                                            Animation.ABSOLUTE, v.getTop() + columnSize / 2);
                            animation.setDuration(200);
                            imageDetailesView.startAnimation(animation);
                        }
                    } else {
                        imageDetailesView = null;
                    }
                }
            }, 800);
        }

        return false;
    }

    /**
     * Starts a 200 ms shrink and then removes the view from its parent at once; a view with no
     * parent is left as is.
     */
    public static void closeDetailesView(final View view) {
        Animation animation =
                new ScaleAnimation(1f, 0f, 1f, 0f,
                        Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(200);
        view.startAnimation(animation);
        final ViewGroup parentGroup = (ViewGroup) view.getParent();
        if (parentGroup != null) {
            parentGroup.removeView(view);
        }
    }

    /**
     * Builds the popup showing the file path, the pixel size and a large preview of the item.
     */
    public static View createImageDetailesView(final Activity activity, final MediaItem mItem) {

        View imageDetailesView = activity.getLayoutInflater().inflate(R.layout.image_detailes, null);
        assert imageDetailesView != null;
        TextView path = (TextView) imageDetailesView.findViewById(R.id.path);
        path.setText(mItem.mFilePath);

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the image bounds into options, so no pixel memory is allocated for the full
        // image.
        options.inJustDecodeBounds = true;
        try {
            FileInputStream is = new FileInputStream(mItem.mFilePath);
            BitmapFactory.decodeStream(is, null, options);
            is.close();
        } catch (Exception e) {
            // On a failed open or decode the trace is printed and the size line shows whatever the
            // options hold.
            e.printStackTrace();
        }

        TextView name = (TextView) imageDetailesView.findViewById(R.id.size);
        // Shown as width X height, for example 4000X3000.
        name.setText(options.outWidth + "X" + options.outHeight);

        ImageView imageView = (ImageView) imageDetailesView.findViewById(R.id.imageView);
        imageView.setImageBitmap(PreviewImageCache.getCache().
                   getPreview(activity, mItem, ScreenProps.getProps(activity).getBigPreviewSize()));

        // Tapping the popup removes it without an animation; the adapter's reference stays, and a
        // later close finds no parent.
        imageDetailesView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ViewGroup parentGroup = (ViewGroup) view.getParent();
                if (parentGroup != null) {
                    parentGroup.removeView(view);
                }
            }
        });


        return imageDetailesView;
    }

    /**
     * Returns the unfiltered list, unlike getFilteredList.
     */
    public MediaItemList getImageList() {
        return itemList;
    }

    /**
     * These listeners are called only for taps made in selection mode.
     */
    public void addOnClickListener(View.OnClickListener onClickListener) {
        onClickListeners.add(onClickListener);
    }

    /**
     * The animation waits in the queue until the item's tile is next bound in getView.
     */
    public void addItemToAnimate(MediaItem item, int animation) {
        animateList.add(new ItemAnimation(item, animation));
    }

}
