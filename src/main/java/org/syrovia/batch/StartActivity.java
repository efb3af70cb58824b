/*
 * Launch screen, shown without a title bar or action bar, that loads ConfigData on a worker thread
 * and then routes from the UI thread. Mode 0 opens ConfigMode for a choice (request 5). Any other
 * mode starts BatchResize for CLASSIC or MainBRActivity otherwise (request 123). onActivityResult
 * keeps the loop going: result 666 reopens ConfigMode, RESULT_OK relaunches the routed screen, and
 * anything else finishes.
 */
package org.syrovia.batch;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;

import org.syrovia.batch.free.R;
import org.syrovia.batch.utils.RyUncaughtExceptionHandler;

public class StartActivity extends Activity {
	private ConfigData configData;

	@SuppressLint("NewApi") 
    @Override
    public void onCreate(Bundle savedInstanceState) {
		Thread.setDefaultUncaughtExceptionHandler(new RyUncaughtExceptionHandler());
  		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (Build.VERSION.SDK_INT >= 11) {
        	ActionBar ab = getActionBar();
        	if(ab != null)
        		ab.hide();
        }
        setContentView(R.layout.start);
        // The Handler is made on the UI thread, so handleMessage and the activity starts inside it
        // run there once the worker posts.
        GetConfigThread configGetter = new GetConfigThread(getApplication(), new Handler() {
        	public void handleMessage(Message msg) {
    			configData = ConfigData.getConfigData(getApplication());
    			if(configData.getMode() == 0) {
            		try {
						startActivityForResult(new Intent(StartActivity.this, ConfigMode.class), 5);
					} catch (Exception e) {
						startActivityForResult(new Intent(StartActivity.this, ConfigMode.class), 5);
					}
    			} else {
    				startActivity();
    			}
        	}
        });
        configGetter.start();
    }

	private void startActivity() {
		// Cloning keeps the launching intent's action, data and extras, so shared content reaches
		// the chosen screen.
		Intent intent = (Intent)getIntent().clone();
		// CLASSIC opens BatchResize. Every other mode opens MainBRActivity.
		String activity = configData.getMode() == ConfigData.CLASSIC ? BatchResize.class.getName() : MainBRActivity.class.getName();
		intent.setClassName(this, activity);
		// With FLAG_ACTIVITY_NEW_TASK, startActivityForResult answers at once with
		// RESULT_CANCELED, which onActivityResult below turns into finish().
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivityForResult(intent, 123);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if(resultCode == 666 || resultCode == Activity.RESULT_OK) {
			if(requestCode == 123 && resultCode != 666) {
				// finish() does not return, so for RESULT_OK from request 123 the relaunch below
				// still runs.
				finish();
			}
			if(configData.getMode() != 0 && resultCode != 666)
				startActivity();
			else
				startActivityForResult(new Intent(this, ConfigMode.class), 5);
		} else {
			finish();
		}
	}
	
	class GetConfigThread extends Thread {
		Application application;
		Handler handler;
		
		public GetConfigThread(Application application, Handler h) {
			this.application = application;
			handler = h;
		}
		
		@Override
		public void run() {
			// The returned value is not kept; handleMessage calls getConfigData again on the UI
			// thread.
			ConfigData.getConfigData(application);
			handler.sendEmptyMessage(0);
		}
	}
}
