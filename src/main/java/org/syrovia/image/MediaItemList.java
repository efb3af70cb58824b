/*
 * A list of MediaItems built from media ids, path strings or parcelable URIs, dropping entries the
 * Utils factories cannot resolve. get returns null for an out-of-range index rather than throwing.
 * Helpers extract ids, paths and URIs in list order, filter by checked flag or file existence, and
 * pass deletion to FileDeletion.
 */
package org.syrovia.image;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Parcelable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.syrovia.batch.utils.FileDeletion;

public class MediaItemList extends ArrayList<MediaItem> {

	private static final long serialVersionUID = 1600365609639351368L;

	public MediaItemList() {}
	
	public MediaItemList(Context context, long[] ids) {
		if (ids != null && ids.length != 0) {
			// Each primitive id is boxed to Long by the loop.
			for (Long id : ids) {
				MediaItem mi = Utils.createMediaItemFromId(context, id, MediaItem.MEDIA_TYPE_IMAGE);
				if (mi != null)
					add(mi);
			}
		}
	}

	public MediaItemList(Context context, String[] filePaths) {
		if (filePaths != null && filePaths.length != 0) {
			for (String fname : filePaths) {
				// Each path string is parsed as a URI before lookup.
				MediaItem mi = Utils.createMediaItemFromUri(context, Uri.parse(fname), MediaItem.MEDIA_TYPE_IMAGE);
				if (mi != null)
					add(mi);
			}
		}
	}

	public MediaItemList(MediaItemList list) {
		super(list);
	}

	public MediaItemList(Context context, ArrayList<Parcelable> sUris) {
		if (sUris != null) {
			for (Parcelable p : sUris) {
				// Elements must be Uris; anything else throws ClassCastException.
				Uri uri = (Uri)p;
				MediaItem m = Utils.createMediaItemFromUri(context, uri, MediaItem.MEDIA_TYPE_IMAGE);
				if (m != null)
					add(m);
			}
		}
	}

	/**
	 * Out-of-range indices give null: with size 3, get(3) and get(-1) both return null.
	 */
	@Override
	public MediaItem get(int i) {
		if (i < 0 || i >= size())
			return null;
		return super.get(i);
	}

	public long[] getIds() {
		long[] rez = new long[size()];
		int i = 0;
		for (MediaItem item : this) {
			rez[i++] = item.mId;
		}
		return rez;
	}

	public String[] getFileNames() {
		String[] rez = new String[size()];
		int i = 0;
		for (MediaItem item : this) {
			rez[i++] = item.mFilePath;
		}
		return rez;
	}

	/**
	 * Rebuilds the list in order, keeping only items whose file path exists on disk.
	 */
	public void removeUnexisting()
	{
		MediaItemList newList = new MediaItemList();
		for (MediaItem item : this) {
			File f = new File(item.mFilePath);
			if (f.exists())
				newList.add(item);
		}
		this.clear();
		this.addAll(newList);
	}

	/**
	 * Matches by mId alone, so any item sharing an id with one in items is dropped; cost is size
	 * times items.size().
	 */
	public void removeItems(List<MediaItem> items)
	{
		MediaItemList newList = new MediaItemList();
		for (MediaItem i : this) {
			boolean skip = false;
			for (MediaItem itemToRemove : items) {
				if (itemToRemove.mId == i.mId)
					skip = true;
			}
			if (!skip)
				newList.add(i);
		}
		this.clear();
		this.addAll(newList);
	}

	public ArrayList<Uri> getUris() {
		ArrayList<Uri> items = new ArrayList<Uri>();
		for (MediaItem i : this) {
			// Each item's content URI string is parsed, in list order.
			items.add(Uri.parse(i.mContentUri));
		}
		return items;
	}

	public MediaItemList getChecked() {
		MediaItemList checked = new MediaItemList();
		for (MediaItem item : this) {
			if (item.checked)
				checked.add(item);
		}
		return checked;
	}

	public void Delete(Activity activity, int confirm, Handler reloader) {
		// Paths and URIs are passed in the same list order; confirm and reloader go through
		// unchanged.
		FileDeletion.deleteFiles(activity, getFileNames(), getUris(), confirm, reloader);
	}

	/**
	 * Drops every item whose checked flag is set.
	 */
	public void removeChecked() {
		removeAll( getChecked() );
	}
}
