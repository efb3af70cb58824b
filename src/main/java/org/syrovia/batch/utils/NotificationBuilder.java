/*
 * Builds a Notification with the API the running platform offers, then adds auto-cancel, ongoing
 * and alert-once flags.
 */
package org.syrovia.batch.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import org.syrovia.image.MediaItem;

public class NotificationBuilder {
	@SuppressLint("NewApi")
	public static Notification buildNotification(Activity activity, Context context, int icon, CharSequence contentTitle, CharSequence contentText, PendingIntent activityIntent, MediaItem item) {
		Notification notification;
		if(Build.VERSION.SDK_INT < 11) {
			// Below API 11 only the icon, title and current time are used; the text, intent and
			// preview are not.
			notification = new Notification(icon, contentTitle, System.currentTimeMillis());
		} else if(Build.VERSION.SDK_INT < 16) {
	    	// API 11 to 15 end the builder with getNotification(). The item's preview becomes the
	    	// large icon, and a null item gives none.
	    	notification = new Notification.Builder(context)
    		.setContentTitle(contentTitle)
    		.setContentText(contentText)
    		.setSmallIcon(icon)
    		.setLargeIcon((item != null) ? item.getPreview(activity) : null)
    		.setContentIntent(activityIntent)
    		.getNotification();
	    } else {
	    	// API 16 and later end the same chain with build().
	    	notification = new Notification.Builder(context)
    		.setContentTitle(contentTitle)
    		.setContentText(contentText)
    		.setSmallIcon(icon)
    		.setLargeIcon((item != null) ? item.getPreview(activity) : null)
    		.setContentIntent(activityIntent)
    		.build();
	    }
		
		// ORed in, so flags the builder already set stay.
		notification.flags |= 
			Notification.FLAG_AUTO_CANCEL |			//	Dismissed when clicked
			Notification.FLAG_ONGOING_EVENT | 		//	Cannot be cleared by user
			Notification.FLAG_ONLY_ALERT_ONCE; 		//	Alert only in the first shot
		
		return notification;
	}
}
