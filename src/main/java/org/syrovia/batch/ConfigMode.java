/*
 * Screen with two buttons that store either the CLASSIC or the MODERN mode through
 * ConfigData.setMode, then close with RESULT_OK. Pressing back closes it with RESULT_CANCELED and
 * stores nothing, so the result tells the caller whether a mode was saved.
 */
package org.syrovia.batch;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import org.syrovia.batch.free.R;
import org.syrovia.batch.utils.RyUncaughtExceptionHandler;

public class ConfigMode extends Activity {

	private ConfigData configData;

	
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	Thread.setDefaultUncaughtExceptionHandler( new RyUncaughtExceptionHandler() );		
        super.onCreate(savedInstanceState);
        
        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		
        // If this call creates the shared instance, its database helper receives the application
        // context rather than this activity.
        configData = ConfigData.getConfigData(getApplication());
        
        setContentView(R.layout.configuration_mode);
        
        View bClassic = findViewById(R.id.bClassic);
        
        bClassic.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Stores "7"; the MODERN button below stores "8".
				configData.setMode(ConfigData.CLASSIC);
				setResult(Activity.RESULT_OK); 
				finish();
			}
		});

        View bModern = findViewById(R.id.bModern);
        
        bModern.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				configData.setMode(ConfigData.MODERN);
				setResult(Activity.RESULT_OK); 
				finish();
			}
		});
    }
	
	@Override
	public void onBackPressed() {
		setResult(Activity.RESULT_CANCELED); 
		super.onBackPressed();
	}
}
