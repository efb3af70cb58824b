/*
 * Supplies views for a Gallery strip that mixes folder entries (BucketItem) with single media
 * items (MediaItem). Each cell is 1.1 times as wide as the base image size. Bitmaps come from the
 * item or from PreviewImageCache, with a MyImageLoaderListener passed along. When a load finishes,
 * the listener posts to refreshGridHandler, whose notifyDataSetChanged redraws the strip with the
 * loaded picture. Animations queued with addItemToAnimate play once, on the next view built for an
 * item with the same id.
 */
package org.syrovia.batch;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.syrovia.batch.free.R;
import org.syrovia.batch.utils.ScreenProps;
import org.syrovia.image.GalleryItem;
import org.syrovia.image.GalleryItemList;
import org.syrovia.image.ImageLoaderListener;
import org.syrovia.image.ItemAnimation;
import org.syrovia.image.MediaItem;
import org.syrovia.image.PreviewImageCache;
import org.syrovia.image.bucket.BucketItem;

public class HybridAdapter extends BaseAdapter {
	GalleryItemList items;
	/**
	 * Created in the constructor, so its messages are handled on the thread that built the
	 * adapter.
	 */
	Handler refreshGridHandler;

	/**
	 * Pending animations; each is removed after it has run once.
	 */
	List<ItemAnimation> animateList;
	List<View.OnClickListener> onClickListeners;

	int imageSize;

	private Activity activity;

	public HybridAdapter(Activity activity, GalleryItemList items) {
		this.items = items;
		this.activity = activity;
		refreshGridHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				notifyDataSetChanged();
			}
		};
		animateList = new LinkedList<ItemAnimation>();
		onClickListeners = new ArrayList<View.OnClickListener>();

		// Base edge size for every cell; see the layout params set at the end of getView.
		imageSize = ScreenProps.getProps(activity).getBaseImageSize();
	}

	// --- standard adapter methods -----------------------------

	@Override
	public int getCount() {
		return items != null ? items.size() : 0;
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
	public View getView(int position, View convertView, ViewGroup viewGroup) {

		View view = null;

		// Positions past the end get an empty 0 by 0 cell instead of an item.
		if (position >= getCount()) {
			view = activity.getLayoutInflater().inflate(R.layout.image_checked, null);
			if (view != null) {
				ViewGroup.LayoutParams params = new Gallery.LayoutParams(0, 0);
				view.setLayoutParams(params);
			}
		} else {
			GalleryItem item = items.get(position);
			// Anything that is not a BucketItem is cast to MediaItem, so the list may hold only
			// these two kinds.
			if ((item instanceof BucketItem)) {
				BucketItem bucketItem = (BucketItem) item;
	
				view = activity.getLayoutInflater().inflate(R.layout.image_checked, null);
				if (view != null) {
					ImageView iv = (ImageView) view.findViewById(R.id.iv);
					if (iv != null) {
	
						// When loading finishes, the listener triggers a full redraw, and this
						// view is rebuilt with whatever getBitmap returns at that time.
						Bitmap b = bucketItem.getBitmap(activity, new MyImageLoaderListener());
						iv.setImageBitmap(b);
						view.setTag(item);					 
						
						ImageView cb = (ImageView) view.findViewById(R.id.cb);
						cb.setVisibility(View.INVISIBLE);
						// Folder cells push the picture 15 down from the top, leaving room for the
						// folder background behind it.
						LinearLayout.LayoutParams rparam = (LinearLayout.LayoutParams) iv.getLayoutParams();
						if (rparam != null) {
							rparam.setMargins(1,15,1,1);
							iv.setLayoutParams(rparam);
						}
						
						View folderBackground = view.findViewById(R.id.imageBackground);
						if (folderBackground != null) {
							folderBackground.setBackgroundResource(R.drawable.folder_bkg2);
						}
					}
				}
			} else {
				MediaItem mItem = (MediaItem) item;
				view = activity.getLayoutInflater().inflate(R.layout.image_checked, null);
	
				if (view != null) {
					ImageView iv = (ImageView) view.findViewById(R.id.iv);
					PreviewImageCache imageCache = PreviewImageCache.getCache();
					Bitmap bitmap = imageCache.getPreview(activity, mItem, imageSize, new MyImageLoaderListener());
					iv.setImageBitmap(bitmap);
	
					ImageView cb = (ImageView) view.findViewById(R.id.cb);
					cb.setVisibility(View.INVISIBLE);
	
					View folderBackground = view.findViewById(R.id.imageBackground);
					folderBackground.setBackgroundResource(R.drawable.img_bkg);
				}
			}
	
			if (view != null) {
				view.setTag(item);
			}
	
			if (!animateList.isEmpty()) {
				ItemAnimation usedAnimation = null;
				for (ItemAnimation ia : animateList) {
					// Items are matched by id, not by reference, so an animation queued for one
					// object also fires for a copy in the list with the same id.
					if (ia.item.getId() == item.getId()) {
						usedAnimation = ia;
						break;
					}
				}
				if (usedAnimation != null) {
					usedAnimation.animate(activity, view);
					animateList.remove(usedAnimation);
				}
			}
			
			// With imageSize 200, the cell is 220 wide and 200 high.
			Gallery.LayoutParams p = new Gallery.LayoutParams(
					(int) (imageSize * 1.1f), imageSize);
	
			if (view != null) {
				view.setLayoutParams(p);
			}
		}

		return view;
	}

	public void addItemToAnimate(GalleryItem item, int animation) {
		animateList.add(new ItemAnimation(item, animation));
	}

	public void addOnClickListener(View.OnClickListener onClickListener) {
		onClickListeners.add(onClickListener);
	}

	/**
	 * Sending a message, rather than calling notifyDataSetChanged directly, keeps the refresh on
	 * the handler's thread whatever thread reports the load.
	 */
	private class MyImageLoaderListener extends ImageLoaderListener {
		@Override
		public void onLoadFinished(Bitmap bitmap) {
			refreshGridHandler.sendEmptyMessage(0);
		}
	}
}
