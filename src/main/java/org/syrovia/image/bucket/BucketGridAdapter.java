/*
 * Binds bucket tiles into a grid (preview image, name, image count, check mark and hide overlays)
 * and reacts to taps and presses on them. In HIDE mode the tiles come from all buckets. Otherwise
 * they come from visibleBuckets minus any filter items, and getCount and getView make the same
 * choice. A finished image load posts to refreshGridHandle, which rebinds the grid. Holding a tile
 * for 800 ms adds a panel of its previews to mainLayout, and releasing closes it.
 * setupUpdateGridTask swaps a random tile's image every 2 s, and animations queued by
 * addItemToAnimate play once when their tile is next bound.
 */
package org.syrovia.image.bucket;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.syrovia.batch.free.R;
import org.syrovia.batch.utils.RyUncaughtExceptionHandler;
import org.syrovia.batch.utils.ScreenProps;
import org.syrovia.image.GalleryItem;
import org.syrovia.image.GalleryItemHolder;
import org.syrovia.image.ImageLoaderListener;
import org.syrovia.image.ItemAnimation;
import org.syrovia.ui.ImageViewEx;

public class BucketGridAdapter extends BaseAdapter implements View.OnClickListener, View.OnTouchListener {
	/**
	 * Static, so each new adapter overwrites it with its own activity's base image size.
	 */
	static int previewImageSize;
	private BucketItemList buckets;
	private BucketItemList visibleBuckets;
	List<ItemAnimation> animateList;
	private Activity activity;
	private int columnSize;
	BucketsGalleryActivity.Mode mode;
	/**
	 * Created without a Looper argument, so its delayed tasks run on the thread that built the
	 * adapter.
	 */
	Handler startDetailedViewHandler;
	private BucketItem detailedBucket;
	/**
	 * Non-null from a touch down until the panel is closed. While it is set, new presses open no
	 * other panel.
	 */
	private View detailedBucketView;
	private boolean touchDown;
	Handler refreshGridHandle;

	/**
	 * A change here takes effect only at the next refresh, since setFilter does not notify the
	 * grid.
	 */
	private List<org.syrovia.image.GalleryItem> filterItems;

	List<View.OnClickListener> onClickListeners;

	public BucketGridAdapter(BucketItemList buckets, BucketItemList visibleBuckets, Activity activity) {
		setBuckets(buckets, visibleBuckets);
		this.activity = activity;
		previewImageSize = ScreenProps.getProps(activity).getBaseImageSize();

		// Handler() binds to the creating thread's Looper, so loader callbacks from any thread end
		// up calling notifyDataSetChanged on that thread.
		refreshGridHandle = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				notifyDataSetChanged();
			}
		};

		startDetailedViewHandler = new Handler();

		onClickListeners = new ArrayList<View.OnClickListener>();
		animateList = new LinkedList<ItemAnimation>();
	}

	public void setBuckets(BucketItemList buckets, BucketItemList visibleBuckets) {
		this.buckets = buckets;
		this.visibleBuckets = visibleBuckets;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// Null buckets give 0. Outside HIDE mode with a visible list, the count comes from
		// getFilteredBuckets, which builds a new list on each call while a filter is set.
		return buckets == null ? 0 : (mode != BucketsGalleryActivity.Mode.HIDE && visibleBuckets != null) ? getFilteredBuckets().size() : buckets.size();
	}

	public void setColumnSize(int columnSize) {
		this.columnSize = columnSize;
	}

	public void setMode(BucketsGalleryActivity.Mode mode) {
		this.mode = mode;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private List<BucketItem> getBucketToUse() {
		// The same choice as getCount: all buckets in HIDE mode or without a visible list.
		return mode == BucketsGalleryActivity.Mode.HIDE || visibleBuckets == null ? buckets : getFilteredBuckets();

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View bucketView = null;
		List<BucketItem> bucketToUse = getBucketToUse();
		// Any exception goes to appendLog, and the view built so far is returned; it is null if
		// the failure came before a view was inflated or recycled.
		try {
			List<BucketItem> bucketsToUse = bucketToUse;
			BucketItem item = bucketsToUse.get(position);

			BucketHolder bucketHolder;
			if (convertView == null) {
				// Inflated without a parent, so the new view has no layout params and the else
				// branch below creates square AbsListView params.
				bucketView = activity.getLayoutInflater().inflate(R.layout.bucket, null);
				bucketHolder = new BucketHolder(bucketView);
			} else {
				bucketView = convertView;
				// A recycled view carries the holder stored in its tag at the end of an earlier
				// bind.
				bucketHolder = (BucketHolder) bucketView.getTag();
			}
			bucketHolder.item = item;

			ImageView img = bucketHolder.img;
			// When the load finishes, MyImageLoaderListener posts to refreshGridHandle, so the
			// grid binds again and picks up the image.
			Bitmap b = item.getBitmap(activity, new MyImageLoaderListener());

			img.setImageBitmap(b);

			if (bucketView != null) {
				ViewGroup.LayoutParams params = bucketView.getLayoutParams();
				if (params != null) {
					params.width = columnSize;
					params.height = columnSize;
				} else {
					params = new AbsListView.LayoutParams(columnSize, columnSize);
				}

				bucketView.setLayoutParams(params);
			}

			bucketHolder.name.setText(item.name);

			bucketHolder.textNumber.setText("(" + Integer.valueOf(item.numberOfImages).toString() + ")");

			bucketHolder.cb.setVisibility(mode == BucketsGalleryActivity.Mode.SELECTION ? View.VISIBLE : View.INVISIBLE);
			bucketHolder.cb.setImageResource(item.checked ? R.drawable.grid_check_on : R.drawable.grid_check_off);

			// In HIDE mode exactly one overlay shows: the dimming layer for a hidden bucket, or
			// the hide icon for a visible one. Other modes show neither.
			bucketHolder.semiTransparent.setVisibility(mode == BucketsGalleryActivity.Mode.HIDE ? (item.getVisible() ? View.INVISIBLE : View.VISIBLE) : View.INVISIBLE);
			bucketHolder.hide.setVisibility(mode == BucketsGalleryActivity.Mode.HIDE ? (item.getVisible() ? View.VISIBLE : View.INVISIBLE) : View.INVISIBLE);

			if (bucketView != null) {
				bucketView.setTag(bucketHolder);
				bucketView.setOnClickListener(this);
				bucketView.setOnTouchListener(this);
			}

			//---------- animate -----------------

			if (!animateList.isEmpty()) {
				// Only the first queued animation with a matching item id plays, and it is removed
				// so it won't run again on the next bind. The loop breaks before the removal, so
				// the list never changes while being iterated.
				ItemAnimation usedAnimation = null;
				for (ItemAnimation ia : animateList) {
					if (ia.item.getId() == item.getId()) {
						usedAnimation = ia;
						break;
					}
				}

				if (usedAnimation != null) {
					usedAnimation.animate(activity, bucketView);
					animateList.remove(usedAnimation);
				}
			}
			item.view = bucketView;

		} catch (Exception ex) {
			ex.getStackTrace();
			ex.getLocalizedMessage();
			RyUncaughtExceptionHandler.appendLog(ex);
		}

		return bucketView;
	}

	/**
	 * The update task passes the tile's ImageView itself, and findViewById on a view whose own id
	 * matches returns that view, so this works on a tile or on its image. The view found must be
	 * an ImageViewEx. A bucket with one preview image and a loaded bitmap is left alone.
	 */
	void setRandomBitmap(BucketItem item, View bucketView, boolean runAnimation) {
		if (bucketView != null) {
			if (!(item.numberOfPreviewImages == 1 && item.hasBitmap())) {
				ImageViewEx img = (ImageViewEx) bucketView.findViewById(R.id.img);
				Bitmap b = item.getRandomImage(activity, true);
				if (b != null) {
					img.setImageBitmapNoRequestLayout(b);
					// Spins only when the item reports a changed image and the caller asks for it.
					// The pivot is in absolute coordinates near the tile's center.
					if (item.changed() && runAnimation) {
						Animation animation = new RotateAnimation(0, 360, Animation.ABSOLUTE, img.getLeft() + columnSize / 2 - 20, Animation.ABSOLUTE, img.getTop() + columnSize / 2);
						animation.setDuration(200);
						img.startAnimation(animation);
					}
				}
			}
		}
	}

	/**
	 * The returned panel is attached nowhere, and tapping it removes it from whatever parent it
	 * was given.
	 */
	public static View createDetailedBucketView(final Activity activity, final BucketItem item) {
		View detailedBucketView;
		detailedBucketView = activity.getLayoutInflater().inflate(R.layout.bucket_detailes, null);
		if (detailedBucketView != null) {
			TextView path = (TextView) detailedBucketView.findViewById(R.id.path);
			path.setText(item.path);
			TextView name = (TextView) detailedBucketView.findViewById(R.id.name);
			name.setText(item.name + " (" + Integer.valueOf(item.numberOfImages).toString() + ")");
			GridView grid = (GridView) detailedBucketView.findViewById(R.id.gridView);
			grid.setNumColumns(item.numberOfImages <= 3 ? item.numberOfImages : 3);
			grid.setAdapter(new BaseAdapter() {

				@Override
				public int getCount() {
					return item.numberOfPreviewImages;
				}

				@Override
				public Object getItem(int position) {
					return null;
				}

				@Override
				public long getItemId(int position) {
					return 0;
				}

				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					ImageView iv = (ImageView) (convertView != null ? convertView : new ImageView(activity));
					// A null preview leaves the cell empty and untagged. A shown cell is tagged
					// with images.get(position), so images needs at least numberOfPreviewImages
					// entries.
					Bitmap b = item.getPreview(activity, position, null);
					if (b != null) {
						iv.setImageBitmap(b);

						DisplayMetrics metrics = new DisplayMetrics();
						activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

						int screenWidth = metrics.widthPixels;
						int screenHeight = metrics.heightPixels;

						ViewGroup.LayoutParams params = iv.getLayoutParams();
						// Cells are a quarter of the shorter screen side, for example 270 px on a
						// 1080x1920 display.
						int imageSize = Math.min(screenHeight, screenWidth) / 4;
						if (params != null) {
							params.width = imageSize;
							params.height = imageSize;
						} else {
							params = new AbsListView.LayoutParams(imageSize, imageSize);
						}
						iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
						iv.setLayoutParams(params);
						iv.setTag(item.images.get(position));
					}
					return iv;
				}

			});
			detailedBucketView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					ViewGroup parentGroup = (ViewGroup) view.getParent();
					if (parentGroup != null) {
						parentGroup.removeView(view);
					}
				}
			});
		}
		return detailedBucketView;
	}

	@Override
	public void onClick(View v) {
		BucketHolder bucketHolder = (BucketHolder) v.getTag();
		BucketItem item = (BucketItem) bucketHolder.item;

		// SELECTION toggles the check state and HIDE toggles visibility, while other modes change
		// nothing. After that, the listeners run in the order they were added, each given the tile
		// view.
		switch (mode) {
			case SELECTION:
				item.setChecked(item.getChecked() == true ? false : true);
				bucketHolder.cb.setVisibility(mode == BucketsGalleryActivity.Mode.NORMAL ? View.INVISIBLE : View.VISIBLE);
				bucketHolder.cb.setImageResource(item.checked ? R.drawable.grid_check_on : R.drawable.grid_check_off);
				break;
			case HIDE:
				item.setVisible((item.getVisible() == true ? false : true));
				bucketHolder.semiTransparent.setVisibility(mode == BucketsGalleryActivity.Mode.HIDE ? (item.getVisible() ? View.INVISIBLE : View.VISIBLE) : View.INVISIBLE);
				bucketHolder.hide.setVisibility(mode == BucketsGalleryActivity.Mode.HIDE ? (item.getVisible() ? View.VISIBLE : View.INVISIBLE) : View.INVISIBLE);
				break;
		}

		for (View.OnClickListener listener : onClickListeners) {
			listener.onClick(v);
		}
	}

	public BucketItem getDetailedBucketItem() {
		return detailedBucket;
	}

	@Override
	public boolean onTouch(final View v, MotionEvent event) {
		// Up or cancel scales the tile back from its 0.8 press size. If a press is pending and a
		// panel exists, closeDetailesView removes it, and any failure there is ignored.
		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			Animation scaleUpAnimation = new ScaleAnimation(0.8f, 1f, 0.8f, 1f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
			scaleUpAnimation.setDuration(200);
			v.startAnimation(scaleUpAnimation);
			if (touchDown) {
				touchDown = false;
				if (detailedBucketView != null) {
					try {
						closeDetailesView();
					} catch (Exception ex) {
					}
				}
			}
		} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (detailedBucketView == null) {
				touchDown = true;

				BucketHolder bucketHolder = (BucketHolder) v.getTag();
				BucketItem item = (BucketItem) bucketHolder.item;
				detailedBucket = item;
				detailedBucketView = createDetailedBucketView(activity, item);
				// Columns are clamped to 2 or 3 and rows round up. Four previews give 3 columns
				// and 4/3 + 1 = 2 rows; one preview gives 2 columns and 1 row.
				final int numberOfColumns = Math.max(Math.min(item.numberOfPreviewImages, 3), 2);
				final int numberOfRows = item.numberOfPreviewImages / 3 + (item.numberOfPreviewImages % 3 > 0 ? 1 : 0);

				DisplayMetrics metrics = new DisplayMetrics();
				activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

				int screenWidth = metrics.widthPixels;
				int screenHeight = metrics.heightPixels;
				int imageSize = Math.min(screenHeight, screenWidth) / 4;

				final RelativeLayout.LayoutParams relLayoutParameters = new RelativeLayout.LayoutParams((int) (imageSize * 1.3f) * numberOfColumns, ((int) (imageSize * 1.1f)) * numberOfRows + (int) (imageSize * 1.5f));
				relLayoutParameters.addRule(RelativeLayout.CENTER_IN_PARENT);

				Animation scaleDownAnimation = new ScaleAnimation(1f, 0.8f, 1f, 0.8f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
				scaleDownAnimation.setDuration(200);

				v.startAnimation(scaleDownAnimation);

				// Show the detailed view only if the touch is still held after the delay. A delay
				// still pending from an earlier quick tap is dropped first.
				startDetailedViewHandler.removeCallbacksAndMessages(null);
				startDetailedViewHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						// If the touch ended first, closeDetailesView has already cleared the
						// field. Clearing it again here lets the next press open a panel.
						if (touchDown) {

							// Detached from any earlier parent first, because a view can have only
							// one parent.
							if (detailedBucketView != null && detailedBucketView.getParent() != null) {
								((ViewGroup) detailedBucketView.getParent()).removeView(detailedBucketView);
							}
							final ViewGroup vg = (ViewGroup) activity.findViewById(R.id.mainLayout);

							if (detailedBucketView != null) {
								// Added as the last child so it draws above the grid, and it grows
								// from the pressed tile's center.
								vg.addView(detailedBucketView, vg.getChildCount(), relLayoutParameters);

								Animation animation = new ScaleAnimation(0f, 1f, 0f, 1f, Animation.ABSOLUTE, v.getLeft() + columnSize / 2, Animation.ABSOLUTE, v.getTop() + columnSize / 2);
								animation.setDuration(200);
								detailedBucketView.startAnimation(animation);
							}
						} else {
							detailedBucketView = null;
						}
					}
				}, 800);
			}
		}
		return false;
	}

	/**
	 * The field is cleared before animating so the next press can start a new panel.
	 * detailedBucketView must be non-null on entry, as the caller checks.
	 */
	private void closeDetailesView() {
		final View view = detailedBucketView;
		detailedBucketView = null;
		Animation scaleDownAnimation = new ScaleAnimation(1f, 0f, 1f, 0f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
		scaleDownAnimation.setDuration(200);

		view.startAnimation(scaleDownAnimation);

		ViewGroup parentGroup = (ViewGroup) view.getParent();
		if (parentGroup != null) {

			parentGroup.removeView(view);
		}
	}

	public static Runnable setupUpdateGridTask(final GridView gridView, final BucketGridAdapter adapter) {
		// Bound to the calling thread's Looper, and the first run comes 2 s after setup.
		final Handler updateGridHandle = new Handler();
		Runnable updateGridTask = new Runnable() {
			@Override
			public void run() {
				// Ends once the grid has left its window, when its screen is gone.
				if (gridView.getWindowToken() == null)
					return;
				updateVisibleBuckets();

				// Removing before posting keeps a single pending copy, even if run is also called
				// from elsewhere.
				updateGridHandle.removeCallbacks(this);
				updateGridHandle.postDelayed(this, 2000);
			}

			private void updateVisibleBuckets() {
				int childCount = gridView.getChildCount();
				// The index falls between 0 and childCount - 1. With no children, getChildAt
				// returns null and nothing changes.
				int index = (int) (Math.random() * childCount);

				View bucketView = gridView.getChildAt(index);
				if (bucketView != null) {
					ImageView img = (ImageView) bucketView.findViewById(R.id.img);
					if (img != null) {
						// Each grid child must carry a BucketHolder tag, as getView sets.
						BucketItem bItem = (BucketItem) ((BucketHolder) bucketView.getTag()).item;
						if (bItem != null) {
							adapter.setRandomBitmap(bItem, img, true);
						}
					}
				}
			}
		};

		updateGridHandle.postDelayed(updateGridTask, 2000);

		return updateGridTask;
	}

	public void addOnClickListener(View.OnClickListener onClickListener) {
		onClickListeners.add(onClickListener);
	}

	public class BucketHolder extends GalleryItemHolder {
		ImageView img;
		TextView name;
		TextView textNumber;
		ImageView cb;
		View semiTransparent;
		View hide;

		/**
		 * The child views are looked up once per inflated tile, so rebinding a recycled tile skips
		 * the searches.
		 */
		public BucketHolder(View bucketView) {
			img = (ImageView) bucketView.findViewById(R.id.img);
			name = (TextView) bucketView.findViewById(R.id.name);
			textNumber = (TextView) bucketView.findViewById(R.id.textNumber);
			cb = (ImageView) bucketView.findViewById(R.id.checked);
			semiTransparent = bucketView.findViewById(R.id.semi_transparent);
			hide = bucketView.findViewById(R.id.hide);

		}
	}

	private class MyImageLoaderListener extends ImageLoaderListener {
		@Override
		public void onLoadFinished(Bitmap bitmap) {
			refreshGridHandle.sendEmptyMessage(0);
		}
	}

	public void setFilter(List<GalleryItem> filterItems) {
		this.filterItems = filterItems;

	}

	/**
	 * With a non-empty filter, returns a new BucketItemList built from visibleBuckets with each
	 * BucketItem in the filter removed, and other GalleryItem types are ignored. With a null or
	 * empty filter it returns visibleBuckets itself, so changing the result changes that list.
	 */
	public BucketItemList getFilteredBuckets() {
		BucketItemList filteredBuckets;
		if (filterItems != null && !filterItems.isEmpty()) {
			filteredBuckets = new BucketItemList(visibleBuckets);
			for (GalleryItem gi : filterItems) {
				if (gi instanceof BucketItem) {
					filteredBuckets.remove((BucketItem) gi);
				}
			}
		} else {
			filteredBuckets = visibleBuckets;
		}
		return filteredBuckets;
	}

	/**
	 * Plays at the next getView bind of a tile whose item id matches.
	 */
	public void addItemToAnimate(BucketItem item, int Animation) {
		animateList.add(new ItemAnimation(item, Animation));
	}

}
