/*
 * Gallery entry for an image or video: id, caption, content URI, MIME type, file path, rotation,
 * bucket id and a cached preview. The id and URI constructors build an item through the Utils
 * factories and copy it with the copy constructor. The media type is worked out from the MIME type
 * on first request.
 */
package org.syrovia.image;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import org.syrovia.batch.utils.ScreenProps;

public final class MediaItem extends GalleryItem {

    public static final int MEDIA_TYPE_IMAGE = 0;
    public static final int MEDIA_TYPE_VIDEO = 1;

    public long mId;
    public String mCaption;
    public String mContentUri;
    public String mMimeType;
    private int mMediaType;
    public int maxSize;
    public Bitmap preview;
    public float mRotation;
    public String mFilePath;
    public long bucket_id;


    private static final String VIDEO = "video/";

    public MediaItem() {
		mMediaType = -1;
		maxSize = Integer.MAX_VALUE;
		mCaption = "";
		preview = null;
	}

    /**
     * Copies only fields declared in this class, and the preview bitmap reference is shared. A
     * null argument, such as a factory that found nothing, throws NullPointerException.
     */
    public MediaItem (MediaItem o) {
		mId = o.mId;
		mCaption = o.mCaption;
		mContentUri = o.mContentUri;
		mMimeType = o.mMimeType;
		mMediaType = o.mMediaType;
		preview = o.preview;
		maxSize = o.maxSize;
		mRotation = o.mRotation;
		mFilePath = o.mFilePath;
		bucket_id = o.bucket_id;
	}

    public MediaItem(long id, Context context) {
       this (id, context, MEDIA_TYPE_IMAGE);
    }

    public MediaItem(long id, Context context, int media) {
    	this(Utils.createMediaItemFromId(context, id, media));
	}

    /**
     * Built once at the screen's base image size with no listener, then reused on later calls.
     */
    public Bitmap getPreview(Activity activity) {
    	if (preview == null)
    	preview = PreviewImageCache.getCache().getPreview(activity, this, ScreenProps.getProps(activity).getBaseImageSize(), null);
		return preview;
	}

    public MediaItem(Uri uri, Context context) {
    	this(Utils.createMediaItemFromUri(context, uri, MEDIA_TYPE_IMAGE));
 	}

	@Override
	public String toString() {
		return mCaption;
	}

	/**
	 * The first call replaces the Integer.MAX_VALUE sentinel; later calls only grow it, so 800
	 * then 600 leaves 800.
	 */
	public void setSize(int size) {
		if (size > maxSize || maxSize == Integer.MAX_VALUE)
			maxSize = size;
	}

	@Override
	public long getId() {
		return mId;
	}

	/**
	 * -1 means not yet known; a MIME type starting with "video/" gives video, anything else,
	 * including null, gives image.
	 */
	public int getMediaType() {
		if (mMediaType == -1)
			mMediaType = (mMimeType != null && mMimeType.startsWith(VIDEO)) ? MEDIA_TYPE_VIDEO : MEDIA_TYPE_IMAGE;
		return mMediaType;
	}

}
