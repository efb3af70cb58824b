/*
 * Shows a grid of image albums with a vertical slider that resizes the cells, buttons that check,
 * uncheck or invert the albums, a caption and an ad banner. onCreate reads the launching intent,
 * starts filling the album lists through BucketItemList and wires the views in setupActivity.
 * setMode then switches between normal, selection, hide and help states, and opens a help overlay
 * on entering selection or hide mode unless ConfigData records it as already shown. Modes left
 * behind are pushed on a history list so the back key steps back through them; with an empty
 * history the activity finishes, returning the paths list as an array under "selection".
 */
package org.syrovia.image.bucket;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.syrovia.batch.BatchResize;
import org.syrovia.batch.ConfigData;
import org.syrovia.batch.free.R;
import org.syrovia.batch.utils.MenuUtils;
import org.syrovia.batch.utils.RyUncaughtExceptionHandler;
import org.syrovia.batch.utils.ScreenProps;
import org.syrovia.ui.VerticalSeekBar;

public class BucketsGalleryActivity extends Activity {

	/**
	 * HELP is an overlay state that always returns to an earlier mode; HIDE makes the check
	 * buttons act on every bucket instead of only the visible ones.
	 */
	static public enum Mode {
		NORMAL, SELECTION, HIDE, HELP
	}

	/**
	 * Pixel width of one grid cell, taken from ScreenProps for a slider step.
	 */
	private int columnSize;
	private int progress;
	/**
	 * Kept current by getScreenMetrics so the help overlay can be sized from the display.
	 */
	private int screenWidth, screenHeight;
	private Mode mode = Mode.NORMAL;
	private View helpView;
	private String extraText = null;

	private List<String> paths;
	/**
	 * History stack of earlier modes: setMode appends to the end and onBackPressed removes from
	 * the end.
	 */
	LinkedList<Mode> modes;

	private BucketGridAdapter adapter;
	public BucketItemList buckets;
	/**
	 * Subset the check buttons use outside hide mode; buckets holds every album.
	 */
	public BucketItemList visibleBuckets;

	GridView gridView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Installed before anything else so a crash during setup also reaches this handler.
		Thread
				.setDefaultUncaughtExceptionHandler(new RyUncaughtExceptionHandler());
		super.onCreate(savedInstanceState);
		// Loads the settings when this screen is the first one, as after a restore.
		ConfigData.getConfigData(getApplicationContext());
		paths = new ArrayList<String>();
		// Must run before setupActivity, which reads mode and extraText.
		parseIntent(this.getIntent());

		modes = new LinkedList<Mode>();

		columnSize = ScreenProps.getProps(this).getImageSize(3);
		setContentView(R.layout.buckets);

		// Created on the UI thread, so messages sent from other threads redraw the grid on that
		// thread.
		Handler refreshGridHandle = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				adapter.notifyDataSetChanged();
			}
		};

		progress = 3;
		buckets = new BucketItemList(getContentResolver());
		visibleBuckets = new BucketItemList();
		BucketItemList.fillBuckets(this, buckets, visibleBuckets, paths,
				refreshGridHandle, adapter, new Handler());

		adapter = new BucketGridAdapter(buckets, visibleBuckets, this);
		adapter.setColumnSize(columnSize);

		// Screen size must be known before setupActivity, since its final setMode call may open
		// the help overlay sized from it.
		getScreenMetrics();
		setupActivity();
		BucketGridAdapter.setupUpdateGridTask(gridView, adapter);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Refreshes the size after rotation so the next help overlay fits the new screen.
		getScreenMetrics();
	}

	private void getScreenMetrics() {
		DisplayMetrics outMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		screenWidth = outMetrics.widthPixels;
		screenHeight = outMetrics.heightPixels;
	}

	private void parseIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		if (extras != null) {
			// A missing "mode" key reads as 0 and gives NORMAL; any other value, such as 2, gives
			// SELECTION.
			mode = extras.getInt("mode") == 0 ? Mode.NORMAL : Mode.SELECTION;
			String sArr[];
			// The passed selection replaces paths only in selection mode; otherwise paths stays
			// empty.
			if (mode == Mode.SELECTION && extras.containsKey("selection")) {
				sArr = (String[]) extras.get("selection");
				paths.clear();
				Collections.addAll(paths, sArr);
			}
			if (extras.containsKey("extratext")) {
				extraText = extras.getString("extratext");
			}
		}
	}

	private void setupActivity() {
		// Create the adView
		AdView adView = new AdView(this, AdSize.BANNER,
				BatchResize.MY_AD_UNIT_ID);

		LinearLayout layout = (LinearLayout) findViewById(R.id.adLayout);

		// Add the adView to it
		layout.addView(adView);

		// Initiate a generic request to load it with an ad
		adView.loadAd(new AdRequest());

		columnSize = ScreenProps.getProps(this).getImageSize(progress);
		gridView = (GridView) this.findViewById(R.id.gridView);
		gridView.setAdapter(adapter);
		gridView.setColumnWidth(columnSize);
		adapter.setColumnSize(columnSize);

		if (Build.VERSION.SDK_INT >= 11) {
			// Build.VERSION_CODES.HONEYCOMB
			ActionBar actionBar = getActionBar();
			actionBar.hide();
		}

		MenuUtils.handleIBMenu(this, R.id.ibMenu, R.menu.menu_albums);
		TextView caption = (TextView) findViewById(R.id.caption);
		caption.setText(extraText);
		// The caption takes no space when the intent gave no text or an empty one.
		caption.setVisibility((extraText == null || extraText
				.isEmpty()) ? View.GONE : View.VISIBLE);

		VerticalSeekBar scaleBar = (VerticalSeekBar) findViewById(R.id.scaleBar);
		// Five steps, 0 to 4, each mapped by getImageSize to a cell width; the grid starts at step
		// 3.
		scaleBar.setMax(4);
		scaleBar.setProgress(progress);
		scaleBar.setThumb(getResources().getDrawable(R.drawable.whiteframe));
		scaleBar.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.vsliderbkg5));
		scaleBar.setProgressDrawable(getResources().getDrawable(
				R.drawable.transparent));
		scaleBar
				.setOnSeekBarChangeListener(new VerticalSeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(VerticalSeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(VerticalSeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(VerticalSeekBar seekBar,
							int progress, boolean fromUser) {
						// Uses the slider's own progress argument; adapter and grid get the same
						// width before the redraw so cells and columns agree.
						columnSize = ScreenProps.getProps(
								BucketsGalleryActivity.this).getImageSize(
								progress);
						adapter.setColumnSize(columnSize);
						gridView.setColumnWidth(columnSize);
						adapter.notifyDataSetChanged();
					}
				});

		View checkOn = this.findViewById(R.id.check_on);
		checkOn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In hide mode every bucket is affected, hidden ones included; otherwise only
				// visibleBuckets.
				List<BucketItem> bucketsToUse = (mode == Mode.HIDE) ? buckets
						: visibleBuckets;
				for (BucketItem bi : bucketsToUse) {
					bi.setChecked(true);
				}
				adapter.notifyDataSetChanged();
			}
		});
		View checkOff = this.findViewById(R.id.check_off);
		checkOff.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				List<BucketItem> bucketsToUse = (mode == Mode.HIDE) ? buckets
						: visibleBuckets;
				for (BucketItem bi : bucketsToUse) {
					bi.setChecked(false);
				}
				adapter.notifyDataSetChanged();
			}
		});
		View checkInvert = this.findViewById(R.id.check_invert);
		checkInvert.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				List<BucketItem> bucketsToUse = (mode == Mode.HIDE) ? buckets
						: visibleBuckets;
				for (BucketItem bi : bucketsToUse) {
					// Flips each bucket's own state, so checked ones become unchecked and the
					// reverse.
					bi.setChecked(!bi.getChecked());
				}
				adapter.notifyDataSetChanged();
			}
		});
		View hideMode = this.findViewById(R.id.hide_mode);
		hideMode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setMode(Mode.HIDE);
			}
		});

		// Applies the intent's mode without recording history, so an empty history still lets the
		// first back press finish.
		setMode(mode, false);
	}

	@Override
	public void onBackPressed() {
		// The popped mode is applied with addToHistory false so it is not pushed again.
		if (!modes.isEmpty()) {
			Mode newMode = modes.getLast();
			modes.removeLast();
			setMode(newMode, false);
		} else {
			Intent dummy = new Intent();
			dummy.putExtra("selection", paths.toArray(new String[paths.size()]));
			setResult(Activity.RESULT_OK, dummy);
			super.onBackPressed();
		}
	}

	public void setMode(Mode mode) {
		setMode(mode, true);
	}

	/**
	 * Updates the selection panel and adapter, removes any help overlay being left, then handles
	 * the new mode; history only grows when addToHistory is true and the mode actually changed.
	 */
	public void setMode(Mode mode, boolean addToHistory) {
		Mode oldMode = this.mode;
		this.mode = mode;
		View selectPanel = findViewById(R.id.selectPanel);
		selectPanel.setVisibility((mode == Mode.SELECTION) ? View.VISIBLE
				: View.GONE);
		
		this.adapter.setMode(mode);
		
		// Leaving help shrinks the overlay toward the centre and detaches it from the main layout.
		if (oldMode == Mode.HELP && helpView != null) {
			final ScaleAnimation animation = new ScaleAnimation(1, 0, 1,
					0, Animation.RELATIVE_TO_PARENT, 0.5f,
					Animation.RELATIVE_TO_PARENT, 0.5f);
			animation.setDuration(200);
			helpView.startAnimation(animation);
			
			((ViewGroup) findViewById(R.id.mainLayout)).removeView(helpView);
			helpView = null;
		}
		switch (mode) {
		case SELECTION:
			// Trace from NORMAL with help unseen: NORMAL is pushed, then setMode(HELP) pushes
			// SELECTION, giving [NORMAL, SELECTION]; back pops SELECTION (help closes, flag now
			// set), back again pops NORMAL.
			if (!ConfigData.getConfigData().isAlbumSelectHelpShown()) {
				adapter.notifyDataSetChanged();
				if (addToHistory) modes.addLast(oldMode);
				setMode(Mode.HELP);
				return;
			}
			break;
		case HIDE:
			if (!ConfigData.getConfigData().isAlbumFilterHelpShown()) {
				adapter.notifyDataSetChanged();
				if (addToHistory) modes.addLast(oldMode);
				setMode(Mode.HELP);
				return;
			}
			break;
		case HELP:
			// Help content depends on the mode being left, and its shown flag is set as soon as
			// the overlay is built.
			switch (oldMode) {
			case SELECTION:
				helpView = getLayoutInflater().inflate(
						R.layout.album_bucket_help_selection, null);
				ConfigData.getConfigData().setAlbumSelectHelpShown();
				break;
			case HIDE:
				helpView = getLayoutInflater().inflate(
						R.layout.album_bucket_help_filter, null);
				ConfigData.getConfigData().setAlbumFilterHelpShown();
				break;
			default:
				// From NORMAL there is no help layout, so the mode goes straight back without
				// touching history.
				this.setMode(oldMode, false);
				return;
			}
			// tapping the help overlay dismisses it like the back key
			helpView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					onBackPressed();
				}
			});

			// Centred and 40 px smaller each way than the screen, e.g. 720x1280 gives 680x1240.
			RelativeLayout.LayoutParams relLayoutParameters = new RelativeLayout.LayoutParams(
					screenWidth - 40, screenHeight - 40);
			relLayoutParameters.addRule(RelativeLayout.CENTER_IN_PARENT);

			ViewGroup vg = (ViewGroup) findViewById(R.id.mainLayout);
			// Added as the last child so it is drawn above the grid.
			vg.addView(helpView, vg.getChildCount(), relLayoutParameters);

			final ScaleAnimation animation = new ScaleAnimation(0, 1, 0,
					1, Animation.RELATIVE_TO_PARENT, 0.5f,
					Animation.RELATIVE_TO_PARENT, 0.5f);
			animation.setDuration(200);
			helpView.startAnimation(animation);
			break;
		case NORMAL:
		default:
			break;
		}
		// Re-entering the current mode neither redraws nor records history.
		if (oldMode != this.mode) {
			adapter.notifyDataSetChanged();
			if (addToHistory) modes.addLast(oldMode);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_albums, menu);
		return true;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Context menu items share the options menu handling.
		return onOptionsItemSelected(item);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.help:
			setMode(Mode.HELP);
			break;
		// The music-bucket lookup and filtering run on a background thread; the handler, created
		// here on the UI thread, redraws the grid once filtering and removeHidden finish.
		case R.id.hide_mp3:
			final Handler onComplete = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			};
			new Thread() {
				@Override
				public void run() {
					buckets.filterOffPaths(BucketItemList
							.getMusicBuckets(getContentResolver()), true);
					visibleBuckets.removeHidden();
					onComplete.sendEmptyMessage(1);
				}
			}.start();
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
}
