/*
 * Shows the images of one chosen folder in a grid whose column width a slider sets. On start it
 * opens a FileDialog limited to folders, and the chosen path comes back in onActivityResult. That
 * method lists the folder's JPEG and PNG files and has the system media scanner scan them. Each
 * scan callback turns its URI into a MediaItem and passes it through a Handler, which appends it
 * to imageList and refreshes the adapter.
 */
package org.syrovia.batch;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.widget.GridView;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;

import org.syrovia.batch.free.R;
import org.syrovia.batch.utils.RyUncaughtExceptionHandler;
import org.syrovia.explorer.FileDialog;
import org.syrovia.image.MediaItem;
import org.syrovia.image.MediaItemList;
import org.syrovia.image.Utils;
import org.syrovia.ui.VerticalSeekBar;

public class FolderScanActivity extends Activity {
	private GridView gridView;

	ImageGridAdapter imageAdapter;
	MediaItemList imageList;

	/**
	 * Starting position of the size slider; it is only read when the slider is set up.
	 */
	private int progress;

	private int screenWidth;
	private int numberOfColumns;
	private int columnSize;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Thread.setDefaultUncaughtExceptionHandler(new RyUncaughtExceptionHandler());
		super.onCreate(savedInstanceState);

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		screenWidth = metrics.widthPixels;

		// Fits columns of about 220 pixels into the width, at least one. A 1080 px screen gives 4
		// columns of 1080/4 - 5 = 265, and a 200 px screen gives 1 column of 195.
		numberOfColumns = Math.max(screenWidth / 220, 1);
		columnSize = screenWidth / numberOfColumns - 5;

		imageList = new MediaItemList();
		imageAdapter = new ImageGridAdapter(imageList, this);
		imageAdapter.setColumnSize(columnSize);

		// The folder picker is started before the layout is set, and its answer arrives under
		// request code 123.
		Intent intent = new Intent(this, FileDialog.class);
		intent.putExtra("DIR_ONLY", true);
		startActivityForResult(intent, 123);

		setContentView(R.layout.gallery_simple);
		setupActivity();
	}

	private void setupActivity() {
		gridView = (GridView) findViewById(R.id.gridView);
		gridView.setAdapter(imageAdapter);
		gridView.setColumnWidth(columnSize);
		
		VerticalSeekBar scaleBar = (VerticalSeekBar) findViewById(R.id.scaleBar);
		// Five steps, 0 to 4, each giving a fixed column width in the listener below.
		scaleBar.setMax(4);
		scaleBar.setProgress(progress);
		scaleBar.setThumb(getResources().getDrawable(R.drawable.whiteframe));
		scaleBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.vsliderbkg5));
		scaleBar.setProgressDrawable(getResources().getDrawable(R.drawable.transparent));
    
		scaleBar.setOnSeekBarChangeListener(new VerticalSeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(VerticalSeekBar seekBar) {}
			@Override
			public void onStartTrackingTouch(VerticalSeekBar seekBar) {}
			@Override
			public void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser) {
				// Step n gives 150 + 70n, so 0 is 150 and 4 is 430. The adapter and the grid both
				// take the new width before the grid redraws.
				columnSize = progress * 70 + 150;
				if (imageAdapter != null) {
					imageAdapter.setColumnSize(columnSize);
				}
				gridView.setColumnWidth(columnSize);
				if (imageAdapter != null) {
					imageAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	/**
	 * Nothing is rebuilt here; the grid keeps its views and sizes when the orientation changes.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
		case 123:
			// A cancelled picker may return no intent. That case, like an empty path, closes the
			// screen.
			final String result = intent != null ? intent.getStringExtra("RESULT_PATH") : null;
	        if (result == null || result.isEmpty()) {
	        	finish();
	        } else {
	        	final ArrayList<File> newImageList = new ArrayList<File>();
	        	File folder = new File(result);
	        	File[] files = folder.listFiles(new FilenameFilter() {
	        				@Override
	        				public boolean accept(File dir, String name) {
	        					// Names are matched without regard to case, so IMG.JPG is
	        					// accepted.
	        					return name.toLowerCase().endsWith(".jpeg")
	        							|| name.toLowerCase().endsWith(".jpg")
	        							|| name.toLowerCase().endsWith(".png") ;
	        				}
	        			});
	        	// A folder that cannot be listed gives no files.
	        	if (files != null)
	        		newImageList.addAll(Arrays.asList(files));
	        	
	        	// Absolute paths in listing order, because scanFile takes strings.
	        	String[] paths = new String[newImageList.size()];
	        	
	        	int i = 0;
	        	for (File f : newImageList) {
	        		paths[i++] = f.getAbsolutePath();
	        	}
	        	// Created inside onActivityResult, so handleMessage runs on the UI thread
	        	// whichever thread sends the message. The item is added there too, as the grid
	        	// reads the list on that thread.
	        	final Handler refreshGridHandler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						imageList.add((MediaItem) msg.obj);
						imageAdapter.notifyDataSetChanged();
					}
				} ;
	        	
				// No MIME types are passed, so the scanner infers them from the file names. The
				// callback fires once per path, and items join the grid in the order the scans
				// finish.
				MediaScannerConnection.scanFile(this,
						paths, 
						null, 
						new MediaScannerConnection.OnScanCompletedListener() {
							@Override
							public void onScanCompleted(String path, Uri uri) {
								MediaItem mi = Utils.createMediaItemFromUri(
										getApplicationContext(),
										uri,
										0);
								refreshGridHandler.obtainMessage(0, mi).sendToTarget();
							}
		        });
	        }
			break;

		}
	}
}
