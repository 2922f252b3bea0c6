/*
 * Shows an input box for a URL or search term above or below a list of matching history and
 * bookmark entries, and returns the chosen text to the parent fragment manager as a fragment
 * result under "input". onCreate takes the data store and config from AppHolder. onViewCreated
 * then runs initViews before setupInputWatcher, because the watcher needs urlEdit and
 * suggestionAdapter. Typed text is debounced, looked up on an io thread by buildSuggestions, and
 * copied into the shared suggestions list on the main thread. Enter, the search button and a
 * suggestion tap all go through submitInput, which also pops this fragment.
 */
package mark.via.search2;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.fragment.BaseFragment;
import app.recycler.BaseItemAdapter;
import app.recycler.BaseViewHolder;
import app.resources.Dimens;
import app.resources.Lifecycles;
import app.resources.TextObservables;
import app.resources.ViewDefaults;

import com.valmeno.support.dialog.AppDialog;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.schedulers.Schedulers;

import timber.log.Timber;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import mark.via.util.AppUtils;
import mark.via.util.FileSizeUtil;
import mark.via.util.SearchEngines;
import mark.via.backup2.AppConfig;
import mark.via.settings.SettingsData;
import mark.via.model.HistoryItem;
import mark.via.data.page.PageUrls;
import mark.via.data.DataStore;
import mark.via.gip.R;
import mark.via.viewmodel.AppHolder;

/**
 * 搜索输入Fragment。
 * <p>
 * 这个Fragment分为2个部分，一个是输入框，一个是suggestion列表。
 * <p>
 * suggestion list来自数据库，根据输入的文本显示匹配的纪录列表。
 */
@SuppressWarnings("all")
public class SearchFragment extends BaseFragment {
    /**
     * Backing list shared with suggestionAdapter; only onSuggestionsReady replaces its contents,
     * on the main thread, followed by a full adapter refresh.
     */
    final private List<HistoryItem> suggestions = new ArrayList<>();
    // 为true时即使输入未改变也提交输入
    private boolean changed = false;
    /**
     * Read from the "top" argument in initViews; true puts the list below the bar, false pins the
     * bar to the bottom and reverses both the list layout and the result order.
     */
    private boolean listOnTop = true;
    /**
     * The text first placed in urlEdit; submitInput compares the current text against it to decide
     * whether anything was edited.
     */
    private String originalUrl;
    /**
     * Set in initViews, true when no background color argument (0) was given.
     */
    private boolean defaultTheme = false;
    private boolean dismissed = false;

    private void dismissFragment() {
        // popBackStackImmediate performs the pop synchronously instead of scheduling it for later.
        getParentFragmentManager().popBackStackImmediate();
    }

    /**
     * The 200 ms debounce and distinctUntilChanged turn a burst of keystrokes into one query, and
     * switchMap drops a query still running once newer text arrives, so an older result cannot
     * overwrite a newer one.
     */
    private void setupInputWatcher() {
        // Each text change of urlEdit becomes a suggestion query through suggestionsObservable.
        // The subscription is bound to the view lifecycle via Lifecycles.
        TextObservables
                .textChanges(urlEdit)
                .debounce(200, TimeUnit.MILLISECONDS)
                .distinctUntilChanged()
                .switchMap(this::suggestionsObservable)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(Lifecycles.bindTo(getViewLifecycleOwner()))
                .subscribe(this::onSuggestionsReady, Timber::e);
    }

    /**
     * Packs the arguments read back in initViews: url goes under "title" and is shown as is, while
     * originalUrl goes under "url" and is treated as a page address; a color of 0 keeps the
     * default look.
     */
    public static Bundle createArguments(String url, String originalUrl, boolean listOnTop, int color) {
        Bundle args = new Bundle();
        args.putString("title", url);
        args.putString("url", originalUrl);
        args.putBoolean("top", listOnTop);
        args.putInt("bg", color);
        return args;
    }

    /**
     * A non-empty title wins and sets changed, so submitting it unedited still sends a result.
     * Otherwise an empty or internal-page URL gives an empty box, and any other URL gives the
     * query FileSizeUtil.extractQuery pulls out against the configured search URL, or the decoded
     * URL when that query is empty.
     */
    private String resolveInitialText(String urlExtra, String titleExtra) {
        if (!TextUtils.isEmpty(titleExtra)) {
            changed = true;
            return titleExtra;
        }

        if (TextUtils.isEmpty(urlExtra) || PageUrls.isInternalPage(requireContext(), urlExtra)) {
            return "";
        }

        String query = FileSizeUtil.extractQuery(urlExtra, AppHolder.getConfig().getSearchUrl());
        return TextUtils.isEmpty(query) ? Uri.decode(urlExtra) : query;
    }

    /**
     * Trims first, so whitespace-only input returns an empty list without touching the store.
     * History matches come before bookmark matches, with a limit of 5 passed to each search; e.g.
     * 3 history and 5 bookmark hits give 8 rows.
     */
    private List<HistoryItem> buildSuggestions(String rawQuery) {
        List<HistoryItem> result = new ArrayList<>();
        String query = rawQuery.trim();
        if (query.isEmpty()) return result;

        List<HistoryItem> historyResults = dataStore.searchHistory(query, 5);
        List<HistoryItem> bookmarkResults = dataStore.searchBookmarks(query, 5);
        result.addAll(historyResults);
        result.addAll(bookmarkResults);

        // display results reversely
        if (!listOnTop) {
            // Together with setReverseLayout(true) in initViews, this double reversal keeps the
            // top-to-bottom reading order of the top layout: [h1, h2, b1] becomes positions [b1,
            // h2, h1], which is drawn h1, h2, b1 from the top, with the rows stacked against the
            // bar.
            Collections.reverse(result);
        }

        return result;
    }

    /**
     * Must run before setupInputWatcher. With no arguments an empty Bundle is read, so each getter
     * falls back to its default.
     */
    private void initViews(View view) {
        Bundle extra = getArguments() != null ? getArguments() : new Bundle();
        listOnTop = extra.getBoolean("top", listOnTop);

        LinearLayoutManager layoutManager = new LinearLayoutManager(view.getContext());
        RecyclerView lv = view.findViewById(android.R.id.list);
        lv.setLayoutManager(layoutManager);
        lv.setItemAnimator(new DefaultItemAnimator());
        bottomBar = view.findViewById(R.id.cr);

        // layout listview relative to top or bottom
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) lv.getLayoutParams();
        // The list is placed relative to the bar R.id.cr: below it in the top layout, and above it
        // otherwise, where the bar itself is aligned to the parent bottom.
        if (listOnTop) {
            params.addRule(RelativeLayout.BELOW, R.id.cr);
            lv.setLayoutParams(params);
            layoutManager.setReverseLayout(false);
        } else {
            params.addRule(RelativeLayout.ABOVE, R.id.cr);
            lv.setLayoutParams(params);

            layoutManager.setReverseLayout(true);
            RelativeLayout.LayoutParams btmBarParams = (RelativeLayout.LayoutParams) bottomBar.getLayoutParams();
            // -1 is RelativeLayout.TRUE, which turns the rule on.
            btmBarParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
            bottomBar.setLayoutParams(btmBarParams);
        }
        suggestionAdapter = new BaseItemAdapter<HistoryItem>(R.layout.ai, suggestions) {
            @Override
            protected void bindItem(BaseViewHolder holder, HistoryItem item, int position) {
                // Long titles and URLs are cut to 256 characters before binding.
                holder.setText2(R.id.fi, ViewDefaults.truncate(item.getTitle(), 256));
                holder.setText2(R.id.fj, ViewDefaults.truncate(item.getUrl(), 256));

                holder.setImageResource2(R.id.ck, item.getType());
            }
        };
        suggestionAdapter.setOnItemClickListener(this::onSuggestionClick);
        lv.setAdapter(suggestionAdapter);

        urlEdit = view.findViewById(R.id.b9);
        String titleExtra = extra.getString("title", "");
        String urlExtra = extra.getString("url", "");
        // originalUrl holds the resolved text, not the raw "url" argument, so submitInput compares
        // against exactly what the box first showed.
        originalUrl = resolveInitialText(urlExtra, titleExtra);
        urlEdit.setText(originalUrl);
        urlEdit.setOnKeyListener(this::onInputKey);

        view.findViewById(R.id.ce).setOnClickListener(v -> showEngineChooser(v));
        bottomBar.findViewById(R.id.c_).setOnClickListener(this::onSearchClick);
        view.findViewById(R.id.d_).setOnClickListener(this::onCloseClick);

        int backgroundColor = extra.getInt("bg", 0);
        // A color of 0 means no custom color. Any other value paints the bar and picks R.color.a3
        // text and R.color.x icons on a light color, or white for both on a dark one.
        defaultTheme = (backgroundColor == 0);
        if (backgroundColor != 0) {
            bottomBar.setBackgroundColor(backgroundColor);

            boolean isLight = Dimens.isLightColor(backgroundColor);
            int textColor = ContextCompat.getColor(requireContext(), isLight ? R.color.a3 : android.R.color.white);
            Dimens.tint(ContextCompat.getColor(requireContext(), isLight ? R.color.x : android.R.color.white),
                    (ImageView) bottomBar.findViewById(R.id.ce),
                    (ImageView) bottomBar.findViewById(R.id.c_));
            urlEdit.setTextColor(textColor);
            urlEdit.setHintTextColor(textColor);
        }

        // Posted rather than called directly, so the keyboard request runs once the view is
        // attached.
        urlEdit.post(this::showKeyboard);
    }

    private List querySuggestions(String rawQuery) {
        return buildSuggestions(rawQuery);
    }

    /**
     * Wraps the synchronous store query in an Observable on the io scheduler; switchMap subscribes
     * to one for each distinct text.
     */
    private ObservableSource<List> suggestionsObservable(final String query) {
        return Observable
                .fromCallable(() -> querySuggestions(query))
                .subscribeOn(Schedulers.io());
    }

    private void onSuggestionsReady(List items) {
        suggestions.clear();
        suggestions.addAll(items);
        // Full refresh, because the whole list is replaced.
        suggestionAdapter.notifyDataSetChanged();
    }

    private void onSuggestionClick(View view, int position) {
        // position indexes suggestions directly, since the adapter displays this same list.
        submitInput(suggestions.get(position).getUrl());
    }

    private boolean onInputKey(View view, int keyCode, KeyEvent event) {
        // Action 1 is KeyEvent.ACTION_UP, so Enter submits once, on release; the down event
        // returns false and is passed on.
        if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == 1) {
            submitInput(urlEdit.getText().toString());
            return true;
        }

        return false;
    }

    private void onSearchClick(View view) {
        submitInput(urlEdit.getText().toString());
    }

    private void onCloseClick(View view) {
        dismissFragment();
    }

    private void showKeyboard() {
        AppUtils.showKeyboard(urlEdit);
    }

    private void onEngineSelected(List engines, int selectedId, AdapterView<?> parent, View view, int which, long id) {
        SettingsData setting = (SettingsData) engines.get(which);
        // Choosing the engine already in use changes nothing and leaves changed as it was.
        if (setting.getId() == selectedId) return;

        config.setSearchEngineId(setting.getId());
        // Setting changed makes the next submit send a result even if the text is unchanged.
        changed = true;
    }

    private void submitInput(String rawInput) {
        // A result is sent only when the text differs from originalUrl or changed is set, but the
        // fragment closes either way. E.g. opening on "cats" and pressing Enter without edits
        // sends nothing.
        if (changed || !originalUrl.equals(rawInput)) {
            Bundle bundle = new Bundle();
            bundle.putString("input", rawInput);
            getParentFragmentManager().setFragmentResult("input", bundle);
        }
        dismissFragment();
    }

    // 更改执行Search动作的搜索引擎
    private void showEngineChooser(View v) {
        // The keyboard is hidden before the dialog opens at the anchor view.
        AppUtils.hideKeyboard(urlEdit);
        List<SettingsData> engines = SearchEngines.getSearchEngines(requireContext());
        int len = engines.size();
        String[] entries = new String[len];
        int selectedId = config.getSearchEngineId();
        // Stays -1 when the configured id matches no engine in the list.
        int selected = -1;
        for (int i = 0; i < len; i++) {
            entries[i] = engines.get(i).getTitle();
            if (engines.get(i).getId() == selectedId)
                selected = i;
        }

        AppDialog.with(requireContext())
                .title(R.string.k8)
                .singleChoiceItems(entries, selected,
                        (parent, view, which, id) -> onEngineSelected(engines, selectedId, parent, view, which, id))
                .showAt(v);
    }

    @Override
    public void onPause() {
        // Hides the keyboard on every pause, including when the fragment is popped.
        AppUtils.hideKeyboard(urlEdit);
        super.onPause();
    }

    private BaseItemAdapter<HistoryItem> suggestionAdapter;
    private EditText urlEdit;
    private DataStore dataStore;
    private AppConfig config;
    private LinearLayout bottomBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        return inflater.inflate(R.layout.e, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedState) {
        super.onViewCreated(view, savedState);

        initViews(view);
        setupInputWatcher();
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        // Taken here, before onViewCreated, so initViews and the input watcher can use them.
        dataStore = AppHolder.getDataStore();
        config = AppHolder.getConfig();
    }
}
