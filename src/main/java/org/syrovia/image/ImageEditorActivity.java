/*
 * Loads one picture from the launching intent (an inline bitmap, a content URI or a file path) and
 * lets the user crop it, adjust its colours or rotate it. The preview bitmap `mBitmap` drives the
 * crop view, whose rectangle is kept in `cropRectangle`. The load-time `rotation`, the editor's
 * own rotation and the slider values are read back when saving. Saving takes one of two paths.
 * With no file path and no configured target size it cuts the crop from the preview. Otherwise it
 * decodes the original file again at a sample size chosen for the configured size, maps the
 * rectangle into file pixels, scales and watermarks the result. Both paths then apply the colour
 * matrix and either return the bitmap inline or write it in the background.
 */
package org.syrovia.image;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;

import org.syrovia.batch.ConfigData;
import org.syrovia.batch.ConfigOutput;
import org.syrovia.batch.ResizeCompleted;
import org.syrovia.batch.free.R;
import org.syrovia.batch.utils.RyUncaughtExceptionHandler;
import org.syrovia.ui.VerticalSeekBar;

public class ImageEditorActivity extends AbstractImageActivity {
	public static String MY_AD_UNIT_ID = "YOUR_AD_UNIT_ID";

	// These are various options can be specified in the intent.
	private Bitmap.CompressFormat mOutputFormat = Bitmap.CompressFormat.JPEG;
	/**
	 * Where the result is written; stays null unless the intent passes an output URI outside this
	 * app's data, and is otherwise filled in by `saveOutput` from the configured destination.
	 */
	private Uri mSaveUri = null;
	private boolean mCircleCrop = false;
	private final Handler mHandler = new Handler();
	// Output image size
	private int mOutputX;
	private int mOutputY;
	private boolean mScale;
	private boolean mScaleUp = true;

	/**
	 * The single crop box; null until the posted default-crop job has created it, and
	 * `onSaveClicked` does nothing while it is null.
	 */
	CropView mCrop;

	/**
	 * Preview bitmap, already turned by `rotation`; its size is the reference for mapping the crop
	 * back into file pixels on save.
	 */
	private Bitmap mBitmap;
	private CropImageView mImageView;
	private ContentResolver mContentResolver;

	private MediaItem mItem;
	/**
	 * Degrees (0, 90, 180 or 270 as used below) by which the stored picture had to be turned
	 * upright, from the media item or the EXIF orientation.
	 */
	private int rotation;
	private int mAspectX;
	private int mAspectY;
	private int mQuality;
	private String mFilePath;
	private AbstractImageActivity.Mode mode;

	/**
	 * The three colour values use slider units 0..255 with 127 as neutral, since the image view
	 * receives `progress / 127f`.
	 */
	private int saturation;
	private int contrast;
	private int brightness;
	/**
	 * Red, green and blue slider values in 0..255; the seek bar listeners write into this array
	 * and hand the whole array to the image view.
	 */
	int[] rgb;
	/**
	 * Result of the file-based save path, kept in a field so the background save job can write and
	 * then recycle it.
	 */
	private Bitmap croppedImg;
	private boolean actionSend;
	/**
	 * EXIF of the source file; set only for file or scheme-less URIs, so other sources save
	 * without copied tags.
	 */
	private ExifInterface exif;
	/**
	 * Last crop rectangle reported by the crop view, reapplied whenever a new crop view is
	 * attached.
	 */
	protected Rect cropRectangle;
	boolean mWaitingToPick;
	/**
	 * Rotation chosen in the editor's rotate mode, reapplied to the image view once the default
	 * crop exists.
	 */
	private int previewRotation;
	/**
	 * Help overlay currently shown, or null; `onBackPressed` uses it to decide between closing the
	 * overlay and leaving.
	 */
	private View helpView;

	private static final String TAG = "ImageEditorActivity";

	@Override
	public void onCreate(android.os.Bundle icicle) {
		// Installed before anything else so failures during loading and setup also reach this
		// handler.
		Thread.setDefaultUncaughtExceptionHandler(new RyUncaughtExceptionHandler());
		super.onCreate(icicle);
		rotation = 0;
		mContentResolver = getContentResolver();
		mode = AbstractImageActivity.Mode.CROP;

		getResources().getConfiguration();

		// The layout must exist before `SetupActivity` looks up the sliders, image view and
		// buttons.
		setContentView(R.layout.cropimage_portrait);

		Intent intent = getIntent();

		// May call `finish()` when no bitmap loads; setup still runs afterwards and
		// `startFaceDetection` then stops early on `isFinishing()`.
		getIntentParameters(intent);

		previewRotation = 0;
		// 127 is the neutral midpoint of the 0..255 sliders, giving a factor of 1.0 in the image
		// view.
		saturation = 127;
		contrast = 127;
		brightness = 127;
		rgb = new int[] { 127, 127, 127 };
		SetupActivity();
		// The help overlay appears automatically only until `showHelp` records it as shown.
		if (!ConfigData.getConfigData(getApplicationContext())
				.isImageEditHelpShown()) {
			showHelp();
		}
	}

	/**
	 * Reads the crop options and the source picture from the intent. An inline "data" bitmap wins;
	 * otherwise the picture is decoded from the data URI or EXTRA_STREAM and turned upright. Read
	 * and URI errors are swallowed, so a null bitmap is the only failure signal, and it ends the
	 * activity.
	 */
	private void getIntentParameters(Intent intent) throws OutOfMemoryError {
		actionSend = Intent.ACTION_SEND.equals(intent.getAction());
		Bundle extras = intent.getExtras();
		if (extras != null) {
			// Any non-null "circleCrop" value forces a 1:1 aspect; the later "aspectX"/"aspectY"
			// reads keep 1 unless the extras override it.
			if (extras.getString("circleCrop") != null) {
				mCircleCrop = true;
				mAspectX = 1;
				mAspectY = 1;
			}
			mSaveUri = (Uri) extras.getParcelable("output");
			// Output URIs that resolve into this app's own data directory or its own provider are
			// dropped, so the picture is then saved to the configured destination instead.
			if (mSaveUri != null && !isOutsideAppStorage(mSaveUri)) {
				Log.e(TAG, "Ignoring output uri: " + mSaveUri);
				mSaveUri = null;
			}
			// The format name is used only for an explicit output URI; `CompressFormat.valueOf`
			// throws for a name that is not an enum constant.
			if (mSaveUri != null) {
				String outputFormatString = extras.getString("outputFormat");
				if (outputFormatString != null) {
					mOutputFormat = Bitmap.CompressFormat
							.valueOf(outputFormatString);
				}
			}
			mBitmap = (Bitmap) extras.getParcelable("data");
			// A missing key keeps the value above: 1 for a circle crop, otherwise 0. A zero aspect
			// value makes the default crop free-form in makeDefault.
			mAspectX = extras.getInt("aspectX", mAspectX);
			mAspectY = extras.getInt("aspectY", mAspectY);
			// Missing keys read as 0, which `onSaveClicked` treats as "no fixed output size".
			mOutputX = extras.getInt("outputX");
			mOutputY = extras.getInt("outputY");
			mScale = extras.getBoolean("scale", true);
			mScaleUp = extras.getBoolean("scaleUpIfNeeded", true);
			// 0 when absent; `saveOutput` then compresses at quality 75.
			mQuality = extras.getInt("JpegQuality");
		}
		if (mBitmap == null) {
			Uri target = intent.getData();
			if (target == null) {
				target = (Uri) extras.getParcelable(Intent.EXTRA_STREAM);
			}

			String targetScheme = target.getScheme();
			// Content URIs go through a media item, which also supplies the file path and stored
			// rotation used later for the title and the file-based save.
			if (ContentResolver.SCHEME_CONTENT.equals(targetScheme)) {
				mItem = Utils.createMediaItemFromUri(this, target, 0);
				mFilePath = mItem.mFilePath;
			}
			try {
				if (mItem != null) {
					mBitmap = BitmapFactoryEx.createFromUri(this,
							mItem.mContentUri, 1024, 1024, 0, null);
					rotation = (int) mItem.mRotation;
				} else {
					mBitmap = BitmapFactoryEx.createFromUri(this,
							target.toString(), 1024, 1024, 0, null);
					// Only plain paths and file URIs can be opened by `ExifInterface`, so only
					// they get a file path, an EXIF-based rotation and tags to copy on save.
					if (targetScheme == null
							|| targetScheme.equals(ContentResolver.SCHEME_FILE)) {
						exif = new ExifInterface(target.getPath());
						mFilePath = target.getPath();
						rotation = Utils.exifOrientationToDegrees(exif
								.getAttributeInt(ExifInterface.TAG_ORIENTATION,
										ExifInterface.ORIENTATION_NORMAL));
					}
				}
			} catch (IOException e) {
			} catch (URISyntaxException e) {
			} ;

			// Turns the preview upright once here, so the crop rectangle is always in upright
			// preview coordinates; `onSaveClicked` undoes this with `rotation` when reading the
			// file.
			if (mBitmap != null && rotation != 0) {
				mBitmap = Utils.rotate(mBitmap, rotation);
			}
		}

		if (mBitmap == null) {
			Log.e(TAG, "Cannot load bitmap, exiting.");
			finish();
		}
	}

	/**
	 * Returns true when the URI points outside this app's private storage. Paths are canonicalized
	 * first, so "..", "." and symbolic links cannot hide a location inside the data directory.
	 * Unreadable paths and content URIs without an authority count as inside, and any other scheme
	 * counts as outside.
	 */
	private boolean isOutsideAppStorage(Uri uri) {
		String scheme = uri.getScheme();
		if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
			String path = uri.getPath();
			if (path == null) {
				return false;
			}
			try {
				String canonical = new File(path).getCanonicalPath();
				String dataDir = new File(getApplicationInfo().dataDir)
						.getCanonicalPath();
				// The separator matters: with a data directory "/d/app", the path "/d/apps/f"
				// starts with "/d/app" but not with "/d/app/", so it is correctly treated as
				// outside.
				return !canonical.equals(dataDir)
						&& !canonical.startsWith(dataDir + File.separator);
			} catch (IOException e) {
				return false;
			}
		}
		if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
			String authority = uri.getAuthority();
			if (authority == null) {
				return false;
			}
			ProviderInfo info = getPackageManager().resolveContentProvider(
					authority, 0);
			// A content URI is outside when no provider answers for its authority or the provider
			// belongs to another package.
			return info == null || !getPackageName().equals(info.packageName);
		}
		return true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	/**
	 * Builds the action bar, the colour sliders and the image view, then starts the default-crop
	 * job. It must run after `getIntentParameters`, because it reads `mFilePath` for the title and
	 * `mBitmap` for the image view.
	 */
	private void SetupActivity() {
		com.actionbarsherlock.app.ActionBar actionBar = getSupportActionBar();
		actionBar.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.ry_action_bar_bkg));
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setCustomView(R.layout.action_bar_edit);
		actionBar.setDisplayOptions(com.actionbarsherlock.app.ActionBar.DISPLAY_SHOW_CUSTOM
				| com.actionbarsherlock.app.ActionBar.DISPLAY_SHOW_HOME);

		// Each mode button shares `ModeChangedListener`, which stores the mode and refreshes the
		// panels through `modeChanged`.
		View cView = actionBar.getCustomView();
		if (cView != null) {

			View modeCrop = cView.findViewById(R.id.mode_crop);
			modeCrop.setOnClickListener(new ModeChangedListener(
					AbstractImageActivity.Mode.CROP));
			View modeColors = cView.findViewById(R.id.mode_colors);
			modeColors.setOnClickListener(new ModeChangedListener(
					AbstractImageActivity.Mode.COLORS));
			View modeRotate = cView.findViewById(R.id.mode_rotate);
			modeRotate.setOnClickListener(new ModeChangedListener(
					AbstractImageActivity.Mode.ROTATE));
			TextView title = (TextView) cView.findViewById(R.id.title);
			if (mFilePath != null) {
				// Shows only the last path segment; with no '/' `lastIndexOf` gives -1 and the
				// whole path is used.
				title.setText(mFilePath.substring(mFilePath.lastIndexOf('/') + 1));
			}
		}

		InitVerticalSeekBar(R.id.contrastSlider,
				new SliderChangeListener() {
					public void onProgressChanged(VerticalSeekBar seekBar,
							int progress, boolean fromUser) {
						// Slider 127 gives factor 1.0, 255 about 2.0 and 0 gives 0.
						mImageView.setContrast(progress / 127f);
						contrast = progress;
					}
				}, getResources().getDrawable(R.drawable.thumb_contrast),
				contrast);

		InitVerticalSeekBar(R.id.brightnessSlider,
				new SliderChangeListener() {
					public void onProgressChanged(VerticalSeekBar seekBar,
							int progress, boolean fromUser) {
						mImageView.setBrightness(progress / 127f);
						brightness = progress;
					}
				}, getResources().getDrawable(R.drawable.thumb_brightness),
				brightness);

		InitVerticalSeekBar(R.id.saturationSlider,
				new SliderChangeListener() {
					public void onProgressChanged(VerticalSeekBar seekBar,
							int progress, boolean fromUser) {
						saturation = progress;
						mImageView.setSaturation(progress / 127f);
					}
				}, getResources().getDrawable(R.drawable.thumb_saturation),
				saturation);

		initRgb(rgb);

		// Assigned only after `initRgb`; that is fine because the seek bars get their listeners
		// after their initial progress, so no callback reaches the still-null view.
		mImageView = (CropImageView) findViewById(R.id.image);
		mImageView.setMode(mode);
		mImageView.setOnRotationListener(new OnRotationListener() {
			public void rotation(int degree) {
				previewRotation = degree;
			}
		});
		// Bitmaps the view discards are recycled at once and a collection is requested, to free
		// native pixel memory early.
		mImageView.setRecycler(new ImageEditView.Recycler() {
			public void recycle(Bitmap b) {
				b.recycle();
				System.gc();
			}
		});
		if (android.os.Build.VERSION.SDK_INT > 10) {
			mImageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		android.widget.Button resetBtn = (android.widget.Button) findViewById(R.id.bReset);
		if (resetBtn != null) {
			// Resets the stored colour values and slider positions; the fresh RGB array also gets
			// new seek bar listeners through `initRgb`.
			resetBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View btn) {
					setContrast(127);
					setBrightness(127);
					setSaturation(127);
					initRgb(new int[] { 127, 127, 127 });
				}
			});
		}
		// Applies the initial CROP mode to the tabs, panels and image view before the crop box
		// exists.
		modeChanged();
		startFaceDetection();
		// Runs only when a crop view already exists; otherwise the posted job in
		// `mRunFaceDetection` attaches the same listener and rectangle.
		if (mCrop != null) {
			mCrop.setOnCropRectangleChangeListener(new OnCropRectangleChanged() {
				public void cropRectangleChanged(Rect r) {
					cropRectangle = r;
				}
			});

			if (cropRectangle != null) {
				mCrop.setCropRect(cropRectangle);
			}
		}

	}

	/**
	 * Replaces the shared array and rebinds all three seek bars to its red, green and blue
	 * entries.
	 */
	private void initRgb(int[] rgb) {
		this.rgb = rgb;
		initSeekBar(R.id.rSeekBar, 0);
		initSeekBar(R.id.gSeekBar, 1);
		initSeekBar(R.id.bSeekBar, 2);
	}

	private void initSeekBar(int seekbarId, final int index) {
		SeekBar bar = (SeekBar) findViewById(seekbarId);
		if (bar != null) {
			bar.setMax(255);
			// Progress is set before the listener is attached, so this initial value does not
			// trigger `setRgb`.
			bar.setProgress(rgb[index]);
			// Idle bars are dimmed to 0.4 and turn fully opaque while being dragged.
			setSeekBarAlpha(bar, 0.4f);
			bar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {
				public void onStopTrackingTouch(SeekBar seekBar) {
					setSeekBarAlpha(seekBar, 0.4f);
				}

				public void onStartTrackingTouch(SeekBar seekBar) {
					setSeekBarAlpha(seekBar, 1);
				}

				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					rgb[index] = progress;
					mImageView.setRgb(rgb);
				}
			});
		}
	}

	/**
	 * `View.setAlpha` needs API 11, so older systems keep the bars fully opaque.
	 */
	@SuppressLint("NewApi")
	public void setSeekBarAlpha(SeekBar bar, float alpha) {
		if (Integer.valueOf(android.os.Build.VERSION.SDK) > 10) {
			bar.setAlpha(alpha);
		}
	}

	/**
	 * The three setters store a value and move the matching vertical slider; they make no direct
	 * call to the image view.
	 */
	protected void setBrightness(int value) {
		brightness = value;
		setVerticalSeekParProgress(R.id.brightnessSlider, brightness);
	}

	protected void setContrast(int value) {
		contrast = value;
		setVerticalSeekParProgress(R.id.contrastSlider, contrast);
	}

	protected void setSaturation(int value) {
		saturation = value;
		setVerticalSeekParProgress(R.id.saturationSlider, saturation);
	}

	protected void setVerticalSeekParProgress(int sliderId, int progress) {
		VerticalSeekBar scaleBar = (VerticalSeekBar) findViewById(sliderId);
		scaleBar.setProgress(progress);
	}

	/**
	 * Sets up one colour slider with range 0..255, its thumb icon and a transparent progress
	 * track; a missing slider view is skipped silently.
	 */
	private void InitVerticalSeekBar(int sliderId,
			VerticalSeekBar.OnSeekBarChangeListener listener, Drawable thumb,
			int progress) {
		VerticalSeekBar scaleBar = (VerticalSeekBar) findViewById(sliderId);
		if (scaleBar != null) {
			scaleBar.setMax(255);
			scaleBar.setProgress(progress);
			scaleBar.setThumb(thumb);
			scaleBar.setBackgroundResource(R.drawable.vert_slider_bkg);
			scaleBar.setProgressDrawable(getResources().getDrawable(
					R.drawable.transparent));
			scaleBar.setOnSeekBarChangeListener(listener);
		}
	}

	/**
	 * Refreshes the screen for the current mode. Modes the configuration does not allow show a
	 * warning, which falls back to CROP. Otherwise the active tab gets the rose frame, the grid is
	 * shown only in ROTATE and the colour panels only in COLORS, and the mode is finally passed to
	 * the image view.
	 */
	private void modeChanged() {
		if (mode == Mode.ROTATE && !ConfigData.getConfigData().canRotate()) {
			showWarningDialog();
		} else if (mode == Mode.COLORS
				&& !ConfigData.getConfigData().canAdjustColor()) {
			showWarningDialog();
		} else {
			View colorsLayout = findViewById(R.id.colorsLayout);
			View rgbLayout = findViewById(R.id.rgbLayout);
			com.actionbarsherlock.app.ActionBar ab = getSupportActionBar();
			View v = ab.getCustomView();
			View modeCrop = v.findViewById(R.id.mode_crop);
			modeCrop.setBackgroundResource(mode == Mode.CROP ? R.drawable.roseframe1
					: R.drawable.whiteframe1);
			View modeColors = v.findViewById(R.id.mode_colors);
			modeColors.setBackgroundResource(mode == Mode.COLORS ? R.drawable.roseframe1
					: R.drawable.whiteframe1);
			View modeRotate = v.findViewById(R.id.mode_rotate);
			modeRotate.setBackgroundResource(mode == Mode.ROTATE ? R.drawable.roseframe1
					: R.drawable.whiteframe1);
			View gridView = findViewById(R.id.gridView);
			if (gridView != null) {
				gridView.setVisibility(mode == Mode.ROTATE ? View.VISIBLE
						: View.GONE);
			}
			if (colorsLayout != null) {
				// INVISIBLE rather than GONE keeps the colour panels' space in the layout, unlike
				// the grid, which is removed.
				colorsLayout.setVisibility(mode == Mode.COLORS ? View.VISIBLE
						: View.INVISIBLE);
			}
			if (rgbLayout != null) {
				rgbLayout.setVisibility(mode == Mode.COLORS ? View.VISIBLE
						: View.INVISIBLE);
			}
			if (mode == Mode.COLORS) {
				// Slides the colour panel in from one full width to its left.
				TranslateAnimation animation1 = new TranslateAnimation(
						Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF,
						0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF, 0.0f);
				animation1.setDuration(500);

				// Slides the RGB panel up from one full height below its place.
				TranslateAnimation animation2 = new TranslateAnimation(
						Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF,
						0.0f);
				animation2.setDuration(500);
				if (colorsLayout != null) {
					colorsLayout.startAnimation(animation1);
				}
				if (rgbLayout != null) {
					rgbLayout.startAnimation(animation2);
				}
			}
			if (mode == Mode.ROTATE) {
				// Grows the rotate grid from nothing around its own centre over half a second.
				ScaleAnimation animation = new ScaleAnimation(0, 1, 0, 1,
						Animation.RELATIVE_TO_SELF, 0.5f,
						Animation.RELATIVE_TO_SELF, 0.5f);
				animation.setDuration(500);
				if (gridView != null) {
					gridView.startAnimation(animation);
				}
			}

			mImageView.setMode(mode);
		}
	}

	/**
	 * Forces CROP and refreshes before showing the dialog, so the disallowed mode never becomes
	 * active. CROP is not gated in `modeChanged`, so the nested call cannot loop. The dialog is
	 * not cancelable and its OK button does nothing beyond closing it.
	 */
	private void showWarningDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setCancelable(false).setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
							}
						});
		builder.setMessage(R.string.limited);
		setMode(Mode.CROP);
		modeChanged();
		builder.show();

	}

	/**
	 * Puts the preview into the image view and runs `mRunFaceDetection` as a background job, which
	 * only prepares the default crop box. The `isFinishing()` check covers a failed load, where
	 * `mBitmap` is null.
	 */
	private void startFaceDetection() {
		if (isFinishing()) {
			return;
		}
		mImageView.setImageBitmapResetBase(mBitmap, true);
		Utils.startBackgroundJob(this, null,
				getResources().getString(R.string.running_face_detection),
				new Runnable() {
					public void run() {
						mRunFaceDetection.run();
					}
				}, mHandler);
	}

	/**
	 * Background job that reads the image matrix and then, on the UI thread through `mHandler`,
	 * adds the default crop box and hooks it up.
	 */
	Runnable mRunFaceDetection = new Runnable() {
		Matrix mImageMatrix;

		private void makeDefault() {
			CropView hv = new CropView(mImageView);
			int width = mBitmap.getWidth();
			int height = mBitmap.getHeight();

			Rect imageRect = new Rect(0, 0, width, height);

			// start from the whole image, shrunk to the requested aspect ratio
			int cropWidth = width;
			int cropHeight = height;

			// Shrink the side that must give way to match the aspect. For example, 1000x800 at 4:3
			// gives a height of 750, and at 3:4 gives a width of 600; 2000x800 at 4:3 gives a width
			// of 1066.
			if (mAspectX != 0 && mAspectY != 0) {
				if (width * mAspectY <= height * mAspectX) {
					cropHeight = cropWidth * mAspectY / mAspectX;
				} else {
					cropWidth = cropHeight * mAspectX / mAspectY;
				}
			}

			// The box is anchored at the top-left corner of the image, not centred.
			int x = 0;
			int y = 0;
			RectF cropRect = new RectF(x, y, x + cropWidth, y + cropHeight);
			// The aspect ratio is locked only when both aspect values are non-zero.
			hv.setup(mImageMatrix, imageRect, cropRect, mCircleCrop,
					mAspectX != 0 && mAspectY != 0);
			mImageView.add(hv);
		}

		public void run() {
			mImageMatrix = mImageView.getImageMatrix();
			mHandler.post(new Runnable() {
				public void run() {
					mWaitingToPick = false;
					makeDefault();
					mImageView.invalidate();
					// Only a single highlight view is taken as the crop; with none or several,
					// `mCrop` stays null and saving does nothing.
					if (mImageView.mHighlightViews.size() == 1) {
						mCrop = mImageView.mHighlightViews.get(0);
						mCrop.setFocus(true);
						mCrop.setOnCropRectangleChangeListener(new OnCropRectangleChanged() {
							public void cropRectangleChanged(Rect r) {
								cropRectangle = r;
							}
						});
						// Restores a rectangle remembered from an earlier crop view, then replays
						// the editor rotation and mode onto the fresh view.
						if (cropRectangle != null) {
							mCrop.setCropRect(cropRectangle);
						}
						mImageView.rotate(previewRotation);
						mImageView.setMode(mode);
					}
				}
			});
		}
	};

	/**
	 * Builds the final bitmap and hands it to the caller or to a background save. `mBuisy` blocks
	 * repeat clicks, and a null crop box means there is nothing to cut.
	 */
	private void onSaveClicked() {
		if (mBuisy) {
			return;
		}
		if (mCrop == null) {
			return;
		}
		mBuisy = true;
		Rect r = mCrop.getCropRect();

		int width = r.width();
		int height = r.height();
		// The preview path is used only when there is no file to read again and no target size is
		// configured.
		if (mFilePath == null && ConfigData.getConfigData().getSize() <= 0) {
			// The user's rotation turns the preview first, as on the file path below: the turned
			// bounds grow, so the crop moves by half of that growth.
			Bitmap source = mBitmap;
			if (mImageView.getBitmapRotation() != 0) {
				source = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(),
						mImageView.getBitmapRotationMatrix(mBitmap.getWidth() / 2, mBitmap.getHeight() / 2), true);
				// For example, a 200x100 preview turned 90 degrees becomes 100x200, so the crop
				// moves by (-50, 50).
				r.offset((source.getWidth() - mBitmap.getWidth()) / 2,
						(source.getHeight() - mBitmap.getHeight()) / 2);
			}
			// If we are circle cropping, we want alpha channel, which is the
			// third param here.
			Bitmap croppedImage = Bitmap.createBitmap(width, height,
					mCircleCrop ? Bitmap.Config.ARGB_8888
							: Bitmap.Config.RGB_565);
			{
				// Source and destination have the same size, so this copies the crop region 1:1.
				Canvas canvas = new Canvas(croppedImage);
				Rect dstRect = new Rect(0, 0, width, height);
				canvas.drawBitmap(source, r, dstRect, null);
			}

			if (mCircleCrop) {
				// Clear the pixels outside of the inscribed circle.
				Canvas c = new Canvas(croppedImage);
				Path p = new Path();
				// The radius is half the width, which fills the bitmap because circle crop forces
				// a 1:1 aspect.
				p.addCircle(width / 2f, height / 2f, width / 2f,
						Path.Direction.CW);
				c.clipPath(p, Region.Op.DIFFERENCE);
				c.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
			}

			// If the output is required to a specific size then scale or
			// fill.
			if (mOutputX != 0 && mOutputY != 0) {
				// `Utils.transform` may return the same bitmap, so the old one is recycled only
				// when a new one came back.
				if (mScale) {
					Bitmap old = croppedImage;
					croppedImage = Utils.transform(new Matrix(), croppedImage,
							mOutputX, mOutputY, mScaleUp);
					if (old != croppedImage) {
						old.recycle();
					}
				} else {

					// Don't scale the image but instead fill it so it's
					// the
					// required dimension
					Bitmap b = Bitmap.createBitmap(mOutputX, mOutputY,
							Bitmap.Config.RGB_565);
					Canvas canvas = new Canvas(b);

					Rect srcRect = new Rect(r);
					Rect dstRect = new Rect(0, 0, mOutputX, mOutputY);

					// Centres the crop in the output. A 300x200 crop into 200x200 gives dx 50 and
					// dy 0, so 50 columns are trimmed on each side. A 100x100 crop into 200x200
					// gives -50 for both, so it is drawn into the centre 100x100 of the output.
					int dx = (srcRect.width() - dstRect.width()) / 2;
					int dy = (srcRect.height() - dstRect.height()) / 2;

					// If the srcRect is too big, use the center part of it.
					srcRect.inset(Math.max(0, dx), Math.max(0, dy));

					// If the dstRect is too big, use the center part of it.
					dstRect.inset(Math.max(0, -dx), Math.max(0, -dy));

					// Draw the cropped bitmap in the center
					canvas.drawBitmap(source, srcRect, dstRect, null);

					// Set the cropped bitmap as the new bitmap
					croppedImage.recycle();
					// The fill branch draws straight from `source` at the crop rectangle, not from
					// the circle-cleared bitmap.
					croppedImage = b;
				}
			}

			// A colour-filter failure is only logged; the crop is still returned or saved without
			// colour changes.
			try {
				applyColorMatrix(croppedImage);
			} catch (Exception ex) {
				RyUncaughtExceptionHandler.appendLog("ERROR:  " + ex.getMessage());
			}

			// Return the cropped image directly or save it to the
			// specified
			// URI.
			Bundle myExtras = getIntent().getExtras();
			// Callers that sent an inline bitmap, or asked with "return-data", get the result in
			// the intent instead of a file.
			if (myExtras != null
					&& (myExtras.getParcelable("data") != null || myExtras
							.getBoolean("return-data"))) {
				Bundle extras = new Bundle();
				extras.putParcelable("data", croppedImage);
				setResult(RESULT_OK, (new Intent()).setAction("inline-data")
						.putExtras(extras));
				finish();
			} else {
				final Bitmap b = croppedImage;
				Runnable save = new Runnable() {
					public void run() {
						saveOutput(b);
					}
				};
				Utils.startBackgroundJob(this, null, getResources().getString(
						R.string.saving_image), save, mHandler);
			}
		} else {
			// File path: the original is decoded again so the output can use more pixels than the
			// preview holds.
			int wBitmap = mBitmap.getWidth();
			int hBitmap = mBitmap.getHeight();
			BitmapFactory.Options options = new BitmapFactory.Options();
			// A bounds-only decode gives the file's size in `outWidth`/`outHeight` without
			// allocating pixels.
			options.inJustDecodeBounds = true;
			try {
				InputStream is = new FileInputStream(mFilePath);
				BitmapFactory.decodeStream(is, null, options);
				is.close();

			} catch (Exception e) {
				e.printStackTrace();
			}
			int wO = options.outWidth;
			int hO = options.outHeight;

			// Puts the preview's long side in `wBitmap` and swaps the crop sides with it, so
			// `ratio` compares matching sides.
			if (wBitmap < hBitmap) {
				int x = wBitmap;
				wBitmap = hBitmap;
				hBitmap = x;
				x = width;
				width = height;
				height = x;
			}
			int target_size = ConfigData.getConfigData().getSize();
			float ratio;
			// `ratio` is the target size over the crop's long side in file pixels. With target
			// 800, preview long side 1024, file long side 4096 and crop width 512, the crop spans
			// 2048 file pixels, so the ratio is about 0.39.
			if (width > height) {
				ratio = (float) (target_size * wBitmap) / (width * wO);
			} else {
				ratio = (float) (target_size * hBitmap) / (height * hO);
			}

			options.inJustDecodeBounds = false;
			options.inMutable = true;
			Bitmap bitmapToCrop = null;

			croppedImg = null;
			int retry = 0;
			boolean successfullCrop = false;
			boolean extraLog = false;
			while (!successfullCrop) {
				InputStream is = null;
				try {
					try {
						is = new FileInputStream(mFilePath);
						// The sample size is floor(1/ratio) plus the retry count: the example
						// gives 2, and 3 after one memory failure. A ratio above 1 gives 0, which
						// the decoder treats as 1.
						options.inSampleSize = (int) Math.floor(1 / ratio)
								+ retry;

						bitmapToCrop = BitmapFactory.decodeStream(is, null,
								options);
						is.close();

					} catch (IOException e) {
						RyUncaughtExceptionHandler.appendLog("ERROR reading bitmap:"
								+ e.getLocalizedMessage());
						return;
					} finally {
						Utils.closeSilently(is);
					}
					// Measured from the size actually decoded, so any rounding of the sample size
					// by the decoder is already included in this preview-to-decoded factor.
					double rRatio = (float) Math.max(options.outHeight,
							options.outWidth)
							/ Math.max(wBitmap, hBitmap);
					if (extraLog) {
						RyUncaughtExceptionHandler.appendLog("Log: rRatio =" + rRatio);
					}
					// Restores the unswapped preview and crop sizes, because the mapping below
					// works in upright preview coordinates.
					wBitmap = mBitmap.getWidth();
					hBitmap = mBitmap.getHeight();
					width = r.width();
					height = r.height();
					int l = r.left;
					int t = r.top;
					// Maps the crop from the upright preview back into the stored picture's
					// orientation. For example, at 90 degrees with a 300-wide preview, a 100x50
					// crop at (10, 20) becomes a 50x100 crop at (20, 190).
					if (rotation == 90) {
						int x = l;
						l = t;
						t = wBitmap - width - x;
						x = width;
						width = height;
						height = x;
					} else if (rotation == 180) {
						l = wBitmap - width - l;
						t = hBitmap - height - t;
					} else if (rotation == 270) {
						int x = l;
						l = hBitmap - height - t;
						t = x;
						x = width;
						width = height;
						height = x;
					}

					// Scales the mapped crop from preview pixels into decoded-bitmap pixels.
					double rx = l * rRatio;
					double ry = t * rRatio;
					double rw = width * rRatio;
					double rh = height * rRatio;

					// The editor rotation is applied to the decoded bitmap around its centre. The
					// bounds grow, so the crop shifts by half the growth, with the two halves
					// swapped when the decoded bitmap is taller than wide.
					if (mImageView.getBitmapRotation() != 0) {
						Matrix m = mImageView.getBitmapRotationMatrix(
								bitmapToCrop.getWidth() / 2,
								bitmapToCrop.getHeight() / 2);
						int oldWidth = bitmapToCrop.getWidth();
						int oldHeight = bitmapToCrop.getHeight();
						bitmapToCrop = Bitmap.createBitmap(bitmapToCrop, 0, 0,
								bitmapToCrop.getWidth(),
								bitmapToCrop.getHeight(), m, true);
						int newWidth = bitmapToCrop.getWidth();
						int newHeight = bitmapToCrop.getHeight();
						double dw2 = (newWidth - oldWidth) / 2d;
						double dh2 = (newHeight - oldHeight) / 2d;
						if (oldWidth < oldHeight) {
							double x = dw2;
							dw2 = dh2;
							dh2 = x;
						}
						rx += dw2;
						ry += dh2;
					}

					// Pulls the rectangle inside the decoded bitmap: negative origins go to zero,
					// and far edges past the bitmap are cut back to its edge, so `createBitmap`
					// gets in-range values.
					if (rx < 0) {
						rw -= rx;
						rx = 0;
					}
					if (ry < 0) {
						rh -= ry;
						ry = 0;
					}
					if (ry + rh > bitmapToCrop.getHeight()) {
						rh = bitmapToCrop.getHeight() - ry;
					}

					if (rx + rw > bitmapToCrop.getWidth()) {
						rw = bitmapToCrop.getWidth() - rx;
					}

					if (extraLog) {
						RyUncaughtExceptionHandler.appendLog("Log: width = " + bitmapToCrop.getWidth());
						RyUncaughtExceptionHandler.appendLog("Log: height = " + bitmapToCrop.getHeight());
						RyUncaughtExceptionHandler.appendLog("Log: rx=" + rx);
						RyUncaughtExceptionHandler.appendLog("Log: ry=" + ry);
						RyUncaughtExceptionHandler.appendLog("Log: rw=" + rw);
						RyUncaughtExceptionHandler.appendLog("Log: rh=" + rh);
					}

					Matrix matrix = new Matrix();
					float scale;
					// Shrinks the crop's long side to the target size but never enlarges. A
					// 1000-pixel side with target 800 gives 0.8; with target 1200 it stays 1.0.
					if (width > height) {
						scale = Math.min(
								(float) target_size / (float) (width * rRatio),
								1.0f);
					} else {
						scale = Math
								.min((float) target_size
										/ (float) (height * rRatio), 1.0f);
					}
					matrix.postScale(scale, scale);
					if (extraLog) {
						RyUncaughtExceptionHandler.appendLog("Log: scale =" + scale);
					}

					// Cuts and scales in one step; `false` turns off filtering for the scale.
					croppedImg = Bitmap.createBitmap(bitmapToCrop, (int) rx,
							(int) ry, (int) rw, (int) rh, matrix, false);
					// Passes the crop and the load-time rotation through the watermarker built
					// from the configuration.
					croppedImg = Watermarker.getWatermarker(
							ConfigData.getConfigData(getApplicationContext()),
							getApplicationContext()).watermark(croppedImg,
							rotation);
					bitmapToCrop = null;
					System.gc();
					successfullCrop = true;
				} catch (Exception ex) {
					// Only running out of memory is worth a retry; the same work would fail again.
					RyUncaughtExceptionHandler.appendLog("ERROR:  " + ex.getMessage());
					return;
				} catch (OutOfMemoryError e) {
					final String message = e.getMessage();
					// Each memory failure raises the sample size by one for the next pass.
					// Everything decoded so far is freed, and the next pass logs its values.
					retry++;
					RyUncaughtExceptionHandler.appendLog("ERROR:  " + message
							+ ". Try to make smaller image. Retry " + retry);
					if (bitmapToCrop != null)
						bitmapToCrop.recycle();
					bitmapToCrop = null;
					if (croppedImg != null)
						croppedImg.recycle();
					croppedImg = null;
					System.gc();
					extraLog = true;
				}
			}

			try {
				applyColorMatrix(croppedImg);
			} catch (Exception ex) {
				RyUncaughtExceptionHandler.appendLog("ERROR:  " + ex.getMessage());
			}
			// The background job writes the file, then recycles the bitmap, since nothing else
			// holds it.
			Runnable save = new Runnable() {
				public void run() {
					saveOutput(croppedImg);
					croppedImg.recycle();
					System.gc();
				}
			};
			Utils.startBackgroundJob(
					this,
					null,
					getResources().getString(R.string.saving_image), save,
					mHandler);
		}
	}

	/**
	 * Draws the bitmap onto itself through the image view's colour matrix, changing it in place. A
	 * Canvas over an immutable bitmap throws, which the callers catch and log.
	 */
	private void applyColorMatrix(Bitmap bitmap) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		ColorMatrixColorFilter filter = new ColorMatrixColorFilter(
				mImageView.getColorMatrix());
		paint.setColorFilter(filter);
		Canvas c = new Canvas(bitmap);
		c.drawBitmap(bitmap, 0, 0, paint);
	}

	/**
	 * Runs on the background job. It writes the bitmap to `mSaveUri`, choosing a new file under
	 * the configured destination when none was given, and copies the source EXIF. It then sets the
	 * result, and either shows the completion screen for shared pictures or finishes.
	 */
	private void saveOutput(Bitmap croppedImage) {
		String newFilePath = null;
		OutputStream outputStream = null;
		try {
			if (mSaveUri == null) {
				File resizedFilesDir = new File(ConfigData.getConfigData()
						.getDestination());
				resizedFilesDir.mkdirs();
				try {
					// The new name is derived from the source path and the configured size; on
					// failure `mSaveUri` stays null.
					newFilePath = Utils.getNewFilePath(mFilePath,
							ConfigData.getConfigData().getSize());
					mSaveUri = Uri.fromFile(new File(newFilePath));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Going through the ContentResolver lets the same code write to file URIs and to
			// content URIs.
			outputStream = mContentResolver.openOutputStream(mSaveUri);
			if (outputStream != null) {
				croppedImage
						.compress(
								mOutputFormat,
								mQuality == 0 ? 75 : mQuality,
								outputStream);
			}
			// Runs after the compressed data is written, so the tags are added to the finished
			// file.
			saveExif(mSaveUri);
		} catch (IOException ex) {
			Log.e(TAG, "Cannot open file: " + mSaveUri, ex);
		} finally {
			Utils.closeSilently(outputStream);
		}

		Bundle extras = new Bundle();
		// The result intent carries the saved URI as its action string.
		setResult(RESULT_OK, new Intent(mSaveUri.toString()).putExtras(extras));
		croppedImage.recycle();
		// For shared pictures the new file is scanned first, so the completion screen gets a media
		// URI. That screen is started with request code 0, which `onActivityResult` answers by
		// finishing.
		if (actionSend) {
			MediaScannerConnection.scanFile(this, new String[] { newFilePath },
					null, new MediaScannerConnection.OnScanCompletedListener() {
						public void onScanCompleted(String path, Uri uri) {
							MediaItem mi = new MediaItem(uri,
									getApplicationContext());
							MediaItemList miList = new MediaItemList();
							miList.add(mi);
							MediaItemList orMiList = new MediaItemList();
							// A picture sent as a file has no media item to show as the original.
							if (mItem != null)
								orMiList.add(mItem);
							Intent intent = new Intent(
									getApplicationContext(),
									ResizeCompleted.class);
							intent.putParcelableArrayListExtra(
									"resized", miList.getUris());
							intent.putParcelableArrayListExtra(
									"originals", orMiList.getUris());
							startActivityForResult(intent, 0);
						}
					});
		} else {
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Only the completion screen uses code 0; returning from the output settings (code 666)
		// leaves the editor open.
		if (requestCode == 0){
			finish();
		}
	}

	/**
	 * Reads the written file by its URI path, fills in the tags saved at load time, and rewrites
	 * it. Read or write errors are only printed.
	 */
	private void saveExif(Uri uri) {
		try {
			ExifInterface exifInfo = new ExifInterface(uri.getPath());
			copyExifData(exif, exifInfo);
			exifInfo.saveAttributes();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Copies each listed tag that the source has. Absent tags are skipped rather than cleared, and
	 * a fixed "CreatedWith" tag is added. Nothing happens when there is no source EXIF.
	 */
	private void copyExifData(ExifInterface source, ExifInterface target) {
		if (source != null && target != null) {
			CopyExifAttribute(source, target, ExifInterface.TAG_DATETIME);
			CopyExifAttribute(source, target, ExifInterface.TAG_FLASH);
			CopyExifAttribute(source, target, ExifInterface.TAG_FOCAL_LENGTH);
			CopyExifAttribute(source, target, ExifInterface.TAG_GPS_ALTITUDE);
			CopyExifAttribute(source, target, ExifInterface.TAG_GPS_ALTITUDE_REF);
			CopyExifAttribute(source, target, ExifInterface.TAG_GPS_DATESTAMP);
			CopyExifAttribute(source, target, ExifInterface.TAG_GPS_LATITUDE);
			CopyExifAttribute(source, target, ExifInterface.TAG_GPS_LATITUDE_REF);
			CopyExifAttribute(source, target, ExifInterface.TAG_GPS_LONGITUDE);
			CopyExifAttribute(source, target, ExifInterface.TAG_GPS_LONGITUDE_REF);
			CopyExifAttribute(source, target, ExifInterface.TAG_GPS_PROCESSING_METHOD);
			CopyExifAttribute(source, target, ExifInterface.TAG_GPS_TIMESTAMP);
			CopyExifAttribute(source, target, ExifInterface.TAG_IMAGE_LENGTH);
			CopyExifAttribute(source, target, ExifInterface.TAG_IMAGE_WIDTH);
			CopyExifAttribute(source, target, ExifInterface.TAG_MAKE);
			CopyExifAttribute(source, target, ExifInterface.TAG_MODEL);
			CopyExifAttribute(source, target, ExifInterface.TAG_ORIENTATION);
			CopyExifAttribute(source, target, ExifInterface.TAG_WHITE_BALANCE);
			target.setAttribute("CreatedWith", "RY Batch Resizer");

		}
	}

	private void CopyExifAttribute(ExifInterface source,
			ExifInterface target, String tag) {
		String attribute = source.getAttribute(tag);
		if (attribute != null) {
			target.setAttribute(tag, attribute);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the image view's bitmaps and drops the reference, so late callbacks cannot use
		// a destroyed view.
		if (mImageView != null) {
			mImageView.clear();
			mImageView.destroy();
			mImageView = null;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.menu_editor, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		Intent intentOutput;
		switch (item.getItemId()) {
		case R.id.save:
			onSaveClicked();
			break;

		case R.id.cancel:
			setResult(RESULT_CANCELED);
			finish();
			break;
		// Output settings open with request code 666, which `onActivityResult` does not act on.
		case R.id.config_output:
			intentOutput = new Intent(getApplicationContext(),
					ConfigOutput.class);
			startActivityForResult(intentOutput, 666);
			break;
		case R.id.help:
			showHelp();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	/**
	 * Base for the colour slider listeners; it supplies empty touch callbacks so each slider only
	 * overrides the progress callback.
	 */
	abstract public class SliderChangeListener implements
			VerticalSeekBar.OnSeekBarChangeListener {
		protected int progress;

		public void onProgressChanged(VerticalSeekBar seekBar, int progress,
				boolean fromUser) {
			this.progress = progress;
		}

		public void onStartTrackingTouch(VerticalSeekBar seekBar) {
		}

		public void onStopTrackingTouch(VerticalSeekBar seekBar) {
		}

	}

	/**
	 * One instance per mode button, each bound to a fixed mode that it applies through `setMode`
	 * and `modeChanged`.
	 */
	class ModeChangedListener implements View.OnClickListener {

		private AbstractImageActivity.Mode mode;

		public ModeChangedListener(AbstractImageActivity.Mode mode) {
			this.mode = mode;
		}

		public void onClick(View v) {
			setMode(mode);
			modeChanged();
		}
	}


	/**
	 * Lays the help overlay over the editor as the last child of the main layout, so it draws on
	 * top. It is centred with 20-pixel margins and zooms in from the centre. Tapping it closes it
	 * the same way as the back key.
	 */
	private void showHelp() {
		RelativeLayout.LayoutParams relLayoutParameters;
		helpView = getLayoutInflater().inflate(R.layout.edit_image_help, null);
		helpView.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				onBackPressed();
			}
		});
		relLayoutParameters = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		relLayoutParameters.setMargins(20, 20, 20, 20);
		relLayoutParameters.addRule(RelativeLayout.CENTER_IN_PARENT);
		((ViewGroup) findViewById(R.id.mainLayout)).addView(helpView,
				((ViewGroup) findViewById(R.id.mainLayout)).getChildCount(),
				relLayoutParameters);
		ScaleAnimation animation = new ScaleAnimation(0, 1, 0, 1,
				Animation.RELATIVE_TO_PARENT, 0.5f, Animation.RELATIVE_TO_PARENT,
				0.5f);
		animation.setDuration(200);
		helpView.startAnimation(animation);
		// Recording the help as shown stops `onCreate` from opening it on later starts; the menu
		// can still open it.
		ConfigData.getConfigData().setImageEditHelpShown();
	}

	@Override
	public void onBackPressed() {
		// The first back press only closes the help overlay; clearing the field lets the next
		// press leave normally.
		if (helpView != null) {
			ScaleAnimation animation = new ScaleAnimation(1, 0, 1, 0,
					Animation.RELATIVE_TO_PARENT, 0.5f,
					Animation.RELATIVE_TO_PARENT, 0.5f);
			animation.setDuration(200);
			helpView.startAnimation(animation);
			((ViewGroup) findViewById(R.id.mainLayout))
					.removeView(helpView);
			helpView = null;
		} else {
			super.onBackPressed();
		}

	}
}
