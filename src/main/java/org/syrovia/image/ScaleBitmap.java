/*
 * Scales bitmaps either by a fixed ratio or toward a target width and height. resize(Bitmap)
 * rescales an image already decoded. resize(String) decodes a file with subsampling, shrinks it to
 * fit, retries with coarser sampling after out-of-memory errors and applies the EXIF rotation.
 * toString gives a suffix describing the setting.
 */
package org.syrovia.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.FileInputStream;
import java.io.InputStream;

import org.syrovia.batch.utils.RyUncaughtExceptionHandler;

public class ScaleBitmap {
    public enum ScaleType {BY_SIZE, BY_RATIO}

    ;

    public class Size {
        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int width;
        public int height;
    }

    double ratio;
    Size size;
    ScaleType scaleType;

    public ScaleBitmap(double ratio) {
        this.ratio = ratio;
        this.scaleType = ScaleType.BY_RATIO;
    }

    public ScaleBitmap(int width, int height) {
        this.size = new Size(width, height);
        this.scaleType = ScaleType.BY_SIZE;
    }

    /**
     * Height is three quarters of the width in integer math; for example, 640 gives 480.
     */
    public ScaleBitmap(int width) {
        this(width, width * 3 / 4);
    }


    public Bitmap resize(Bitmap input) {
        int inWidth = input.getWidth();
        int inHeight = input.getHeight();
        double ratio = getRatio(inWidth, inHeight);

        int w = (int) (input.getWidth() * ratio);
        int h = (int) (input.getHeight() * ratio);
        return Bitmap.createScaledBitmap(input, w, h, false);
    }

    /**
     * In size mode the larger of the two ratios wins, so the result covers the target and may
     * overflow one side. For example, 800x400 toward 400x300 gives ratios 0.5 and 0.75, so the
     * result is 600x300.
     */
    private double getRatio(int inWidth, int inHeight) {
        double ratio;
        if (scaleType == ScaleType.BY_SIZE) {
            double ratioW = (double) this.size.width / inWidth;
            double ratioH = (double) this.size.height / inHeight;
            if (ratioW > ratioH) {
                ratio = ratioW;
            } else {
                ratio = ratioH;
            }
        } else {
            ratio = this.ratio;
        }
        return ratio;
    }

    /**
     * Reads size, so it needs an instance built with a width; the ratio is not used here.
     */
    public Bitmap resize(String file) throws Exception {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;

        InputStream is = new FileInputStream(file);
        BitmapFactory.decodeStream(is, null, o);
        is.close();

        int w = this.size.width;
        int h = this.size.height;
        // A landscape target for a portrait image is swapped without a temporary, so 400x300
        // becomes 300x400.
        if (w>h && o.outWidth<o.outHeight) {
            h = w + h;
            w = h - w;
            h = h - w;
        }

        Bitmap bitmap = null;
        Bitmap croppedImg = null;
        int errorCounter = 0;
        boolean successfullResizing = false;


        // The starting sample size comes from the width alone; for example, 4000 px toward 300
        // gives 13. An image narrower than the target gives 0, which BitmapFactory treats as 1.
        o.inSampleSize = (int) Math.floor(o.outWidth / (float) w);
        while (!successfullResizing) {
            try {
                o.inJustDecodeBounds = false;
                o.inPurgeable = true;
                o.inMutable = true;
                is = new FileInputStream(file);
                // For an undecodable file decodeStream returns null, and the getWidth call below
                // then throws, which the general catch turns into a null result.
                bitmap = BitmapFactory.decodeStream(is, null, o);
                is.close();

                Matrix matrix = new Matrix();
                // Fit-inside factor, the smaller of the two ratios. Above 1 the image is kept
                // unscaled, so nothing is enlarged, and if scaling runs out of memory the unscaled
                // bitmap is used.
                float size = Math.min((float) w / bitmap.getWidth(), (float) h / bitmap.getHeight());

                if (size > 1)
                    croppedImg = bitmap;
                else
                    try {
                        matrix.postScale(size, size);
                        croppedImg = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
                    } catch (OutOfMemoryError e) {
                        croppedImg = bitmap;
                    }

                if (croppedImg != null) {
                    successfullResizing = true;
                }

            } catch (OutOfMemoryError e) {
                String Error = e.getMessage();
                errorCounter++;
                RyUncaughtExceptionHandler.appendLog("ERROR:  " + Error + ". Try to make smaller image. Retry " + errorCounter);
                if (croppedImg != null) croppedImg.recycle();
                croppedImg = null;
            } catch (Exception e) {
                RyUncaughtExceptionHandler.appendLog(e);
                break;
            } finally {
                Utils.closeSilently(is);
                // Frees the decoded bitmap unless it became the result; gc runs on every pass.
                if (bitmap != null && bitmap != croppedImg) bitmap.recycle();
                bitmap = null;
                System.gc();
            }
            // After a failure the loop decodes again with a sample size one larger. Other
            // exceptions end the loop and return null.
            o.inSampleSize++;
        }
        // The EXIF rotation is applied only after a successful decode.
        if (croppedImg != null) {
            ExifInterface exifInterface = new ExifInterface(file);
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            int degrees = Utils.exifOrientationToDegrees(orientation);
            if (degrees != 0) croppedImg = Utils.rotate(croppedImg, degrees);
        }
        return croppedImg;
    }

    @Override
    public String toString() {
        // Gives, for example, "_400x300" in size mode or "_0.5" in ratio mode.
        return this.scaleType == ScaleType.BY_SIZE ? "_" + size.width + "x" + size.height : "_" + ratio;
    }

    public int getWidth() {
        return size.width;
    }
}
