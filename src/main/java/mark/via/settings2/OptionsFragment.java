/*
 * Builds one settings list from two adapters joined by a ConcatAdapter: a checkable list holding
 * two toolbar options and a link to PluginActivity, followed by a single panel of five buttons and
 * a draggable area. A short click on a button, or a drag, opens a single-choice dialog over the
 * R.array.i entries. A long press shows an UndoBar labelled with the current action, and its
 * callback opens that same dialog. Both paths pass an index from 0 to 6 that picks which AppConfig
 * getter seeds the dialog and which setter stores the chosen position.
 */
package mark.via.settings2;

import android.content.Context;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.checklist.CheckableItem;
import app.checklist.CheckableItemAdapter;
import app.popup.UndoBar;
import app.resources.Navigator;
import app.resources.ResourceUtil;
import app.resources.ViewBuilder;
import app.ui.fragment.PlaceholderFragment;

import com.valmeno.support.dialog.DialogBuilder;
import com.valmeno.support.widget.DraggableLayout;
import com.valmeno.support.widget.TitleBar;

import java.util.ArrayList;
import java.util.List;

import mark.via.backup2.AppConfig;
import mark.via.error.PluginActivity;
import mark.via.gip.R;
import mark.via.util.TitleBarHelper;
import mark.via.viewmodel.AppHolder;

public class OptionsFragment extends PlaceholderFragment {
    /**
     * Fetched once when the fragment is constructed; every read and write in this screen goes
     * through this instance.
     */
    private final AppConfig config = AppHolder.getConfig();

    /**
     * For ids 1 and 2, toggleChecked flips the row and returns the new state, which is saved as
     * the matching toolbar flag before the row is redrawn. Id 3 only navigates and returns before
     * notifyItemChanged, and so does any unknown id, so those rows are not refreshed.
     */
    private void handleToggle(CheckableItemAdapter adapter, View view, CheckableItem item, int position) {
        switch (item.getId()) {
            case 1:
                config.setToolbarPrimaryOption(item.toggleChecked());
                break;
            case 2:
                config.setToolbarSecondaryOption(item.toggleChecked());
                break;
            case 3:
                Navigator.open(this, PluginActivity.class);
                return;
            default:
                return;
        }
        adapter.notifyItemChanged(position);
    }

    /**
     * Runnable target for the UndoBar callback; it leads to the same dialog that a short click
     * opens.
     */
    private void openChoiceDialog(int index) {
        showChoiceDialog(index);
    }

    /**
     * Stores the clicked row position of R.array.i as-is in the setter chosen by index; for
     * example, index 5 with position 2 calls setDragAction(2). An index outside 0 to 6 matches no
     * case and changes nothing.
     */
    private void applyChoice(int index, AdapterView parent, View view, int position, long id) {
        switch (index) {
            case 0:
                config.setFirstButtonAction(position);
                break;
            case 1:
                config.setSecondButtonAction(position);
                break;
            case 2:
                config.setThirdButtonAction(position);
                break;
            case 3:
                config.setFourthButtonAction(position);
                break;
            case 4:
                config.setFifthButtonAction(position);
                break;
            case 5:
                config.setDragAction(position);
                break;
            case 6:
                config.setReverseDragAction(position);
                break;
        }
    }

    /**
     * Looks up the stored action for this index and shows its R.array.i label in an UndoBar. An
     * index outside 0 to 6 leaves defaultValue at 0, so the first entry's label is shown.
     */
    private void showSelectDialog(final int index) {
        int defaultValue = 0;
        switch (index) {
            case 0:
                defaultValue = config.getFirstButtonAction();
                break;
            case 1:
                defaultValue = config.getSecondButtonAction();
                break;
            case 2:
                defaultValue = config.getThirdButtonAction();
                break;
            case 3:
                defaultValue = config.getFourthButtonAction();
                break;
            case 4:
                defaultValue = config.getFifthButtonAction();
                break;
            case 5:
                defaultValue = config.getDragAction();
                break;
            case 6:
                defaultValue = config.getReverseDragAction();
                break;
        }

        // requireActivity and requireContext throw IllegalStateException when the fragment is
        // detached, so this must run while the fragment is attached.
        UndoBar dialog = new UndoBar(
                requireActivity(),
                ResourceUtil.getStringArrayItem(requireContext(), R.array.i, defaultValue),
                R.string.y,
                () -> openChoiceDialog(index));
        dialog.show();
    }

    /**
     * Repeats showSelectDialog's getter lookup, here to preselect the current action. The listener
     * captures index, so the clicked position goes back to the same setter the value was read
     * from.
     */
    private void showChoiceDialog(int index) {
        int defaultValue = 0;
        switch (index) {
            case 0:
                defaultValue = config.getFirstButtonAction();
                break;
            case 1:
                defaultValue = config.getSecondButtonAction();
                break;
            case 2:
                defaultValue = config.getThirdButtonAction();
                break;
            case 3:
                defaultValue = config.getFourthButtonAction();
                break;
            case 4:
                defaultValue = config.getFifthButtonAction();
                break;
            case 5:
                defaultValue = config.getDragAction();
                break;
            case 6:
                defaultValue = config.getReverseDragAction();
                break;
        }

        DialogBuilder.with(requireContext())
                .setSingleChoiceItems(R.array.i, defaultValue, (parent, view, position, id) ->
                        applyChoice(index, parent, view, position, id))
                .show();
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Ids 1 to 3 are the keys handleToggle switches on; item 3 is built without a checked
        // state because it only navigates.
        List<CheckableItem> list = new ArrayList<>();
        list.add(new CheckableItem(1, getString(R.string.bk), config.isToolbarPrimaryOption()));
        list.add(new CheckableItem(2, getString(R.string.nx), config.isToolbarSecondaryOption()));
        list.add(new CheckableItem(3, getString(R.string.h5)));

        CheckableItemAdapter adapter = new CheckableItemAdapter(list);
        // The lambda captures this adapter so handleToggle can redraw the clicked row.
        adapter.setOnItemClickListener((v, item, position) -> handleToggle(adapter, v, item, position));

        // Short clicks and drags go to the choice dialog, long presses to the UndoBar.
        ActionsAdapter actionsAdapter = new ActionsAdapter(new ActionsAdapter.ActionListener() {
            @Override
            public void onSelectRequested(int index) {
                showSelectDialog(index);
            }

            @Override
            public void onChoiceRequested(int index) {
                showChoiceDialog(index);
            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        // With no item animator, notifyItemChanged redraws a toggled row in place without a change
        // animation.
        recyclerView.setItemAnimator(null);
        // The checkable rows come first, then the single action panel, all scrolling as one list.
        recyclerView.setAdapter(new ConcatAdapter(adapter, actionsAdapter));
    }

    @Override
    protected void onConfigureTitleBar(TitleBar bar) {
        super.onConfigureTitleBar(bar);
        TitleBarHelper.setTitle(bar, R.string.kv);
    }

    /**
     * Adapter with exactly one row: a title stacked above the inflated R.layout.d, whose five
     * button views and draggable layout report gestures to ActionListener as indexes 0 to 6.
     */
    private static class ActionsAdapter extends RecyclerView.Adapter<ActionsAdapter.ActionViewHolder> {
        private final ActionListener listener;

        public ActionsAdapter(ActionListener listener) {
            this.listener = listener;
        }

        @Override
        public ActionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context ctx = parent.getContext();
            // attachToRoot is false because the inflated view is added to the LinearLayout below,
            // not to parent.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.d, parent, false);

            TextView title = new ViewBuilder<>(new TextView(new ContextThemeWrapper(ctx, R.style.ae))).size(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).padding(16, 10, 16, 10, 1)
                    .apply(tv -> tv.setText(R.string.mz))
                    .build();

            LinearLayout ll = new ViewBuilder<>(new LinearLayout(ctx)).size(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    .apply(l -> l.setOrientation(LinearLayout.VERTICAL))
                    .build();

            // The title is added first, so it appears above the inflated panel in the vertical
            // layout.
            ll.addView(title);
            ll.addView(view);
            return new ActionViewHolder(ll);
        }

        @Override
        public void onBindViewHolder(ActionViewHolder holder, int position) {
            // itemRes[i] pairs with types[i], so R.id.ec sends 0, R.id.eh sends 3 and R.id.ef
            // sends 4. Both arrays must stay the same length, and each id must exist in
            // R.layout.d, or findViewById returns null and setOnClickListener throws.
            int[] itemRes = new int[]{R.id.ec, R.id.ed, R.id.ee, R.id.eh, R.id.ef};
            int[] types = new int[]{0, 1, 2, 3, 4};

            for (int i = 0; i < itemRes.length; i++) {
                View child = holder.itemView.findViewById(itemRes[i]);
                final int type = types[i];
                // Listeners are attached on each bind rather than at creation; for a single row,
                // rebinding simply replaces them.
                child.setOnClickListener(v -> onItemClick(type, v));
                child.setOnLongClickListener(v -> onItemLongClick(type, v));
            }

            DraggableLayout dragLayout = holder.itemView.findViewById(R.id.e_);
            dragLayout.setInterceptTouchEvent(true);
            // A forward drag maps to index 5 (drag) and a backward one to 6 (reverse drag); either
            // way the choice list opens.
            dragLayout.setOnDragListener(forward -> onDragged(forward));
        }

        @Override
        public int getItemCount() {
            // A single row, so onBindViewHolder only ever receives position 0 and does not use it.
            return 1;
        }

        /**
         * Listener is set only through the constructor; the null check covers a null argument.
         */
        private void onItemClick(int type, View view) {
            if (listener != null) {
                listener.onChoiceRequested(type);
            }
        }

        private boolean onItemLongClick(int type, View view) {
            if (listener != null) {
                listener.onSelectRequested(type);
            }
            // Returning true consumes the long press, so no click is delivered after it.
            return true;
        }

        private void onDragged(boolean forward) {
            if (listener != null) {
                listener.onChoiceRequested(forward ? 5 : 6);
            }
        }

        /**
         * The int passed is the 0 to 6 index that the fragment's switch statements map to
         * AppConfig getters and setters.
         */
        public interface ActionListener {
            void onSelectRequested(int type);

            void onChoiceRequested(int type);
        }

        /**
         * Plain holder; child views are looked up in onBindViewHolder.
         */
        public static class ActionViewHolder extends RecyclerView.ViewHolder {
            public ActionViewHolder(View itemView) {
                super(itemView);
            }
        }
    }
}
