/*
 * Edits an existing bookmark or creates a new one from a title, a URL and a folder picked from a
 * wrapping list of chips. onViewCreated finds the views, then bindBookmark fills them from the
 * stored bookmark or from the arguments, and only after that does loadFolders read the folder
 * names off the main thread and build the chip adapter. The chosen folder's raw name is kept in
 * folderText's hint, while its text shows a display label. submit reads that hint and saves on an
 * io thread. onSaved then publishes a "bookmarkUIResult" fragment result on success and always
 * navigates back.
 */
package mark.via.bookmark;

import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import app.browser.util.UrlUtils;
import app.ui.fragment.TitleBarFragment;
import app.picker.DataChecker;
import app.resources.Dimens;
import app.resources.ResourceUtil;
import app.resources.ToastUtils;
import app.resources.ViewBuilder;

import autodispose2.AutoDispose;
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;

import androidx.core.view.ViewCompat;

import com.github.promeg.pinyinhelper.Pinyin;

import com.valmeno.support.dialog.DialogBuilder;
import com.valmeno.support.widget.FlowLayoutManager;
import com.valmeno.support.widget.ImageTextView;
import com.valmeno.support.widget.SpacingItemDecoration;
import com.valmeno.support.widget.TitleBar;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import timber.log.Timber;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mark.via.util.AppUtils;
import mark.via.util.TitleBarHelper;
import mark.via.data.DataStore;
import mark.via.model.HistoryItem;
import mark.via.gip.R;
import mark.via.viewmodel.AppHolder;

public class BookmarkEditFragment2 extends TitleBarFragment {
    private EditText titleInput;
    private EditText urlInput;
    private TextView folderText;
    private ImageView arrowView;
    private RecyclerView suggestionList;
    private CheckBox starCheckBox;
    private TextView folderToggleText;

    private TitleBar titleBar;
    /**
     * Uptime of the last submit that passed validation; submit drops any further save within 300
     * ms of it.
     */
    private long lastClickTime;
    private FolderAdapter suggestionAdapter;

    /**
     * Assigned in bindBookmark and later used by saveBookmark on an io thread.
     */
    private DataStore bookmarkRepository;

    /**
     * Reflects only whether an "id" argument was given. An id whose bookmark fails to load leaves
     * this false while bookmarkId falls back to -1, so the save inserts without showing the
     * new-bookmark toast.
     */
    private boolean isNewBookmark;

    /**
     * -1 makes saveBookmark insert; otherwise it updates this id. After an insert it holds the
     * returned id, so a later save updates instead.
     */
    private int bookmarkId;
    /**
     * Read from the arguments and passed back unchanged in the fragment result.
     */
    private int position = 0;

    /**
     * Builds the keys bindBookmark reads for an existing bookmark. The "title" and "url" keys it
     * also reads for new bookmarks are not set here.
     */
    public static Bundle createArguments(int bookmarkId, int position) {
        Bundle args = new Bundle();
        args.putInt("id", bookmarkId);
        args.putInt("position", position);

        return args;
    }

    /**
     * bookmarkId is sent as it stands after saving. For a new bookmark, that is the value
     * insertBookmark returned.
     */
    private void sendResult() {
        Bundle result = new Bundle();

        result.putInt("id", bookmarkId);
        result.putInt("position", position);

        getParentFragmentManager().setFragmentResult("bookmarkUIResult", result);
    }

    /**
     * The header chip opens the new-folder dialog and every other chip selects its folder. The
     * initial highlight comes from the folder name already held in the hint.
     */
    private void populateSuggestions(List<String> urls) {
        suggestionAdapter = new FolderAdapter(urls);
        suggestionAdapter.setClickListener(this::showFolderDialog);
        suggestionAdapter.setItemClickListener(this::onSuggestionSelected);
        suggestionAdapter.setSelectedText(folderText.getHint().toString());

        suggestionList.setAdapter(suggestionAdapter);
    }

    private void loadFolders() {
        // getFolderNames and the sort run on an io thread and the adapter is built on the main
        // thread. AutoDispose ends the subscription with the fragment's lifecycle, so no result
        // arrives after the view is gone.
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
                this::populateSuggestions, Timber::e
        );
    }

    private void bindBookmark() {
        bookmarkRepository = AppHolder.getDataStore();

        // Missing arguments and a missing key both give -1, which means a new bookmark.
        int bid = getArguments() == null ? -1 : getArguments().getInt("id", -1);
        position = getArguments() == null ? 0 : getArguments().getInt("position", 0);

        Timber.d("params, id: %d, position: %d", bid, position);

        isNewBookmark = bid == -1;

        HistoryItem item = null;

        if (bid != -1) {
            item = bookmarkRepository.getBookmarkById(bid);

            // A stored bookmark with an empty URL is treated like a missing one and falls through
            // to the new-bookmark path.
            if (item != null && !item.getUrl().isEmpty()) {
                bookmarkId = bid;

                titleInput.setText(item.getTitle());
                urlInput.setText(item.getUrl());

                // The hint keeps the raw folder name, where an empty string is the root. The text
                // shows the R.string.ju label in place of an empty name.
                folderText.setHint(item.getFolder());
                folderText.setText(item.getFolder().isEmpty() ? getString(R.string.ju) : item.getFolder());

                return;
            }
        }

        // New-bookmark path: reached with no id, or with an id that did not load a usable
        // bookmark.
        bookmarkId = -1;
        titleBar.setTitle(getString(R.string.a));

        String title = getArguments() == null ? "" : getArguments().getString("title", "");
        String url   = getArguments() == null ? "https://" : getArguments().getString("url", "https://");

        titleInput.setText(title);
        urlInput.setText(url);

        // An empty hint selects the root folder.
        folderText.setHint("");
        folderText.setText(getString(R.string.ju));

    }

    /**
     * Moves the highlight, stores the folder in the hint, shows its label and collapses the chip
     * list.
     */
    private void onSuggestionSelected(View view, int pos, String selected) {
        suggestionAdapter.setSelectedText(selected);

        folderText.setHint(selected);
        folderText.setText(selected.isEmpty() ? getString(R.string.ju) : selected);

        toggleSuggestions();
    }

    private void onFolderEntered(View view, DialogBuilder.Result r) {
        // Guard before reading inputs[0].
        if (ResourceUtil.isShorterThan(r.inputs, 1)) return;

        String name = r.inputs[0];

        // insertItem moves or places the name at list index 1, and then it is selected. An empty
        // name is not inserted by insertItem, but it is still stored as the hint.
        suggestionAdapter.insertItem(name);
        suggestionAdapter.setSelectedText(name);

        folderText.setHint(name);
        folderText.setText(name);
    }

    private void showFolderDialog(View view) {
        DialogBuilder.with(requireContext())
                .setTitle(R.string.z)
                .addInput("", R.string.g9, 1)
                .setPositiveButton(
                        android.R.string.ok, this::onFolderEntered
                )
                .setNegativeButton(
                        android.R.string.cancel, null
                )
                .show();
    }

    /**
     * Runs on the io thread inside loadFolders. It copies the names, adds "" for the root folder,
     * and adds the current hint when it is missing so the bookmark's own folder always has a chip.
     * It then sorts the copy.
     */
    private List buildSortedList(List<String> urls) {
        List<String> ul = new ArrayList<>(urls);

        ul.add("");

        String hint = folderText.getHint().toString();

        if (!hint.isEmpty() && !ul.contains(hint)) {
            ul.add(hint);
        }

        // Each name is uppercased and converted to pinyin with no separator, so Chinese and Latin
        // names sort together, case-insensitively. The conversion is repeated on every comparison.
        Collections.sort(ul, (left, right) -> Pinyin.toPinyin(left.toUpperCase(), "").compareTo(Pinyin.toPinyin(right.toUpperCase(), "")));

        return ul;
    }

    private void onFieldClick(View view) {
        toggleSuggestions();
    }

    private void onArrowClick(View view) {
        toggleSuggestions();
    }

    /**
     * Clicking the label beside the checkbox flips the checkbox.
     */
    private void onStarToggle(View view) {
        starCheckBox.setChecked(!starCheckBox.isChecked());
    }

    /**
     * Runs on an io thread. When the checkbox is set it first calls insertEntry with the URL and
     * title, then DataChecker.check(1). For example, if insertBookmark returns 42, bookmarkId
     * becomes 42 and the result is true; a return of -1 gives false.
     */
    private Boolean saveBookmark(boolean starred, String url, String title, String folder) {
        boolean bookmarked = true;

        if (starred) {
            bookmarkRepository.insertEntry(new HistoryItem(url, title));

            DataChecker.getInstance().check(1);
        }

        if (bookmarkId == -1) {
            bookmarkId = bookmarkRepository.insertBookmark(new HistoryItem(url, title, folder));
            bookmarked = bookmarkId != -1;
        }
        else {
            bookmarked = bookmarkRepository.updateBookmark(bookmarkId, url, title, folder);
        }

        return bookmarked;
    }

    private void onSaved(Boolean bookmarked) {
        // The fragment result is sent only when the save succeeded, and the toast only for a
        // bookmark opened without an id. Navigation back happens in every case, including failure.
        if (bookmarked) {
            if (isNewBookmark) ToastUtils.show(requireContext(), R.string.hg);

            sendResult();
        }

        requireActivity().onBackPressed();
    }

    private void onSaveClick(View view) {
        submit();
    }

    private void hideSuggestions() {
        suggestionList.setVisibility(View.GONE);
    }

    private void submit() {
        String name = titleInput.getText().toString();
        // The typed text passes through fixUrlWithSearch with the configured search URL, so the
        // stored URL may differ from what was typed. An empty result fails the check below.
        String bookmarkUrl = UrlUtils.fixUrlWithSearch(urlInput.getText().toString(), AppHolder.getConfig().getSearchUrl());

        // The folder comes from the hint (the raw name), not from the displayed label.
        String folder = folderText.getHint().toString();

        if (TextUtils.isEmpty(name)) {
            Dimens.shake(titleInput);
            return;
        }

        if (TextUtils.isEmpty(bookmarkUrl)) {
            Dimens.shake(urlInput);
            return;
        }

        // Validation comes first, so rejected taps don't reset the timer. With taps at 1000, 1200
        // and 1350 ms, the second is dropped and the third is accepted (350 ≥ 300).
        if (SystemClock.uptimeMillis() - lastClickTime < 300) return;

        lastClickTime = SystemClock.uptimeMillis();

        // Read on the main thread before the save moves to the io thread.
        boolean starred = starCheckBox.isChecked();

        Single.fromCallable(
                () -> saveBookmark(starred, bookmarkUrl, name, folder)
        ).subscribeOn(
                Schedulers.io()
        ).observeOn(
                AndroidSchedulers.mainThread()
        ).to(
                AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this))
        ).subscribe(
                this::onSaved, Timber::e
        );
    }

    private void toggleSuggestions() {
        // GONE decides the direction. The list stays VISIBLE through its fade-out, so a toggle
        // during those 40 ms hides it again instead of showing it.
        boolean hidden = suggestionList.getVisibility() == View.GONE;
        AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();

        if (hidden) {
            // Opening turns the arrow by a relative 180 degrees and closing sets it back to an
            // absolute 0.
            arrowView.animate().rotationBy(180).setDuration(140).setInterpolator(interpolator).start();

            suggestionList.setVisibility(View.VISIBLE);
            suggestionList.animate().alpha(1.0f).setDuration(40).setInterpolator(interpolator).start();
        }
        else {
            arrowView.animate().rotation(0).setDuration(140).setInterpolator(interpolator).start();

            // GONE is set only in the end action, after the fade-out finishes.
            ViewCompat.animate(suggestionList)
                    .alpha(0)
                    .setDuration(40)
                    .withEndAction(this::hideSuggestions)
                    .setInterpolator(interpolator)
                    .start();
        }
    }

    @Override
    public void onPause() {
        AppUtils.hideKeyboard(contentLayout);

        super.onPause();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        titleInput     = view.findViewById(R.id.b6);
        urlInput       = view.findViewById(R.id.b8);
        folderText     = view.findViewById(R.id.f0);
        arrowView      = view.findViewById(R.id.cl);
        suggestionList = view.findViewById(R.id.dc);

        suggestionList.setItemAnimator(new DefaultItemAnimator());
        suggestionList.setLayoutManager(new FlowLayoutManager());
        suggestionList.addItemDecoration(new SpacingItemDecoration(Dimens.dpToPx(requireContext(), 2)));

        folderText.setOnClickListener(this::onFieldClick);

        arrowView.setOnClickListener(this::onArrowClick);

        starCheckBox = view.findViewById(R.id.ap);
        folderToggleText = view.findViewById(R.id.ei);
        folderToggleText.setOnClickListener(this::onStarToggle);

        // Must run before loadFolders, because buildSortedList and populateSuggestions read the
        // hint that bindBookmark sets. It also calls titleBar.setTitle, so onConfigureTitleBar
        // must already have stored titleBar.
        bindBookmark();
        loadFolders();
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.x, parent, false);
    }

    @Override
    protected void onConfigureTitleBar(TitleBar titleBar) {
        super.onConfigureTitleBar(titleBar);

        TitleBarHelper.setTitle(titleBar, R.string.mj);

        // The save button is a text-only action with a freshly generated id. A new bookmark later
        // gets its title replaced with R.string.a in bindBookmark.
        TitleBar.Action saveItem = new TitleBar.Action(ViewCompat.generateViewId(), 0 , null, getString(R.string.e6));
        titleBar.addAction(saveItem, this::onSaveClick);

        this.titleBar = titleBar;
    }

    @Override
    public void onHiddenChanged(boolean switched) {
        super.onHiddenChanged(switched);

        // The keyboard is hidden when the fragment becomes hidden, and not when it is shown again.
        if (switched) {
            AppUtils.hideKeyboard(contentLayout);
        }
    }

    /**
     * Adapter position 0 is the new-folder chip (view type 0), and positions 1..n show
     * items[position - 1]. Selection is tracked by folder text, not by position.
     */
    private static class FolderAdapter extends RecyclerView.Adapter<FolderAdapter.TextHolder> {
        /**
         * One generated id is shared by every chip so that TextHolder can find the text view
         * inside the item.
         */
        private static final int viewId = ViewCompat.generateViewId();

        /**
         * The list passed in is kept and changed in place by insertItem.
         */
        private final List<String> items;

        private ViewClickListener clickListener;
        private ItemClickListener itemClickListener;

        private String selectedText = "";
        private int selectedIndex = 0;

        public FolderAdapter(List<String> items) {
            this.items = items;
        }

        public interface ViewClickListener {
            void onClick(View view);
        }

        public interface ItemClickListener {
            void onItemClick(View view, int pos, String text);
        }

        private void notifyItemClick(int pos, String text, View view) {
            if (itemClickListener != null) {
                itemClickListener.onItemClick(view, pos, text);
            }
        }

        private void notifyClick(View view) {
            if (clickListener != null) {
                clickListener.onClick(view);
            }
        }

        /**
         * An existing copy is removed first, so a name is never listed twice. For example, ["",
         * "A", "B"] with "B" becomes ["", "B", "A"]. Index 1 places the name right after the first
         * entry.
         */
        public void insertItem(String text) {
            if (text == null || text.isEmpty()) return;

            int pos = items.indexOf(text);
            if (pos >= 0) {
                items.remove(pos);
                notifyItemRemoved(pos);
            }

            items.add(1, text);
            notifyItemInserted(1);
        }

        @Override
        public void onBindViewHolder(TextHolder h, int position) {
            TextView textView = h.getTextView();

            if (getItemViewType(position) == 1) {
                String text = items.get(position - 1);

                textView.setHint(text);
                textView.setText(text.isEmpty() ? textView.getResources().getString(R.string.ju) : text);
                // This comparison is the only place the highlight is applied, so setSelectedText
                // must trigger a rebind to change it.
                textView.setSelected(selectedText.equals(text));

                // The listener receives the adapter position captured at bind time.
                h.itemView.setOnClickListener(view -> notifyItemClick(position, text, view));
            }
            else if (getItemViewType(position) == 0) {
                h.itemView.setOnClickListener(this::notifyClick);
            }
        }

        @Override
        public FolderAdapter.TextHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ImageTextView textView = (ImageTextView) new ViewBuilder<ImageTextView>(new ImageTextView(parent.getContext()))
                    .width(-2).height(-2)
                    .padding(12, 8, 12, 8, 1)
                    .id(viewId)
                    .background(ContextCompat.getDrawable(parent.getContext(), R.drawable.b))
                    .apply(view -> {
                        // set text view attributes
                        view.setTextColor(ResourceUtil.resolveColor(view.getContext(), R.attr.a4));
                        view.setGravity(Gravity.CENTER_VERTICAL);
                        view.setMaxLines(1);
                        view.setLines(1);
                        view.setEllipsize(TextUtils.TruncateAt.END);
                        view.setDrawableTint(ResourceUtil.resolveColor(view.getContext(), R.attr.a2));
                        view.setCompoundDrawablePadding(Dimens.dpToPx(view.getContext(), 32));
                        view.setDrawableSize(
                                Dimens.dpToPx(view.getContext(), 12),
                                Dimens.dpToPx(view.getContext(), 12)
                        );
                        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    })
                    .build();

            // The header chip is labelled with the same string as the new-folder dialog's title
            // and carries a start icon.
            if (viewType == 0) {
                textView.setText(R.string.z);

                TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(textView,
                        ContextCompat.getDrawable(textView.getContext(),
                        R.drawable.b2),
                        null, null, null);
            }

            return new TextHolder(textView);
        }

        public void setSelectedText(String text) {
            selectedText = text;

            int last = selectedIndex;
            // Becomes -1 when the text is not in the list. notifyDataSetChanged() is skipped only when neither the
            // old nor the new text is listed. Because the index starts at 0, the first call always
            // reaches notifyDataSetChanged().
            int current = selectedIndex = items.indexOf(text);

            if (last >= 0 || current >= 0) {
                notifyDataSetChanged();
            }
        }

        public void setClickListener(ViewClickListener listener) {
            clickListener = listener;
        }

        public void setItemClickListener(ItemClickListener listener) {
            itemClickListener = listener;
        }

        @Override
        public int getItemCount() {
            // One more than the item count, to make room for the header chip at position 0.
            return items.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            return position == 0 ? 0 : 1;
        }

        private static class TextHolder extends RecyclerView.ViewHolder {
            private final TextView textView;

            public TextHolder(View itemView) {
                super(itemView);

                // The item view is the text view itself, found by the shared id.
                textView = itemView.findViewById(FolderAdapter.viewId);
            }

            public TextView getTextView() {
                return textView;
            }
        }
    }
}
