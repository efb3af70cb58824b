/*
 * Shows one image full screen, taken from the launching intent's data URI or, failing that, its
 * EXTRA_STREAM extra, and finishes when neither yields a media item. onCreate reads the display
 * size, wires the CropImageView and a Handler, resolves the item, loads its preview at two sizes
 * through BigImageCache, and fills the name, path and resolution labels. A background thread then
 * loads the item's bucket and asks the cache to preload up to two neighbours on each side. Loader
 * callbacks store the bitmap in mBitmap and post to the Handler, which applies it to the view on
 * the main thread.
 */
package org.syrovia.image;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import org.syrovia.batch.free.R;
import org.syrovia.batch.utils.RyUncaughtExceptionHandler;
import org.syrovia.image.bucket.BucketItem;

public class ImageViewerActivity extends AbstractImageActivity {

	private Bitmap mBitmap;
	private Handler setBitmapHandle;
	BigImageCache imageCache;

	private ImageInfo info;

	/**
	 * Stores the bitmap and shows it, looking the view up again if mImageView has not been
	 * assigned yet.
	 */
	private void setBitmap(Bitmap b)
	{
		mBitmap = b;
		if (mImageView == null)
			mImageView = (CropImageView) findViewById(R.id.image);
		mImageView.setImageBitmapResetBase(mBitmap, true);
	}

	private CropImageView mImageView;
	/**
	 * True only while refreshPicture is running.
	 */
	boolean changing;
	private int dispWidth;
	private int dispHeight;
	private int dispSize;
	private BucketItem bucket;
	private int index = -1; //<0, not ready
	private MediaItem mItem;
	GestureDetector simpleDetector;

	@SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle icicle) {
		// Installed before anything else so failures during setup, on any thread, also reach
		// RyUncaughtExceptionHandler.
		Thread.setDefaultUncaughtExceptionHandler(new RyUncaughtExceptionHandler());
        super.onCreate(icicle);

        // Android requires window features to be requested before setContentView, so this must
        // stay ahead of it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        dispHeight = metrics.heightPixels;
        dispWidth = metrics.widthPixels;
        // The longer screen side drives the zoom limits below, e.g. 1080x1920 gives 1920.
        dispSize = Math.max(dispWidth, dispHeight);
        getWindow().addFlags(
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.image_viewer);

        imageCache = new BigImageCache();

        Intent intent = getIntent();

        // Needs the content view set first, since it looks up R.id.image.
        SetupActivity();
        changing = false;
        GestureDetector.SimpleOnGestureListener listener = new GestureDetector.SimpleOnGestureListener() {
        	@Override
        	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, final float distanceY) {
        		// Returning false leaves scroll gestures unconsumed.
        		return false;
        	}
        };

        simpleDetector = new GestureDetector(ImageViewerActivity.this, listener );
        // May call finish() and leave mItem null; onCreate still goes on, and the thread below
        // then returns early.
        getIntentParameters(intent);
        SetupBitmapInfo();


        // Loading the bucket runs off the main thread; refreshCache is then called from this
        // thread once index is known.
        Thread fillBucket = new Thread() {
        	public void run() {
        		if (mItem == null)
        			return;
        		bucket = new BucketItem(mItem.bucket_id, "");
        		bucket.getImgs(getContentResolver(), 100000);
        		index = bucket.getIndex(mItem);
				refreshCache();
        	}
		};
		fillBucket.start();
    }

    @SuppressLint("NewApi")
	private void SetupActivity() {
    	mImageView = (CropImageView) findViewById(R.id.image);
    	// Bitmaps the view discards are recycled at once and a garbage collection is requested.
    	mImageView.setRecycler(new ImageEditView.Recycler() {
            public void recycle(Bitmap b) {
                b.recycle();
                System.gc();
            }
        });
		// Created during onCreate, so it is bound to the main thread's looper; loader callbacks
		// can arrive on other threads and go through it.
		setBitmapHandle = new Handler() {
	    	@Override
			public void handleMessage(Message message) {
	    		setBitmap(mBitmap);
	    	}
	    };
        // On the first call from onCreate mBitmap is still null here.
        mImageView.setImageBitmapResetBase(mBitmap, true);
        // addOnLayoutChangeListener exists only from Honeycomb on, so older devices get no zoom
        // limits or fitting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mImageView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
				public void onLayoutChange(View v, int left, int top, int right,
						int bottom, int oldLeft, int oldTop, int oldRight,
						int oldBottom) {
					// If the view has nothing shown yet, apply mBitmap, and stop when no bitmap
					// has been loaded.
					if (mImageView.mBitmapDisplayed == null) {
						if (mBitmap == null)
							return;
						mImageView.setImageBitmapResetBase(mBitmap, true);
					}
					float width = mImageView.mBitmapDisplayed.getWidth();
					float height = mImageView.mBitmapDisplayed.getHeight();
					float maxSize = Math.max(width, height);
					// Upscaling is limited when the image's long side is under half the screen's:
					// with dispSize 1920, an 800 px image gives 800 < 960, so true.
					mImageView.setLimitUpScale(maxSize < dispSize/2);
					// An image larger than the screen may zoom only to its own size ratio, e.g.
					// 3840 / 1920 gives 2; smaller images get an effectively unlimited zoom.
					if (maxSize/dispSize > 1)
						mImageView.setMaxZoom(maxSize/dispSize);
					else
						mImageView.setMaxZoom(1000000);
					// Fits a small image to the screen without shrinking it: 800x600 on 1080x1920
					// gives min(1.35, 3.2) = 1.35, and a ratio below 1 is raised to 1.
					if (Math.min(width, height) < dispSize) {
						float scale1 = (float)dispWidth / width;
						float scale2 = (float)dispHeight / height;
						float scale = Math.min(scale1, scale2);
						mImageView.zoomTo(Math.max(scale, 1));
					}
				}
			});
        }
	}

    private void SetupBitmapInfo() {
		TextView vName = (TextView) findViewById(R.id.name);
		TextView vResolution = (TextView) findViewById(R.id.resolution);
		TextView vPath = (TextView) findViewById(R.id.path);
		// Labels are filled only after refreshPicture has built info; they are then faded out at
		// once.
		if (info != null)
		{
			vName.setText(info.name);
			vPath.setText(info.path);
			vResolution.setText(info.resolution);
			showInfo(false);
		}
	}

	/**
	 * One animation is shared by all three labels: a 100 ms fade in when showing, a 1000 ms fade
	 * out when hiding.
	 */
	private void showInfo(Boolean show) {
		TextView vName = (TextView) findViewById(R.id.name);
		TextView vPath = (TextView) findViewById(R.id.path);
		TextView vResolution = (TextView) findViewById(R.id.resolution);
		vName.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
		vPath.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
		vResolution.setVisibility(!show ? View.INVISIBLE: View.VISIBLE);
		Animation anim = AnimationUtils.loadAnimation(this, show ? R.anim.fade_in : R.anim.fade_out);
		vName.setAnimation(anim);
		vPath.setAnimation(anim);
		vResolution.setAnimation(anim);
		anim.setDuration(show ? 100 : 1000);
		anim.start();
	}

	private void getIntentParameters(Intent intent) {
		Bundle extras = intent.getExtras();
		Uri uri = intent.getData();
		// The data URI wins over EXTRA_STREAM when both are present.
		if (uri == null && intent.getExtras() != null)
			uri = (Uri) extras.getParcelable(Intent.EXTRA_STREAM);
        if (uri != null)
        {
        	if ("content".equals(uri.getScheme())) {
        		mItem = new MediaItem(uri, getApplicationContext());
        	}

        	// Covers non-content URIs and content URIs that the MediaItem constructor could not
        	// resolve, using the URI's path as a file path.
        	if (mItem == null) {
        		mItem = Utils.createMediaItemFromFilePath(this, uri.getPath());
        	}
        	if (mItem == null)
        	{
        		RyUncaughtExceptionHandler.appendLog("Can not parse uri" + uri.toString());
        		this.finish();
        		return;
        	}
    		refreshPicture();
        }
        else
        {
        	RyUncaughtExceptionHandler.appendLog("No input");
        	this.finish();
        }
	}

	/**
	 * Loads a preview capped at 1280 first so something appears quickly, then one capped at 10000,
	 * each replacing the last. Loads that finish later arrive through ImageViewerLoaderListener.
	 * Errors, including OutOfMemoryError, are only logged, so the labels are still filled.
	 */
	private void refreshPicture() {
    	changing = true;

		try {
			Bitmap bmp = imageCache.getPreview(this, mItem, 1280, new ImageViewerLoaderListener());
			if (bmp != null)
				setBitmap(bmp);
			bmp = imageCache.getPreview(this, mItem, 10000, new ImageViewerLoaderListener());
			if (bmp != null)
				setBitmap(bmp);
		} catch (OutOfMemoryError e) {
        	RyUncaughtExceptionHandler.appendLog(e);
		} catch (Exception e) {
        	RyUncaughtExceptionHandler.appendLog(e);
		}

		info = new ImageInfo(mItem);
		SetupBitmapInfo();
		// Does nothing here if the bucket thread has not yet assigned bucket.
		refreshCache();

    	changing = false;
    }

    /**
     * Queues neighbours of the current index for caching; the farther item on a side is tried only
     * when the nearer one exists, and a null from get counts as no neighbour.
     */
    private void refreshCache() {
    	if (bucket != null)
    	{
			MediaItem item = bucket.images.get(index - 1);
    		if (item != null)
    		{
	    		imageCache.addToCache(this, item);
	    		item = bucket.images.get(index - 2);
	    		if (item != null)
	    			imageCache.addToCache(this, item);
    		}
    		item = bucket.images.get(index + 1);
    		if (item != null)
    		{
	    		imageCache.addToCache(this, item);
	    		item = bucket.images.get(index + 2);
	    		if (item != null)
	    			imageCache.addToCache(this, item);
    		}
    	}
    }

	class ImageViewerLoaderListener extends ImageLoaderListener {
    	@Override
    	public void onLoadFinished(Bitmap bmp)
    	{
    		// Does not touch the view here; the Handler applies mBitmap on the main thread.
    		mBitmap = bmp;
    		setBitmapHandle.sendEmptyMessage(0);
    	}
    }


	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Labels show while a finger is down and fade out when it lifts.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			showInfo(true);
			break;
		case MotionEvent.ACTION_UP:
			showInfo(false);
			break;
		}
		// Every event is also passed to the image view and the gesture detector, and false is
		// returned regardless.
		mImageView.onTouchEvent(event);
		simpleDetector.onTouchEvent(event);
		return false;
	}
}
