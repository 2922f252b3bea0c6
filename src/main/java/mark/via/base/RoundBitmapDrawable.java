/*
 * Drawable that paints a bitmap with rounded corners by filling a rounded rectangle with a
 * BitmapShader. It reports the bitmap's size as its intrinsic size.
 */
package mark.via.base;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public class RoundBitmapDrawable extends Drawable {
    private Bitmap bitmap;

    private Paint paint;

    private int width;
    private int height;

    private int radius;

    public RoundBitmapDrawable(Bitmap bitmap, int radius) {
        this.bitmap = bitmap;

        // CLAMP repeats edge pixels wherever the shape reaches past the bitmap.
        BitmapShader shader = new BitmapShader(this.bitmap,
                Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(shader);

        width = this.bitmap.getWidth();
        height = this.bitmap.getHeight();

        this.radius = radius;
    }

    @Override
    public void draw(Canvas canvas) {
        // Draws from the canvas origin at the bitmap's own size, using the same radius on both
        // axes. The drawable's bounds are not read.
        RectF rect = new RectF(0, 0, width, height);
        canvas.drawRoundRect(rect, radius, radius, paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    //设置透明度
    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);

    }

    //设置颜色过滤
    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because the area outside the rounded corners stays unpainted and
        // alpha can be lowered.
        return PixelFormat.TRANSLUCENT;
    }
}
