/*
 * Each method accepts a file uri, read directly, or a content uri, read through the content
 * resolver, and turns any exception into null. For an apk, content is copied to a temporary file
 * that is always deleted afterwards. For thumbnails, content uris on Android 10 and later use the
 * platform's own thumbnails; everything else decodes the image or grabs a video frame here.
 */
package mark.via.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.util.Size;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Previews of downloaded files: an apk's app icon, an image's or a video's thumbnail. Each gives
 * null when there is none.
 */
public final class IconUtil {
    private IconUtil() {
    }

    /**
     * The icon of the app inside an apk. A content uri is copied to the cache first, since the
     * package manager reads archives by path.
     */
    public static Drawable getApkIcon(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        File file = null;
        File copy = null;
        try {
            if ("file".equals(uri.getScheme())) {
                file = new File(uri.getPath());
            } else {
                // The temporary copy lives in the cache dir and is removed in finally, even on the
                // early return below.
                copy = File.createTempFile("apk", ".apk", context.getCacheDir());
                try (InputStream in = context.getContentResolver().openInputStream(uri);
                     OutputStream out = new FileOutputStream(copy)) {
                    if (in == null) {
                        return null;
                    }
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) > 0) {
                        out.write(buffer, 0, read);
                    }
                }
                file = copy;
            }
            PackageManager pm = context.getPackageManager();
            // Flags 0 asks only for the basic package info, which includes applicationInfo.
            PackageInfo info = pm.getPackageArchiveInfo(file.getPath(), 0);
            if (info == null || info.applicationInfo == null) {
                return null;
            }
            ApplicationInfo app = info.applicationInfo;
            // Both source paths are set so that loadIcon can find the apk's resources in the file.
            // The icon is loaded before finally deletes the copy.
            app.sourceDir = file.getPath();
            app.publicSourceDir = file.getPath();
            return app.loadIcon(pm);
        } catch (Exception e) {
            return null;
        } finally {
            if (copy != null) {
                copy.delete();
            }
        }
    }

    /**
     * A thumbnail of about width x height of an image (isImage) or a video.
     */
    public static Bitmap getThumbnail(Context context, Uri uri, int width, int height, boolean isImage) {
        if (uri == null) {
            return null;
        }
        try {
            // From Android 10 the resolver builds thumbnails for content uris itself; file uris
            // and older versions take the decoding path below.
            if (!"file".equals(uri.getScheme()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                return context.getContentResolver().loadThumbnail(uri, new Size(width, height), null);
            }
            if (isImage) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The first pass reads only the dimensions. That stream is then used up, so a new
                // one is opened for the real decode.
                options.inJustDecodeBounds = true;
                try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                    BitmapFactory.decodeStream(in, null, options);
                }
                int sample = 1;
                // The sample doubles while the halved image still covers the requested size. For
                // 1600x1200 and 200x200 it goes 2, then 4, then stops because 1200/8 is 150, so
                // the bitmap decodes at 400x300. If the bounds pass fails, outWidth is -1 and the
                // sample stays 1.
                while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
                    sample *= 2;
                }
                options = new BitmapFactory.Options();
                options.inSampleSize = sample;
                try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                    return BitmapFactory.decodeStream(in, null, options);
                }
            }
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(context, uri);
                // getFrameAtTime with no time lets the retriever choose the frame;
                // extractThumbnail then scales and centre-crops it to exactly width x height.
                Bitmap frame = retriever.getFrameAtTime();
                return frame == null ? null : ThumbnailUtils.extractThumbnail(frame, width, height);
            } finally {
                // Released in finally so the retriever's native resources are freed on every path,
                // including failures.
                retriever.release();
            }
        } catch (Exception e) {
            return null;
        }
    }
}
