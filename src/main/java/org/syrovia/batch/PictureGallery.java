/*
 * Shows a grid of images that the user can check, then returns the checked ids to the caller or
 * acts on them by sharing, moving or deleting them. onCreate reads the intent extras into fields,
 * starts a background loader that fills mediaItemList and the shared imageThumbs map, and builds
 * the grid and action bar. When loading ends, a UI-thread handler starts a second thread that
 * precaches previews. Both worker threads ask for grid redraws through refreshGridHandle, which
 * runs on the UI thread. The checked state lives on each MediaItem, and has_selection mirrors
 * whether any item is checked, which decides the menu items shown.
 */
package org.syrovia.batch;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;

import org.syrovia.batch.free.R;
import org.syrovia.batch.utils.CancellableThread;
import org.syrovia.batch.utils.FileSharing;
import org.syrovia.batch.utils.ImageMoverActivity;
import org.syrovia.batch.utils.RyUncaughtExceptionHandler;
import org.syrovia.batch.utils.ScreenProps;
import org.syrovia.image.MediaItem;
import org.syrovia.image.MediaItemList;
import org.syrovia.image.PreviewImageCache;
import org.syrovia.image.bucket.BucketItem;
import org.syrovia.image.bucket.BucketItemList;
import org.syrovia.image.bucket.BucketsGalleryActivity;
import org.syrovia.image.bucket.BucketsGalleryActivity.Mode;
import org.syrovia.ui.VerticalSeekBar;

public class PictureGallery extends SherlockActivity
{
    /**
     * The preview thread stops after the item at index 100, so at most 101 items are precached in
     * one run.
     */
    protected static final int MAX_PRECACHED_COUNT = 100;
    /**
     * Static, so it is shared by every instance of this activity and outlives it. It maps a
     * content URI to the first MediaItem seen for that URI; later items with the same URI are not
     * stored.
     */
    public static Map<String, MediaItem> imageThumbs;
    
    private ImageGridAdapter adapter;
    GridView gridView;

    private ProgressBar progressBar;
    /**
     * Never reset, so after a reload the bar continues from the previous count instead of starting
     * again at zero.
     */
    int readImagesProgress;
    
    private int imageSize;
    private boolean showText;
    private int columnSize;
    BucketsGalleryActivity.Mode mode;
    /**
     * Ids passed in by the caller as pre-checked; null when the extra is absent. Loaders compare
     * each item's mId against it to set the initial checked state.
     */
    private List<Long> checkedItemIds;
    private boolean recursive;
    private String[] sourceDirectories;
    public MediaItemList mediaItemList;
    private BucketItemList bucketItemList;
    /**
     * Cached result of whether any item is checked; onCreateOptionsMenu reads it, and
     * updateActionButtons rebuilds the menu only when it flips.
     */
    boolean has_selection;
    
    
	private String hint;
    private int returnCode;
    private String bigButtonText;
    /**
     * Stays -1 unless the caller passes bigButtonCode; the forth action returns it as the result
     * code. The value 12 also suppresses the no-images dialog.
     */
    private int bigButtonCode;
    private int bigButtonIcon;
    /**
     * When false, the forth button is shown only while at least one item is checked.
     */
    private boolean uncheckedVisible;
    private boolean startActivity;

    /**
     * Kept so returnMediaList can ask a running preview pass to stop before finishing.
     */
    private CancellableThread getPreviewBitmaps;

    private View helpView;

    /**
     * Built in a field initializer during construction on the main thread, so it handles messages
     * there even when worker threads send them. what 1 marks the end of a preview pass and hides
     * the progress bar; any other value only redraws.
     */
    Handler refreshGridHandle = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // returnMediaList sets gridView to null, so redraw messages that arrive after the
            // activity starts finishing are dropped.
            if (gridView != null)
            {
                PictureGallery.this.refreshGridView();
                if (msg.what == 1)
                {
                    PictureGallery.this.progressBar.setVisibility(ProgressBar.GONE);
                }
            }
        }
    };

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Installed before anything else so that failures during setup, and in the worker threads
        // started below, go to this handler.
        Thread.setDefaultUncaughtExceptionHandler(new RyUncaughtExceptionHandler());

        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Size step 2 matches the scale bar's starting position in setupActivity, so the first
        // layout and the slider agree.
        imageSize = ScreenProps.getProps(this).getImageSize(2);
        showText = ScreenProps.isBig();
        columnSize = imageSize;

        returnCode = RESULT_OK;
        bigButtonCode = -1;
        uncheckedVisible = true;
        startActivity = false;
        has_selection = false;

        
        if (extras != null)
        {
            // Without extras, mode stays null; viewVisibleByMode then hides the selection buttons,
            // because null never equals SELECTION.
            mode = (Mode) extras.get("mode");
            if (extras.containsKey("checkedItemIds"))
            {
                long[] ids = (long[]) extras.get("checkedItemIds");
                checkedItemIds = new ArrayList<Long>();
                for (long id : ids)
                {
                	checkedItemIds.add(id);
                }
            }
            if (extras.containsKey("recursive"))
            {
            	recursive = extras.getBoolean("recursive");
            }
            // The item source is chosen by precedence: sources first, then itemIds, then
            // EXTRA_STREAM. Only the first key present is read.
            if (extras.containsKey("sources"))
            {
            	sourceDirectories = extras.getStringArray("sources");
            }
            else
            if (extras.containsKey("itemIds"))
            {
                long[] ids = (long[]) extras.get("itemIds");
                if (mediaItemList == null)
                {
                	mediaItemList = new MediaItemList();
                }
                if (ids != null)
                {
                    for (long id : ids)
                    {
                    	mediaItemList.add(new MediaItem(id, getApplicationContext()));
                    }
                }
            }
            else if (extras.containsKey(Intent.EXTRA_STREAM))
            {
            	mediaItemList = new MediaItemList(getApplicationContext(), intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
            }
            
            // Computed from the caller's ids rather than from item state, because the items have
            // not been marked checked yet.
            has_selection = checkedItemIds != null && !checkedItemIds.isEmpty();
            
            if (extras.containsKey("hint"))
            {
            	hint = extras.getString("hint");
            }
            if (extras.containsKey("bigButton"))
            {
            	bigButtonText = extras.getString("bigButton");
                if (extras.containsKey("bigButtonCode"))
                {
                	bigButtonCode = extras.getInt("bigButtonCode");
                }
                if (extras.containsKey("bigButtonVisibleUnchecked"))
                {
                	uncheckedVisible = extras.getBoolean("bigButtonVisibleUnchecked");
                }
                if (extras.containsKey("bigButtonIcon"))
                {
                	bigButtonIcon = extras.getInt("bigButtonIcon");
                }
            }
            // Only the key's presence counts; a false value still sets the flag, which hides the
            // Up arrow in setupActivity.
            if (extras.containsKey("startActivity"))
            {
            	startActivity = true;
            }
        }
        
        // Started before setContentView. The callback handler is bound to the UI thread, so
        // getImagePreviews cannot run until onCreate returns, and by then setupActivity has
        // assigned progressBar.
        getListOfImages(new Handler()
        {
        	@Override
        	public void handleMessage(Message msg)
        	{
        		getImagePreviews();
        	}
        });
        
        
        
        
        
        
        setContentView(R.layout.picture_gallery);

        // getListOfImages has already made mediaItemList non-null, and the loader refills this
        // same instance, so the adapter sees items as they are added.
        adapter = new ImageGridAdapter(mediaItemList, this);
        adapter.setColumnSize(columnSize);
        // -- default selection mode
        adapter.setMode(Mode.SELECTION);
        adapter.addOnClickListener(new OnClickListener()
        {
        	@Override
        	public void onClick(View v)
        	{
        		updateActionButtons();
        	}
        });

        setupActivity();

        // Loads the settings when this screen is the first one, as after a restore.
        if (!ConfigData.getConfigData(getApplicationContext()).isImageSelectHelpShown()) showHelp();
    }

    private void getImagePreviews()
    {
    	// A null start item and priority -1 mean the whole list is scanned from the top at the
    	// thread's default priority.
    	getImagePreviews(null, -1);
    }
    
    private void getImagePreviews(final MediaItem startMediaItem, int priority)
    {
        // The list is loaded by now, so the bar counts its previews.
        progressBar.setMax(mediaItemList.size());
        // Runs on its own thread. It registers each item in imageThumbs if its URI is new and then
        // builds its preview. A redraw is requested after every preview, so the grid fills in
        // gradually.
        getPreviewBitmaps = new CancellableThread()
        {
            @Override
            public void run()
            {
            	MediaItem mItem = null;
            	try
            	{
                    // Once set to true, start only changes inside this loop; no item is skipped
                    // because of it.
                    boolean start = startMediaItem == null;
                    for (int i = 0; i < mediaItemList.size(); i++)
                    {
                    	MediaItem mediaItem = mediaItemList.get(i);
                        if (!start && mediaItem.mId == startMediaItem.mId) start = true;
                        // Items without a content URI are skipped before the progress count and
                        // the cancel check.
                        if (mediaItem.mContentUri == null) continue;
                        mItem = imageThumbs.get(mediaItem.mContentUri);
                        if (mItem == null)
                        {
                        	// A new URI gets its checked state from the caller's ids before it is
                        	// stored in the shared map.
                        	mediaItem.setChecked(checkedItemIds != null && checkedItemIds.contains(mediaItem.mId));
                        	imageThumbs.put(mediaItem.mContentUri, mediaItem);
                        }
                        
                        PreviewImageCache.getCache().getPreview(PictureGallery.this, mediaItem, imageSize);
                        refreshGridHandle.sendEmptyMessage(0);
                    
                        // readImagesProgress is a field, so it keeps counting across reloads
                        // started from request CONFIGURATION.
                        progressBar.setProgress(++readImagesProgress);
                        // Checked after each item, so a cancel takes effect only once the current
                        // preview is built. This early return skips the closing message 1 sent
                        // below.
                        if (this.cancel || i + 1 > MAX_PRECACHED_COUNT) return;
                    }
                }
                catch (Exception ex)
                {
                	RyUncaughtExceptionHandler.appendLog(ex);
                }
                // Sent only when the loop runs to its end or an exception is logged.
                refreshGridHandle.sendEmptyMessage(1);
            }
        };
        // Only positive values change the priority; -1 from the no-argument overload keeps the
        // default.
        if (priority > 0) getPreviewBitmaps.setPriority(priority);
        getPreviewBitmaps.start();
    }

    private void getListOfImages(final Handler onComplete)
    {
        // Created only by the first instance, so entries from earlier instances of this activity
        // are reused.
        if (imageThumbs == null)
        {
            imageThumbs = new HashMap<String, MediaItem>();
        }
        
        if (mediaItemList == null)
        {
        	mediaItemList = new MediaItemList();
        }

        // Loads on a worker thread. It prepares a Looper so it can build and serve the no-images
        // dialog itself, and it signals onComplete only after any dialog is closed.
        Thread getImages = new Thread()
        {
            @Override
            public void run()
            {
                Looper.prepare();

                // Only selection mode reads images from source directories; other modes keep the
                // list that came with the intent.
                if (mode == Mode.SELECTION)
                {
                	if (sourceDirectories == null)
                	{
                		if (mediaItemList == null)
                		{
                			finish();
                			return;
                		}
                	}
                	else
                	{
		                // With recursive set, null is passed in place of the source list, and
		                // getFiltered on the next line narrows the buckets to the sources.
		                bucketItemList = new BucketItemList(getContentResolver(), true, recursive ? null : Arrays.asList(sourceDirectories));
		                bucketItemList = bucketItemList.getFiltered(Arrays.asList(sourceDirectories), recursive);
		                
		                // Cleared and refilled in place on the UI thread, where the grid reads the
		                // list, while this thread waits. Every 10th added image triggers a
		                // refresh; for example, 25 images refresh at 10 and 20.
		                FutureTask<Void> fill = new FutureTask<Void>(new Runnable()
		                {
		                	@Override
		                	public void run()
		                	{
				                mediaItemList.clear();
				                
				                int i = 0;
				                for (BucketItem bucketItem : bucketItemList)
			                	{
			                    	for (MediaItem imageItem : bucketItem.images)
			                    	{
			                    		mediaItemList.add(imageItem);
				                    	i++;
				                    	if (i % 10 == 0) refreshGridHandle.sendEmptyMessage(0);
			                    	}
			                	}
		                	}
		                }, null);
		                // Posted to the UI thread and awaited with get(), so the loop below never
		                // iterates while the list is being refilled.
		                runOnUiThread(fill);
		                try
		                {
		                	// Failures inside the fill are rethrown here wrapped, logged, and
		                	// loading continues with whatever the list holds.
		                	fill.get();
		                }
		                catch (Exception ex)
		                {
		                	RyUncaughtExceptionHandler.appendLog(ex);
		                }
                	}
                }
                
                // Marks every item's checked state from the caller's ids and counts only URIs new
                // to the shared map. For example, 12 new URIs request one redraw at 10.
                int i = 0;
                for (MediaItem imageItem : mediaItemList)
                {
                	imageItem.setChecked(checkedItemIds != null && checkedItemIds.contains(imageItem.mId));
                	if (!imageThumbs.containsKey(imageItem.mContentUri))
                	{
                		imageThumbs.put(imageItem.mContentUri, imageItem);
                		i++;
                		if (i % 10 == 0) refreshGridHandle.sendEmptyMessage(0);
                	}
                }
                
                // Run on this worker thread; the menu is invalidated only when has_selection
                // changes.
                updateActionButtons();

                // An empty list shows the no-images dialog unless bigButtonCode is 12. "Yes" opens
                // the bucket picker with request CONFIGURATION, and its result reloads the list in
                // onActivityResult.
                if (mediaItemList.size() == 0 && bigButtonCode != 12)
                {
                    AlertDialog.Builder b = new AlertDialog.Builder(PictureGallery.this);
                    b.setIcon(android.R.drawable.ic_dialog_alert);
                    b.setTitle(android.R.string.dialog_alert_title);
                    b.setMessage(R.string.no_images_in_directories);
                    b.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            Intent intentInput = new Intent(getApplicationContext(), BucketsGalleryActivity.class);
                            intentInput.putExtra("mode", 1);
                            intentInput.putExtra("selection", ConfigData.getConfigData().getSources());
                            PictureGallery.this.startActivityForResult(intentInput, BatchResize.CONFIGURATION);
                        }
                    });
                    b.setNegativeButton(android.R.string.no, null);
                    // Both buttons dismiss the dialog, and the dismiss listener quits this
                    // thread's Looper, which lets Looper.loop below return.
                    b.show().setOnDismissListener(new DialogInterface.OnDismissListener()
                    {
                        @Override
                        public void onDismiss(DialogInterface dialog)
                        {
                            Looper.myLooper().quit();
                        }
                    });

                    // Blocks this thread to serve the dialog until it closes. onComplete below is
                    // sent only after the loop returns.
                    Looper.loop();
                }

                // Sent after Yes as well, so a preview pass over the current list starts while the
                // picker is open. The reload then comes from onActivityResult.
                onComplete.sendEmptyMessage(1);
            }
        };
        getImages.start();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Rebuilds the menu so item layout and text flags fit the new screen configuration.
        supportInvalidateOptionsMenu();
    }

    private void setupActivity()
    {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.ry_action_bar_bkg));
        actionBar.setDisplayShowTitleEnabled(false);
        
        actionBar.setCustomView(R.layout.action_bar_selection);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME);
        // Hidden when the caller passed startActivity.
        actionBar.setDisplayHomeAsUpEnabled(!startActivity);
        
        View cView = actionBar.getCustomView();
        if (cView != null)
        {
            TextView txtLarge = (TextView) cView.findViewById(R.id.txtLarge);
            if (txtLarge != null)
            {
                txtLarge.setText("Gallery");
            	txtLarge.setVisibility(View.GONE);
            }
        	
            ImageButton ibOn = (ImageButton) cView.findViewById(R.id.ibOn);
            // Sets checked on every item directly, then redraws and refreshes the menu state. The
            // off and invert buttons below follow the same pattern.
            if (ibOn != null) ibOn.setOnClickListener(new OnClickListener() {
    			@Override
    			public void onClick(View view)
    			{
    				for (MediaItem mediaItem : mediaItemList)
    				{
    					mediaItem.checked = true;
    				}
    	            refreshGridView();
    	            updateActionButtons();
    			}
    		});
            
            ImageButton ibOff = (ImageButton) cView.findViewById(R.id.ibOff);
            if (ibOff != null) ibOff.setOnClickListener(new OnClickListener() {
        		@Override
    			public void onClick(View view)
        		{
        			for (MediaItem mediaItem : mediaItemList)
    				{
    					mediaItem.checked = false;
    				}
    	            refreshGridView();
    	            updateActionButtons();
    			}
    		});
        
            ImageButton ibInvert = (ImageButton) cView.findViewById(R.id.ibInvert);
            if (ibInvert != null) ibInvert.setOnClickListener(new OnClickListener() {
    			@Override
    			public void onClick(View view)
    			{
    				for (MediaItem mediaItem : mediaItemList)
    				{
    					mediaItem.setChecked(!mediaItem.getChecked());
    				}
    	            refreshGridView();
    	            updateActionButtons();
    			}
    		});
        }

        AdView adView = new AdView(this, AdSize.BANNER, BatchResize.MY_AD_UNIT_ID);
        LinearLayout layout = (LinearLayout)findViewById(R.id.adLayout);
        layout.addView(adView);
        adView.loadAd(new AdRequest());

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // Restores any progress already counted, which matters when this runs after earlier
        // passes.
        progressBar.setProgress(readImagesProgress);
        // Uses the list size at this moment. The loader may still be adding items; previews set
        // the maximum again when they start.
        progressBar.setMax(mediaItemList.size());

        gridView  = (GridView) findViewById(R.id.gridView);
        gridView.setAdapter(adapter);
        gridView.setColumnWidth(columnSize);

        // Five steps, 0 to 4, each mapped to a column size by ScreenProps.getImageSize. It starts
        // at 2 to match the size chosen in onCreate.
        VerticalSeekBar scaleBar = (VerticalSeekBar) findViewById(R.id.scaleBar);
		scaleBar.setMax(4);
		scaleBar.setProgress(2);
        scaleBar.setThumb(getResources().getDrawable(R.drawable.whiteframe));
        scaleBar.setBackgroundResource(R.drawable.vsliderbkg5);
        scaleBar.setProgressDrawable(getResources().getDrawable(R.drawable.transparent));
		scaleBar.setOnSeekBarChangeListener(new VerticalSeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onStopTrackingTouch(VerticalSeekBar seekBar)
			{
			}

			@Override
			public void onStartTrackingTouch(VerticalSeekBar seekBar)
			{
			}

			@Override
			public void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser)
			{
                // The column width, the adapter's size and a redraw are all updated together, so
                // the cells match the new grid width.
                columnSize = ScreenProps.getProps(PictureGallery.this).getImageSize(progress);
				gridView.setColumnWidth(columnSize);
				adapter.setColumnSize(columnSize);
				refreshGridView();
			}
		});

		TextView hintText = (TextView) findViewById(R.id.hintText);
    	hintText.setVisibility(View.VISIBLE);
		if (hint != null && !hint.isEmpty())
		{
	        hintText.setText(hint);
		}
		// Fades the hint in over one second; when that ends it waits five seconds, then fades it
		// out over one second and sets it to GONE.
		Animation appear = AnimationUtils.loadAnimation(this, R.anim.fade_in);
		if (appear != null)
		{
			appear.setDuration(1000);
			appear.setAnimationListener(new AnimationListener()
        	{
				@Override
				public void onAnimationStart(Animation arg0) { }
				@Override
				public void onAnimationRepeat(Animation arg0) { }
				@Override
				public void onAnimationEnd(Animation arg0)
				{
					Handler handler = new Handler();
					handler.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							Animation disappear = AnimationUtils.loadAnimation(PictureGallery.this, R.anim.fade_out);
							if (disappear != null)
							{
								disappear.setDuration(1000);
								View hintText = PictureGallery.this.findViewById(R.id.hintText);
								hintText.startAnimation(disappear);
								hintText.setVisibility(View.GONE);
							}
						}
					}, 5000);
				}
			});
        	hintText.startAnimation(appear);

        	// Reached only when the fade-in animation loads, since the call sits inside that
        	// check.
        	changeMode(mode);
		}
    }

    private void updateActionButtons()
    {
    	try
    	{
    		// Compares against the previous value so the menu is rebuilt only when the selection
    		// goes from empty to non-empty or back. Any exception is ignored and leaves the menu
    		// as it is.
    		boolean old_has_selection = has_selection;
    		has_selection = mediaItemList.getChecked().size() > 0;
            if (old_has_selection != has_selection)
            {
            	supportInvalidateOptionsMenu();
            }
    	}
    	catch (Exception ex)
    	{
    	}
    }
    
    protected void refreshGridView()
    {
        // The adapter reads the shared list directly, so this only tells the grid to redraw.
        adapter.notifyDataSetChanged();
    }
    
    @Override
    public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu)
    {
        getSupportMenuInflater().inflate(R.menu.menu_gallery_selection, menu);
        MenuItem menuShare = menu.findItem(R.id.share);
        MenuItem menuMove = menu.findItem(R.id.move);
        MenuItem menuDelete = menu.findItem(R.id.delete);
        MenuItem menuForth = menu.findItem(R.id.forth);
        MenuItem menuEmpty = menu.findItem(R.id.empty);
        // On big screens, as reported by ScreenProps.isBig, the actions also show their titles.
        int flags = showText ? MenuItem.SHOW_AS_ACTION_ALWAYS|MenuItem.SHOW_AS_ACTION_WITH_TEXT : MenuItem.SHOW_AS_ACTION_ALWAYS;

        menuShare.setShowAsActionFlags(flags);
        menuMove.setShowAsActionFlags(flags);
        menuDelete.setShowAsActionFlags(flags);
        // Share, move, delete and empty are shown only when at least one item is checked.
        menuShare.setEnabled(has_selection).setVisible(has_selection);
        menuMove.setEnabled(has_selection).setVisible(has_selection);
        menuDelete.setEnabled(has_selection).setVisible(has_selection);
        menuEmpty.setEnabled(has_selection).setVisible(has_selection);

        // For example, with a non-empty button text, uncheckedVisible false and nothing checked,
        // the forth button stays hidden until an item is checked.
        boolean show_forth = bigButtonText != null && !bigButtonText.isEmpty() && (has_selection || uncheckedVisible);
        menuForth.setEnabled(show_forth).setVisible(show_forth);
        menuForth.setTitle(bigButtonText);
        if (bigButtonIcon > 0) menuForth.setIcon(bigButtonIcon);

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);

        // Results other than RESULT_OK, such as a cancelled picker, change nothing.
        if (resultCode == RESULT_OK)
        {
            switch (requestCode)
            {
                // Request CONFIGURATION comes from the bucket picker. The chosen sources are persisted and
                // the list reloaded.
                case BatchResize.CONFIGURATION:

                    // The chosen sources replace the current ones for this screen and are saved in
                    // ConfigData; the list is then rebuilt as in onCreate.
                    if (intent.hasExtra("selection"))
                    {
                        Bundle bundle = intent.getExtras();
                        if (bundle != null)
                        {
                            sourceDirectories = (String[]) bundle.get("selection");
                            ConfigData.getConfigData().setSources(sourceDirectories);
                        }
                    }
                    
                    getListOfImages(new Handler()
                    {
                    	@Override
                    	public void handleMessage(Message msg)
                    	{
                    		getImagePreviews();
                    	}
                    });
                    break;
                    
                // Result of the move action started from the menu. The moved items are dropped
                // from the list, and the checked state tells which ones they are.
                case 25235:
                {
                	mediaItemList.removeChecked();
                	refreshGridView();
                	break;
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;

        switch (item.getItemId())
        {
	        case android.R.id.home:
	        {
	        	onBackPressed();
	        	break;
	        }
            case R.id.config_output:
            {
                Intent intentOutput = new Intent(getApplicationContext(), ConfigOutput.class);
                intentOutput.putExtra("mode", 1);
                intentOutput.putExtra("selection", ConfigData.getConfigData().getSources());
                startActivity(intentOutput);
                break;
            }
            case R.id.config_input:
            {
                Intent intentInput = new Intent(getApplicationContext(), BucketsGalleryActivity.class);
                intentInput.putExtra("mode", 1);
                intentInput.putExtra("selection", ConfigData.getConfigData().getSources());
                startActivityForResult(intentInput, BatchResize.CONFIGURATION);
                break;
            }
            case R.id.change_mode:
            {
                // Stores mode 0 and brings StartActivity to the top, clearing the activities above
                // it in the task.
                ConfigData.getConfigData().setMode(0);
                Intent i = new Intent(getApplicationContext(), StartActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                break;
            }
            case R.id.help:
            {
                showHelp();
                break;
            }
            case R.id.forth:
            {
            	// Returns the caller-supplied code, or -1 when none was given, together with the
            	// checked ids.
            	returnCode = bigButtonCode;
            	returnMediaList();
            	break;
            }
            case R.id.share:
            {
            	FileSharing.Share(this, mediaItemList.getChecked().getUris());
            	break;
            }
            case R.id.move:
            {
            	Intent intent = new Intent(this, ImageMoverActivity.class);
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, mediaItemList.getChecked().getUris());
                intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                // Request code 25235 is matched in onActivityResult, which drops the moved items
                // from the grid.
                startActivityForResult(intent, 25235);
            	break;
            }
            case R.id.delete:
            {
            	// The handler runs after Delete reports completion; the deleted items are then
            	// removed from the list by their checked state and the grid is redrawn.
            	mediaItemList.getChecked().Delete(this, R.string.delete_selected_warning, new Handler()
            	{
                	@Override
                	public void handleMessage(Message msg)
                	{
                		mediaItemList.removeChecked();
                    	refreshGridView();
                	}
            	});
            	break;
            }
            default:
            {
                result = super.onOptionsItemSelected(item);
            }
        }

        return result;
    }

    private void showHelp()
    {
        // Adds the help layout as the last child of mainLayout so it draws above the grid. Tapping
        // it closes it through onBackPressed.
        helpView = getLayoutInflater().inflate(R.layout.gallery_help_selection, null);
        helpView.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                onBackPressed();
            }
        });

        RelativeLayout.LayoutParams relLayoutParameters = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // setMargins takes pixels, so the inset is 20 px on every side whatever the screen
        // density.
        relLayoutParameters.setMargins(20, 20, 20, 20);
        // Align it vertically and horizontally with respect to its parent view
        relLayoutParameters.addRule(RelativeLayout.CENTER_IN_PARENT);
        // Add your new view to the existing RelativeLayout
        ViewGroup vg = (ViewGroup) findViewById(R.id.mainLayout);
        vg.addView(helpView, vg.getChildCount(), relLayoutParameters);

        // Grows from the centre of the parent over 200 ms.
        Animation animation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_PARENT,0.5f, Animation.RELATIVE_TO_PARENT,0.5f);
        animation.setDuration(200);
        helpView.startAnimation(animation);

        // Recorded when the help is shown, so onCreate will not show it automatically again.
        ConfigData.getConfigData().setImageSelectHelpShown();
    }

    @Override
    public void onBackPressed()
    {
        // While help is shown, Back only closes it. Otherwise the activity finishes with
        // RESULT_CLOSE and returns no ids.
        if (helpView != null)
        {
            Animation animation = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_PARENT,0.5f, Animation.RELATIVE_TO_PARENT,0.5f);
            animation.setDuration(200);
            helpView.startAnimation(animation);
            ViewGroup vg = (ViewGroup) findViewById(R.id.mainLayout);
            // The view is removed right after its shrink animation is started, and helpView is
            // cleared so the next Back finishes the activity.
            vg.removeView(helpView);
            helpView = null;
        }
        else
        {
            Intent intent = new Intent();
            setResult(BatchResize.RESULT_CLOSE, intent);

            finish();
        }
    }
    private void returnMediaList()
    {
        // As with Back, the first press while help is shown only closes the help; the list is
        // returned on a later press.
        if (helpView != null)
        {
            Animation animation = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_PARENT,0.5f, Animation.RELATIVE_TO_PARENT,0.5f);
            animation.setDuration(200);
            helpView.startAnimation(animation);
            ViewGroup vg = (ViewGroup) findViewById(R.id.mainLayout);
            vg.removeView(helpView);
            helpView = null;
        }
        else
        {
            // Asks the preview thread to stop; it checks the flag only between items.
            if (getPreviewBitmaps != null && getPreviewBitmaps.isAlive())
            {
                try
                {
                    getPreviewBitmaps.requestStop();
                }
                catch (Exception ex)
                {
                    ex.getStackTrace();
                    ex.getMessage();
                }
            }
            // Cleared before finishing so that redraw messages still queued from worker threads
            // are ignored.
            gridView = null;
            Intent intent = new Intent();
            // Only checked items are returned, with the result code chosen by the action that led
            // here.
            intent.putExtra("mediaItemIds", mediaItemList.getChecked().getIds());

            setResult(returnCode, intent);

            finish();
        }
    }

    void changeMode(Mode mode)
    {
        // Visibility follows the mode field, while the adapter below gets the argument; both are
        // the same when setupActivity calls this.
        viewVisibleByMode(R.id.ibOn, Mode.SELECTION);
        viewVisibleByMode(R.id.ibOff, Mode.SELECTION);
        viewVisibleByMode(R.id.ibInvert, Mode.SELECTION);
        
        adapter.setMode(mode);
    }

    void viewVisibleByMode(int viewId, Mode mode)
    {
        View view = getSupportActionBar().getCustomView().findViewById(viewId);
        // Visible only when the activity's mode equals the given mode; otherwise GONE, so it takes
        // no space in the action bar.
        if (view != null) view.setVisibility(this.mode == mode ? View.VISIBLE : View.GONE);
    }
}
