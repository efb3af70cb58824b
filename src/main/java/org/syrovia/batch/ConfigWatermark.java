/*
 * Edits the watermark settings kept in ConfigData. A check box turns the watermark on, a slider
 * sets its transparency, and nine grid cells choose where it sits. An image view previews the
 * result on a sample picture. Every choice is written into ConfigData at once, and updateImage
 * redraws the preview from that data, the position fields and the Watermarker wm. A new watermark
 * picture comes from the system image picker through onActivityResult, which replaces wm and turns
 * the option on.
 */
package org.syrovia.batch;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import org.syrovia.batch.free.R;
import org.syrovia.batch.utils.RyUncaughtExceptionHandler;
import org.syrovia.image.BitmapFactoryEx;
import org.syrovia.image.Watermarker;

import java.io.IOException;

public class ConfigWatermark extends Activity {
	/**
	 * Ties the picker started in pickPicture to its result in onActivityResult.
	 */
	private static final int ACTIVITY_SELECT_IMAGE = 9345;
	
	Bitmap baseBitmap;
	
	/**
	 * Built from ConfigData in onCreate, and replaced with one built from the picked bitmap after
	 * each successful pick.
	 */
	Watermarker wm;
	Bitmap watermarkBitmap;
	
	ConfigData configData;
	
	private CheckBox cb;
	
	// vertical: 0 upper row, 1 center row, 2 lower row
	int vPosition = Watermarker.V_BOTTOM;
	/**
	 * These are only defaults; onCreate overwrites both with the stored position before any view
	 * is set up.
	 */
	int hPosition = Watermarker.H_RIGHT;	
	
	
	
	/**
	 * Loads the sample and the stored watermark, then builds the views for the current
	 * orientation. With no watermark bitmap the option is switched off in ConfigData, so the check
	 * box starts unchecked.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Thread.setDefaultUncaughtExceptionHandler(new RyUncaughtExceptionHandler());	
		super.onCreate(savedInstanceState);
		Configuration config = getResources().getConfiguration();
		setContentView(
				config.orientation == Configuration.ORIENTATION_PORTRAIT ?
				R.layout.configuration_watermark_p : R.layout.configuration_watermark_l);
		
		configData = ConfigData.getConfigData(getApplicationContext());
		
		BitmapFactory.Options opt = new BitmapFactory.Options();
		try {
			opt.inMutable = true; // field is missing on older platforms
		}
		catch (NoSuchFieldError e) {
		}
		baseBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.select_wm_location, opt);
		wm = new Watermarker(configData, getApplicationContext());
		
		watermarkBitmap = wm.getWatermarkBitmap();

		vPosition = configData.getWMvPosition();
		hPosition = configData.getWMhPosition();
		
		if (watermarkBitmap == null) {
			configData.setUseWatermark(false);
		}
		
		// Where inMutable was not honoured, a mutable ARGB_4444 copy replaces the decoded sample.
		if (!baseBitmap.isMutable()) {
			baseBitmap = baseBitmap.copy(Bitmap.Config.ARGB_4444, true);
		}
		
		setupActivity();
	}
	
	/**
	 * Only the views are rebuilt for the new orientation. The bitmaps, wm and position fields stay
	 * in this instance, and setupActivity reloads the controls from ConfigData.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setContentView(
				newConfig.orientation == Configuration.ORIENTATION_PORTRAIT ?
				R.layout.configuration_watermark_p : R.layout.configuration_watermark_l);
		setupActivity();
	}
	
	/**
	 * Binds every control in the current layout; it must run again after each setContentView
	 * because that replaces all views.
	 */
	private void setupActivity() {
		View bPickWatermark = findViewById(R.id.imgEdit);
		
		bPickWatermark.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				pickPicture();
			}
		});
		
		final SeekBar seekBar = (SeekBar) findViewById(R.id.transparencySlider);
		
		// The slider runs opposite to alpha: a stored alpha of 200 shows as progress 55, and
		// dragging to 255 stores alpha 0.
		seekBar.setProgress(255 - configData.getWatermarkAlpha());
		seekBar.setEnabled(configData.getUseWatermark());
		// Alpha is saved on every move, but the preview is redrawn only when the finger lifts.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar bar) {
				updateImage();
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar bar) {}
			
			@Override
			public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
				configData.setWatermarkAlpha(255 - progress);
			}
		});
		
		final View table = findViewById(R.id.tableLayout1);
		table.setEnabled(configData.getUseWatermark());
		
		cb = (CheckBox) findViewById(R.id.cbAddWatermark);
		cb.setChecked(configData.getUseWatermark());
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				// Checking the box with no watermark picture opens the picker. The box stays
				// checked and the setting is saved even if that pick is cancelled.
				if (isChecked && watermarkBitmap == null) {
					pickPicture();						
				} 
				table.setEnabled(isChecked);
				seekBar.setEnabled(isChecked);
				
				configData.setUseWatermark(isChecked);
				wm.setUseWatermark(isChecked);
				
				updateImage();
			}
		});
		setupPositionViews();
		
		updateImage();
	}
	
	/**
	 * Each cell sets one vertical and one horizontal constant; the ids read row then column, so dr
	 * is bottom row, right column. Nothing is saved here because updateImage writes both values to
	 * ConfigData.
	 */
	private void setupPositionViews() {
		View ul = findViewById(R.id.ul);
		ul.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				vPosition = Watermarker.V_TOP;
				hPosition = Watermarker.H_LEFT;
				updateImage();
			}
		});

		View uc = findViewById(R.id.uc);
		uc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				vPosition = Watermarker.V_TOP;
				hPosition = Watermarker.H_CENTER;
				updateImage();
			}
		});
		
		View ur = findViewById(R.id.ur);
		ur.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				vPosition = Watermarker.V_TOP;
				hPosition = Watermarker.H_RIGHT;
				updateImage();
			}
		});
		
		View cl = findViewById(R.id.cl);
		cl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				vPosition = Watermarker.V_CENTER;
				hPosition = Watermarker.H_LEFT;
				updateImage();
			}
		});
		
		View cc = findViewById(R.id.cc);
		cc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				vPosition = Watermarker.V_CENTER;
				hPosition = Watermarker.H_CENTER;
				updateImage();
			}
		});
		
		View cr = findViewById(R.id.cr);
		cr.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				vPosition = Watermarker.V_CENTER;
				hPosition = Watermarker.H_RIGHT;
				updateImage();
			}
		});

		View dl = findViewById(R.id.dl);
		dl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				vPosition = Watermarker.V_BOTTOM;
				hPosition = Watermarker.H_LEFT;
				updateImage();
			}
		});
		
		View dc = findViewById(R.id.dc);
		dc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				vPosition = Watermarker.V_BOTTOM;
				hPosition = Watermarker.H_CENTER;
				updateImage();
			}
		});

		View dr = findViewById(R.id.dr);
		dr.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				vPosition = Watermarker.V_BOTTOM;
				hPosition = Watermarker.H_RIGHT;
				updateImage();
			}
		});
	}
	
	/**
	 * Saves the position and redraws the preview. With the option on, wm gets a fresh mutable
	 * ARGB_4444 copy of the sample with position, alpha and 0, so baseBitmap itself is never
	 * passed in. With it off, the bare sample is shown.
	 */
	protected void updateImage() {
		configData.setWMvPosition(vPosition);
		configData.setWMhPosition(hPosition);
		
		ImageView iv = (ImageView) findViewById(R.id.select_wm_location);

		if (configData.getUseWatermark() && wm != null) { 
			iv.setImageBitmap(
					wm.watermark(baseBitmap.copy(Bitmap.Config.ARGB_4444, true),
							hPosition, vPosition, configData.getWatermarkAlpha(), 0));
		} else {
			iv.setImageBitmap(baseBitmap);
		}
	}

	protected void pickPicture() {
		Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
	    startActivityForResult(i, ACTIVITY_SELECT_IMAGE); 
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) { 
	    super.onActivityResult(requestCode, resultCode, imageReturnedIntent); 
	
	    switch(requestCode) { 
	    case ACTIVITY_SELECT_IMAGE:
			// A result without a picture is taken as a cancel.
			if (resultCode == RESULT_OK && imageReturnedIntent.getData() != null) {
				Uri watermakUri = imageReturnedIntent.getData();
				try {
					// A picture that can't be read or decoded is reported and nothing is stored.
					Bitmap picked = watermakUri == null ? null :				  
					  	BitmapFactoryEx.createFromUri(getApplicationContext(),
					  	watermakUri.toString(),
					  	300, 300);
					if (picked == null)
						throw new IOException("Cannot decode " + watermakUri);
					// The URI is stored only after decoding succeeds, so a failed pick leaves the
					// old watermark settings as they were.
					configData.setWatermarkUri(watermakUri.toString());
					// This is set before the box is checked, so the check listener finds a picture
					// and does not reopen the picker.
					watermarkBitmap = picked;
					wm = new Watermarker(watermarkBitmap);
					
					// Checking an unchecked box fires the listener, which saves the setting and
					// tells wm. If the box was already checked no event fires, hence the explicit
					// updateImage below.
					cb.setChecked(true);
					
					updateImage();
				} catch (Exception e) {
					Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
				}
			}
			break;		        
	    } 
	}
}
