/*
 * Lets the user pick pictures, previews them in a strip and a large view, and resizes them all to
 * a configured long side, either automatically (scale, watermark, JPEG write) or one at a time
 * through an image editor. Picking happens in a separate gallery activity whose returned ids
 * rebuild mediaItemList. launchResize works on a background thread that reports back through
 * main-thread Handlers for progress, preview selection and completion. Written files go to the
 * media scanner, whose callbacks collect URIs and then open a results screen. onPause and onResume
 * coordinate deferral of that screen, a keep-alive service and progress notifications.
 */
package org.syrovia.batch;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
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
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.syrovia.batch.free.R;
import org.syrovia.batch.utils.FlingGesturesDetector;
import org.syrovia.batch.utils.IntentGetter;
import org.syrovia.batch.utils.KeepAliveService;
import org.syrovia.batch.utils.NotificationBuilder;
import org.syrovia.batch.utils.PriorityExecutor;
import org.syrovia.batch.utils.RyThreadFactory;
import org.syrovia.batch.utils.RyUncaughtExceptionHandler;
import org.syrovia.batch.utils.SizesAdapter;
import org.syrovia.image.ImageEditorActivity;
import org.syrovia.image.MediaItem;
import org.syrovia.image.MediaItemList;
import org.syrovia.image.PreviewImageCache;
import org.syrovia.image.ScaleBitmap;
import org.syrovia.image.Utils;
import org.syrovia.image.Watermarker;
import org.syrovia.image.bucket.BucketsGalleryActivity;

public class BatchResize extends SherlockActivity {

	/**
	 * RESIZING and COMPLETED are the action codes given to updateNotification, where they choose
	 * the icon and the text.
	 */
	final static int RESIZING = 0;
	final static int COMPLETED = 1;
	/**
	 * The remaining codes are request codes for startActivityForResult, dispatched in
	 * onActivityResult; RESULT_CLOSE is instead compared against the result code the picture
	 * gallery returns.
	 */
	final static int CONFIGURATION = 666;
	final static int FIRST_OUTPUT = 667;
	final static int RESIZE_CROP = 876;
	final static int SELECT_PICTURES = 123123123;
	final static int RESIZE_COMPLETED = 1020304045;
	final static int RESULT_CLOSE = 3958794;
	final static int CONFIG_SOURCES = 348975439;

	public static String MY_AD_UNIT_ID = "YOUR_AD_UNIT_ID";

	/**
	 * Strip adapter built in SetupActivity; the RESIZE_COMPLETED branch of onActivityResult
	 * reattaches it to refresh the strip.
	 */
	private SpinnerAdapter adapter;
	private Gallery gallery;
	private ImageView imgView;

	private Spinner sSize;

	/**
	 * Rebuilt whenever a size is chosen; its width is the long side used both for resizing and for
	 * naming output files.
	 */
	private ScaleBitmap scale;
	/**
	 * Set in onPause and cleared in onResume; while true, resizeFileAutomatically skips preview
	 * updates and updateNotification is allowed to post.
	 */
	private boolean paused;

	/**
	 * Bitmap shown in the large preview; it is recycled before each replacement in the strip click
	 * listener and in hSelectImage.
	 */
	private Bitmap imgViewBitmap = null;

	private int previewHeight, galleryHeight;
	/**
	 * Items for output files the media scanner has indexed in the current run; reset by
	 * launchResize and passed as "resized" to the results screen.
	 */
	protected MediaItemList resizedMediaItems;

	/**
	 * These two flags defer the results screen: when scanning finishes while paused, the first is
	 * false, so the second is set instead and onResume calls runPostResize.
	 */
	Boolean canOpenResizeCompleted = true;
	Boolean openResizeCompleted = false;

	/**
	 * True only for a launcher start (null or MAIN action), so launches with shared pictures post
	 * no notifications.
	 */
	private boolean enableNotifications;

	/**
	 * Chooses the editor path (true) or automatic resizing (false); set by the edit and resize
	 * menu items, and onPause starts the keep-alive service only when it is false.
	 */
	boolean editImages = false;

	private PriorityExecutor pool;

	/**
	 * Content URIs of scanned output files for the current run; runPostResize opens the results
	 * screen only when this is non-empty.
	 */
	private List<Uri> uris;

	/**
	 * Panel holding the progress bar and text; its visibility follows the progress flag so it
	 * survives the re-layout in SetupActivity.
	 */
	private View progressRL;

	/**
	 * Pictures selected for resizing; replaced by ParseIntent and by the SELECT_PICTURES result,
	 * and read by the adapters, handlers and resize loop.
	 */
	MediaItemList mediaItemList = new MediaItemList();

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Installed first so exceptions from any thread, including the resize and preview threads,
		// reach the app's handler.
		Thread.setDefaultUncaughtExceptionHandler(new RyUncaughtExceptionHandler());
		super.onCreate(savedInstanceState);

		// configData must be loaded before ParseIntent and the first-run check, since the dialog
		// and the gallery intent both read it.
		configData = ConfigData.getConfigData(this.getApplication());
		// ParseIntent replaces mediaItemList, so pictures shared by another app are in place
		// before the emptiness check below.
		ParseIntent(getIntent());
		// On the first run the user is asked to choose source folders; the flag is cleared right
		// after the dialog is shown, whatever the answer, so the question comes once.
		if (configData.isFirstTime()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setIcon(android.R.drawable.ic_dialog_alert);

			builder.setTitle(android.R.string.dialog_alert_title);
			builder.setMessage(R.string.do_you_wnat_configure_input);
			builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent intentInput = new Intent(BatchResize.this.getApplicationContext(),
							BucketsGalleryActivity.class);
					intentInput.putExtra("mode", 1);
					intentInput.putExtra("selection", configData.getSources());
					startActivityForResult(intentInput, BatchResize.CONFIG_SOURCES);
				}
			});
			builder.setNegativeButton(android.R.string.no, null);
			builder.show();
			configData.setFirstTimeFalse();
		} else {
			// The empty branch keeps shared pictures: the gallery opens only when the list is
			// empty.
			if (mediaItemList != null && mediaItemList.size() != 0) {
			} else {
				launchGallery(BatchResize.SELECT_PICTURES);
			}
		}

		// Must exist before SetupActivity, which binds it to the size spinner.
		sizesAdapter = new SizesAdapter(this);

		progress = false;
		paused = false;
		// Guards pbProgress, newFileNames, notification updates and the finish count shared by the
		// resize steps.
		lock = new ReentrantLock();

		DisplayMetrics m = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(m);
		// The longer side is used so both heights stay the same in either orientation; for an
		// 800x480 screen, screenSize is 800, previewHeight 600 and galleryHeight 150.
		int screenSize = m.heightPixels > m.widthPixels ? m.heightPixels : m.widthPixels;
		previewHeight = screenSize * 3 / 4;

		galleryHeight = (int) (0.1875f * screenSize);

		Configuration config = getResources().getConfiguration();

		// onConfigurationChanged repeats this same layout choice and then reruns SetupActivity.
		setContentView((config.orientation == Configuration.ORIENTATION_PORTRAIT) ? R.layout.main_a_portrait
				: R.layout.main_a_landscape);

		// Must run before updateFileList, which uses gallery, imgView, cntrlGroup and hSelectImage
		// bound there.
		SetupActivity();

		updateFileList();

		// A fling on the preview opens the picture gallery under SELECT_PICTURES, so its result
		// lands in the same branch as launchGallery; the touch listener set earlier reads
		// gestureDetector only when a touch arrives.
		gestureDetector = new GestureDetector(this, new FlingGesturesDetector(this, null, new IntentGetter() {

			@Override
			public Intent getIntent() {
				return getGalleryIntent();
			}

			@Override
			public int getIntentResult() {
				return SELECT_PICTURES;
			}

		}));

	}

	// onCreate

	private Intent getGalleryIntent() {
		// Selection mode in PictureGallery; checkedItemIds pre-checks pictures already chosen, and
		// sources and recursive limit which folders are listed.
		Intent intent = new Intent(this, PictureGallery.class);
		intent.putExtra("mode", BucketsGalleryActivity.Mode.SELECTION);
		intent.putExtra("recursive", configData.getReadSubfolders());

		intent.putExtra("bigButton", "Resize");
		intent.putExtra("bigButtonIcon", R.drawable.ic_resize);
		intent.putExtra("bigButtonVisibleUnchecked", false);

		intent.putExtra("hint", "Select pictures to resize");
		intent.putExtra("startActivity", true);
		intent.putExtra("checkedItemIds", mediaItemList.getIds());
		intent.putExtra("sources", configData.getSources());
		return intent;
	}

	private void launchGallery(int resultCode) {
		// Used at startup and on back press; the slide-in animation applies to this transition
		// only.
		startActivityForResult(getGalleryIntent(), resultCode);
		this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_left);
	}

	private void ParseIntent(Intent intent) {
		String action = intent.getAction();
		// Only ACTION_SEND_MULTIPLE with EXTRA_STREAM adds items, each Parcelable cast to a Uri;
		// any other action leaves a fresh empty list.
		mediaItemList = new MediaItemList();
		if (Intent.ACTION_SEND_MULTIPLE.equals(action) && intent.hasExtra(Intent.EXTRA_STREAM)) {
			ArrayList<Parcelable> list = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
			if (list != null) {
				for (Parcelable p : list) {
					Uri uri = (Uri) p;
					mediaItemList.add(Utils.createMediaItemFromUri(this.getApplicationContext(), uri, 0));
				}
			}
		}
		enableNotifications = action == null || Intent.ACTION_MAIN.equals(action);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Re-inflating the layout discards all views, so SetupActivity rebinds them; imgViewBitmap
		// and progress carry the preview and panel state across.
		super.onConfigurationChanged(newConfig);
		setContentView((newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) ? R.layout.main_a_portrait
				: R.layout.main_a_landscape);
		SetupActivity();
	}

	private void SetupActivity() {
		// Runs from onCreate and after each configuration change, so every call rebuilds
		// listeners, handlers, scale and pool from the current fields.
		AdView adView = new AdView(this, AdSize.BANNER, MY_AD_UNIT_ID);
		LinearLayout layout = (LinearLayout) findViewById(R.id.adLayout);
		layout.addView(adView);
		adView.loadAd(new AdRequest());

		ActionBar ab = getSupportActionBar();
		ab.setBackgroundDrawable(getResources().getDrawable(R.drawable.ry_action_bar_bkg));
		ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);

		imgView = (ImageView) findViewById(R.id.imageView);

		// The current bitmap is kept only when one exists and the list is non-empty; otherwise the
		// placeholder is shown and the field reset.
		if (imgViewBitmap == null || mediaItemList == null || mediaItemList.size() == 0) {
			imgViewBitmap = null;
			imgView.setImageResource(R.drawable.no_image_selected);
		} else
			imgView.setImageBitmap(imgViewBitmap);

		imgView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		});

		progressRL = findViewById(R.id.rlProgress);
		// A rotation in the middle of a resize still shows the panel because visibility comes from
		// the progress flag.
		progressRL.setVisibility(progress ? View.VISIBLE : View.INVISIBLE);

		gallery = (Gallery) findViewById(R.id.galery);
		adapter = new AddImageAdapter(this);
		((AddImageAdapter) adapter).setImageSize(galleryHeight);
		gallery.setAdapter(adapter);
		gallery.setVisibility(mediaItemList.size() > 0 ? View.VISIBLE : View.GONE);
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The previous bitmap is recycled before the preview for the clicked position is
				// loaded at previewHeight.
				if (imgViewBitmap != null)
					imgViewBitmap.recycle();

				imgViewBitmap = PreviewImageCache.getCache().getPreview(BatchResize.this, mediaItemList.get(position),
						previewHeight);
				imgView.setImageBitmap(imgViewBitmap);
			}
		});

		sSize = (Spinner) findViewById(R.id.cb_size);
		sSize.setAdapter(sizesAdapter);
		sSize.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				int size;

				// The selected view's tag carries the size; when no view is supplied, the selected
				// item is used instead.
				if (view != null) {
					size = (Integer) view.getTag();
				} else {
					size = (Integer) adapterView.getSelectedItem();
				}
				// Non-negative sizes are stored; -1 opens the output settings under CONFIGURATION,
				// whose result calls UpdateConfigLabels; other negatives store nothing.
				if (size >= 0) {
					ConfigData.getConfigData().setSize(size);
				} else if (size == -1) {
					Intent intentOutput = new Intent(BatchResize.this, ConfigOutput.class);
					startActivityForResult(intentOutput, CONFIGURATION);
					sizesAdapter.notifyDataSetChanged();
				}
				// The second argument divides before multiplying: size 1024 gives 768, size 1000
				// gives 750, size 1023 gives 255*3 = 765.
				scale = new ScaleBitmap(configData.getSize(), configData.getSize() / 4 * 3);
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
				adapterView.setSelection(0);
			}
		});

		progressBar = (ProgressBar) findViewById(R.id.mainProgressBar);
		// Starts at zero and hidden; START_PROGRESS in progressBarHandler makes it visible.
		progressBar.setProgress(0);
		progressBar.setVisibility(ProgressBar.GONE);

		scale = new ScaleBitmap(configData.getSize(), configData.getSize() / 4 * 3);
		// arg1 is the position to show; during resizing it is pbProgress, so the preview follows
		// the current file, and a position past the list shows the placeholder.
		hSelectImage = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (imgViewBitmap != null)
					imgViewBitmap.recycle();

				if (mediaItemList.size() > msg.arg1) {
					gallery.setSelection(msg.arg1);
					imgViewBitmap = PreviewImageCache.getCache().getPreview(BatchResize.this,
							mediaItemList.get(msg.arg1), previewHeight);
					imgView.setImageBitmap(imgViewBitmap);
				} else
					imgView.setImageResource(R.drawable.no_image_selected);

			}
		};

		// START_PROGRESS shows the progress panel, STOP_PROGRESS hides it, other values are the number of processed files
		progressBarHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				TextView txtProgress = (TextView) findViewById(R.id.progressText);
				if (msg.what == MainBRActivity.STOP_PROGRESS) {
					progressBar.setVisibility(ProgressBar.GONE);
					progress = false;
					txtProgress.setText("");
					progressRL.setVisibility(View.INVISIBLE);
				} else if (msg.what == MainBRActivity.START_PROGRESS) {
					txtProgress.setText("Resizing in progress\n");
					progressBar.setVisibility(ProgressBar.VISIBLE);
					progressRL.setVisibility(View.VISIBLE);
					progress = true;
				} else {
					// With 10 items, a value of 3 shows "3/10"; the controls stay disabled while
					// the value is below 9 and are enabled at 9 and 10.
					txtProgress.setText("Resizing in progress\n" + msg.what + "/" + mediaItemList.size());
					cntrlGroup.setEnabled(msg.what < (mediaItemList.size() - 1) ? false : true);

				}

			}
		};

		// Each message opens the editor for the item at croppedFileNumber and advances it; the
		// RESIZE_CROP result posts again, so items are edited one after another until the index
		// reaches the list size.
		croppedFileHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				progressBar.setProgress(croppedFileNumber);
				if (croppedFileNumber < mediaItemList.size())
					getCroppedBitmap(mediaItemList.get(croppedFileNumber++));
			}
		};

		// A non-negative value shows the scanned count; a negative one clears the text, as the
		// automatic path does when scanning ends.
		updateScanProgressMessage = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				TextView progressTxt = (TextView) findViewById(R.id.progressText);
				progressTxt.setText(msg.what < 0 ? "" : "Update media library\n" + msg.what);
			}
		};

		finishHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// With no file written there is nothing to scan, so the panel is hidden here.
				if (newFileNames.isEmpty())
					progressBarHandler.sendEmptyMessage(MainBRActivity.STOP_PROGRESS);
				else
					MediaScannerConnection.scanFile(
							BatchResize.this,
							newFileNames.toArray(new String[newFileNames.size()]),
							null,
							new MediaScannerConnection.OnScanCompletedListener() {
								@Override
								public void onScanCompleted(String path, Uri uri) {
									// processedFilesCount was reset to 0 in launchResize; when it
									// equals the number of written files, the completion
									// notification posts and the results screen opens, or is
									// deferred while paused.
									updateScanProgressMessage.sendEmptyMessage(++processedFilesCount);
									uris.add(uri);
									resizedMediaItems.add(new MediaItem(uri, getApplicationContext()));
									if (processedFilesCount == newFileNames.size()) {
										updateNotification(COMPLETED, null, pbProgress, newFileNames.size());

										if (canOpenResizeCompleted)
											runPostResize(uris);
										else
											openResizeCompleted = true;

										updateScanProgressMessage.sendEmptyMessage(-1);
										progressBarHandler.sendEmptyMessage(MainBRActivity.STOP_PROGRESS);
									}
								}
							});
			}
		};

		cntrlGroup = findViewById(R.id.cntrlGroup);
		// The control group, like the strip, is shown only when pictures are selected.
		cntrlGroup.setVisibility(mediaItemList.size() > 0 ? View.VISIBLE : View.GONE);
		pool = new PriorityExecutor(new RyThreadFactory());

		// Needs sSize and sizesAdapter bound above; syncs labels and spinner selection with the
		// stored configuration.
		UpdateConfigLabels();
	}

	private void launchResize() {
		// Results are reset and the preview cache cleared before any work starts on the new
		// thread.
		resizedMediaItems = new MediaItemList();
		PreviewImageCache.getCache().clear();

		Thread resizeImages = new Thread() {
			public void run() {

				// The first resize waits for the output settings; their result launches it again.
				if (configData.isFirstTimeOutput()) {
					Intent intentOutput = new Intent(BatchResize.this, ConfigOutput.class);
					startActivityForResult(intentOutput, FIRST_OUTPUT);
					return;
				}

				// pbProgress counts processed files and doubles as the index of the preview to
				// show.
				pbProgress = 0;
				// Gives this worker thread a Looper; the handlers it posts to were created on the
				// main thread, so their messages run there.
				Looper.prepare();
				progressBar.setProgress(pbProgress);
				progressBar.setMax(mediaItemList.size());
				progressBarHandler.sendEmptyMessage(MainBRActivity.START_PROGRESS);
				File destDir = new File(configData.getDestination());
				// mkdirs also creates parents and its result is ignored, so an unusable
				// destination only shows up as a logged write failure per file.
				destDir.mkdirs();

				// Per-run lists and counters are reset before any work because the finish and scan
				// callbacks compare against them.
				newFileNames = new ArrayList<String>();
				processedFilesCount = 0;
				uris = new ArrayList<Uri>();
				processedFiles = new ArrayList<String>();

				if (editImages) {
					// The editor path starts with item 0; each later step is driven by the
					// RESIZE_CROP result in onActivityResult.
					croppedFileNumber = 0;
					croppedFileHandler.sendEmptyMessage(0);
				} else {
					// The count lives in a one-element array so the runnable can change it; each
					// runnable is run directly, in list order on this thread, and finishHandler
					// fires when the count reaches the list size.
					final int[] count = { 0 };
					for (final MediaItem mItem : mediaItemList) {
						Runnable resizeImages = new Runnable() {
							@Override
							public void run() {
								resizeFileAutomatically(mItem);
								lock.lock();
								count[0]++;
								if (count[0] == mediaItemList.size())
									finishHandler.sendEmptyMessage(1);
								lock.unlock();
							}
						};
						resizeImages.run();
					}
				}

			}
		};
		resizeImages.start();
	}

	private String resizeFileAutomatically(MediaItem mItem) {
		// Returns the new path on success, or null when no bitmap was produced or an exception or
		// OutOfMemoryError was caught; a null bitmap still advances progress, but a throw before
		// the final block does not.
		String newFilePath = null;
		boolean ok = false;
		try {
			Message message = new Message();
			// Because items run in order, pbProgress equals the index of the item being processed,
			// so the preview shows it; this is skipped while paused.
			message.arg1 = pbProgress;
			if (!paused) {
				lock.lock();
				hSelectImage.sendMessage(message);
				lock.unlock();
			}
			// The output name comes from the source path and the target width, the same rule
			// createNewFile uses for the editor path.
			newFilePath = Utils.getNewFilePath(mItem.mFilePath, scale.getWidth());

			lock.lock();
			updateNotification(RESIZING, mItem, pbProgress, mediaItemList.size());
			lock.unlock();

			// A null result writes nothing and leaves ok false, so no name is recorded for this
			// item.
			Bitmap bmp = scale.resize(mItem.mFilePath);
			if (bmp != null) {
				// The watermark uses the current configuration, and compression uses the
				// configured JPEG quality.
				bmp = Watermarker.getWatermarker(ConfigData.getConfigData(this.getApplicationContext()),
						getApplicationContext()).watermark(bmp);
				FileOutputStream out = new FileOutputStream(new File(newFilePath));
				bmp.compress(Bitmap.CompressFormat.JPEG, configData.getJpegQuality(), out);
				bmp.recycle();
				out.close();

				ok = true;
			}

			lock.lock();
			progressBar.setProgress(++pbProgress);
			progressBarHandler.sendEmptyMessage(pbProgress);
			if (ok)
				newFileNames.add(newFilePath);
			lock.unlock();
		} catch (Exception e) {
			e.getStackTrace();
			RyUncaughtExceptionHandler.appendLog(e);
		} catch (OutOfMemoryError e) {
			e.getStackTrace();
			RyUncaughtExceptionHandler.appendLog(e);
		}
		return (ok) ? newFilePath : null;
	}

	private void UpdateConfigLabels() {
		// Refreshes the quality and destination labels, reloads the size list and selects the
		// index of the stored size; that selection can fire the spinner listener, which rebuilds
		// scale.
		int size = configData.getSize();

		TextView lblDestination = (TextView) findViewById(R.id.lblDestination);
		TextView lblJpgQ = (TextView) findViewById(R.id.jpegQ);
		lblJpgQ.setText(getText(R.string.jpegq) + ":" + configData.getJpegQuality());

		lblDestination.setText(configData.getDestination());

		sizesAdapter.notifyDataSetChanged();
		sSize.setSelection(sizesAdapter.getIndex(size));
	}

	private void runPostResize(List<Uri> uris) {
		// Does nothing when no URI was collected; otherwise it clears both deferral flags, opens
		// the results screen with resized and original URIs, and cancels every notification,
		// including the progress one.
		if (uris != null && uris.size() != 0) {
			progress = false;
			Intent intent = new Intent(BatchResize.this, ResizeCompleted.class);
			intent.putParcelableArrayListExtra("resized", resizedMediaItems.getUris());
			intent.putParcelableArrayListExtra("originals", mediaItemList.getUris());
			canOpenResizeCompleted = true;
			openResizeCompleted = false;
			startActivityForResult(intent, BatchResize.RESIZE_COMPLETED);

			String ns = Context.NOTIFICATION_SERVICE;
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
			mNotificationManager.cancelAll();
		}
	}

	private Intent getImageEditorIntent(MediaItem mItem) {
		// Passes the source as both a file URI and a path, the long side from scale and the JPEG
		// quality; if createNewFile throws, the intent goes without an output extra.
		Intent intent = new Intent(this, ImageEditorActivity.class);
		String fileName = mItem.mFilePath;

		Uri originalFileUri = Uri.fromFile(new File(fileName));
		intent.setData(originalFileUri);
		intent.putExtra("image-path", fileName);
		intent.putExtra("scale", false);
		intent.putExtra("scaleUpIfNeeded", false);
		intent.putExtra("return-data", false);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("bigCrop", true);
		intent.putExtra("long-side", scale.getWidth());
		intent.putExtra("noFaceDetection", true);
		intent.putExtra("JpegQuality", configData.getJpegQuality());

		try {
			intent.putExtra("output", Uri.fromFile(createNewFile(fileName, scale)));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return intent;
	}

	private void getCroppedBitmap(final MediaItem mItem) {
		try {
			Intent intent = getImageEditorIntent(mItem);
			startActivityForResult(intent, RESIZE_CROP);
		} catch (Exception e) {
			Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
		}
	}

	private File createNewFile(String oldFileName, ScaleBitmap scale) throws Exception {
		// Only builds the File for the derived path; nothing is written to disk here.
		String newFilePath = Utils.getNewFilePath(oldFileName, scale.getWidth());
		File f = new File(newFilePath);
		return f;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {

		case BatchResize.CONFIGURATION:
			UpdateConfigLabels();
			break;

		case BatchResize.FIRST_OUTPUT:
			// After the first output settings, launchResize runs again and checks
			// isFirstTimeOutput once more.
			UpdateConfigLabels();
			launchResize();
			break;

		case BatchResize.RESIZE_CROP:
			if (resultCode == RESULT_OK) {
				// The editor reports the saved file as a URI in the action string; only OK results
				// record a path, but every return is counted below.
				Uri uri = Uri.parse(intent.getAction());
				String fName = uri.getPath();
				processedFiles.add(fName);
			}
			++processedFilesCount;
			// Once every item has returned, the counter is reset so the scan callbacks can reuse
			// it; with no saved file the panel is hidden, otherwise the next editor is started
			// until all are done.
			if (processedFilesCount == mediaItemList.size()) {
				processedFilesCount = 0;
				if (processedFiles.size() == 0)
					progressBarHandler.sendEmptyMessage(MainBRActivity.STOP_PROGRESS);
				else
					MediaScannerConnection.scanFile(
							BatchResize.this,
							processedFiles.toArray(new String[processedFiles.size()]),
							null,
							new MediaScannerConnection.OnScanCompletedListener() {
								@Override
								public void onScanCompleted(String path, final Uri uri) {
									processedFilesCount++;
									updateScanProgressMessage.sendEmptyMessage(processedFilesCount);
									// A file the scanner did not index (null uri) is counted but
									// not added to the results.
									if (uri != null) {
										uris.add(uri);
										resizedMediaItems.add(new MediaItem(uri, getApplicationContext()));
									}
									if (processedFilesCount == processedFiles.size()) {
										newFileNames = processedFiles;
										progressBarHandler.sendEmptyMessage(MainBRActivity.STOP_PROGRESS);
										if (canOpenResizeCompleted)
											runPostResize(uris);
										else {
											openResizeCompleted = true;
										}
									}
								}
							});
			} else
				croppedFileHandler.sendEmptyMessage(0);
			break;

		case BatchResize.SELECT_PICTURES: {
			if (resultCode == RESULT_OK) {
				// An OK result with ids rebuilds the list and refreshes the strip; RESULT_CLOSE
				// finishes, and the other code sets mode 0 and returns to StartActivity with
				// CLEAR_TOP.
				if (intent.hasExtra("mediaItemIds")) {
					Bundle extras = intent.getExtras();
					if (extras != null) {
						final long[] ids = (long[]) extras.get("mediaItemIds");
						mediaItemList = new MediaItemList(getApplicationContext(), ids);
					}
					updateFileList();
				}
			} else if (resultCode == 937654) {
				ConfigData.getConfigData().setMode(0);
				Intent startIntent = new Intent(getApplicationContext(), StartActivity.class);
				startIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(startIntent);
			} else if (resultCode == BatchResize.RESULT_CLOSE) {
				finish();
			}
			break;
		}

		case BatchResize.CONFIG_SOURCES:
			// A cancelled result may carry no intent, in which case the stored sources stay
			// unchanged.
			if (intent != null && intent.hasExtra("selection")) {
				Bundle b = intent.getExtras();
				if (b != null) {
					String[] s = (String[]) b.get("selection");
					ConfigData.getConfigData().setSources(s);
				}
			}
			break;

		case BatchResize.RESIZE_COMPLETED:
			// Items whose files no longer exist are dropped, the strip adapter is reattached, and
			// the first remaining item or the placeholder is shown.
			mediaItemList.removeUnexisting();
			gallery.setAdapter(this.adapter);
			if (mediaItemList.size() == 0) {
				imgView.setImageResource(R.drawable.no_image_selected);
				imgViewBitmap = null;
			} else {
				imgViewBitmap = PreviewImageCache.getCache().getPreview(this, mediaItemList.get(0), previewHeight);
				imgView.setImageBitmap(imgViewBitmap);
			}
			break;

		}
	}

	/**
	 * Static and replaced on each updateFileList call; the preview thread posts through it to
	 * refresh the current strip adapter.
	 */
	static Handler updateFileListHandler;

	private void updateFileList() {
		// A new adapter is bound each time so the strip reflects the current list; previews are
		// then warmed at size 150 on a background thread.
		final AddImageAdapter adapter = new AddImageAdapter(this);
		adapter.setImageSize(galleryHeight);
		gallery.setAdapter(adapter);
		updateFileListHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				adapter.notifyDataSetChanged();
			}
		};
		gallery.setVisibility(mediaItemList.size() > 0 ? View.VISIBLE : View.GONE);
		cntrlGroup.setVisibility(mediaItemList.size() > 0 ? View.VISIBLE : View.GONE);
		if (mediaItemList.size() == 0) {
			imgView.setImageResource(R.drawable.no_image_selected);
		}

		Thread getPreviewBitmaps = new Thread() {
			public void run() {
				try {
					boolean first = true;
					for (MediaItem mItem : mediaItemList) {
						PreviewImageCache.getCache().getPreview(BatchResize.this, mItem, 150);
						updateFileListHandler.sendEmptyMessage(0);
						// After the first preview loads, item 0 is selected so the large view
						// fills while the rest are still loading.
						if (first) {
							updateFileListHandler.sendEmptyMessage(0);

							Message message = new Message();
							message.arg1 = 0;
							hSelectImage.sendMessage(message);

							first = false;
						}
					}
				} catch (Exception ex) {
					// An exception ends the loop early, but the final selection and refresh below
					// are still posted.
					ex.getStackTrace();
					ex.getMessage();
				}
				Message message = new Message();
				message.arg1 = 0;
				hSelectImage.sendMessage(message);
				updateFileListHandler.sendEmptyMessage(0);
			}
		};
		// The strip refreshes immediately so it shows its slots before previews load; the thread
		// starts only when there are items.
		updateFileListHandler.sendEmptyMessage(0);
		if (mediaItemList.size() > 0)
			getPreviewBitmaps.start();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		com.actionbarsherlock.view.MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.menu, menu);

		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Back in the foreground, notifications are cleared, the keep-alive service stopped and a
		// deferred results screen opened.
		paused = false;
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
		mNotificationManager.cancelAll();
		if (keepAlive != null)
			stopService(keepAlive);

		canOpenResizeCompleted = true;
		if (openResizeCompleted)
			runPostResize(uris);

	}// onResume

	@Override
	protected void onPause() {
		super.onPause();
		paused = true;
		// While paused, scan completion defers the results screen; during an automatic resize the
		// keep-alive service starts and current progress is posted.
		canOpenResizeCompleted = false;
		if (progress && !editImages) {

			if (keepAlive == null) {
				keepAlive = new Intent(this, KeepAliveService.class);
			}
			startService(keepAlive);
			updateNotification(RESIZING, null, pbProgress, mediaItemList.size());
		}
	}

	@SuppressLint("NewApi")
	private void updateNotification(int action, MediaItem item, int progress, int itemsCount) {
		// Posts only while paused and for launcher starts; the fixed id makes each call replace
		// the last, e.g. "4 of 10 images resized" or "COMPLETED: 10 images resized".
		if (paused && enableNotifications) {
			String ns = Context.NOTIFICATION_SERVICE;
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
			int icon = action == RESIZING ? R.drawable.tree_bw_icon : R.drawable.tree_red_icon;

			Context context = getApplicationContext();
			CharSequence contentTitle = "RY Batch Resizer";
			CharSequence contentText = action == RESIZING ? progress + " of " + itemsCount + " images resized"
				: "COMPLETED: " + itemsCount + " images resized";

			Intent notificationIntent = new Intent(context, BatchResize.class);

			notificationIntent.setAction("android.intent.action.MAIN");
			notificationIntent.addCategory("android.intent.category.LAUNCHER");
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

			assert context != null;
			// Tapping reopens this activity with MAIN, LAUNCHER and SINGLE_TOP.
			PendingIntent activityIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

			mNotificationManager.notify(235345, NotificationBuilder.buildNotification(this, context, icon,
					contentTitle, contentText, activityIntent, item));

		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intentInput, intentOutput, intentWatermark;

		boolean retVal = true;
		// Unknown items and change_mode return the superclass result; exit sits after default but
		// is still matched by its own case.
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;

		case R.id.edit:
			editImages = true;
			launchResize();
			break;

		case R.id.resize:
			editImages = false;
			launchResize();
			break;

		case R.id.config_input:
			intentInput = new Intent(getApplicationContext(), BucketsGalleryActivity.class);
			intentInput.putExtra("mode", 1);
			intentInput.putExtra("selection", configData.getSources());
			startActivityForResult(intentInput, BatchResize.CONFIG_SOURCES);
			break;
		case R.id.config_folders:
			intentInput = new Intent(getApplicationContext(), ConfigInput.class);
			startActivityForResult(intentInput, CONFIGURATION);
			break;
		case R.id.config_output:
			intentOutput = new Intent(getApplicationContext(), ConfigOutput.class);
			startActivityForResult(intentOutput, CONFIGURATION);
			break;

		case R.id.config_watermark:
			intentWatermark = new Intent(getApplicationContext(), ConfigWatermark.class);
			startActivityForResult(intentWatermark, CONFIGURATION);
			break;

		case R.id.change_mode:
			ConfigData.getConfigData().setMode(0);
			Intent startIntent = new Intent(getApplicationContext(), StartActivity.class);
			startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(startIntent);
			// falls through to the default handling
		default:
			retVal = super.onOptionsItemSelected(item);
			break;
		case R.id.exit:
			finish();
			break;
		}// switch

		return retVal;
	}

	@Override
	public void onBackPressed() {
		// Back reopens the picture gallery instead of closing; the activity closes through the
		// gallery's RESULT_CLOSE result.
		launchGallery(SELECT_PICTURES);
	}

	ConfigData configData;
	Lock lock;

	/**
	 * Files processed in the current automatic run; read by notifications and preview selection
	 * and updated under lock.
	 */
	int pbProgress;

	private View cntrlGroup;

	/**
	 * Scanned files in the automatic path; in the editor path it first counts editor returns and
	 * is then reused for scanned files.
	 */
	private int processedFilesCount;
	private Intent keepAlive;
	/**
	 * Index of the next item to send to the editor.
	 */
	private int croppedFileNumber;
	/**
	 * Paths the editor reported as saved; handed to the scanner and then assigned to newFileNames.
	 */
	private List<String> processedFiles;
	private List<String> newFileNames;
	private static Handler progressBarHandler;
	private static Handler croppedFileHandler;
	private ProgressBar progressBar;
	/**
	 * True while the progress panel is shown; onPause uses it to decide whether to start the
	 * keep-alive service.
	 */
	private boolean progress = false;
	private GestureDetector gestureDetector;
	Handler hSelectImage;
	Handler finishHandler;
	private Handler updateScanProgressMessage;
	SizesAdapter sizesAdapter;

	/**
	 * Strip adapter that reads the enclosing activity's mediaItemList directly, so its count
	 * follows the list as it is replaced.
	 */
	public class AddImageAdapter extends BaseAdapter {
		private Context cont;
		int mGalleryItemBackground;
		int imageSize = 150;

		public void setImageSize(int newSize) {
			imageSize = newSize;
		}

		public AddImageAdapter(Context a) {
			cont = a;
			// The background comes from the first attribute of the BatchResize styleable, or 0
			// when unset.
			TypedArray attr = cont.obtainStyledAttributes(R.styleable.BatchResize);
			if (attr != null) {
				mGalleryItemBackground = attr.getResourceId(0, 0);
				attr.recycle();
			}
		}

		public int getCount() {
			return mediaItemList == null ? 0 : mediaItemList.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A new view is built on each call; its width is 4/3 of the height, so imageSize 150
			// gives 200x150.
			ImageView iv = new ImageView(cont);
			iv.setImageBitmap(PreviewImageCache.getCache()
				.getPreview(BatchResize.this, mediaItemList.get(position), imageSize));
			iv.setLayoutParams(new Gallery.LayoutParams(imageSize * 4 / 3, imageSize));
			iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			iv.setBackgroundResource(mGalleryItemBackground);
			return iv;
		}
	}

}
