/*
 * Screen for output settings: the destination folder, the target width and the JPEG quality. The
 * destination is picked with FileDialog under request 3 and saved in onActivityResult. The width
 * comes either from radio buttons built from stdSizes or from a custom field, and each listener
 * saves its value at once. The quality comes from a seek bar. Opening the screen also clears the
 * firstTimeOutput flag.
 */
package org.syrovia.batch;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.syrovia.batch.free.R;
import org.syrovia.batch.utils.RyUncaughtExceptionHandler;
import org.syrovia.explorer.FileDialog;

public class ConfigOutput extends Activity {

	ConfigData configData;
	private TextView tvTarget;
	/**
	 * Offered widths; each label shows the height as width * 3 / 4, so 1000 is shown as "1000 X
	 * 750".
	 */
	private static int[] stdSizes = new int[] {400, 800, 1000, 1200, 1400, 2000};
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	Thread.setDefaultUncaughtExceptionHandler( new RyUncaughtExceptionHandler() );		
        super.onCreate(savedInstanceState);

        setContentView(R.layout.configuration_output);
		
        // Creates the shared instance when this screen is the first one, as after a restore.
        configData = ConfigData.getConfigData(this);
        // Opening this screen counts as the first visit, so later isFirstTimeOutput calls return
        // false.
        configData.setFirstTimeOutputFalse();
        SetupActivity();
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setContentView(R.layout.configuration_output);
		SetupActivity();
	}
	
	private void SetupActivity() {
		// target directory
		
		tvTarget = (TextView) this.findViewById(R.id.txtTargetDirectory);
		// Shows the stored destination, which defaults to the storage root plus "/Resized".
		tvTarget.setText(configData.getDestination());

		ImageButton ibEditTarget = (ImageButton) this.findViewById(R.id.ibEditTarget);
		ibEditTarget.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View view) {
				String dir = ConfigOutput.this.configData.getDestination();
				Intent intent = new Intent(ConfigOutput.this, FileDialog.class);
				intent.putExtra("START_PATH", dir);
				intent.putExtra("DIR_ONLY", true);
				// Request code 3 is the only code onActivityResult handles.
				startActivityForResult(intent, 3);
			}
		});
		
		
		// target size
		final EditText numSize = (EditText)findViewById(R.id.numSize);

		final TextView lblView2 = (TextView)findViewById(R.id.lblSize2);
		
		final RadioButton rbCustom = (RadioButton) this.findViewById(R.id.rbCustom);
		final RadioGroup rg = (RadioGroup)findViewById(R.id.sizeRG);

		rbCustom.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The custom field is enabled only while the custom choice is checked.
				numSize.setEnabled(isChecked);
				if (isChecked) {
					String numStr = numSize.getText().toString();
					// An empty field leaves the stored size as it is, until a value is typed.
					try
					{
						configData.setSize(Integer.parseInt(numStr));
					}
					catch (Exception ex) {}
					// Clears the group's checked state, so no standard size stays selected.
					rg.clearCheck();
				}
			}
		});
		
		
		numSize.addTextChangedListener(new TextWatcher() {
		    // Updates only the height label, e.g. "1600" shows "1200"; empty or non-numeric text
		    // is ignored by the catch.
		    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
		       try
		       {
		    	    numSize.setEnabled(true);
		            final String numStr = numSize.getText().toString();
		            final int size = Integer.parseInt(numStr);
					lblView2.setText(new Integer(size * 3 / 4).toString());
		       }
		        catch (Exception ex) {}
		    };

		    // Saves each parsed value as it is typed. A one-character value such as "5" is stored
		    // but reads back as 1000, because of getSize's length rule.
		    public void afterTextChanged(final Editable arg0) {
		        try
		        {
		            final String numStr = numSize.getText().toString();
		            configData.setSize(Integer.parseInt(numStr));
		         }
		         catch (Exception ex) {};           		            
			}

		    public void beforeTextChanged(final CharSequence s, final int arg1,	final int arg2, final int arg3) {}
		});

		// Stays true unless the stored size matches one of the standard widths.
		boolean customSizeUsed = true;
		for (int i = 0; i < stdSizes.length; i++) {
			RadioButton rb = new RadioButton(this);
			rb.setTag(new Integer(stdSizes[i]));
			rb.setText(stdSizes[i] + " X " + new Integer(stdSizes[i] * 3 / 4).toString());
			// Each button is inserted at index 0, so the order is reversed and 2000 ends up at the
			// top.
			rg.addView(rb, 0, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			
			// The listener is attached before the preselection below, so checking the matching
			// button saves the same size again and unchecks the custom choice.
			rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						configData.setSize((Integer)buttonView.getTag());
						rbCustom.setChecked(false);
					}
				}
			});
			
			if (((Integer)rb.getTag()).intValue() == configData.getSize()) {
				rb.setChecked(true);
				customSizeUsed = false;
			}
		}
		
		if (customSizeUsed) {
			// Setting the text fires the watcher, which enables the field and saves the same size
			// again: a stored 1500 shows "1500" and "1125".
			numSize.setText(new Integer(configData.getSize()).toString());
			lblView2.setText(new Integer(configData.getSize() * 3 / 4).toString());
		}
		
		// jpeg quality
		SeekBar sbJpegQ = (SeekBar)findViewById(R.id.sbJpegQuality);
		// The progress is set before the listener is attached, so this initial value is not
		// written back.
		sbJpegQ.setProgress(configData.getJpegQuality());
		final TextView txtJpegQ = (TextView) this.findViewById(R.id.txtJpegQuality);
		txtJpegQ.setText(new Integer(configData.getJpegQuality()).toString());

		sbJpegQ.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				String oldStrVal = txtJpegQ.getText().toString();
				String newStrVal = new Integer(progress).toString();
				
				if (!oldStrVal.equals(newStrVal))
					txtJpegQ.setText(new Integer(progress).toString());

				configData.setJpegQuality(progress);
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

	    if (resultCode == RESULT_OK) {
			switch (requestCode) 
	    	{			
		    	case 3:
		    	{
		    		// Saves the picked folder and shows it straight away.
		    		String filePath = intent.getStringExtra("RESULT_PATH");
		    		configData.setDestination(filePath);
		    		tvTarget.setText(filePath);
		    		break;
		    	}
			}
	    }
	}
}
