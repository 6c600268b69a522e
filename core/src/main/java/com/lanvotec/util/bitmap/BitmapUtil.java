/*
 * Shrinks decoded images to fit a maximum box and turns bitmaps into JPEG bytes. The path and
 * byte-array overloads decode and then hand off to the Bitmap overload, so a missing or
 * undecodable source gives null all the way through.
 */
package com.lanvotec.util.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

/**
 * Scales images down to fit a box and encodes them as JPEG.
 */
public class BitmapUtil {

    public static Bitmap optimizeBitmap(String path, int maxWidth, int maxHeight) {
        if (path == null) {
            return null;
        }
        return optimizeBitmap(BitmapFactory.decodeFile(path), maxWidth, maxHeight);
    }

    public static Bitmap optimizeBitmap(byte[] data, int maxWidth, int maxHeight) {
        if (data == null) {
            return null;
        }
        return optimizeBitmap(BitmapFactory.decodeByteArray(data, 0, data.length),
                maxWidth, maxHeight);
    }

    /**
     * Returns the bitmap scaled down to fit maxWidth x maxHeight, keeping its aspect; a bitmap
     * that already fits is returned as it is.
     */
    public static Bitmap optimizeBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width <= maxWidth && height <= maxHeight) {
            return bitmap;
        }
        // The smaller ratio makes both sides fit: 2000x1000 into 500x500 gives min(0.25, 0.5) =
        // 0.25, so 500x250.
        float scale = Math.min((float) maxWidth / width, (float) maxHeight / height);
        // Clamped to 1 because a very thin side can round to 0: 10000x1 into 100x100 gives a
        // height of 0.01, which is kept as 1.
        int newWidth = Math.max(1, Math.round(width * scale));
        int newHeight = Math.max(1, Math.round(height * scale));
        // This code does not recycle the source bitmap, so callers own both the source and the
        // scaled copy.
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }

    /**
     * Returns the bitmap as JPEG bytes at quality 100, or an empty array for null.
     */
    public static byte[] bitmapToJpeg(Bitmap bitmap) {
        if (bitmap == null) {
            return new byte[0];
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }
}
