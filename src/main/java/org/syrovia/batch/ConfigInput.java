/*
 * Screen for choosing which directories are read as sources and whether their subfolders are
 * included. The list shows ConfigData's sources through SourcesAdapter. Adding a directory opens
 * FileDialog with request 2, and a row's edit button opens it with request 1 after storing the old
 * path in editDir. onActivityResult appends or replaces the path, saves it, and sets a new
 * adapter. A row's remove button rebuilds the array directly. Each change is saved at once through
 * setSources.
 */
package org.syrovia.batch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import org.syrovia.batch.free.R;
import org.syrovia.batch.utils.RyUncaughtExceptionHandler;
import org.syrovia.explorer.FileDialog;

public class ConfigInput extends Activity {

	ConfigData configData;
	private ListView lstSources;

	
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	// Installs the process-wide default handler before anything else in onCreate runs.
    	Thread.setDefaultUncaughtExceptionHandler( new RyUncaughtExceptionHandler() );		
        super.onCreate(savedInstanceState);
        setContentView(R.layout.configuration_input);
		
        // Creates the shared settings instance if this screen is the first to need it.
        configData = ConfigData.getConfigData(this);
        
        SetupActivity();        
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setContentView(R.layout.configuration_input);
		
		SetupActivity();        
	}

	private void SetupActivity() {
		// source directories
		lstSources = (ListView) this.findViewById(R.id.lvSourceDirectories);
        // A new adapter reads the current sources from ConfigData.
        lstSources.setAdapter(new SourcesAdapter());
        

		ImageButton imgAdd	= (ImageButton) this.findViewById(R.id.imgAdd);
		
		imgAdd.setOnClickListener(new View.OnClickListener() 
		{	
			@Override
			public void onClick(View view) 
			{
				String dir = Environment.getExternalStorageDirectory().toString(); 
				Intent intent = new Intent(ConfigInput.this, FileDialog.class);
				intent.putExtra("START_PATH", dir);
				intent.putExtra("DIR_ONLY", true);
				// Request code 2 is handled as an append in onActivityResult.
				startActivityForResult(intent, 2);
			}
		});
        
		CheckBox cbReadSubdirectories = (CheckBox) this.findViewById(R.id.cbReadSubdirectories);

		// Reading may store "0" when the flag is absent. The box is checked before its listener is
		// attached, so this does not write the value back.
		cbReadSubdirectories.setChecked(configData.getReadSubfolders());
		cbReadSubdirectories.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton arg0, boolean checked) {
					configData.setReadSubfolders(checked);
				}					
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

	    // A cancelled pick leaves the sources unchanged.
	    if (resultCode == RESULT_OK) {
			switch (requestCode) 
	    	{			
		    	// Replaces every entry equal to editDir. If the picked path is already listed,
		    	// setSources keeps a single copy: for sources [A, B], editing B to A gives [A, A],
		    	// which is stored as "A".
		    	case 1:
		    	{
		    		String filePath = intent.getStringExtra("RESULT_PATH");
		    		String[] sources = configData.getSources();
		    		for (int i = 0; i < sources.length; i++)
		    			if (sources[i].equals(editDir)) 
		    				sources[i] = filePath;
		    		
		    		configData.setSources(sources);
		    		
		    		lstSources.setAdapter(new SourcesAdapter());
		    		break;
		    	}
		    	// Appends the picked path; if it is already listed, setSources drops the new copy
		    	// and the list stays the same.
		    	case 2:
		    	{
		    		String filePath = intent.getStringExtra("RESULT_PATH");
		    		String[] sources = configData.getSources();
		    		String[] newSources = new String[sources.length + 1];
		    		
		    		for (int i = 0; i < sources.length; i++)
		    			newSources[i] = sources[i];
		    		
		    		newSources[sources.length] = filePath;
		    		
		    		configData.setSources(newSources);
		    		
		    		lstSources.setAdapter(new SourcesAdapter());
		    		break;
		    	}
			}
	    }
	}
	
	/**
	 * Static, so the path being edited is kept while FileDialog is in front.
	 */
	private static String editDir;
	
	/**
	 * Adapter listing the configured source directories.
	 */	
	public class SourcesAdapter extends BaseAdapter {

		public int getCount() {
			// Each adapter call reads and splits the stored sources again, so the list always
			// reflects the latest save.
			return configData.getSources().length;
		}

		public Object getItem(int arg0) {
			return configData.getSources()[arg0];
		}

		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
	        View v = convertView;
	        // Rows are reused, so the tags and listeners are set again on every call for the row's
	        // current content.
	        if (v == null) {
	            LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            v = vi.inflate(R.layout.dir_name_row, null);
	        }
	        
	    	TextView tt = (TextView) v.findViewById(R.id.txtDir);
	    	ImageButton ibEdit = (ImageButton) v.findViewById(R.id.imgEdit);
	    	// The tag is the row's TextView, so a click reads the path the row shows at click
	    	// time, not the one it showed when bound.
	    	ibEdit.setTag(tt);
	    	
	    	ibEdit.setOnClickListener(new View.OnClickListener() {

				
				public void onClick(View view) {
		    		Object tag = view.getTag();
		    		if (tag instanceof TextView) {
		    			TextView tv = (TextView) tag;
		    			String dir = (String)tv.getText();
		    			
		    			// Remembers the old path so case 1 of onActivityResult knows which entry
		    			// to replace.
		    			editDir = dir;
		    			
		    			Intent intent = new Intent(ConfigInput.this, FileDialog.class);
		    			intent.putExtra("START_PATH", dir);
		    			intent.putExtra("DIR_ONLY", true);
		    			startActivityForResult(intent, 1);
		    		}					
				}
			});
	    	
	    	ImageButton ibRemove = (ImageButton) v.findViewById(R.id.imgRemove);
	    	ibRemove.setTag(tt);
	    	
	    	ibRemove.setOnClickListener(new View.OnClickListener() {

				
				public void onClick(View view) {
		    		Object tag = view.getTag();
		    		if (tag instanceof TextView) {
		    			TextView tv = (TextView) tag;
		    			String dir = (String)tv.getText();
		    			
		    			String[] sources = ConfigInput.this.configData.getSources();
		    			
                        int j = 0;
                        // The new array is one shorter, so exactly one entry must match dir;
                        // setSources removes duplicates, so a listed path appears only once.
                        String[] newSources = new String[sources.length - 1];

                        for (int i = 0; i < sources.length; i++)
							if (!sources[i].equals(dir))
								newSources[j++] = sources[i];
		    			
		    			ConfigInput.this.configData.setSources(newSources);
		    			ConfigInput.this.lstSources.setAdapter(new SourcesAdapter());
		    		}					
				}
			});

	    	// The text is set last, and the click handlers read it later through their tags.
	    	tt.setText(ConfigInput.this.configData.getSources()[position]);
	    	return(v); 
		}                                                                                                        
	}
}
