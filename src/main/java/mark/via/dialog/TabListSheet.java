/*
 * Lists open tabs in a floating panel, with a close button under the list. An owner implementing
 * SheetListener hands over the tabs through setItems and receives close, select and delete
 * actions; setListener also registers the sheet with that owner as a TabListener, so tab inserts,
 * removals and changes update the adapter and animate the list height. The list is one row tall
 * per tab, capped by maxHeight less the close button and vertical padding. Rows run bottom-up when
 * the panel's gravity includes BOTTOM, and swiping a row toward start or end asks the owner to
 * delete it.
 */
package mark.via.dialog;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.tabs.TabController;
import app.tabs.TabListener;
import app.resources.ResourceUtil;
import app.resources.ToastUtils;
import app.resources.ViewBuilder;

import java.util.ArrayList;
import java.util.List;

import mark.via.gip.R;

import androidx.core.view.animation.PathInterpolatorCompat;

public class TabListSheet extends FloatFragment implements TabListener {

    /**
     * The list view and adapter stay null until createContentView and onViewCreated run; the tab
     * callbacks and setItems check for null, so calls made before the view exists only update
     * fields.
     */
    private RecyclerView recyclerView;
    private TabListAdapter adapter;
    private SheetListener listener;
    private ValueAnimator heightAnimator;

    /**
     * Default cap. In onAttach, a "max_height" argument replaces it.
     */
    private int maxHeight = 500;
    /**
     * Shared by reference with the adapter; setItems swaps in the caller's list and passes it to
     * the adapter too.
     */
    private List<TabController> items = new ArrayList<>();
    /**
     * -1 means no selection; setItems stores any out-of-range index as -1.
     */
    private int selectedIndex = -1;

    /**
     * Height in pixels: per-row size times item count, capped by maxHeight minus the close button
     * height and the top and bottom padding, and never below zero. For example, with maxHeight
     * 500, a 48 px button, 8 px padding and 56 px rows, 3 tabs give min(436, 168) = 168 and 10
     * tabs give min(436, 560) = 436; no tabs give 0.
     */
    private int computeHeight() {
        int space = ResourceUtil.getDimensionPixelSize(requireContext(), R.dimen.az);
        int height = ResourceUtil.getDimensionPixelSize(requireContext(), R.dimen.a);
        int margin = ResourceUtil.getDimensionPixelSize(requireContext(), R.dimen.ac) * 2;
        return Math.min(Math.max(0, maxHeight - height - margin), space * items.size());
    }

    /**
     * lp is the list's own params object; setLayoutParams is called after each change so the new
     * height triggers a layout pass.
     */
    private void applyHeight(ViewGroup.LayoutParams lp, ValueAnimator animation) {
        lp.height = (Integer) animation.getAnimatedValue();
        recyclerView.setLayoutParams(lp);
    }

    private void onClose(View v) {
        if (listener != null) {
            listener.onClose();
        }
    }

    private void styleCloseButton(ImageView v) {
        v.setContentDescription(requireContext().getString(R.string.a0));
        int color = ResourceUtil.getAttrColor(requireContext(), R.attr.a2);
        Drawable icon = ResourceUtil.getTintedDrawable(requireContext(), R.drawable.b2, color);
        v.setImageDrawable(icon);
        v.setOnClickListener(this::onClose);
    }

    private void onItemDelete(View v, int position) {
        if (listener != null) {
            listener.onDelete(position);
        }
    }

    /**
     * File URLs are not copied; returning true consumes the long press either way.
     */
    private boolean onItemLongClick(View v, int position) {
        String url = items.get(position).getUrl();
        if (!URLUtil.isFileUrl(url)) {
            ToastUtils.copy(requireContext(), url, R.string.ms);
        }
        return true;
    }

    private void onItemSelect(int position) {
        if (listener != null) {
            listener.onSelect(position);
        }
    }

    private void scrollToSelected() {
        recyclerView.scrollToPosition(selectedIndex);
    }

    private void refreshHeight() {
        animateHeight(true);
    }

    private void animateHeight(boolean animate) {
        if (recyclerView == null) {
            return;
        }

        ViewGroup.LayoutParams lp = recyclerView.getLayoutParams();
        int height = computeHeight();
        // Cancelling leaves lp.height at the last animated value, so the new animation starts
        // where the old one stopped instead of jumping.
        if (heightAnimator != null && heightAnimator.isRunning()) {
            heightAnimator.cancel();
            heightAnimator = null;
        }

        // A sheet that is not attached skips the animation and takes the final height at once.
        if (animate && isAdded()) {
            heightAnimator = ValueAnimator.ofInt(lp.height, lp.height, height);
            // Both control points lie on the diagonal, so progress is effectively linear.
            heightAnimator.setInterpolator(PathInterpolatorCompat.create(0.2F, 0.2F, 0.8F, 0.8F));
            heightAnimator.setDuration(350);
            heightAnimator.addUpdateListener(d -> applyHeight(lp, d));
            heightAnimator.start();
        } else {
            lp.height = height;
            recyclerView.setLayoutParams(lp);
        }
    }

    @Override
    public void onTabAdded(TabController tab, int position) {
        // Tab events before onViewCreated creates the adapter are ignored. The adapter is later built from
        // the current items.
        if (adapter == null) {
            return;
        }
        adapter.notifyItemInserted(position);
        refreshHeight();
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        recyclerView = (RecyclerView) new ViewBuilder<>(new RecyclerView(requireContext()))
                .width(-1).height(computeHeight()).id(R.id.dl).build();
        LinearLayoutManager layout = new LinearLayoutManager(requireContext());
        // Reverse layout puts the first tab at the bottom of the list, next to the close button,
        // when the panel is anchored to the bottom.
        boolean reverse = (gravity & Gravity.BOTTOM) == Gravity.BOTTOM;
        layout.setReverseLayout(reverse);
        recyclerView.setLayoutManager(layout);

        RecyclerView.ItemAnimator animator = new DefaultItemAnimator();
        animator.setMoveDuration(100L);
        animator.setAddDuration(100L);
        animator.setChangeDuration(100L);
        recyclerView.setItemAnimator(animator);

        // Drag flags 0 disable reordering; swipe flags 48 are ItemTouchHelper.START | END (16 |
        // 32).
        ItemTouchHelper itemTouch = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, 48) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int d) {
                // The row is not removed here; the list only changes when the owner later calls
                // onTabRemoved or setItems.
                int position = viewHolder.getBindingAdapterPosition();
                if (listener != null) {
                    listener.onDelete(position);
                }
            }
        });
        itemTouch.attachToRecyclerView(recyclerView);

        int size = ResourceUtil.getDimensionPixelSize(requireContext(), R.dimen.ab);
        ImageView closeButton = (ImageView) new ViewBuilder<>(new ImageView(requireContext())).width(-1)
                .height(ResourceUtil.getDimensionPixelSize(requireContext(), R.dimen.a)).paddingAll(size).background(ContextCompat.getDrawable(requireContext(), R.drawable.p))
                .id(R.id.a_).apply(this::styleCloseButton).build();

        int space = ResourceUtil.getDimensionPixelSize(requireContext(), R.dimen.ac);
        LinearLayout container2 = (LinearLayout) new ViewBuilder<>(new LinearLayout(requireContext()))
                .width(-1).height(-2).padding(0, space, 0, space).apply(v -> v.setOrientation(LinearLayout.VERTICAL)).build();
        container2.addView(recyclerView);
        container2.addView(closeButton);
        return container2;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        adapter = new TabListAdapter(items);
        // The base adapter's item click goes to the owner's onDelete, while selection comes only
        // through TabListAdapter's own listener.
        adapter.setOnItemClickListener((view, position) -> onItemDelete(view, position));
        adapter.setOnItemLongClickListener((view, position) -> onItemLongClick(view, position));
        adapter.setListener(this::onItemSelect);
        recyclerView.setAdapter(adapter);

        // Applies a selection stored by setItems before the view existed.
        if (selectedIndex >= 0 && selectedIndex < items.size()) {
            recyclerView.scrollToPosition(selectedIndex);
        }
    }

    @Override
    public void onTabRemoved(int position) {
        if (adapter == null) {
            return;
        }
        adapter.notifyItemRemoved(position);
        refreshHeight();
    }

    @Override
    public void onTabMoved(int origin, int target) {
    }

    /**
     * Moves the TabListener registration from the old owner to the new one, so through this method
     * at most one owner feeds tab events to this sheet.
     */
    public void setListener(SheetListener listener) {
        if (this.listener != null) {
            this.listener.removeTabListener(this);
        }
        if (listener != null) {
            listener.addTabListener(this);
        }
        this.listener = listener;
    }

    public void setItems(List<TabController> items, int selectedIndex) {
        this.items = items;
        // items must be non-null. For example, with 3 tabs an index of 5 or -2 is stored as -1.
        this.selectedIndex = selectedIndex < 0 || selectedIndex >= items.size() ? -1 : selectedIndex;

        // Before the view exists only the fields change; onViewCreated later builds the adapter
        // from these items and scrolls to the selection.
        if (adapter != null) {
            adapter.setData(items);
        }
        if (recyclerView != null) {
            recyclerView.post(this::scrollToSelected);
            refreshHeight();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Bundle params = getArguments();
        if (params != null && !params.isEmpty()) {
            // Only a non-empty argument bundle is read; a missing max_height key keeps the current
            // cap.
            maxHeight = params.getInt("max_height", maxHeight);
        }
    }

    @Override
    public void onTabChanged(TabController tab, int position) {
        if (adapter != null && position >= 0) {
            adapter.notifyItemChanged(position);
        }
    }

    @Override
    public void onDestroyView() {
        // Unregisters from the owner and drops it, so a recreated view gets no tab events or
        // actions until setListener is called again.
        if (listener != null) {
            listener.removeTabListener(this);
            listener = null;
        }
        super.onDestroyView();
    }

    public interface SheetListener {
        void addTabListener(TabListener listener);

        void onClose();

        void onSelect(int position);

        void onDelete(int position);

        void removeTabListener(TabListener listener);
    }

}
