package org.syrovia.image;

import com.actionbarsherlock.app.SherlockActivity;

/**
 * Base of the editor and the viewer: a SherlockActivity, so they use the ActionBarSherlock bar and
 * menus.
 */
public class MonitoredActivity extends SherlockActivity {
}
