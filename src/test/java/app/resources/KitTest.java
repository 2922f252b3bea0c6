/*
 * Tests the app's UI kit under Robolectric, mostly by driving views directly. It feeds raw
 * MotionEvents to touch listeners, clicks views, and advances the main looper to fire posted or
 * delayed work. The kit covers dialog inputs, the undo bar, ViewBuilder units, swipe and drag
 * listeners, the checklist adapter, SwipeBackLayout and BaseItemAdapter. Each test builds its own
 * activity and views, so no state is shared between tests.
 */
package app.resources;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valmeno.support.dialog.DialogBuilder;
import com.valmeno.support.widget.SwipeBackLayout;

import mark.via.common.widget.DragTouchListener;
import mark.via.common.widget.SwipeTouchListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.checklist.CheckableItem;
import app.checklist.CheckableItemAdapter;
import app.popup.UndoBar;
import app.recycler.BaseItemAdapter;
import app.recycler.BaseViewHolder;

@RunWith(RobolectricTestRunner.class)
public class KitTest {

    @Test
    public void dialogInputsComeBackInTheOrderAdded() {
        // The first addInput argument is the key getInput looks up, not the position. getInput(0)
        // reaches the field added second, yet the result lists values in the order added, and
        // inputs and values are the same array.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DialogBuilder.Result[] seen = new DialogBuilder.Result[1];
        DialogBuilder dialog = DialogBuilder.with(activity)
                .addInput(1, "url", "hint", 1)
                .addInput(0, "name", "hint", 1)
                .setPositiveButton(android.R.string.ok, (v, r) -> seen[0] = r);
        dialog.getInput(0).setText("renamed");
        dialog.show();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the callbacks the button click posted, which is where the listener fills seen.
        shadowOf(Looper.getMainLooper()).idle();

        assertArrayEquals(new String[]{"url", "renamed"}, seen[0].inputs);
        assertSame(seen[0].inputs, seen[0].values);
    }

    @Test
    public void undoBarRunsItsActionOrItsDismissal() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        List<String> log = new ArrayList<>();

        // Showing a second bar dismisses the first, and dismissing runs its dismissal action
        // (delete a) rather than its undo.
        new UndoBar(activity, "Deleted a", "Undo", () -> log.add("undo a"), () -> log.add("delete a")).show();
        // A second bar replaces the first, which goes away without its action.
        new UndoBar(activity, "Deleted b", "Undo", () -> log.add("undo b"), () -> log.add("delete b")).show();
        assertEquals(List.of("delete a"), log);
        assertEquals(1, content.getChildCount());

        // Child 1 of the bar is the action text. Clicking it runs undo b, removes the bar, and
        // never runs delete b.
        ViewGroup bar = (ViewGroup) content.getChildAt(0);
        ((TextView) bar.getChildAt(1)).performClick();
        assertEquals(List.of("delete a", "undo b"), log);
        assertEquals(0, content.getChildCount());

        new UndoBar(activity, "Deleted c", "Undo", () -> log.add("undo c"), () -> log.add("delete c")).show();
        // With no click, five seconds of looper time let the bar time out, run its dismissal and
        // remove itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(List.of("delete a", "undo b", "delete c"), log);
        assertEquals(0, content.getChildCount());
    }

    @Test
    public void viewBuilderConvertsUnitsButKeepsLayoutConstants() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        float density = activity.getResources().getDisplayMetrics().density;
        // -1 is kept as MATCH_PARENT rather than scaled, while 48 and the top margin of 2 are
        // multiplied by density and rounded. At density 2, for example, the height becomes 96.
        TextView view = new ViewBuilder<>(new TextView(activity))
                .size(-1, 48, 1)
                .margin(0, 2, 0, 0, 1)
                .build();
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, lp.width);
        assertEquals(Math.round(48 * density), lp.height);
        assertEquals(Math.round(2 * density), lp.topMargin);
    }

    /**
     * Down time and event time are equal, and meta state is 0, which the listeners under test
     * accept.
     */
    private static MotionEvent touch(int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        return MotionEvent.obtain(t, t, action, x, y, 0);
    }

    /** A row swipe that the parent takes away (cancel) puts the row back. */
    @Test
    public void cancelledSwipeResetsTheRow() {
        // A 2 px move, then a 100 px move, drags the 300 px row sideways. ACTION_CANCEL must then
        // return its translation to 0.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View row = new View(activity);
        row.layout(0, 0, 300, 50);
        SwipeTouchListener swipe = new SwipeTouchListener().setView(row).setCallback(new SwipeTouchListener.SwipeCallback() {
            public boolean canSwipe() { return true; }
            public void animateSwipe(View v, int to) { }
            public void onSwipedTo(int to) { }
            public int getSwipeFlags() { return 3; }
            public void onTouchDown(int x, int y) { }
        });
        swipe.onTouch(row, touch(MotionEvent.ACTION_DOWN, 10, 20));
        swipe.onTouch(row, touch(MotionEvent.ACTION_MOVE, 12, 20));
        swipe.onTouch(row, touch(MotionEvent.ACTION_MOVE, 112, 20));
        assertTrue(row.getTranslationX() != 0f);
        swipe.onTouch(row, touch(MotionEvent.ACTION_CANCEL, 112, 20));
        assertEquals(0f, row.getTranslationX(), 0.01f);
    }

    /** A quick tap on a draggable view is a click; a quick sideways drag of 100 px is not. */
    @Test
    public void onlyAStillTouchIsAClick() {
        // A down and up at one point counts as a click once the 250 ms idle lets any delayed click
        // run. A 100 px drag in the same quick time must leave the count at 1.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View button = new View(activity);
        button.layout(0, 0, 50, 50);
        int[] clicks = new int[1];
        DragTouchListener drag = new DragTouchListener(button).setCallback(new DragTouchListener.DragCallback() {
            public int[] getSnapTarget(View view, int x, int y) { return new int[]{x, y}; }
            public void onDragEnd() { }
            public void onDirectionChanged(int direction) { }
            public void onSwiped(int direction) { }
            public void onClick() { clicks[0]++; }
        });
        drag.onTouch(button, touch(MotionEvent.ACTION_DOWN, 100, 100));
        drag.onTouch(button, touch(MotionEvent.ACTION_UP, 100, 100));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertEquals(1, clicks[0]);

        drag.onTouch(button, touch(MotionEvent.ACTION_DOWN, 100, 100));
        drag.onTouch(button, touch(MotionEvent.ACTION_MOVE, 200, 101));
        drag.onTouch(button, touch(MotionEvent.ACTION_UP, 200, 101));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertEquals(1, clicks[0]);
    }

    @Test
    public void checkListDropsAClickOnARowBeingRemoved() {
        // The list is not laid out again after setItems, so the old row view still exists for the
        // second click. The adapter must see that its item is gone and drop the click.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> clicked = new ArrayList<>();
        CheckableItemAdapter adapter = new CheckableItemAdapter(new ArrayList<>(List.of(new CheckableItem(1, "a"))));
        adapter.setOnItemClickListener((v, item, position) -> clicked.add(item.getTitle()));
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        list.measure(View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 900, 900);
        View row = list.getChildAt(0);
        row.performClick();
        adapter.setItems(new ArrayList<>());
        row.performClick();
        assertEquals(List.of("a"), clicked);
    }

    /**
     * Moves from x=10 to toX in ten equal steps 100 ms apart, with the up at 1100 ms. For toX=200
     * each step is 19 px. The final one-second idle lets the settle or close animation finish.
     */
    private static void swipe(SwipeBackLayout layout, float toX) {
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 100, 0));
        for (int i = 1; i <= 10; i++) {
            float x = 10 + (toX - 10) * i / 10;
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, x, 100, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, toX, 100, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void swipeBackClosesPastAThirdOfTheWidth() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SwipeBackLayout layout = new SwipeBackLayout(activity);
        View page = new View(activity);
        layout.setContentView(page);
        layout.measure(View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 900, 900);
        int[] closed = new int[1];
        layout.setOnSwipedOutListener(() -> closed[0]++);

        swipe(layout, 200);
        assertEquals(0, closed[0]);
        assertEquals(0f, page.getTranslationX(), 0.01f);

        swipe(layout, 500);
        assertEquals(1, closed[0]);

        layout.setEnableGesture(false);
        // The close swipe leaves the page moved aside, so it is reset before the disabled-gesture
        // check.
        page.setTranslationX(0);
        swipe(layout, 800);
        assertEquals(1, closed[0]);
    }

    /** A list adapter refreshed with the very list it holds keeps its rows. */
    @Test
    public void itemAdapterRefreshedWithItsOwnListKeepsRows() {
        // rows grows after the adapter is built and is then passed back as the same instance. The
        // adapter must end with all three rows rather than losing them while refreshing from its
        // own list.
        List<String> rows = new ArrayList<>(List.of("a", "b"));
        BaseItemAdapter<String> adapter = new BaseItemAdapter<String>(-1, rows) {
            @Override
            protected void bindItem(BaseViewHolder holder, String item, int position) {
            }
        };
        rows.add("c");
        adapter.setItems(rows);
        assertEquals(3, adapter.getItemCount());
        assertEquals("c", adapter.getItem(2));
    }
}
