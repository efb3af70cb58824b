/*
 * Wraps a bitmap with two rotations, an item rotation and a general one. Their sum drives the
 * drawing matrix and the reported width and height, while isOrientationChanged looks only at the
 * general rotation.
 */
package org.syrovia.image;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class RotateBitmap {
    public static final String TAG = "RotateBitmap";

    private Bitmap mBitmap;
    private int mRotation;
    private int mGeneralRotation;

    public RotateBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        mRotation = 0;
    }

    public void setRotation(int rotation) {
        mRotation = rotation;
    }

    public int getRotation() {
        return mRotation;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    /**
     * Rotates about (x, y) by moving that point to the origin, rotating and moving back; a zero
     * sum gives the identity.
     */
    public Matrix getRotateMatrix(int x,int y) {
        Matrix matrix = new Matrix();
        if (mGeneralRotation + mRotation != 0) {
            matrix.preTranslate(-x, -y);
            matrix.postRotate(mGeneralRotation + mRotation);
            matrix.postTranslate(x, y);
        }
        return matrix;
    }

    public Matrix getRotateMatrix() {
        Matrix matrix = new Matrix();
        if (mGeneralRotation + mRotation != 0) {
            int x=mBitmap.getWidth()/2;
            int y=mBitmap.getHeight()/2;
            matrix=getRotateMatrix(x,y);
        }
        return matrix;
    }

    public boolean isOrientationChanged() {
        // True for general rotations of 90 or 270 and false for 0 or 180; for example, 270/90 = 3,
        // which is odd.
        return (mGeneralRotation / 90 % 2) != 0;
    }

    /**
     * Source height over rotated height; for 100x50 at 90 degrees, 50/100 = 0.5.
     */
    public float getRorationHeightScale() {
        return (float)mBitmap.getHeight()/ getHeight();
    }

    public float getRorationWidthScale() {
        return (float)mBitmap.getWidth()/ getWidth();
    }

    /**
     * Height of the rotated bitmap's bounding box, |cos|*h + |sin|*w truncated to int, with the
     * summed angle in radians. A 100x50 bitmap gives 100 at 90 degrees and 106 at 45. A null
     * bitmap yields 0 only at zero rotation.
     */
    public int getHeight() {
        double rotationAngleDeg = (float)(mRotation+mGeneralRotation) * Math.PI / (float)180;
        if (rotationAngleDeg!=0) {
            return (int)(
            Math.abs(Math.cos(rotationAngleDeg)*mBitmap.getHeight()) + Math.abs(Math.sin(rotationAngleDeg)*mBitmap.getWidth())
            );
        }else {
            return mBitmap==null?0:mBitmap.getHeight();
        }
    }

    public int getWidth() {
        double rotationAngleDeg = (float)(mRotation+mGeneralRotation) * Math.PI / (float)180;
        if (rotationAngleDeg!=0) {
            return (int)(
                    Math.abs(Math.cos(rotationAngleDeg)*mBitmap.getWidth()) + Math.abs(Math.sin(rotationAngleDeg)*mBitmap.getHeight())
            );
        }else {
            return mBitmap==null?0:mBitmap.getWidth();
        }
    }

    public void setGeneralRotation(int generalRotation) {
        this.mGeneralRotation = generalRotation;
    }
}
