/*
 * Helpers that keep images within memory limits. decodeSampled measures a file first, then decodes
 * it with the sample size from calculateInSampleSize. scaleBitmap makes a centre-cropped copy at
 * an exact size, and saveBitmap compresses a bitmap to a path.
 */
package mark.via.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Decoding images at the size they are shown at, scaling and saving them.
 */
public final class ImageScaler {
    private ImageScaler() {
    }

    /**
     * The largest power of two that keeps the decoded image at least reqWidth x reqHeight
     * (options hold the image's bounds). Example: 4000x3000 for 1000x700 gives 4.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int sample = 1;
        // A non-positive target width or height means decoding at full size.
        if (reqWidth <= 0 || reqHeight <= 0) {
            return sample;
        }
        // Halving first tests whether the next, doubled sample would still meet the target.
        // Example: 800x600 for 1000x700 gives a half width of 400, which is below 1000, so the
        // result is 1.
        int halfWidth = options.outWidth / 2;
        int halfHeight = options.outHeight / 2;
        while (halfWidth / sample >= reqWidth && halfHeight / sample >= reqHeight) {
            // Only powers of two are produced, since BitmapFactory rounds other sample sizes down
            // to a power of two anyway.
            sample *= 2;
        }
        return sample;
    }

    /**
     * The image file decoded no larger than needed for width x height (null if it cannot be read).
     */
    public static Bitmap decodeSampled(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions, so no pixels are allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // The width and height stay at 0 or -1 when the file is missing or is not an image.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        options.inSampleSize = calculateInSampleSize(options, width, height);
        // Must be reset, or the second decode would again return no bitmap.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * A new width x height bitmap that the source fills: scaled to cover it and cut to its centre.
     * The source is left as it is.
     */
    public static Bitmap scaleBitmap(Bitmap source, int width, int height) {
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Taking the larger ratio makes the source cover both sides, and the overflow is cut
        // evenly from each side. Example: 400x200 to 100x100 gives scale 0.5 and a 200x200 crop at
        // left 100, top 0.
        float scale = Math.max((float) width / source.getWidth(), (float) height / source.getHeight());
        int cropWidth = Math.round(width / scale);
        int cropHeight = Math.round(height / scale);
        int left = (source.getWidth() - cropWidth) / 2;
        int top = (source.getHeight() - cropHeight) / 2;
        Rect src = new Rect(left, top, left + cropWidth, top + cropHeight);
        // Bitmap filtering smooths the resampled pixels.
        new Canvas(result).drawBitmap(source, src, new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
        return result;
    }

    /**
     * Writes the bitmap to the file; false when it cannot be written.
     */
    public static boolean saveBitmap(Bitmap bitmap, String path, Bitmap.CompressFormat format, int quality) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            // The quality value has no effect when the format is PNG.
            return bitmap.compress(format, quality, out);
        } catch (IOException e) {
            return false;
        }
    }
}
