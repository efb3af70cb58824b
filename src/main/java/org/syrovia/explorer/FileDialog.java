/*
 * Each call to show rebuilds the list, keeping entries and the adapter's row names index-aligned.
 * A "../" row for the parent comes first when there is one, so a tapped position maps straight to
 * a File. The select button returns whichever folder is being shown at the time.
 */
package org.syrovia.explorer;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.syrovia.batch.free.R;

/**
 * Folder picker: walks folders from START_PATH (external storage when absent) and returns the
 * chosen folder as RESULT_PATH. With DIR_ONLY false, files are listed too.
 */
public class FileDialog extends ListActivity {
	public static final String START_PATH = "START_PATH";
	public static final String DIR_ONLY = "DIR_ONLY";
	public static final String RESULT_PATH = "RESULT_PATH";

	private File current;
	private boolean dirOnly;
	private final List<File> entries = new ArrayList<File>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_dialog_main);
		dirOnly = getIntent().getBooleanExtra(DIR_ONLY, false);
		String start = getIntent().getStringExtra(START_PATH);
		File dir = start == null ? null : new File(start);
		// A missing start path, or one that is not a folder, falls back to external storage.
		if (dir == null || !dir.isDirectory())
			dir = Environment.getExternalStorageDirectory();
		findViewById(R.id.fdButtonSelect).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Returns the folder being shown, never a tapped file, since tapping a file does
				// not change current.
				setResult(RESULT_OK, new Intent().putExtra(RESULT_PATH, current.getPath()));
				finish();
			}
		});
		show(dir);
	}

	private void show(File dir) {
		current = dir;
		((TextView) findViewById(R.id.path)).setText(dir.getPath());
		entries.clear();
		List<String> names = new ArrayList<String>();
		if (dir.getParentFile() != null) {
			entries.add(dir.getParentFile());
			names.add("../");
		}
		// listFiles gives null for an unreadable folder; the list then holds only the parent row,
		// if any.
		File[] files = dir.listFiles();
		if (files != null) {
			// Sorted by File's natural path order, so folders and files are mixed by name rather
			// than grouped.
			Arrays.sort(files);
			for (File f : files) {
				if (f.isDirectory() || !dirOnly) {
					entries.add(f);
					names.add(f.getName() + (f.isDirectory() ? "/" : ""));
				}
			}
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		File f = entries.get(position);
		// Tapping a file does nothing.
		if (f.isDirectory())
			show(f);
	}
}
