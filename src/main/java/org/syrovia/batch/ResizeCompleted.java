/*
 * Shows the result of a resize run: the intent's "originals" and "resized" lists become two
 * MediaItemLists, preview thumbs for the resized items are rebuilt on a background thread, and a
 * PictureGallery opens in selection mode on the resized images. The gallery's big button returns
 * result 12, and request code 90876 or 90877 tells which gallery answered. This screen then opens
 * the other gallery, so the user toggles between resized and original images. Any other result
 * ends the screen.
 */
package org.syrovia.batch;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.syrovia.batch.free.R;
import org.syrovia.batch.utils.CancellableThread;
import org.syrovia.batch.utils.RyUncaughtExceptionHandler;
import org.syrovia.batch.utils.ScreenProps;
import org.syrovia.image.MediaItem;
import org.syrovia.image.MediaItemList;
import org.syrovia.image.PreviewImageCache;
import org.syrovia.image.bucket.BucketsGalleryActivity;

public class ResizeCompleted extends Activity {
	ConfigData configData;
	MediaItemList mediaItemList;
	MediaItemList oldMediaItemList;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Set before anything else, so an exception thrown later in setup, on this or any other
		// thread, reaches this handler.
		Thread.setDefaultUncaughtExceptionHandler(new RyUncaughtExceptionHandler());
		super.onCreate(savedInstanceState);
		getResources().getConfiguration();
		configData = ConfigData.getConfigData(this);
		Intent intent = getIntent();
		oldMediaItemList = new MediaItemList(getApplicationContext(), intent.getParcelableArrayListExtra("originals"));
		mediaItemList = new MediaItemList(getApplicationContext(), intent.getParcelableArrayListExtra("resized"));
		
		CancellableThread recreateThumbs = new CancellableThread() {
			public void run() {
				if(mediaItemList != null) {
					for(MediaItem mItem : mediaItemList) {
						PreviewImageCache.getCache().recreateThumb(ResizeCompleted.this, mItem, ScreenProps.getProps(ResizeCompleted.this).getBaseImageSize());
					}
				}
			}
		};
		// The gallery below is launched right away, not after this thread ends, so it can open
		// before every thumb is rebuilt.
		recreateThumbs.start();
        startResizedGallery();
	}

	private void startResizedGallery() {
		Intent i = new Intent(this, PictureGallery.class);
		i.putExtra("mode", BucketsGalleryActivity.Mode.SELECTION);
		i.putExtra("checkedItemIds", mediaItemList.getIds());
		i.putExtra(Intent.EXTRA_STREAM, mediaItemList.getUris());
		i.putExtra("hint", "Resized images");
		i.putExtra("bigButton", "To originals");
		i.putExtra("bigButtonCode", 12);
		i.putExtra("bigButtonIcon", R.drawable.ic_switch_to_orig);
		// Only the resized gallery sets this, so its switch button shows even when nothing is
		// checked.
		i.putExtra("bigButtonVisibleUnchecked", true);
		startActivityForResult(i, 90876);
	}

	private void startOriginalsGallery() {
		Intent i = new Intent(this, PictureGallery.class);
		i.putExtra("mode", BucketsGalleryActivity.Mode.SELECTION);
		i.putExtra("checkedItemIds", oldMediaItemList.getIds());
		i.putExtra(Intent.EXTRA_STREAM, oldMediaItemList.getUris());
		i.putExtra("hint", "Original images");
		i.putExtra("bigButton", "To resized");
		i.putExtra("bigButtonCode", 12);
		i.putExtra("bigButtonIcon", R.drawable.ic_switch_to_resized);
		startActivityForResult(i, 90877);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// 12 is the result code sent by the gallery's big button
		if(resultCode == 12) {
			if(requestCode == 90876) {
				// The list being left is pruned of items removeUnexisting no longer finds before
				// the other gallery opens.
				mediaItemList.removeUnexisting();
				startOriginalsGallery();
			} else if(requestCode == 90877) {
				oldMediaItemList.removeUnexisting();
				startResizedGallery();
			}
		} else {
			finish();
		}
	}
	
}
