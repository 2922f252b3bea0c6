/*
 * Shows browsing history as a paged list grouped under day headers, with a search box that filters
 * it and a popup for jumping to a day. Records arrive from the parent-scoped view model's observed
 * data into bindHistory, which rebuilds the parallel header lists that groupAt reads for the
 * section decoration and that deleteItem adjusts in place. Scroll position, first visible item and
 * query are saved to a cache on pause and read back when the view is created. The restored flag
 * keeps the text watcher from filtering until the first data bind has run, so restoring the query
 * does not trigger a second filter.
 */
package mark.via.bookmark2;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.bundle.BundleCache;
import app.recycler.BaseItemAdapter;
import app.recycler.BaseViewHolder;
import app.recycler.ItemViews;
import app.recycler.SectionHeaderDecoration;
import app.recycler.SectionInfo;
import app.recycler.SpringEdgeEffectFactory;
import app.recycler.paging.LoadMoreScrollListener;
import app.recycler.paging.WrapperAdapter;
import app.resources.ResourceUtil;
import app.resources.ToastUtils;
import app.resources.ViewDefaults;
import app.resources.Dimens;

import autodispose2.AutoDispose;
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;

import com.valmeno.support.dialog.ListPopup;

import timber.log.Timber;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.browser.util.UrlUtils;

import mark.via.util.AppUtils;
import mark.via.common.util.ShareUtils;
import mark.via.gip.R;
import mark.via.model.HistoryItem;
import mark.via.viewmodel.AppHolder;

import androidx.core.util.Pair;

public class SearchHistoryFragment extends Fragment {
    /**
     * Consumes back presses only while enabled, which depends on the observed page state. A press
     * with text in the search box clears it instead of leaving. With the box empty, the callback
     * disables itself before re-dispatching so the activity's back handling does not call it
     * again.
     */
    private final OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            if (searchEdit.getText().length() > 0) {
                searchEdit.setText("");
                searchEdit.clearFocus();
            } else {
                setEnabled(false);
                requireActivity().onBackPressed();
            }
        }
    };
    private RecyclerView historyList;
    private BaseItemAdapter<HistoryItem> historyAdapter;
    private WrapperAdapter wrapperAdapter;
    private LoadMoreScrollListener loadMoreListener;
    /**
     * Adapter position where each day section starts, in ascending order, kept index-aligned with
     * headerTitles.
     */
    private final List<Integer> headerPositions = new ArrayList<>();
    private final List<String> headerTitles = new ArrayList<>();
    private EditText searchEdit;
    private View hintView;
    private TextView titleView;
    /**
     * Becomes true after the first bindHistory of the current view, so the saved scroll is applied
     * once and search edits are ignored until then.
     */
    private boolean restored = false;
    private RecordViewModel viewModel;

    private void loadJumpCounts() {
        viewModel.loadDailyCounts()
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(getViewLifecycleOwner())))
                .subscribe(this::showJumpDialog, Timber::e);
    }

    /**
     * Scans the section starts; a section ends where the next begins, and the last one ends at the
     * adapter's item count. For starts [0, 3, 7], 10 items and position 5, this gives section 1
     * with size 4 and offset 2. A position before the first start gets index -1, an empty title
     * and the whole list as its size.
     */
    private SectionInfo groupAt(int position) {
        final var size = headerPositions.size();
        for (int i = 0; i < size; i++) {
            final var start = headerPositions.get(i);
            final var end = i == size - 1 ? historyAdapter.getItemCount() : headerPositions.get(i + 1);
            if (position >= start && position < end) {
                return new SectionInfo(i, headerTitles.get(i), end - start, position - start);
            }
        }
        return new SectionInfo(-1, "", historyAdapter.getItemCount(), position);
    }

    /**
     * Builds one popup row per count, labelled with the title at the same index, skipping zero
     * counts and counts equal to the last one kept. For counts 3, 3, 8, 0, 8 only indexes 0 and 2
     * get rows, because index 1 repeats 3, index 3 is zero and index 4 repeats 8.
     */
    private void showJumpDialog(List<Pair<Long, Integer>> counts) {
        final var items = new ArrayList<ListPopup.Item>();
        final var titles = new String[]{
                getString(R.string.h7), getString(R.string.mx), getString(R.string.my), getString(R.string.h8), getString(R.string.b9)
        };
        int last = 0;
        for (int i = 0, size = counts.size(); i < size; i++) {
            if (counts.get(i).second == 0 || counts.get(i).second == last) {
                continue;
            }
            last = counts.get(i).second;
            // The row keeps its index into counts, because rows are later reversed and filtered,
            // so the popup position no longer matches it.
            final var item = new ListPopup.Item(i, getString(R.string.dq, titles[i], last));
            items.add(item);
        }
        // Reverses the rows so the popup lists them in the opposite order from the counts.
        Collections.reverse(items);
        ListPopup.create(requireContext())
                .setTitle(R.string.dh)
                .setListItems(items, (AdapterView parent, View view, int position, long id) -> {
                    onJumpSelected(counts, items, parent, view, position, id);
                })
                .showAt(requireView().findViewById(R.id.eo));
    }

    private void onJumpSelected(List<Pair<Long, Integer>> counts,
                                List<ListPopup.Item> items,
                                AdapterView parent,
                                View view,
                                int position,
                                long id) {
        // Maps the popup position back through the row's stored index to the original count entry
        // and passes its first value to the view model.
        final var days = counts.get(items.get(position).getIndex()).first;
        viewModel.loadCountFor(days);
    }

    private void onItemClick(View v, int position) {
        viewModel.openRecordAt(position, 0);
    }

    /**
     * Maps popup actions to view model calls: action 0 opens with mode 2, action 1 with mode 1, 2
     * deletes, 3 copies the URL and 4 shares it. Position -1 is ignored.
     */
    private void onMenuItemSelected(int position, AdapterView parent, View view, int action, long id) {
        if (position == -1) {
            return;
        }
        switch (action) {
            case 0:
            case 1:
                viewModel.openRecordAt(position, action == 1 ? 1 : 2);
                break;
            case 2:
                deleteItem(position);
                break;
            case 3:
                ToastUtils.copy(requireContext(), viewModel.getUrlAt(position), R.string.ms);
                break;
            case 4:
                ShareUtils.shareText(requireContext(), viewModel.getUrlAt(position));
                break;
            default:
                break;
        }
    }

    private boolean onItemLongClick(View v, int position) {
        final var titles = new String[]{
                getString(R.string.a2), getString(R.string.a3), getString(R.string.l), getString(R.string.h), getString(R.string.ae)
        };
        ListPopup.create(v.getContext())
                .setItems(titles, (AdapterView parent, View view, int action, long id) -> {
                    onMenuItemSelected(position, parent, view, action, id);
                }).showAt(v);
        // Returning true consumes the long click so it is not also handled as a normal click.
        return true;
    }

    private void onJumpClick(View view) {
        loadJumpCounts();
    }

    /**
     * Assumes records are sorted newest first, with dates in seconds. tomorrow starts at the next
     * local midnight and is stepped back one day at a time until it is at or before the record's
     * date. So it ends at the start of that record's day, and diffDs counts how far back that day
     * is.
     */
    private void bindHistory(List<HistoryItem> records) {
        final var format = new SimpleDateFormat(getString(R.string.jv), Locale.getDefault());
        final var formatLong = new SimpleDateFormat(getString(R.string.d_), Locale.getDefault());
        final var calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        //reuse calendar, no need get today again
        final var year = calendar.getTime().getYear();

        calendar.add(Calendar.DATE, 1);
        long tomorrow = calendar.getTimeInMillis() / 1000;

        headerTitles.clear();
        headerPositions.clear();
        int diffDs = 1;
        for (int i = 0, size = records.size(); i < size; i++) {
            long span = records.get(i).getDate();
            // Any later record on the same day is at or after the day start reached by the
            // previous header, so it is skipped and only the first record of each day opens a
            // section.
            if (span >= tomorrow) {
                continue;
            }
            while (tomorrow > span) {
                tomorrow -= 86400; //skip a day
                diffDs--;
            }
            headerPositions.add(i);
            // diffDs 0 is today and -1 is yesterday. An older day in the current year uses the
            // short format, and any other day uses the long format. For a record two days back,
            // the loop runs three times, leaving diffDs at -2.
            if (diffDs == 0) {
                headerTitles.add(getString(R.string.mx));
            } else if (diffDs == -1) {
                headerTitles.add(getString(R.string.o7));
            } else if (new Date(tomorrow * 1000).getYear() == year) {
                headerTitles.add(format.format(new Date(tomorrow * 1000)));
            } else {
                headerTitles.add(formatLong.format(new Date(tomorrow * 1000)));
            }
        }

        historyAdapter.setItems(records);

        // Scrolls to the cached position only once, on the first bind after the view is created.
        // The later pages that the listener loads do not move the list.
        if (restored) {
            return;
        }
        restored = true;
        final var cache = BundleCache.getInstance().get("HISTORY_CACHE");
        if (cache == null || historyList == null || historyList.getLayoutManager() == null) {
            return;
        }
        final var position = cache.getInt("position", 0);
        final var offset = cache.getInt("offset", 0);
        final var layoutManager = (LinearLayoutManager) historyList.getLayoutManager();
        layoutManager.scrollToPositionWithOffset(position, offset);
    }

    /**
     * The empty-state title shows only when the list is empty. The hint shows only when the list
     * has items and the search box is empty.
     */
    private void updateEmptyView(Boolean empty) {
        if (searchEdit.getText().length() == 0) {
            hintView.setVisibility(empty ? View.GONE : View.VISIBLE);
        }
        titleView.setVisibility(empty ? View.VISIBLE : View.GONE);
    }

    private void onCurrentTabChanged(Integer state) {
        backCallback.setEnabled(state == 2);
    }

    /**
     * Footer state 0 is set before the request, and updateFooterState replaces it once the loading
     * flag changes.
     */
    private void onLoadMore() {
        wrapperAdapter.setFooterState(0);
        viewModel.loadNextPage();
    }

    /**
     * Footer and scroll listener share state 1 while loading and 2 otherwise.
     */
    private void updateFooterState(Boolean loading) {
        loadMoreListener.setState(loading ? 1 : 2);
        wrapperAdapter.setFooterState(loading ? 1 : 2);
    }

    /**
     * Without a cache, this loads the first page. With one, it restores the outer scroll and
     * query; a non-empty query is filtered directly. Otherwise, enough records are loaded to cover
     * the saved position: position 150 loads 170, while anything below 100 loads 120.
     */
    private void restoreScroll(View view) {
        Bundle cache = BundleCache.getInstance().get("HISTORY_CACHE");
        if (cache == null) {
            viewModel.loadNextPage();
            return;
        }
        final var scroll = view.findViewById(R.id.ax);
        scroll.setScrollY(cache.getInt("scrollY", 0));
        //load previous query text
        final var query = cache.getString("query", "");
        searchEdit.setText(query);
        if (!query.isEmpty()) {
            viewModel.filterRecords(query);
            return;
        }
        //load previous position
        final var index = cache.getInt("position") + 20;
        viewModel.loadPage(Math.max(120, index));
    }

    private void deleteItem(int position) {
        // The section is read before removal, while the header lists still match the adapter's
        // positions.
        final var section = groupAt(position);
        final var item = viewModel.removeHistoryAt(position);
        if (item == null) {
            return;
        }
        // Every section after the affected one starts one position earlier once the item is gone.
        final var size = section.getIndex() + 1;
        if (size < headerPositions.size()) {
            for (int i = size, s = headerPositions.size(); i < s; i++) {
                headerPositions.set(i, headerPositions.get(i) - 1);
            }
        }
        // A section whose only item is removed loses its header and title, keeping the two lists
        // aligned.
        if (section.isLast() && section.isFirst()) {
            headerPositions.remove(section.getIndex());
            headerTitles.remove(section.getIndex());
        }
        historyAdapter.removeItem(position);
        // The previous row is rebound with a payload when the removed item was last in its
        // section, so that row can redraw as the new section end.
        if (section.isLast()) {
            historyAdapter.notifyItemChanged(position - 1, Boolean.FALSE);
        }
        // The database delete runs after the list is updated, keyed by the removed item's id.
        viewModel.deleteHistoryAsync(item.getId());
    }

    private void saveState() {
        if (historyList == null || historyList.getLayoutManager() == null) {
            return;
        }
        //save last position
        final var layoutManager = (LinearLayoutManager) historyList.getLayoutManager();
        // The first attached child is the topmost visible row. Its adapter position and top offset
        // are saved so scrollToPositionWithOffset can put it back at the same pixel offset.
        final var firstView = layoutManager.getChildAt(0);
        if (firstView == null) {
            // With no rows on screen, the old cache is dropped rather than kept.
            BundleCache.getInstance().remove("HISTORY_CACHE");
            return;
        }
        final var parent = (ViewGroup) historyList.getParent();
        BundleCache.edit().setKey("HISTORY_CACHE")
                .expiresIn(180)
                .putInt("scrollY", parent.getScrollY())
                .putInt("position", layoutManager.getPosition(firstView))
                .putInt("offset", firstView.getTop())
                .putString("query", searchEdit.getText().toString())
                .commit();
    }

    @Override
    public void onPause() {
        // Saves state before super.onPause, while the list and search box still hold their current
        // values.
        saveState();
        AppUtils.hideKeyboard(searchEdit);
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                     ViewGroup container,
                     Bundle savedInstanceState) {
        return inflater.inflate(R.layout.a2, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A view made again for this instance restores its state like the first one.
        restored = false;
        //bind view properties
        historyList = view.findViewById(R.id.dd);
        titleView = view.findViewById(R.id.eu);
        titleView.setText(AppUtils.getEmptyText());
        searchEdit = view.findViewById(R.id.b5);
        hintView = view.findViewById(R.id.bh);

        //setup layout manager
        historyList.setLayoutManager(new LinearLayoutManager(view.getContext()));
        historyList.setItemAnimator(new DefaultItemAnimator());
        // Item views are set up once when created with the icon, tint and a one-line ellipsized
        // URL, so bindItem only sets the title, cut to 256 characters, and the display form of the
        // URL.
        historyAdapter = new BaseItemAdapter<>(-4, new ArrayList<>()) {
            @Override
            protected void onItemViewCreated(View itemView) {
                final var iconView = (ImageView) itemView.findViewById(ItemViews.iconId);
                iconView.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), R.drawable.bw));
                iconView.setColorFilter(ResourceUtil.getAttrColor(itemView.getContext(), R.attr.a2));
                final var urlView = (TextView) itemView.findViewById(ItemViews.subtitleId);
                urlView.setMaxLines(1);
                urlView.setEllipsize(TextUtils.TruncateAt.END);
            }

            @Override
            protected void bindItem(BaseViewHolder holder, HistoryItem item, int position) {
                holder.setText2(ItemViews.titleId, ViewDefaults.truncate(item.getTitle(), 256));
                holder.setText2(ItemViews.subtitleId, UrlUtils.toDisplay(item.getUrl()));
            }
        };
        // The wrapper adds the load-more footer around the history adapter. Positions given to
        // groupAt and the click handlers come from the inner adapter.
        wrapperAdapter = new WrapperAdapter(historyAdapter);
        historyList.setAdapter(wrapperAdapter);
        historyList.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        historyList.setEdgeEffectFactory(new SpringEdgeEffectFactory());
        //history decoration
        final var dec = new SectionHeaderDecoration(requireContext(), this::groupAt);
        dec.setTextColor(ResourceUtil.getAttrColor(requireContext(), R.attr.f));
        historyList.addItemDecoration(dec);
        //setup events
        historyAdapter.setOnItemClickListener(this::onItemClick);
        historyAdapter.setOnItemLongClickListener(this::onItemLongClick);
        final var dra = ContextCompat.getDrawable(requireContext(), R.drawable.a4);
        if (dra != null) {
            dra.setColorFilter(ResourceUtil.getAttrColor(requireContext(), R.attr.a2), PorterDuff.Mode.SRC_IN);
        }
        Dimens.setStartDrawable(searchEdit, dra);
        //setup text watcher
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Edits made before the first bind, including the restored query, are ignored here
                // because restoreScroll already filters for that query.
                if (!restored) {
                    return;
                }
                if (s.length() > 0) {
                    hintView.setVisibility(View.GONE);
                }
                // Each change re-filters, including an emptied box, which passes an empty query.
                viewModel.filterRecords(s.toString());
            }
        });
        view.findViewById(R.id.eo).setOnClickListener(this::onJumpClick);
        //setup view model
        viewModel.records.observe(getViewLifecycleOwner(), this::bindHistory);
        viewModel.recordsEmpty.observe(getViewLifecycleOwner(), this::updateEmptyView);
        //handle back operation when searching
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), backCallback);
        viewModel.page.observe(getViewLifecycleOwner(), this::onCurrentTabChanged);
        //setup load more
        loadMoreListener = new LoadMoreScrollListener();
        loadMoreListener.setOnLoadMoreListener(this::onLoadMore);
        historyList.addOnScrollListener(loadMoreListener);
        viewModel.loading.observe(getViewLifecycleOwner(), this::updateFooterState);
        // Runs last so the observers are registered before the first load or filter is requested.
        restoreScroll(view);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The view model is scoped to getParentFragment(), so it cannot be obtained when that is null.
        if (getParentFragment() == null) {
            throw new IllegalArgumentException("Container view model is null");
        }
        // The instance lives in the parent fragment's ViewModelStore, so it outlasts this
        // fragment's view and is reused when the view is created again.
        viewModel = new ViewModelProvider(getParentFragment(), AppHolder.getViewModelFactory()).get(RecordViewModel.class);
    }
}
