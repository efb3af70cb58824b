/*
 * Callbacks a BucketItem sends about fill, check, visibility and bitmap-memory events; only
 * onMaxBitmapLimitReached has a default, empty body.
 */
package org.syrovia.image.bucket;

public abstract class BucketItemListener {
    public abstract void onBucketItemFilled(BucketItem bucket);

    public abstract void onBucketItemCheckChanged(BucketItem bucketItem);

    public void onMaxBitmapLimitReached() {
    };

    public abstract void onBucketItemVisibleChanged(BucketItem bucketItem);
}
