/*
 * Draws a thin line across the top of a RecyclerView once its content is scrolled away from the
 * start.
 */
package app.recycler;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class TopLineDecoration extends RecyclerView.ItemDecoration {

    private final Paint paint = new Paint();

    public TopLineDecoration(int color) {
        this.paint.setAntiAlias(true);
        this.paint.setColor(color);
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);
        // An empty list draws nothing.
        if (parent.getChildCount() < 1) {
            return;
        }
        View child = parent.getChildAt(0);
        // draw the line only once the list is scrolled away from its top
        if (parent.getChildAdapterPosition(child) > 0 || child.getTop() < 0) {
            // Runs when the first shown row is not item 0 or sits partly above the top; the line
            // is 2 px tall across the full width, in the colour given at construction.
            c.drawRect(0.0f, 0.0f, parent.getWidth(), 2.0f, this.paint);
        }
    }
}
