package org.syrovia.batch.utils;

import android.app.Activity;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

public class MenuUtils {
	/**
	 * For screens whose action bar is hidden: the button opens the menu resource, and a chosen
	 * item goes to the activity's onContextItemSelected.
	 */
	public static void handleIBMenu(final Activity activity, int buttonId, final int menuId) {
		View button = activity.findViewById(buttonId);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				PopupMenu popup = new PopupMenu(activity, view);
				activity.getMenuInflater().inflate(menuId, popup.getMenu());
				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						return activity.onContextItemSelected(item);
					}
				});
				popup.show();
			}
		});
	}
}
