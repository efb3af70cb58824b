/*
 * Moves shared images into a folder the user picks. GetExtras reads the input: a list from
 * ACTION_SEND_MULTIPLE or no action, one stream from ACTION_SEND, or the intent data. The
 * destination comes from the "destination" extra or the saved default, and FileDialog opens there
 * in folder mode (request 1). On RESULT_OK the chosen path is saved as the new default, and
 * moveFiles moves each file on a worker thread, sending progress to resizedMoveHandle. Once the
 * media scanner has seen every destination, finishHandle closes the screen with RESULT_OK. A
 * cancelled dialog just finishes.
 */
package org.syrovia.batch.utils;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.syrovia.batch.ConfigData;
import org.syrovia.batch.free.R;
import org.syrovia.explorer.FileDialog;
import org.syrovia.image.MediaItemList;
import org.syrovia.image.Utils;

public class ImageMoverActivity extends Activity {
	List<String> fileNames;
	List<Uri> uris;
	MediaItemList mediaItemList;
	/**
	 * Count of files started, shared with the worker thread. Each value is sent as a message and
	 * the bar shows it plus one, so the first file shows 1.
	 */
	int n = 0;
	String destFolder;
	ConfigData configData;
	ProgressBar progress;
	Handler resizedMoveHandle;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Thread.setDefaultUncaughtExceptionHandler(new RyUncaughtExceptionHandler());
		super.onCreate(savedInstanceState);
		configData = ConfigData.getConfigData(getApplicationContext());
        setContentView(R.layout.mover);
        // Must run before the dialog intent, which reads destFolder, and before SetupActivity,
        // which sizes the bar from mediaItemList.
        GetExtras();
        Intent intent = new Intent(getApplicationContext(), FileDialog.class); 
        intent.putExtra("START_PATH", destFolder);
        intent.putExtra("DIR_ONLY", true);
        startActivityForResult(intent, 1);
        SetupActivity();
        // Made on the UI thread, so worker messages update the bar there.
        resizedMoveHandle = new Handler() {
        	@Override
			public void handleMessage(Message msg) {
				progress.setProgress(msg.what + 1);
			}
        };
	}

	private void GetExtras() {
		mediaItemList = new MediaItemList();
		Intent intent = getIntent();
		fileNames = new ArrayList<String>();
		uris = new ArrayList<Uri>();
		if(intent.hasExtra(Intent.EXTRA_STREAM)) {
			// A null action is handled like a multiple send, so a plain intent carrying a stream
			// list also works.
			if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction()) || intent.getAction() == null) {
		        ArrayList<Parcelable> list = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		        if (list != null) {
		        	for (Parcelable p : list) {
		        		Uri uri = (Uri)p;
		        		mediaItemList.add(Utils.createMediaItemFromUri(getApplicationContext(), uri, 0));
		        		String newPath = Utils.uriToPath(getApplicationContext(), uri);
		        		// Every uri goes into mediaItemList, but fileNames and uris only get uris
		        		// that resolve to a path, so those two stay aligned by index.
		        		if(newPath != null) {
		        			uris.add(uri);
		        			fileNames.add(newPath);
		        		}
		        	}
		        }
		     } else if (Intent.ACTION_SEND.equals(intent.getAction())) {
		    	 Uri uri = (Uri)intent.getParcelableExtra(Intent.EXTRA_STREAM);
		    	 if(uri != null) {
		    		 // With one uri the lists stay aligned by index: fileNames is either empty or
		    		 // holds that uri's path.
		    		 uris.add(uri);
			    	 mediaItemList.add(Utils.createMediaItemFromUri(getApplicationContext(), uri, 0));
			    	 String newPath = Utils.uriToPath(getApplicationContext(), uri);
			    	 if(newPath != null)
			    		 fileNames.add(newPath);
		    	 }
		     }
		} else {
			Uri uri = intent.getData();
	        if(uri != null) {
	        	uris.add(uri);
	        	mediaItemList.add(Utils.createMediaItemFromUri(getApplicationContext(), uri, 0));
	        	String newPath = Utils.uriToPath(getApplicationContext(), uri);
	        	if(newPath != null)
	        		fileNames.add(newPath);
	        }
		}
		if(intent.hasExtra("destination"))
			destFolder = intent.getStringExtra("destination");
		else
			destFolder = configData.getMoveDestination();
	}

	private void SetupActivity() {
		progress = (ProgressBar)findViewById(R.id.progressBar);
		progress.setProgress(0);
		// The maximum counts every received item, including any without a path, which moveFiles
		// never reaches.
		progress.setMax(mediaItemList.size());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if(resultCode == Activity.RESULT_OK) {
			switch(requestCode) {
			case 1:
				String path = intent.getStringExtra("RESULT_PATH");
    			// Saved so the next run without a "destination" extra starts the dialog here.
    			configData.setMoveDestination(path);
    	        // Created on the UI thread, so finish() runs there when the scan completes.
    	        moveFiles(fileNames, uris, path, new Handler() {
    	        	public void handleMessage(Message msg) {
    	        		setResult(Activity.RESULT_OK);
    	        		finish();
    	        	}
    	        });
    			break;
			}
		} else
			finish();
	}

	private void moveFiles(final List<String> fileNames, final List<Uri> uris, final String path, final Handler finishHandle) {
    	final Lock lock = new ReentrantLock();
    	final ArrayList<String> destlist = new ArrayList<String>(fileNames.size());
    	CancellableThread moveFileThread = new CancellableThread() {
			public int scannedFiles;
		
			public void run() {
    	        try {
					// Indexes fileNames and uris together, relying on the alignment GetExtras
					// keeps.
					for(int i = 0; i < fileNames.size(); i++) {
					    final String fileName = fileNames.get(i);
					    final Uri uri = uris.get(i);
					    lock.lock();
					    resizedMoveHandle.sendEmptyMessage(n++);
					    File f = new File(fileName);
				        String newName = f.getName();
				        // The file keeps its name under the chosen folder, e.g. /a/b.jpg moved
				        // into /dest gives /dest/b.jpg.
				        String fullName = path + "/" + newName;
				        File destination = new File(fullName);
				        destlist.add(fullName);
				        // Fall back to copy and delete when rename fails (e.g. across storages)
				        if(!f.renameTo(destination)) {
				        	// The source and its media-store entry are removed only after a
				        	// successful copy; a failed copy leaves the source in place.
				        	if (copyFile(f, destination) ) { 
				        		f.delete();
				        		getContentResolver().delete(uri, null, null);
				        	}
				        }
				        lock.unlock();
					}
    			    scannedFiles = 0;
    			    if(destlist.size() > 0) {
    			    	// One callback arrives per scanned path. The one that brings scannedFiles
    			    	// up to destlist.size(), e.g. the third of three, sends the finish
    			    	// message.
    			    	MediaScannerConnection.scanFile(ImageMoverActivity.this, destlist.toArray(new String[destlist.size()]), null, new MediaScannerConnection.OnScanCompletedListener() {
    			    		public void onScanCompleted(String path, Uri uri) {
    			    			scannedFiles++;
    			    			if(scannedFiles == destlist.size()) {
    			    				finishHandle.sendEmptyMessage(1);
    			    			}
    			    		}
    			    	});
    			    	ImageMoverActivity.this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
    			    } else {
	    				// With no file names nothing is scanned, so the screen finishes here
	    				// directly.
	    				setResult(Activity.RESULT_OK);
						ImageMoverActivity.this.finish();
    			    }
				} catch (Exception e) {
					// A failed move still ends the screen, so the caller reloads what did move.
					RyUncaughtExceptionHandler.appendLog(e);
					finishHandle.sendEmptyMessage(1);
				}
			}
	    };
	    moveFileThread.start();
	}

	/**
	 * Copies in 512 KiB chunks and returns true only when reading, writing and closing all
	 * succeed, false on any IOException.
	 */
	public static boolean copyFile(File source, File dest) {
		FileInputStream fIn;
		FileOutputStream fOut = null;
		try {
			fIn = new FileInputStream(source);
			try {
				fOut = new FileOutputStream(dest);
				byte[] buf = new byte[524288];
				int i = 0;
				while ((i = fIn.read(buf)) != -1)
					fOut.write(buf, 0, i);
			} finally {
				// The nested finally closes the input even when closing the output throws.
				try {
					if (fOut != null)
						fOut.close();
				} finally {
					fIn.close();
				}
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
}
