/*
 * Keeps two pre-scaled copies of a chosen background image in the app storage directory, one sized
 * for portrait and one for landscape, and builds the home page background drawable.
 * createBackgroundVariants decodes the source once at a reduced sample size, scales it to both
 * screen shapes and writes each as a JPEG under a fixed name. getBackgroundPath picks the name
 * matching the current screen shape, and clearBackgroundFiles deletes both. createBackground reads
 * colour, image path and dim settings from the shared AppConfig, and getDimAlpha and dim put a
 * translucent black layer over the result.
 */
package mark.via.background;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import mark.via.util.ImageScaler;
import app.resources.Dimens;
import app.resources.ResourceUtil;

import java.io.File;

import mark.via.backup2.AppConfig;
import mark.via.gip.R;
import mark.via.home.model.BackgroundInfo;
import mark.via.util.FileUtils;
import mark.via.viewmodel.AppHolder;

/**
 * 背景管理器。
 *
 * <p>负责生成/选择横竖屏背景，以及清理背景文件。
 */
public class BackgroundManager {

    /**
     * Deletes both orientation files if present; the result of each delete is not checked, so a
     * file that cannot be removed stays without any signal.
     */
    public static void clearBackgroundFiles(Context context) {
        String dir = FileUtils.getStorageDir(context);
        File landscape = new File(dir, "background-landscape.jpeg");
        if (landscape.exists()) {
            //noinspection ResultOfMethodCallIgnored
            landscape.delete();
        }
        File portrait = new File(dir, "background-portrait.jpeg");
        if (portrait.exists()) {
            //noinspection ResultOfMethodCallIgnored
            portrait.delete();
        }
    }

    public static String getBackgroundPath(Context context) {
        String dir = FileUtils.getStorageDir(context);
        // A square screen, where height equals width, counts as portrait. The returned path is
        // built whether or not that file exists yet.
        boolean landscape = Dimens.getScreenHeight(context) < Dimens.getScreenWidth(context);
        File f = landscape
                ? new File(dir, "background-landscape.jpeg")
                : new File(dir, "background-portrait.jpeg");
        return f.getAbsolutePath();
    }

    /**
     * Returns the portrait path then the landscape path, or an empty array when the path is null
     * or empty, names a missing file or a directory, cannot be decoded, or either save fails. A
     * portrait file already written stays on disk when the landscape save fails.
     */
    public static String[] createBackgroundVariants(Context context, String sourcePath) {
        String[] result = new String[0];
        if (sourcePath == null || sourcePath.isEmpty()) {
            return result;
        }
        File src = new File(sourcePath);
        if (!src.exists() || src.isDirectory()) {
            return result;
        }

        BitmapFactory.Options o = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating pixels, so the
        // sample size can be chosen before the real decode.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(sourcePath, o);

        int screenWidth = Dimens.getScreenWidth(context);
        int screenHeight = Dimens.getScreenHeight(context);
        // Long and short screen sides, independent of the current rotation: a 1080 x 2340 screen
        // gives srcShort 1080 and srcLong 2340 in either orientation.
        int srcLong = Math.max(screenHeight, screenWidth);
        int srcShort = Math.min(screenHeight, screenWidth);

        int sample1 = ImageScaler.calculateInSampleSize(o, srcShort, srcLong);
        int sample2 = ImageScaler.calculateInSampleSize(o, srcLong, srcShort);
        // One sample size is computed per target shape and the smaller is kept. A smaller
        // inSampleSize decodes at a higher resolution, so the single bitmap stays large enough for
        // both variants.
        o.inSampleSize = Math.min(sample1, sample2);
        // Must be reset, or the next decodeFile again returns no pixels.
        o.inJustDecodeBounds = false;

        Bitmap loaded = BitmapFactory.decodeFile(sourcePath, o);
        // Null here means the file is not an image BitmapFactory can decode.
        if (loaded == null) {
            return result;
        }

        String dir = FileUtils.getStorageDir(context);

        // Index 0 is portrait (short width, long height) and index 1 is landscape. The order must
        // match the names array below.
        int[][] targetSizes = new int[][]{
                {srcShort, srcLong},
                {srcLong, srcShort}
        };
        String[] names = new String[]{"-portrait.jpeg", "-landscape.jpeg"};

        String[] out = new String[2];
        boolean ok = true;
        for (int i = 0; i < 2; i++) {
            Bitmap scaled = ImageScaler.scaleBitmap(loaded, targetSizes[i][0], targetSizes[i][1]);
            String outPath = new File(dir, "background" + names[i]).getAbsolutePath();
            // Written as JPEG at quality 100 under the same two names that getBackgroundPath and
            // clearBackgroundFiles use, overwriting earlier files.
            boolean saved = ImageScaler.saveBitmap(scaled, outPath, Bitmap.CompressFormat.JPEG, 100);
            if (!saved) {
                ok = false;
                break;
            }
            out[i] = outPath;
            scaled.recycle();
        }
        // The decoded source is recycled only after the loop, because both iterations scale from
        // it.
        loaded.recycle();
        return ok ? out : new String[0];
    }

    /**
     * The home page's background as the home design preview draws it (HomeFragment): the image
     * file, else the chosen colour (-1: the theme's), under the same black dim layer.
     */
    public static Drawable createBackground(Context context) {
        AppConfig settings = AppHolder.getConfig();
        int color = settings.getBackgroundColor();
        String image = settings.getBackgroundImage();
        // A missing path or a directory skips decoding. createFromPath also returns null for an
        // unreadable image, and that case falls through to the colour below too.
        Drawable background = new File(image).isFile() ? Drawable.createFromPath(image) : null;
        if (background == null) {
            background = new ColorDrawable(color == -1 ? ResourceUtil.getAttrColor(context, R.attr.z) : color);
        }
        return dim(background, getDimAlpha(settings, settings.getBackgroundInfo()));
    }

    /**
     * The dim level in percent: 128 (kept to the full 100) for a light saved colour and 64
     * otherwise, or 0 when dimming is off; the design's dim amount wins when larger. 64 gives
     * 64 / 100 * 255 = 163.
     */
    public static int getDimAlpha(AppConfig settings, BackgroundInfo info) {
        int midDark = 128, midLight = midDark / 2;
        int alpha = Dimens.isLightColor(settings.getBackgroundColor()) ? midDark : midLight;
        // Dimming on with a dark colour gives min(64, 100) = 64. A design dim amount of 80 then
        // gives max(64, 80) = 80. With dimming off the result is the design amount alone.
        return Math.max(settings.isDimBackground() ? Math.min(alpha, 100) : 0, info.getDimAmount());
    }

    /** The background under a black layer of the dim level. */
    public static Drawable dim(Drawable background, int alpha) {
        // Converts the percent to a 0–255 alpha: 100 gives 255 (fully black) and 50 gives 127.5,
        // cut to 127. The background is layer 0, so the black layer is drawn over it.
        return new LayerDrawable(new Drawable[]{background, new ColorDrawable(Color.argb((int) (alpha / 100.f * 255f), 0, 0, 0))});
    }
}
