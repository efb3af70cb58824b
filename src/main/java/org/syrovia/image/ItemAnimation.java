/*
 * Pairs a GalleryItem with an animation resource id and an optional listener, and plays that
 * animation on a given view.
 */
package org.syrovia.image;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

public class ItemAnimation {
	public GalleryItem item;
	int rid;
	Animation.AnimationListener listener;
	public ItemAnimation(GalleryItem i, int rid) {
		item = i;
		this.rid = rid;
		listener = null;
	}
	public ItemAnimation(GalleryItem i, int rid, Animation.AnimationListener l) {
		item = i;
		this.rid = rid;
		this.listener = l;
	}

	public void animate(Context context, View view)
	{
		Animation animation = AnimationUtils.loadAnimation(context, rid);
		// The fixed 300 ms replaces whatever duration the resource declares.
		animation.setDuration(300);
		if (listener != null)
			animation.setAnimationListener(listener);
        view.startAnimation(animation);
	}
}
