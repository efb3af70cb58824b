/*
 * Lets the user browse photo albums (buckets) and the images inside them in a zoomable grid,
 * collect a mixed selection of albums and images in a horizontal strip, and run batch actions on
 * it: automatic resize, interactive edit, share, delete and move. Selection taps are batched by a
 * delayed runnable that animates checked cells out of the grid and into the strip. An automatic
 * resize starts one thread per image, serialised by a shared lock; each writes a scaled,
 * watermarked JPEG and posts progress to a static handler, and the last one triggers a media scan
 * that ends with the results screen. An interactive edit instead chains ImageEditorActivity
 * launches through onActivityResult, one image at a time. A mode value with a history stack drives
 * action bar buttons, one-time help overlays and back navigation, and pausing during a resize
 * switches progress reporting to notifications.
 */
package org.syrovia.batch;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Random;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.syrovia.batch.free.R;
import org.syrovia.batch.utils.FileSharing;
import org.syrovia.batch.utils.ImageMoverActivity;
import org.syrovia.batch.utils.KeepAliveService;
import org.syrovia.batch.utils.NotificationBuilder;
import org.syrovia.batch.utils.PriorityExecutor;
import org.syrovia.batch.utils.RyThreadFactory;
import org.syrovia.batch.utils.RyUncaughtExceptionHandler;
import org.syrovia.batch.utils.ScreenProps;
import org.syrovia.image.GalleryItem;
import org.syrovia.image.GalleryItemHolder;
import org.syrovia.image.GalleryItemList;
import org.syrovia.image.ImageEditorActivity;
import org.syrovia.image.MediaItem;
import org.syrovia.image.MediaItemList;
import org.syrovia.image.PreviewImageCache;
import org.syrovia.image.ScaleBitmap;
import org.syrovia.image.Utils;
import org.syrovia.image.Watermarker;
import org.syrovia.image.bucket.BucketGridAdapter;
import org.syrovia.image.bucket.BucketItem;
import org.syrovia.image.bucket.BucketItemList;
import org.syrovia.image.bucket.BucketsGalleryActivity;
import org.syrovia.ui.VerticalSeekBar;

public class MainBRActivity extends SherlockActivity {
	/**
	 * Both sentinels are negative so they cannot collide with the non-negative item indices that
	 * resize threads send as msg.what to progressBarHandler.
	 */
	static final int START_PROGRESS = -555;
	static final int STOP_PROGRESS = -666;

	/**
	 * Shared selection holding both BucketItem and MediaItem entries; it backs the strip adapter
	 * and is the filter given to both grid adapters.
	 */
	GalleryItemList selectedItems;
	HybridAdapter hybridAdapter;
	/**
	 * Non-null only while an album is open in the grid; most handlers branch on it to tell album
	 * view from bucket view, and onBackPressed sets it back to null.
	 */
	ImageGridAdapter imageAdapter;
	MediaItemList imageList;
	/**
	 * Read when ConfigOutput returns with request CONFIGURATION, to choose between batchEdit and
	 * batchResize.
	 */
	protected boolean edit;
	BucketGridAdapter bucketAdapter;
	/**
	 * Selection flattened to media items when a batch starts; its size is the batch total used by
	 * progress text, notifications and the edit completion test.
	 */
	MediaItemList expandedSelectedItems;
	private Gallery selectedView;
	private GridView gridView;
	private View flyoutPanel;
	private int screenWidth;
	private int screenHeight;
	/**
	 * History of earlier modes, pushed by setMode when addToHistory is true and popped by
	 * onBackPressed; when it is empty, back leaves the activity.
	 */
	private LinkedList<BucketsGalleryActivity.Mode> modes;
	private BucketsGalleryActivity.Mode mode = BucketsGalleryActivity.Mode.NORMAL;
	private int columnSize;
	private Handler refreshGridHandle;
	/**
	 * Zoom step of the scale bar, range 0 to 4, mapped to a pixel column width by
	 * ScreenProps.getImageSize.
	 */
	private int progress;
	/**
	 * All buckets; HIDE mode selects over this list, while the other modes use visibleBuckets,
	 * which leaves hidden ones out.
	 */
	private BucketItemList buckets;
	private BucketItemList visibleBuckets;
	/**
	 * During an automatic resize this counts scan completions; during an edit it is the index of
	 * the image currently in the editor.
	 */
	private int resizedIndex;
	/**
	 * Output paths of the current batch; for edits there is one entry per launched image, in
	 * selection order.
	 */
	private ArrayList<String> newFileNames;
	private RelativeLayout progressLayout;
	private TextView progressTxt;
	private Random random;
	Handler finishHandler;
	/**
	 * True from the start of an automatic resize until it ends; onPause uses it to decide whether
	 * to start KeepAliveService and post a notification.
	 */
	private boolean needNotification;

	private boolean paused;

	private Intent keepAlive;
	private PriorityExecutor pool;
	private View helpView;
	
	/**
	 * Guards progressIndex and newFileNames across resize threads; it is reentrant because each
	 * thread already holds it when resizeFileAutomatically locks it again.
	 */
	Lock lock ;

	/**
	 * Number of images the resize threads have finished, successful or not; it is incremented
	 * under lock.
	 */
	int progressIndex ;

	private PriorityExecutor batchResizePool;
	
	/**
	 * While paused during a batch, canOpenResizeCompleted is false and completion only sets
	 * openResizeCompleted, so onResume opens the results screen later.
	 */
	Boolean canOpenResizeCompleted = true;
	Boolean openResizeCompleted = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Installed for every thread before any other setup, so failures in the rest of onCreate
		// and in the worker threads reach the custom handler.
		Thread.setDefaultUncaughtExceptionHandler(new RyUncaughtExceptionHandler());
		super.onCreate(savedInstanceState);
		
		/*
		 * make sure that config data loaded from prefs before any other loading started
		 */
		ConfigData.getConfigData(getApplicationContext());

		setContentView(R.layout.main_br_activity);
		
		lock = new ReentrantLock();

		pool = new PriorityExecutor(new RyThreadFactory());
		batchResizePool = new PriorityExecutor(new RyThreadFactory(), 1);
		random = new Random();

		selectedItems = new GalleryItemList();
		hybridAdapter = new HybridAdapter(this, selectedItems);
		ArrayList<String> paths = new ArrayList<String>();

		modes = new LinkedList<BucketsGalleryActivity.Mode>();

		needNotification = false;

		bigAnimationHandler = new Handler();
		bigAnimationRunnable = new DelayedAnimationListRunnable();
		
		columnSize = ScreenProps.getProps(this).getBaseImageSize();

		// Reads the bucketAdapter field when a message arrives, so it reaches the adapter assigned
		// further down even though fillBuckets is called before that assignment.
		refreshGridHandle = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				bucketAdapter.notifyDataSetChanged();
			};
		};
		// Must be set before setupActivity, which uses it for the initial column width and scale
		// bar position.
		progress = 3;
		buckets = new BucketItemList(getContentResolver());
		visibleBuckets = new BucketItemList();
		// Fills both bucket lists asynchronously; the last handler runs once loading completes and
		// hides music albums only on first launch.
		BucketItemList.fillBuckets(this, buckets, visibleBuckets, paths,
				refreshGridHandle, bucketAdapter, new Handler() {
					@Override
					public void handleMessage(Message msg) {
						// on first launch music albums are hidden
						if (ConfigData.getConfigData().isFirstTime())
							hideMusicAlbums();
					}
				});

		bucketAdapter = new BucketGridAdapter(buckets, visibleBuckets, this);
		bucketAdapter.setColumnSize(columnSize);
		bucketAdapter.setMode(BucketsGalleryActivity.Mode.NORMAL);
		// One listener for bucket cells: in SELECTION mode a tap only restarts the selection
		// animation timer, and in NORMAL mode it opens the album.
		bucketAdapter.addOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mode == BucketsGalleryActivity.Mode.SELECTION) {
					// Cancelling pending runs first means several rapid taps collapse into a
					// single animation pass 1000 ms after the last one.
					bigAnimationHandler.removeCallbacksAndMessages(null);
					bigAnimationHandler.postDelayed(bigAnimationRunnable, 1000);
				}

				if (mode == BucketsGalleryActivity.Mode.NORMAL) {
					BucketItem bItem = (BucketItem) ((BucketGridAdapter.BucketHolder) view.getTag()).item;
					imageList = bItem.images;
					// Opening an album replaces the grid's adapter with an ImageGridAdapter over
					// the bucket's images, using the same column size and selection filter.
					imageAdapter = new ImageGridAdapter(imageList,
							MainBRActivity.this);
					imageAdapter.setColumnSize(columnSize);
					imageAdapter.setFilter(selectedItems);
					imageAdapter.setMode(BucketsGalleryActivity.Mode.SELECTION);
					imageAdapter.addOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							bigAnimationHandler.removeCallbacksAndMessages(null);
							bigAnimationHandler.postDelayed(
									bigAnimationRunnable, 1000);
						}
					});
					gridView.setAdapter(imageAdapter);
					// Called after imageAdapter is set, so setMode picks the album hints ("Tap
					// image to select") and hides the hide-mode button.
					setMode(BucketsGalleryActivity.Mode.SELECTION);

					bigAnimationHandler.removeCallbacksAndMessages(null);
					bigAnimationHandler.postDelayed(bigAnimationRunnable, 1000);

					setName(bItem.name);
				}
			}
		});
		bucketAdapter.setFilter(selectedItems);
		mode = BucketsGalleryActivity.Mode.NORMAL;

		getScreenMetrics();

		setupActivity();
		// Must follow setupActivity, because gridView is only looked up there.
		BucketGridAdapter.setupUpdateGridTask(gridView, bucketAdapter);
	}

	/**
	 * Filtering runs on a plain background thread; the handler is created here on the UI thread,
	 * so the adapter refresh happens on that thread once the thread sends its message.
	 */
	private void hideMusicAlbums() {
		final Handler onComplete = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (bucketAdapter != null)
					bucketAdapter.notifyDataSetChanged();
			};
		};
		new Thread() {
			@Override
			public void run() {
				buckets.filterOffPaths(
						BucketItemList.getMusicBuckets(getContentResolver()),
						true);
				visibleBuckets.removeHidden();
				onComplete.sendEmptyMessage(1);
			}
		}.start();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Screen size is read again so help overlays opened later are sized for the new
		// orientation.
		getScreenMetrics();
	}

	private void getScreenMetrics() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
	}

	/**
	 * Builds the ad banner, the custom action bar with select-all, select-none, invert and mode
	 * buttons, the grid, the selection strip, the zoom bar and the flyout of batch action buttons.
	 */
	private void setupActivity() {
		// Create an ad.
		AdView adView = new AdView(this, AdSize.BANNER, BatchResize.MY_AD_UNIT_ID);

		// Add the ad view to its layout
		LinearLayout layout = (LinearLayout) findViewById(R.id.adLayout);
		layout.bringToFront();
		layout.addView(adView);

		// Initiate a generic request to load it with an ad
		adView.loadAd(new AdRequest());
		adView.bringToFront();

		ActionBar actionBar = getSupportActionBar();

		actionBar.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.ry_action_bar_bkg));
		actionBar.setDisplayShowTitleEnabled(false);

		actionBar.setCustomView(R.layout.action_bar_br);
		actionBar
				.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM
						| ActionBar.DISPLAY_SHOW_HOME);

		View v = actionBar.getCustomView();
		View checkOn = v.findViewById(R.id.check_on);
		// In album view every image of the open album is checked; otherwise every bucket is,
		// taking hidden ones too in HIDE mode. The contains test keeps the selection free of
		// duplicates.
		checkOn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (imageAdapter != null) {
					for (MediaItem image : imageAdapter.getImageList()) {
						image.setChecked(true);
						if (!selectedItems.contains(image))
							selectedItems.add(image);
					}
					imageAdapter.notifyDataSetChanged();
				} else {
					for (BucketItem bucket : mode == BucketsGalleryActivity.Mode.HIDE ? buckets
							: visibleBuckets) {
						bucket.setChecked(true);
						if (!selectedItems.contains(bucket))
							selectedItems.add(bucket);
					}
					bucketAdapter.notifyDataSetChanged();
				}
				hybridAdapter.notifyDataSetChanged();
				updateFlyoutVisibility();
			}
		});

		View checkOff = v.findViewById(R.id.check_off);
		// Mirror of select-all: it unchecks the same set of items and removes each one that is
		// present in the selection.
		checkOff.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (imageAdapter != null) {
					for (MediaItem image : imageAdapter.getImageList()) {
						image.setChecked(false);
						if (selectedItems.contains(image))
							selectedItems.remove(image);
					}
					imageAdapter.notifyDataSetChanged();
				} else {
					for (BucketItem bucket : mode == BucketsGalleryActivity.Mode.HIDE ? buckets
							: visibleBuckets) {
						bucket.setChecked(false);
						if (selectedItems.contains(bucket))
							selectedItems.remove(bucket);
					}
					bucketAdapter.notifyDataSetChanged();
				}
				hybridAdapter.notifyDataSetChanged();
				updateFlyoutVisibility();
			}
		});

		View checkInvert = v.findViewById(R.id.check_invert);
		// Each item's checked flag and its selection membership are flipped separately, so they
		// only stay in step if they agreed before the tap.
		checkInvert.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (imageAdapter != null) {
					for (MediaItem image : imageAdapter.getImageList()) {
						image.setChecked(!image.getChecked());
						if (selectedItems.contains(image))
							selectedItems.remove(image);
						else
							selectedItems.add(image);
					}
					imageAdapter.notifyDataSetChanged();
				} else {
					for (BucketItem bucket : mode == BucketsGalleryActivity.Mode.HIDE ? buckets
							: visibleBuckets) {
						bucket.setChecked(!bucket.getChecked());
						if (selectedItems.contains(bucket))
							selectedItems.remove(bucket);
						else
							selectedItems.add(bucket);
					}
					bucketAdapter.notifyDataSetChanged();
				}
				hybridAdapter.notifyDataSetChanged();
				updateFlyoutVisibility();
			}
		});

		View hideMode = v.findViewById(R.id.hide_mode);
		hideMode.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setMode(BucketsGalleryActivity.Mode.HIDE);
			}
		});

		View selectMode = v.findViewById(R.id.select_mode);
		selectMode.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setMode(BucketsGalleryActivity.Mode.SELECTION);
			}
		});

		// Replaces the base size from onCreate with the size for the current zoom step.
		columnSize = ScreenProps.getProps(this).getImageSize(progress);

		bucketAdapter.setColumnSize(columnSize);
		gridView = (GridView) findViewById(R.id.gridView);
		gridView.setAdapter(bucketAdapter);
		gridView.setColumnWidth(columnSize);
		gridView.setFastScrollEnabled(true);

		selectedView = (Gallery) findViewById(R.id.selectedItemsView);
		selectedView.setAdapter(hybridAdapter);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) selectedView
				.getLayoutParams();
		if (lp != null) {
			// The strip is 10% taller than one base image, for example 110 px for a 100 px base
			// size.
			lp.height = (int) (ScreenProps.getProps(this).getBaseImageSize() * 1.1f);
			selectedView.setLayoutParams(lp);
		}
		selectedView.setBackgroundColor(getResources().getColor(R.color.black));

		// Tapping a strip item fades it out over 500 ms and removes it from the selection only
		// when the fade ends. It then replays an appear animation in the grid if the grid is
		// showing that kind of item.
		selectedView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> gallery, final View v,
					int position, long id) {
				Animation disappear = AnimationUtils.loadAnimation(
						MainBRActivity.this, R.anim.disappear);

				GalleryItem gItem = (GalleryItem) v.getTag();
				if (gItem != null) {
					// Cleared at once so any grid redraw during the fade already shows the item
					// unchecked.
					gItem.checked = false;

					if (disappear != null) {
						disappear.setDuration(500);
						disappear
								.setAnimationListener(new Animation.AnimationListener() {
									@Override
									public void onAnimationStart(Animation animation) {
									}

									@Override
									public void onAnimationRepeat(
											Animation animation) {
									}

									@Override
									public void onAnimationEnd(Animation animation) {
										hybridAdapter.notifyDataSetChanged();
										GalleryItem gItem = (GalleryItem) v
												.getTag();
										selectedItems.remove(gItem);

										// Buckets are only animated back in bucket view and images
										// only in album view, because those are the items the
										// current adapter holds.
										if (imageAdapter == null) {
											if (gItem instanceof BucketItem) {
												bucketAdapter.addItemToAnimate(
														(BucketItem) gItem,
														R.anim.appear);
												bucketAdapter
														.notifyDataSetChanged();
											}
										} else {
											if (gItem instanceof MediaItem) {
												imageAdapter.addItemToAnimate(
														(MediaItem) gItem,
														R.anim.appear);
												imageAdapter
														.notifyDataSetChanged();
											}
										}
										updateFlyoutVisibility();
									}
								});
						v.startAnimation(disappear);
					}
				}
			}
		});

		VerticalSeekBar scaleBar = (VerticalSeekBar) findViewById(R.id.scaleBar);
		// Max 4 gives five zoom steps, 0 to 4.
		scaleBar.setMax(4);
		scaleBar.setProgress(progress);
		scaleBar.setThumb(getResources()
				.getDrawable(R.drawable.whiteframe));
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
						// The parameter progress shadows the field, so the field keeps its
						// starting value while the grid and both adapters take the new width.
						columnSize = ScreenProps.getProps(MainBRActivity.this)
								.getImageSize(progress);
						if (bucketAdapter != null)
							bucketAdapter.setColumnSize(columnSize);
						if (imageAdapter != null)
							imageAdapter.setColumnSize(columnSize);
						gridView.setColumnWidth(columnSize);
						if (bucketAdapter != null)
							bucketAdapter.notifyDataSetChanged();
						if (imageAdapter != null)
							imageAdapter.notifyDataSetChanged();
					}
				});

		flyoutPanel = findViewById(R.id.flyoutPanel);
		// The flyout with the batch buttons is shown only while the selection strip has items.
		flyoutPanel.setVisibility(hybridAdapter.getCount() > 0 ? View.VISIBLE
				: View.GONE);
		lp = (RelativeLayout.LayoutParams) flyoutPanel.getLayoutParams();
		if (lp != null) {
			lp.height = ScreenProps.getProps(this).getBaseImageSize() + 5;
			flyoutPanel.setLayoutParams(lp);
		}

		View batchEditButton = findViewById(R.id.ic_edit);
		setIconSize(batchEditButton);
		batchEditButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// The flag is set before the settings screen opens, so repeat taps are ignored.
				// Request CONFIGURATION returns to onActivityResult, where edit picks the action.
				if (!resizeInProgress){
					resizeInProgress = true;
					if (ConfigData.getConfigData().isFirstTimeOutput()) {
						Intent intentOutput = new Intent(MainBRActivity.this,
								ConfigOutput.class);
						startActivityForResult(intentOutput, BatchResize.CONFIGURATION);
						// Set after the launch call but before ConfigOutput can return, since
						// onActivityResult runs later on this same thread.
						edit = true;
					} else {
						batchEdit();
					}
				}
			}
		});
		batchEditButton.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Toast.makeText(v.getContext(), "Edit and resize selected pictures",
						Toast.LENGTH_SHORT).show();
				return true;
			}
		});

		View batchResizeButton = findViewById(R.id.ic_resize);
		setIconSize(batchResizeButton);
		// Same flow as the edit button, except edit is false, so an automatic resize follows
		// configuration.
		batchResizeButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if (!resizeInProgress) {
					resizeInProgress = true;
					if (ConfigData.getConfigData().isFirstTimeOutput()) {
						Intent intentOutput = new Intent(MainBRActivity.this,
								ConfigOutput.class);
						startActivityForResult(intentOutput, BatchResize.CONFIGURATION);
						edit = false;
					} else {
						batchResize();
					}
				}

			}
		});
		batchResizeButton.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Toast.makeText(v.getContext(), "Resize selected pictures",
						Toast.LENGTH_SHORT).show();
				return true;
			}
		});

		View clearSelection = findViewById(R.id.clear_selection);
		setIconSize(clearSelection);
		clearSelection.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// The selection is kept while a batch runs; the strip and flyout are refreshed
				// either way.
				if (!resizeInProgress) {
					selectedItems.clear();
				}
				hybridAdapter.notifyDataSetChanged();
				updateFlyoutVisibility();
				
			}
		});
		clearSelection.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Toast.makeText(v.getContext(), "Clear selection",
						Toast.LENGTH_SHORT).show();
				return true;
			}
		});

		View ibShare = findViewById(R.id.ibShare);
		setIconSize(ibShare);
		ibShare.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// toMediaItemList expands selected albums into their images, so sharing an album
				// shares all of its pictures.
				FileSharing.Share(MainBRActivity.this, selectedItems
						.toMediaItemList().getUris());
			}
		});
		ibShare.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Toast.makeText(v.getContext(),
						"Share selected files", Toast.LENGTH_SHORT).show();
				return true;
			}
		});

		View ibDelete = findViewById(R.id.ibDelete);
		setIconSize(ibDelete);
		ibDelete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				selectedItems.toMediaItemList().Delete(MainBRActivity.this,
						R.string.delete_selected_warning, new Handler() {
							@Override
							public void handleMessage(Message msg) {
								// After deletion, grid and selection are rebuilt unless a batch is
								// running.
								if (!resizeInProgress){
									updateAll();
								}
							};
						});
			}
		});
		ibDelete.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Toast.makeText(v.getContext(),
						"Delete selected files", Toast.LENGTH_SHORT).show();
				return true;
			}
		});

		View ibMove = findViewById(R.id.ibMove);
		setIconSize(ibMove);
		ibMove.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(MainBRActivity.this,
						ImageMoverActivity.class);
				intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,
						selectedItems.toMediaItemList().getUris());
				intent.setAction(Intent.ACTION_SEND_MULTIPLE);
				// Request code 25235 is matched in onActivityResult, which clears the selection
				// and reloads on success.
				startActivityForResult(intent, 25235);
			}
		});
		ibMove.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Toast.makeText(v.getContext(),
						"Move selected files to another folder", Toast.LENGTH_SHORT)
						.show();
				return true;
			}
		});

		// The initial mode is applied without history, so back from the album list goes straight
		// to the system.
		setMode(mode, false);
		setHint("Tap album to enter");
		setName("Albums");
	}

	/**
	 * Writes into the TextView of the custom action bar view inflated in setupActivity.
	 */
	private void setName(String string) {
		ActionBar ab = getSupportActionBar();
		View v = ab.getCustomView();
		TextView name = (TextView) v.findViewById(R.id.name);
		name.setText(string);
	}

	DelayedAnimationListRunnable bigAnimationRunnable;

	/**
	 * Runs 1 s after the last selection tap. The first pass fades out visible grid cells that are
	 * checked but not yet selected. The second pass inserts those items into the selection at the
	 * strip's current position. The first pass must come first, because its contains test only
	 * matches items the second pass has not added yet.
	 */
	private class DelayedAnimationListRunnable implements Runnable {
		@Override
		public void run() {
			for (int i = 0; i < gridView.getChildCount(); i++) {
				final View view = gridView.getChildAt(i);
				if (view != null) {
					// Grid cell tags hold a GalleryItemHolder for both adapters, which lets one
					// loop serve bucket and album views.
					GalleryItem item = ((GalleryItemHolder) view.getTag()).item;
					if (item.checked && !selectedItems.contains(item)) {
						Animation animation = AnimationUtils.loadAnimation(
								MainBRActivity.this, R.anim.disappear);
						if (animation != null) {
							animation.setDuration(300);
							animation
									.setAnimationListener(new Animation.AnimationListener() {
										@Override
										public void onAnimationStart(
												Animation animation) {
										}

										@Override
										public void onAnimationRepeat(
												Animation animation) {
										}

										@Override
										public void onAnimationEnd(
												Animation animation) {
											if (imageAdapter != null)
												imageAdapter
														.notifyDataSetChanged();
											else
												bucketAdapter
														.notifyDataSetChanged();
											updateFlyoutVisibility();
										}
									});
							view.startAnimation(animation);
						}
					}
				}
			}

			// Walks the whole list, not just visible cells, so items checked off screen are also
			// added.
			for (GalleryItem item : imageAdapter == null ? visibleBuckets
					: imageList) {
				if (item.checked && !selectedItems.contains(item)) {
					// The insert position is clamped to the list: with 5 selected items a gallery
					// position of 7 becomes 5 (append), and -1 (no selection) becomes 0.
					int pos = selectedView.getSelectedItemPosition();
					if (pos >= selectedItems.size())
						pos = selectedItems.size();
					if (pos < 0)
						pos = 0;
					if (item instanceof BucketItem)
						selectedItems.add(pos, (BucketItem) item);
					else
						selectedItems.add(pos, (MediaItem) item);
					hybridAdapter.addItemToAnimate(item, R.anim.appear);
					hybridAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Does nothing for an empty selection. Otherwise it resets batch state, installs the progress
	 * and finish handlers, and starts one thread per image.
	 */
	protected void batchResize() {
		if (!selectedItems.isEmpty()) {
			// Cleared so previews shown during the batch are loaded again, not taken from earlier
			// browsing.
			PreviewImageCache.getCache().clear();
			
			resizeInProgress = true;
			
			expandedSelectedItems = selectedItems.toMediaItemList();
			resizedIndex = 0;
			processedItems = new MediaItemList();
			newFileNames = new ArrayList<String>();

			// Routes sentinel values to overlay creation and removal; any other value is an item
			// index for showProgress.
			progressBarHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case STOP_PROGRESS:
						stopProgress();
						break;
					case START_PROGRESS:
						startProgress();
						break;
					default:
						showProgress(msg.what);
						break;
					}
				}
			};
			finishHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// With no file written there is no scan to call back, so the batch ends here.
					if (newFileNames.isEmpty()) {
						resizeInProgress = false;
						needNotification = false;
						stopProgress();
						return;
					}
					final Handler scanProgressHandle = new Handler() {
						@Override
						public void handleMessage(Message msg) {
							showScanProgress(msg.what);
						}
					};
					// Shows "1/N" before the first scan callback arrives, because showScanProgress
					// adds one to the index.
					scanProgressHandle.sendEmptyMessage(0);
					MediaScannerConnection.scanFile(MainBRActivity.this,
							newFileNames.toArray(new String[newFileNames
									.size()]), null,
									new MediaScannerConnection.OnScanCompletedListener() {
								public void onScanCompleted(String path, Uri uri) {
									// Scan callbacks post through this handler, which was created
									// on the UI thread, so the progress text is changed there.
									scanProgressHandle
											.sendEmptyMessage(++resizedIndex);
									processedItems.add(new MediaItem(uri,
											getApplicationContext()));
									// Compares with the number of written files, not the selection
									// size, because failed images have no file: with 5 selected
									// and 1 failure, the batch ends on the 4th scan callback.
									if (resizedIndex == newFileNames.size()) { 
										resizeInProgress = false;
										if (canOpenResizeCompleted)
											runPostResize(processedItems);
										else
											openResizeCompleted = true;
										MainBRActivity.progressBarHandler
												.sendEmptyMessage(STOP_PROGRESS);
										// Action 1 posts the completed notification, which has
										// effect only if the activity is paused.
										updateNotification(
												1,
												null,
												resizedIndex,
												expandedSelectedItems.size()); 
										needNotification = false;
									}
								}
							});

				}
			};
			progressIndex = 0;
			needNotification = true;
			progressBarHandler.sendEmptyMessage(START_PROGRESS);
			// Every thread takes the lock before resizing, so resizes run one at a time in
			// whatever order the threads acquire it. The thread that sees progressIndex reach the
			// total, for example 3 of 3, sends the finish message.
			for (final MediaItem mItem : expandedSelectedItems) {
				Thread resizeImages = new Thread(){
					@Override
					public void run() {
						lock.lock();
						resizeFileAutomatically(mItem);
						if (progressIndex == expandedSelectedItems.size())
							finishHandler.sendEmptyMessage(1);
						lock.unlock();
					}
				};
				resizeImages.start();
			}
		}
	}

	/**
	 * The size is computed once and kept in static fields: height is the base size divided by 3.1
	 * and width is 5 px more, so a 93 px base gives 30 by 35 px.
	 */
	void setIconSize(View icon) {
		if (height < 0) {
			height = (int) (ScreenProps.getProps(this).getBaseImageSize() / 3.1f);
			width = height + 5;
		}
		LayoutParams params = icon.getLayoutParams();
		params.width = width;
		params.height = height;
		icon.setLayoutParams(params);
	}

	/**
	 * Progress text uses index + 1, so index 0 of 4 shows "1/4"; a flying preview is added only
	 * while the activity is in the foreground.
	 */
	protected void showProgress(int index) {
		progressTxt.setText((index + 1) + "/" + expandedSelectedItems.size());
		if (!paused) {
			MediaItem item = expandedSelectedItems.get(index);
			PreviewImageCache imageCache = PreviewImageCache.getCache();
			Bitmap bitmap = imageCache.getPreview(this, item, ScreenProps
					.getProps(this).getBaseImageSize(), null);
			if (bitmap != null) {
				showProgressPicture(bitmap);
			}
		}
	}

	protected void showScanProgress(int index) {
		progressTxt.setText("Updating media library\n" + (index + 1) + "/"
				+ expandedSelectedItems.size());
	}

	/**
	 * Adding the image at child index 0 keeps it behind the progress text. It then shrinks to
	 * nothing over 3 s around a random pivot inside the image.
	 */
	private void showProgressPicture(Bitmap bitmap) {
		final ImageView iv = new ImageView(this);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		ScreenProps.getProps(this);
		iv.setScaleType(ScaleType.CENTER);
		progressLayout.addView(iv, 0, params);
		iv.setImageBitmap(bitmap);
		progressLayout.invalidate();
		Animation animation = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f,
				ScaleAnimation.RELATIVE_TO_SELF, random.nextFloat(),
				ScaleAnimation.RELATIVE_TO_SELF, random.nextFloat());
		animation.setDuration(3000);
		animation.setAnimationListener(new MyAnimationListener(iv, bitmap));
		iv.startAnimation(animation);
	}

	/**
	 * Ends each flying preview by detaching and recycling its bitmap and collapsing the view to 0
	 * by 0. The view stays in progressLayout until stopProgress removes the whole overlay.
	 */
	private class MyAnimationListener implements AnimationListener {
		private ImageView view;
		private Bitmap bitmap;

		public MyAnimationListener(ImageView view, Bitmap bitmap) {
			this.view = view;
			this.bitmap = bitmap;
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// The view drops the bitmap before it is recycled, so it never draws a recycled
			// bitmap.
			view.setImageBitmap(null);
			bitmap.recycle();
			System.gc();
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					0, 0);
			view.setLayoutParams(params);
		}
	}

	protected void stopProgress() {
		ViewGroup vg = (ViewGroup) findViewById(R.id.mainLayout);
		vg.removeView(progressLayout);
	}

	/**
	 * Creates a semi-transparent overlay that fills mainLayout and adds it as the last child so it
	 * draws above everything, with the progress text 50 px below the top.
	 */
	protected void startProgress() {
		progressLayout = new RelativeLayout(this);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		progressLayout.setLayoutParams(params);
		progressLayout.setBackgroundResource(R.color.semi_transparent_black);
		ViewGroup vg = (ViewGroup) findViewById(R.id.mainLayout);
		vg.invalidate();
		vg.addView(progressLayout, vg.getChildCount(), params);

		progressTxt = new TextView(this);
		progressTxt.setGravity(Gravity.CENTER_HORIZONTAL);
		RelativeLayout.LayoutParams txtParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		txtParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		txtParams.setMargins(0, 50, 0, 0);
		progressTxt.setLayoutParams(txtParams);
		progressLayout
				.addView(progressTxt, progressLayout.getChildCount(), txtParams);
	}

	/**
	 * Runs on a resize thread that already holds the lock. The expensive scaling and writing
	 * happen first; any exception or OutOfMemoryError is logged and leaves success false. Progress
	 * bookkeeping is then done under the lock.
	 */
	private String resizeFileAutomatically(MediaItem mItem) {
		String newFilePath = null;
		boolean success = false;
		try {
			Message message = new Message();
			message.arg1 = resizedIndex;

			ConfigData cfgData = ConfigData.getConfigData();
			
			// The target box is size by size / 4 * 3 in integer arithmetic, so 1024 gives 1024 by
			// 768 and 1001 gives 1001 by 750.
			ScaleBitmap scale = new ScaleBitmap(cfgData.getSize(),
					cfgData.getSize() / 4 * 3);
			
			// The output name is derived from the source path and the target width.
			newFilePath = Utils.getNewFilePath(mItem.mFilePath, scale.getWidth());
			Bitmap scaledBitmap = scale.resize(mItem.mFilePath);
			
			scaledBitmap = Watermarker.getWatermarker(ConfigData.getConfigData(getApplicationContext()), 
					getApplicationContext())
					.watermark(scaledBitmap);
			
			FileOutputStream out = new FileOutputStream(new File(newFilePath));
			scaledBitmap.compress(Bitmap.CompressFormat.JPEG,
					cfgData.getJpegQuality(), out);
			scaledBitmap.recycle();
			out.close();
			
			success = true;
		} catch (Exception e) {
			e.getStackTrace();
			RyUncaughtExceptionHandler.appendLog(e);
		} catch (OutOfMemoryError e) {
			e.getStackTrace();
			RyUncaughtExceptionHandler.appendLog(e);
		}
		
		// Re-entry by the same thread succeeds because the lock is reentrant.
		lock.lock();
		
		// The notification shows the count including this image, so the first image reads "1 of
		// N".
		updateNotification(0, mItem, progressIndex + 1, expandedSelectedItems.size());
		
		// Post-increment sends the old value, so the first image sends 0 and showProgress displays
		// "1/N".
		progressBarHandler.sendEmptyMessage(progressIndex++);
				
		// Only successful writes are recorded, which is why the scan completion test uses
		// newFileNames.size().
		if (success)
			newFileNames.add(newFilePath);
		lock.unlock();
		return newFilePath;
	}

	private void cropBitmap() {
		getCroppedBitmap(expandedSelectedItems.get(resizedIndex));
	}

	/**
	 * Launches ImageEditorActivity for one image, with a JPEG output target at the derived path,
	 * long-side limit and configured quality, using request RESIZE_CROP. Errors are only shown as
	 * a toast.
	 */
	private void getCroppedBitmap(MediaItem mItem) {
		try {
			ConfigData cfgData = ConfigData.getConfigData();
			ScaleBitmap scale = new ScaleBitmap(cfgData.getSize(),
					cfgData.getSize() / 4 * 3);
			Intent intent = new Intent(this, ImageEditorActivity.class);
			String fileName = mItem.mFilePath;
			String newFileName = Utils.getNewFilePath(fileName, scale.getWidth());
			intent.setData(Uri.fromFile(new File(fileName)));
			intent.putExtra("image-path", fileName);
			intent.putExtra("scale", false);
			intent.putExtra("scaleUpIfNeeded", false);
			intent.putExtra("return-data", false);
			intent.putExtra("outputFormat", CompressFormat.JPEG.toString());
			intent.putExtra("bigCrop", true);
			intent.putExtra("long-side", scale.getWidth());
			intent.putExtra("noFaceDetection", true);
			intent.putExtra("JpegQuality", cfgData.getJpegQuality());
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(newFileName)));
			startActivityForResult(intent, BatchResize.RESIZE_CROP);
			// The path is recorded for every launched image, so newFileNames.get(resizedIndex) in
			// onActivityResult finds this image's output.
			newFileNames.add(newFileName);
		} catch (Exception e) {
			Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Starts an interactive batch: it resets state, shows the overlay and opens the first image in
	 * the editor; onActivityResult then steps through the rest.
	 */
	protected void batchEdit() {
		PreviewImageCache.getCache().clear();
		resizeInProgress = true;
		expandedSelectedItems = selectedItems.toMediaItemList();
		resizedIndex = 0;
		processedItems = new MediaItemList();
		newFileNames = new ArrayList<String>();

		startProgress();

		skipped = 0;
		cropBitmap();
	}

	/**
	 * Counts editor results that were not RESULT_OK; these images produce no scan, so they are
	 * added to processed items in the completion test.
	 */
	private int skipped;

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
		// The chosen batch starts whatever ConfigOutput returned; clearing the selection
		// afterwards does not affect it, because the batch has already copied the selection into
		// expandedSelectedItems.
		case BatchResize.CONFIGURATION:
			if (edit)
				batchEdit();
			else
				batchResize();
			if (resultCode == RESULT_OK) {
				selectedItems.clear();
				updateAll();
			}
			break;
		case BatchResize.RESIZE_COMPLETED:
			resizeInProgress = false;
			updateAll();
			break;
		// On RESULT_OK the edited file is scanned, otherwise the image counts as skipped. The
		// index then advances to the next image or, after the last one, ends the batch here if
		// that last result was not OK, because no scan callback will.
		case BatchResize.RESIZE_CROP: {
			if (resultCode == RESULT_OK) {
				final Handler scanProgressHandler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						// Negative values are used as the stop signal; scan counts are never
						// negative.
						if (msg.what < 0){
							MainBRActivity.this.stopProgress();
						}else
							showScanProgress(msg.what);
					}
				};
				MediaScannerConnection.scanFile(this, new String[] { newFileNames
						.get(resizedIndex) }, null,
						new MediaScannerConnection.OnScanCompletedListener() {
							public void onScanCompleted(String path, Uri uri) {
								processedItems.add(Utils.createMediaItemFromUri(
										getApplicationContext(), uri, 0));
								scanProgressHandler.sendEmptyMessage(
										MainBRActivity.this.processedItems.size());
								// Ends when scanned plus skipped reaches the total: for 3 images
								// as cancel, OK, OK, the second scan callback sees 2 + 1 = 3.
								if (MainBRActivity.this.processedItems.size() + skipped ==
										MainBRActivity.this.expandedSelectedItems.size()) {
									scanProgressHandler.sendEmptyMessage(-1);
									resizeInProgress = false;
									if (canOpenResizeCompleted)
										runPostResize(processedItems);
									else
										openResizeCompleted = true;
								}
							}
						});
			} else 
				skipped++;
			resizedIndex++;
			if (resizedIndex < expandedSelectedItems.size())
				cropBitmap();
			else if (resultCode != RESULT_OK) {	
				resizeInProgress = false;
				if (canOpenResizeCompleted)
					runPostResize(processedItems);
				else
					openResizeCompleted = true;
				stopProgress();
			}	
			}
			break;
		case 25235:
			if (resultCode == RESULT_OK) {
				selectedItems.clear();
				updateAll();
			}
		}
	}

	private MediaItemList processedItems;

	private boolean resizeInProgress = false;

	/**
	 * Clears the selection, drops deleted files from the open album and reloads both bucket lists.
	 * When loading ends, the new lists go into the adapter, and an album that became empty is left
	 * through onBackPressed.
	 */
	private void updateAll() {
		selectedItems.clear();
		hybridAdapter.notifyDataSetChanged();
		updateFlyoutVisibility();
		
		if(imageList != null)
			imageList.removeUnexisting();
		if (imageAdapter != null)
			imageAdapter.setMediaItems(imageList);
		// New lists are built rather than the old ones cleared, so the grid keeps showing the old
		// buckets until setBuckets swaps them in.
		buckets = new BucketItemList(getContentResolver());
		visibleBuckets = new BucketItemList();

		BucketItemList.fillBuckets(MainBRActivity.this, buckets,
				visibleBuckets, new ArrayList<String>(),
				refreshGridHandle, bucketAdapter, new Handler() {
					@Override
					public void handleMessage(Message msg) {
						if (bucketAdapter != null)
							bucketAdapter.setBuckets(buckets,
									visibleBuckets);
						updateFlyoutVisibility();
						if (imageAdapter != null && imageList != null
								&& imageList.isEmpty())
							onBackPressed();
					};
				});
	}

	/**
	 * Opens the results screen with the resized and original URIs and clears notifications; an
	 * empty or null list opens nothing.
	 */
	private void runPostResize(MediaItemList miList) {
		resizeInProgress = false;
		if (miList != null && miList.size() != 0) {
			Intent intent = new Intent(MainBRActivity.this,
					ResizeCompleted.class);
			intent.putParcelableArrayListExtra("resized", miList.getUris());
			intent.putParcelableArrayListExtra("originals", expandedSelectedItems
					.getUris());
			openResizeCompleted = false;
			canOpenResizeCompleted = true;
			startActivityForResult(intent, BatchResize.RESIZE_COMPLETED);
			
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.cancelAll();
		}
	}

	/**
	 * Back in the foreground: notifications and the keep-alive service are removed, and a results
	 * screen deferred while paused is opened now.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		paused = false;
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancelAll();
		if (keepAlive != null) 
			stopService(keepAlive);
		canOpenResizeCompleted = true;
		if (openResizeCompleted)
			runPostResize(processedItems);
	}

	@Override
	protected void onPause() {
		super.onPause();
		paused = true;
		// Only an automatic resize sets needNotification, so only that batch keeps the process
		// alive and reports through notifications while paused.
		if (needNotification) {
			canOpenResizeCompleted = false;
			if (keepAlive == null)
				keepAlive = new Intent(this, KeepAliveService.class);
			startService(keepAlive);
			updateNotification(0, null, progressIndex, expandedSelectedItems.size());
		}
	}

	/**
	 * Has effect only while paused. Action 0 posts progress with the monochrome icon, any other
	 * action posts completion with the red icon. The fixed id 235345 makes each post replace the
	 * previous one, and tapping relaunches this activity as single top.
	 */
	@SuppressLint("NewApi")
	private void updateNotification(int action, MediaItem item, int counter, int total) {
		if(paused){
			String ns = Context.NOTIFICATION_SERVICE;
			NotificationManager mNotificationManager = (NotificationManager) 
					getSystemService(ns);
			int icon = 0;
			if (action == 0)
				icon = R.drawable.tree_bw_icon;
			else
				icon = R.drawable.tree_red_icon;
			Context context = getApplicationContext();
			CharSequence contentTitle = "RY Batch Resizer";
			String subtitle = action == 0 ? counter + " of " + total + " images resized"
					: "COMPLETED: " + total + " images resized";
				
			Intent notificationIntent = new Intent(context, MainBRActivity.class);
			notificationIntent.setAction(Intent.ACTION_MAIN);
			notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			if (context != null){
				PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
				mNotificationManager.notify(235345, NotificationBuilder.buildNotification(this, context, icon, contentTitle, subtitle, contentIntent, item));
			}
		}
	}

	static int width;
	/**
	 * -1 marks the icon size as not yet computed by setIconSize.
	 */
	static int height = -1;
	static Handler bigAnimationHandler;
	/**
	 * Static so the scan callback can reach it through the class name; it is replaced at each
	 * batchResize.
	 */
	static Handler progressBarHandler;

	public void setMode(BucketsGalleryActivity.Mode mode) {
		setMode(mode, true);
	}

	/**
	 * The flyout and both batch buttons are shown only while the strip has items.
	 */
	private void updateFlyoutVisibility() {
		int visible = hybridAdapter.getCount() > 0 ? View.VISIBLE : View.GONE;
		flyoutPanel.setVisibility(visible);
		View batchEditButton = findViewById(R.id.ic_edit);
		batchEditButton.setVisibility(visible);
		View batchResizeButton = findViewById(R.id.ic_resize);
		batchResizeButton.setVisibility(visible);
	}

	/**
	 * Updates action bar buttons and adapter mode, closes a help overlay when leaving HELP, then
	 * applies the new mode. A first entry into album selection or HIDE is diverted to HELP, and
	 * the earlier mode is pushed to history only when the mode actually changes.
	 */
	public void setMode(BucketsGalleryActivity.Mode mode, boolean addToHistory) {
		BucketsGalleryActivity.Mode oldMode = this.mode;
		this.mode = mode;
		String hint = "";

		ActionBar ab = getSupportActionBar();
		View v = ab.getCustomView();
		View selectMode = v.findViewById(R.id.select_mode);
		selectMode
				.setVisibility(mode == BucketsGalleryActivity.Mode.NORMAL ? View.VISIBLE
						: View.GONE);
		View hideMode = v.findViewById(R.id.hide_mode);
		hideMode
				.setVisibility(mode == BucketsGalleryActivity.Mode.HIDE || imageAdapter != null ? View.GONE
						: View.VISIBLE);

		View checkIcons = v.findViewById(R.id.check_icons);
		checkIcons
				.setVisibility(mode == BucketsGalleryActivity.Mode.SELECTION ? View.VISIBLE
						: View.GONE);

		bucketAdapter.setMode(mode);

		if (oldMode == BucketsGalleryActivity.Mode.HELP && helpView != null) {
			Animation animation = new ScaleAnimation(1, 0, 1, 0,
					ScaleAnimation.RELATIVE_TO_PARENT, 0.5f,
					ScaleAnimation.RELATIVE_TO_PARENT, 0.5f);
			animation.setDuration(200);
			helpView.startAnimation(animation);
			ViewGroup vg = (ViewGroup) findViewById(R.id.mainLayout);
			vg.removeView(helpView);
			helpView = null;
		}

		switch (mode) {
		case SELECTION: {
			if (imageAdapter == null
					&& !ConfigData.getConfigData().isAlbumSelectHelpShown()) {
				bucketAdapter.notifyDataSetChanged();
				if (addToHistory)
					modes.addLast(oldMode);
				// this.mode is already SELECTION here, so the nested call sees SELECTION as its
				// old mode and inflates the selection help. History then ends with the earlier
				// mode and SELECTION, so back from help returns to SELECTION, now without help.
				setMode(BucketsGalleryActivity.Mode.HELP);
				return;
			} else {
				hint = imageAdapter == null ? "Tap album to select"
						: "Tap image to select";
			}
		}
			break;
		case HIDE: {
			if (!ConfigData.getConfigData().isAlbumFilterHelpShown()) {
				bucketAdapter.notifyDataSetChanged();
				if (addToHistory)
					modes.addLast(oldMode);
				setMode(BucketsGalleryActivity.Mode.HELP);
				return;
			} else {
				hint = "Tap album to hide";
			}
		}
			break;
		case NORMAL: {
			hint = imageAdapter == null ? "Tap album to enter"
					: "Tap image to open";
		}
			break;
		case HELP: {
			LayoutInflater inflater = getLayoutInflater();
			switch (oldMode) {
			case SELECTION:
				helpView = inflater.inflate(
						R.layout.album_bucket_help_selection, null);
				ConfigData.getConfigData().setAlbumSelectHelpShown();
				break;
			case HIDE:
				helpView = inflater.inflate(R.layout.album_bucket_help_filter,
						null);
				ConfigData.getConfigData().setAlbumFilterHelpShown();
				break;
			// HELP is only meaningful after SELECTION or HIDE; from any other mode it switches
			// straight back without history.
			default:
				setMode(oldMode, false);
				return;
			}

			helpView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					onBackPressed();
				}
			});

			RelativeLayout.LayoutParams relLayoutParameters = new RelativeLayout.LayoutParams(
					screenWidth - 40, screenHeight - 40);
			relLayoutParameters.addRule(RelativeLayout.CENTER_IN_PARENT);
			ViewGroup vg = (ViewGroup) findViewById(R.id.mainLayout);
			vg.addView(helpView, vg.getChildCount(), relLayoutParameters);

			Animation animation = new ScaleAnimation(0, 1, 0, 1,
					ScaleAnimation.RELATIVE_TO_PARENT, 0.5f,
					ScaleAnimation.RELATIVE_TO_PARENT, 0.5f);
			animation.setDuration(200);
			helpView.startAnimation(animation);
		}
			break;
		default:
			break;
		}

		setHint(hint);

		if (imageAdapter == null)
			setName("Albums");

		if (oldMode != mode) {
			bucketAdapter.notifyDataSetChanged();
			if (addToHistory)
				modes.addLast(oldMode);
		}
	}

	/**
	 * An empty hint is ignored. Otherwise the hint shows for 4 s, then shrinks to nothing over 500
	 * ms and is hidden.
	 */
	private void setHint(String hint) {
		if (hint.length() > 0) {
			final TextView hintView = (TextView) findViewById(R.id.hintText);
			hintView.setText(hint);
			hintView.setVisibility(View.VISIBLE);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					Animation animation = new ScaleAnimation(1, 0, 1, 0,
							ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
							ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
					animation.setDuration(500);
					animation.setAnimationListener(new AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							hintView.setVisibility(View.GONE);
						}
					});
					hintView.startAnimation(animation);
				}
			}, 4000);
		}
	}

	@Override
	public void onBackPressed() {
		// Closing help falls through to the history check below, so the mode that was active
		// before the help is restored.
		if (helpView != null) {
			Animation animation = new ScaleAnimation(1, 0, 1, 0,
					ScaleAnimation.RELATIVE_TO_PARENT, 0.5f,
					ScaleAnimation.RELATIVE_TO_PARENT, 0.5f);
			animation.setDuration(200);
			helpView.startAnimation(animation);
			ViewGroup vg = (ViewGroup) findViewById(R.id.mainLayout);
			vg.removeView(helpView);
			helpView = null;
		} else if (gridView != null
				&& gridView.getAdapter() instanceof ImageGridAdapter) {
			gridView.setAdapter(bucketAdapter);
			imageAdapter = null;
			BucketsGalleryActivity.Mode newMode = modes.getLast();
			modes.removeLast();
			setMode(newMode, false);
			return;
		}

		if (modes.isEmpty()) {
			super.onBackPressed();
		} else {
			BucketsGalleryActivity.Mode newMode = modes.getLast();
			modes.removeLast();
			setMode(newMode, false);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.config_output: {
			Intent intentOutput = new Intent(getApplicationContext(),
					ConfigOutput.class);
			startActivity(intentOutput);
			return true;
		}
		case R.id.config_watermark: {
			Intent intentWatermark = new Intent(getApplicationContext(),
					ConfigWatermark.class);
			startActivity(intentWatermark);
			return true;
		}
		case R.id.scan_folder: {
			Intent intentScan = new Intent(getApplicationContext(),
					FolderScanActivity.class);
			startActivity(intentScan);
			return true;
		}
		// Resets the stored mode to 0 and restarts StartActivity in a fresh task, which removes
		// this activity.
		case R.id.change_mode: {
			ConfigData.getConfigData().setMode(0);
			Intent intent = new Intent(getApplicationContext(),
					StartActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			return true;
		}
		case R.id.exit:
			finish();
			return true;
		case R.id.hide_mp3:
			hideMusicAlbums();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
