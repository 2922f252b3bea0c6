/*
 * Shows the folder names as a selectable list inside a bookmark screen and lets the user add a
 * name through a collapsible input panel. onCreate gets the BookmarkViewModel shared with the
 * parent fragment, and onCreateView sizes the root from it. onViewCreated wires the views and
 * loads the names off the main thread into items. Choosing an entry posts its name to the view
 * model and resets its page index; an added name only goes into the local list until it is tapped.
 * selectedIndex and items must change together, since the adapter draws its highlight from both.
 */
package mark.via.bookmark;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.EditText;

import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.fragment.BaseFragment;
import app.recycler.BaseItemAdapter;
import app.recycler.BaseViewHolder;
import app.recycler.ItemViews;
import app.resources.Dimens;
import app.resources.ResourceUtil;

import autodispose2.AutoDispose;
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;

import androidx.core.view.ViewCompat;
import androidx.core.view.animation.PathInterpolatorCompat;

import com.github.promeg.pinyinhelper.Pinyin;

import com.valmeno.support.widget.ImageTextView;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import timber.log.Timber;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mark.via.util.AppUtils;
import mark.via.gip.R;
import mark.via.viewmodel.AppHolder;

public class BookmarkFolderFragment extends BaseFragment {
    /**
     * The add panel, GONE when closed; its height is animated between 0 and 45 dp.
     */
    private View panel;
    /**
     * Turned to 45 degrees while the panel is open and back to 0 when it closes; it is also the
     * view passed for hiding the keyboard.
     */
    private View toggleButton;

    private EditText inputField;
    private RecyclerView tagList;

    private BookmarkViewModel viewModel;

    private BaseItemAdapter<String> tagAdapter;
    /**
     * The adapter holds this same list, so it is changed only in place, each change followed by
     * the matching notify call.
     */
    private List<String> items;

    /**
     * Position of the highlighted entry; -1 when no entry matches the folder name.
     */
    private int selectedIndex = -1;

    /**
     * Empty input is ignored. Text already in the list is only scrolled to, not added again.
     */
    private void addEntry() {
        // Runs before the empty check, so pressing add with no text still hides the keyboard,
        // though the panel stays open.
        AppUtils.hideKeyboard(toggleButton);

        String text = inputField.getText().toString();
        if (text.isEmpty()) return;

        // The match is exact and case-sensitive, so folder and Folder are two entries.
        int pos = items.indexOf(text);
        if (pos < 0) {
            // New text goes first in an empty list; otherwise it goes at index 1, after the first
            // entry.
            pos = items.isEmpty() ? 0 : 1;

            // Shifts the selection so it still points at the same entry. For example, if 3 is
            // selected and text is inserted at 1, the selection becomes 4.
            if (selectedIndex >= pos) {
                selectedIndex += 1;
            }

            items.add(pos, text);
            tagAdapter.notifyItemInserted(pos);
        }

        // Scrolls to the new entry, or to the existing one when the text was found.
        tagList.scrollToPosition(pos);
        inputField.setText("");

        // Also runs after a duplicate is found, so the panel always closes once a name is entered.
        collapsePanel();
    }

    private void collapsePanel() {
        Interpolator interpolator = null;
        ValueAnimator heightAnimator = null;

        // Goes back to an absolute 0, undoing the relative 45-degree turn from expandPanel.
        ViewCompat.animate(toggleButton)
                .rotation(0)
                .setDuration(80)
                .start();

        // Saved so the panel's height can be restored once it is hidden.
        int startHeight = panel.getHeight();

        // height
        heightAnimator = ValueAnimator.ofInt(startHeight, 0);
        // Both control points lie on the diagonal, so the curve is a straight line and the height
        // changes at a constant rate.
        interpolator = PathInterpolatorCompat.create(0.2f, 0.2f, 0.8f, 0.8f);
        heightAnimator.setInterpolator(interpolator);

        // The same params object is changed on every frame. setLayoutParams is called again so
        // each new height is laid out.
        ViewGroup.LayoutParams p = panel.getLayoutParams();

        heightAnimator.addUpdateListener(
                an -> updatePanelHeight(p, an)
        );

        // 140 ms, longer than the 80 ms icon turn.
        heightAnimator.setDuration(140);
        heightAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // GONE takes the panel out of layout, and togglePanel reads this state on its next
                // call.
                panel.setVisibility(View.GONE);
                // Restores the height after hiding. The collapse only changes how the panel looks
                // while it shrinks, not its stored size.
                p.height = startHeight;
                panel.setLayoutParams(p);

                // Also hides the keyboard when the collapse starts from selectItem or onBackClick,
                // which do not hide it themselves.
                AppUtils.hideKeyboard(toggleButton);
            }
        });
        heightAnimator.start();
    }

    private void updatePanelHeight(ViewGroup.LayoutParams lp, ValueAnimator an) {
        // The animator was built with ofInt, so the animated value is an Integer that unboxes to
        // int.
        int height = (int) an.getAnimatedValue();
        lp.height = height;

        panel.setLayoutParams(lp);
    }

    private void onBackClick(View view) {
        if (panel.getVisibility() == View.VISIBLE) {
            collapsePanel();
        }

        // The page index resets on every click, whether or not the panel was open.
        viewModel.setPageIndex(0);
    }

    private void onToggleClick(View view) {
        togglePanel();
    }

    private boolean onInputKey(View view, int keyCode, KeyEvent event) {
        // Enter arrives as both key-down and key-up; the first call adds the text and clears the
        // field, so the second finds it empty and stops early. Returning true keeps Enter out of
        // the EditText.
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            addEntry();
            return true;
        }
        // Other keys return false and reach the EditText as usual.
        return false;
    }

    private void onAddClick(View view) {
        addEntry();
    }

    private void onItemSelected(View view, int pos) {
        selectItem(pos);
    }

    /**
     * Same rules as in BookmarkEditFragment2: a copy, plus "", plus the current folder when
     * absent, sorted ignoring case.
     */
    private List buildSortedList(List<String> urls) {
        List<String> ul = new ArrayList<>(urls);
        // The empty name is always added, so the list has at least one entry, shown with the
        // R.string.ju text.
        ul.add("");

        String folder = viewModel.getFolderName();
        if (!folder.isEmpty() && !ul.contains(folder)) {
            ul.add(folder);
        }

        // Names are compared by the Pinyin form of the upper-cased text, so Chinese names sort by
        // their Pinyin and Latin ones ignore case; "" sorts first, so b, A and "" give "", A, b.
        Collections.sort(ul, (left, right) -> Pinyin.toPinyin(left.toUpperCase(), "").compareTo(Pinyin.toPinyin(right.toUpperCase(), "")));

        return ul;
    }

    private void applyItems(List list) {
        // Refilled in place; items is the same object passed to the adapter's constructor.
        items.clear();
        // list is the raw list from buildSortedList, and all its entries are strings.
        items.addAll(list);

        // Only ever switches to a single-column list. With 5 or more entries, the two-column grid
        // set in onViewCreated stays.
        if (items.size() < 5) {
            tagList.setLayoutManager(new LinearLayoutManager(requireContext()));
        }

        // Becomes -1 when the folder is missing. Because buildSortedList adds it, only an unlisted
        // folder gives -1, and the empty name matches the "" entry.
        selectedIndex = list.indexOf(viewModel.getFolderName());

        // Redraws every row, which also moves the highlight to the new selectedIndex.
        tagAdapter.notifyDataSetChanged();
    }

    private void setPanelHeight(ViewGroup.LayoutParams lp, ValueAnimator an) {
        // Same steps as updatePanelHeight; expandPanel's animator uses this one.
        int height = (int) an.getAnimatedValue();
        lp.height = height;

        panel.setLayoutParams(lp);
    }

    private void selectItem(int pos) {
        if (panel.getVisibility() == View.VISIBLE) {
            collapsePanel();
        }

        // Re-selecting the current entry posts nothing. It still collapses the panel and resets
        // the page index.
        if (pos != selectedIndex) {
            int lastIndex = selectedIndex;
            selectedIndex = pos;

            // Both rows rebind: the old one drops its highlight and the new one gains it.
            tagAdapter.notifyItemChanged(lastIndex);
            tagAdapter.notifyItemChanged(selectedIndex);

            // The name posted is the one at the tapped position.
            viewModel.postFolderName(items.get(pos));
        }

        viewModel.setPageIndex(0);
    }

    private void expandPanel() {
        Interpolator interpolator = null;
        ValueAnimator heightAnimator = null;

        ViewCompat.animate(toggleButton)
                .rotationBy(45)
                .setDuration(80)
                .start();

        // Made visible first so the growth from 0 can be seen; togglePanel uses this flag to tell
        // open from closed, so a second tap during the animation collapses the panel.
        panel.setVisibility(View.VISIBLE);

        // height
        heightAnimator = ValueAnimator.ofInt(0, Dimens.dpToPx(requireContext(), 45));
        interpolator = PathInterpolatorCompat.create(0.2f, 0.2f, 0.8f, 0.8f);
        heightAnimator.setInterpolator(interpolator);

        ViewGroup.LayoutParams p = panel.getLayoutParams();

        heightAnimator.addUpdateListener(
                an -> setPanelHeight(p, an)
        );

        heightAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Focus and keyboard wait for the animation's end, so they act on the fully opened
                // panel.
                panel.requestFocus();
                AppUtils.showKeyboard(panel);
            }
        });

        heightAnimator.setDuration(140);
        heightAnimator.start();
    }

    private void togglePanel() {
        // True when the panel is hidden, so this call expands it.
        boolean hidden = panel.getVisibility() == View.GONE;

        if (hidden) {
            expandPanel();
        }
        else {
            collapsePanel();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // back button
        View selectButton = view.findViewById(R.id.c0);
        selectButton.setOnClickListener(this::onBackClick);

        // add-folder toggle
        toggleButton = view.findViewById(R.id.ch);
        toggleButton.setOnClickListener(this::onToggleClick);

        // input
        inputField = view.findViewById(R.id.b3);
        inputField.setOnKeyListener(this::onInputKey);

        // panel
        panel = view.findViewById(R.id.eb);

        // add button
        View addButton = view.findViewById(R.id.fc);
        addButton.setOnClickListener(this::onAddClick);

        // tag list
        tagList = view.findViewById(android.R.id.list);

        // Starts as a two-column grid; applyItems may switch to one column for short lists.
        GridLayoutManager layoutManager = new GridLayoutManager(view.getContext(), 2);
        tagList.setLayoutManager(layoutManager);
        tagList.setItemAnimator(new DefaultItemAnimator());

        // Created before the adapter, so the adapter and the fragment share this one list object.
        items = new ArrayList<>();

        tagAdapter = new BaseItemAdapter<String>(-2, items) {
            @Override
            protected void onItemViewCreated(View itemView) {
                super.onItemViewCreated(itemView);

                ImageTextView itemView2 = itemView.findViewById(ItemViews.contentId);
                // Tint, icon and padding are set once when a row is created; bindItem then only
                // sets text and background.
                itemView2.setDrawableTint(ResourceUtil.resolveColor(BookmarkFolderFragment.this.requireContext(), R.attr.a2));

                TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(itemView2,
                        ContextCompat.getDrawable(BookmarkFolderFragment.this.requireContext(), R.drawable.bn),
                        null, null, null
                );

                int px = Dimens.dpToPx(BookmarkFolderFragment.this.requireContext(), 16);
                int py = Dimens.dpToPx(BookmarkFolderFragment.this.requireContext(), 12);
                itemView2.setPadding(px, py, px, py);
            }

            @Override
            protected void bindItem(BaseViewHolder vh, String item, int pos) {
                ImageTextView itemView = (ImageTextView) vh.findView(ItemViews.contentId);

                itemView.setHint(item);
                // The hint keeps the raw name, and the empty name shows the R.string.ju text
                // instead of a blank row.
                itemView.setText(item.isEmpty() ? BookmarkFolderFragment.this.getString(R.string.ju) : item);

                // The highlight depends on selectedIndex, which addEntry and applyItems keep in
                // step with the list.
                ViewCompat.setBackground(itemView, selectedIndex == pos ? new ColorDrawable(ContextCompat.getColor(BookmarkFolderFragment.this.requireContext(), R.color.q)) : ContextCompat.getDrawable(BookmarkFolderFragment.this.requireContext(), R.drawable.p));
            }
        };

        // Taps go through onItemSelected to selectItem with the adapter position.
        tagAdapter.setOnItemClickListener(this::onItemSelected);

        tagList.setAdapter(tagAdapter);

        // Names are read and sorted on an io thread, because map comes before observeOn; only
        // applyItems runs on the main thread. AutoDispose ties the subscription to this fragment's
        // lifecycle, so a late result is dropped once that ends, and errors are logged.
        Observable.fromCallable(
                () -> AppHolder.getDataStore().getFolderNames()
        ).map(
                this::buildSortedList
        ).subscribeOn(
                Schedulers.io()
        ).observeOn(
                AndroidSchedulers.mainThread()
        ).to(
                AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this))
        ).subscribe(
                this::applyItems, Timber::e
        );
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onCreateView reads viewModel's height, so this must have run with getParentFragment() non-null first.
        if (getParentFragment() != null) {
            viewModel = new ViewModelProvider(getParentFragment()).get(BookmarkViewModel.class);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; the layout params set below replace those from the layout
        // root.
        View root = inflater.inflate(R.layout.n, container, false);

        // set size
        ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                viewModel.getHeight()
        );

        // Needs viewModel from onCreate; its stored height fixes the root's height, and the root
        // fills the width.
        root.setLayoutParams(p);

        return root;
    }
}
