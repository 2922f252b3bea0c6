/*
 * Edits a favourite held in the shared FavoriteViewModel and reports the outcome back through it.
 * onCreate finds the data store, the favourite settings, the icon directory and the parent's view
 * model. onViewCreated wires the buttons and observes iconLiveData, whose value setBookmark copies
 * into the inputs before starting an icon load. Icon building and saving run on io threads and
 * come back to the main thread through showIcon or applyPickedIcon. The changed flag records icon
 * edits for confirm, while save rewrites the bookmark's title and url in place, inserts it and
 * then posts it as the result.
 */
package mark.via.bookmark3;

import android.content.ActivityNotFoundException;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.util.Pair;
import androidx.lifecycle.ViewModelProvider;

import autodispose2.AutoDispose;
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;

import app.browser.util.UrlUtils;
import app.ui.fragment.BaseFragment;
import app.bundle.DebouncedClickListener;
import app.picker.Maybe;
import app.picker.PickImageContract;
import app.picker.DataChecker;
import app.resources.Dimens;
import app.resources.ToastUtils;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;

import timber.log.Timber;
import mark.via.util.FileUtils;
import mark.via.util.IconUtils;
import mark.via.data.DataStore;
import mark.via.model.HistoryItem;
import mark.via.gip.R;
import mark.via.home.model.FavoriteInfo;
import mark.via.viewmodel.AppHolder;

/**
 * Edits one home favourite's title, url and icon. The favourite arrives through the view
 * model's live data, and the result goes back through the view model.
 */
public class FavoriteEditFragment extends BaseFragment {

    /**
     * Assigned in onCreate from AppHolder. saveBookmark inserts through it on an io thread.
     */
    private DataStore bookmarkRepo;
    private FavoriteViewModel viewModel;
    private FavoriteInfo settings;

    private EditText urlInput;
    private EditText titleInput;
    private ImageView iconView;
    private ImageView clearButton;

    /**
     * Null until iconLiveData delivers a value. deleteLocalIcon, onSaveClick and pickImage all
     * return early while it is null.
     */
    private HistoryItem bookmark;
    private String iconDir;
    /**
     * Set to true only by an icon delete or a successful icon save, never by text edits, and
     * nothing here sets it back to false. confirmResult reads it to decide between posting the
     * bookmark and posting null.
     */
    private boolean changed;

    /**
     * Marks the bookmark changed and hides the clear button only when an icon file already exists
     * for the host.
     * That file is deleted, so the reload shows the placeholder.
     */
    private void deleteLocalIcon() {
        if (null == bookmark) return;
        // The host is taken from the stored url, not from the typed text. saveIconFromUri does the
        // reverse, so a url edited before a delete can point the two at different files.
        final String host = UrlUtils.getHost(bookmark.getUrl(), false);
        if (!IconUtils.existsIcon(iconDir, host)) return;
        IconUtils.deleteIcon(iconDir, host);
        changed = true;
        clearButton.setVisibility(View.GONE);
        // After the delete, the reload finds no file, so buildIcon returns a placeholder and
        // showIcon keeps the clear button hidden.
        loadIconAsync(host);
        // Raises DataChecker flag 1, which BrowserFragment.refreshHomepage checks to rewrite the
        // home page.
        DataChecker.getInstance().check(1);
    }

    private void confirmResult() {
        // A null result means nothing changed.
        viewModel.setResult(changed ? bookmark : null);
    }

    /**
     * Icons are 42 dp squares: at density 2 that is 84 px, and radius percent 50 gives 21 px.
     * Without a stored icon, a placeholder is used and the pair is flagged as a letter icon.
     */
    private Pair<Boolean, Drawable> buildIcon(String host) {
        boolean isLetter;
        final int dim = Dimens.dpToPx(requireContext(), 42f);
        // The float result is cut to an int. For example, a radius percent of 30 on an 84 px icon
        // gives 0.3 × 84 / 2 = 12.6, which becomes 12 px.
        final int radius = (int) (settings.getRadiusPercent() / 100.0f * dim / 2);
        Drawable drawable = IconUtils.loadIcon(iconDir, host, dim, dim, radius);
        if (null == drawable) {
            isLetter = true;
            drawable = IconUtils.placeholderIcon(requireContext(), radius * 2);
        } else {
            isLetter = false;
        }
        return new Pair<>(isLetter, drawable);
    }

    /**
     * The Pair's Boolean comes from autoboxing a literal, which yields the cached Boolean.FALSE,
     * so the reference comparison with Boolean.FALSE matches a stored icon.
     */
    private void showIcon(Pair<Boolean, Drawable> icon) {
        // The clear button shows only for a loaded stored icon, not the placeholder.
        clearButton.setVisibility(
                icon.first == Boolean.FALSE ? View.VISIBLE : View.GONE
        );
        iconView.setImageDrawable(icon.second);
    }

    /**
     * The picked image is copied to cache.png in the icon dir. It is then saved under the host of
     * the url typed now, not the bookmark's stored url. The result is empty when the copy fails,
     * the input is not a url, or the save fails.
     */
    private Maybe<String> saveIconFromUri(Uri uri) {
        // Runs inside map on an io thread, so the copy and the save stay off the main thread. The
        // copy is written to cache.png and then saved under the host's name.
        final String path = FileUtils.copyUriToFile(requireContext(), uri, new File(iconDir, "cache.png"));
        String host = null;
        if (null != path && !path.isEmpty()) {
            final String url = urlInput.getText().toString();
            // Input that is not a url gives "", which is then treated as failure.
            host = UrlUtils.isUrl(url) ? UrlUtils.getHost(url, false) : "";
            // A missing copy path skips this block, leaving host null. A blank host or a failed
            // save sets it back to null, so changed is only raised after a real save.
            if (null == host || host.isEmpty() || !IconUtils.saveIcon(iconDir, path, host)) {
                host = null;
            } else {
                changed = true;
            }
        }
        return Maybe.ofNullable(host);
    }

    private void applyPickedIcon(Maybe<String> maybe) {
        if (maybe.isPresent()) {
            // Flag 1 is raised only when the save worked, and the icon is then reloaded from the
            // newly saved file under that host.
            DataChecker.getInstance().check(1);
            loadIconAsync(maybe.get());
        }
    }

    private void handlePickedImage(Uri uri) {
        // Nothing happens for a null uri.
        if (null == uri) return;
        Single.just(uri)
                .map(this::saveIconFromUri)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(
                        this::applyPickedIcon,
                        Timber::e
                );
    }

    /**
     * Registered as a field initialiser, so it is in place before the fragment is created, as
     * registerForActivityResult requires.
     */
    private final ActivityResultLauncher<Void> pickImageLauncher =
            registerForActivityResult(new PickImageContract(), this::handlePickedImage);

    private void onConfirmClick(View v) {
        confirmResult();
    }

    private void onAutoIconClick(View v) {
        deleteLocalIcon();
    }

    private boolean onIconLongClick(View v) {
        deleteLocalIcon();
        return true;
    }

    /**
     * Picking is allowed only while the clear button is hidden.
     */
    private void onIconClick(View v) {
        // A visible clear button means a stored icon exists, so a tap on the icon picks an image
        // only when no stored icon is shown. The user clears the icon first, by the button or a
        // long press.
        if (clearButton.getVisibility() == View.GONE)
            pickImage();
    }

    /**
     * r is unboxed here. A zero row id therefore still counts as a success.
     */
    private void onSaved(Integer r) {
        // A negative insert result counts as failure and shows a toast. No result is set.
        if (r >= 0) {
            DataChecker.getInstance().check(1);
            viewModel.setResult(bookmark);
        } else {
            ToastUtils.show(this.requireContext(), R.string.mv);
        }
    }

    private Integer saveBookmark(HistoryItem item) {
        return bookmarkRepo.insertEntry(item);
    }

    private void onSaveClick() {
        // Without a bookmark, as when the host has not delivered one yet, nothing is saved.
        if (null == bookmark) return;
        // Text is read as typed and is not trimmed, so a title of only spaces passes the emptiness
        // check.
        String title = titleInput.getText().toString();
        if (TextUtils.isEmpty(title)) {
            Dimens.shake(titleInput);
            return;
        }

        String url = urlInput.getText().toString();
        // Emptiness is checked after the search fixup, not on the raw text.
        url = UrlUtils.fixUrlWithSearch(url, AppHolder.getConfig().getSearchUrl());
        if (TextUtils.isEmpty(url)) {
            Dimens.shake(urlInput);
            return;
        }

        // The bookmark is changed in place before the save runs.
        bookmark.setTitle(title);
        bookmark.setUrl(url);

        // The insert runs on an io thread. onSaved then raises flag 1 and posts the same bookmark
        // object as the result.
        Single.just(bookmark)
                .map(this::saveBookmark)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(this::onSaved, Timber::e);
    }

    private void loadIconAsync(String host) {
        // Each call starts its own load. A later load's showIcon overwrites what an earlier one
        // set.
        Single.just(host)
                .map(this::buildIcon)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(this::showIcon, Timber::e);
    }

    private void setBookmark(HistoryItem item) {
        bookmark = item;
        // A null value clears the bookmark but leaves the previous text and icon on screen.
        if (null == item) return;

        urlInput.setText(item.getUrl());
        titleInput.setText(item.getTitle());

        // With noIcon set, no icon is loaded.
        if (!settings.isNoIcon())
            loadIconAsync(UrlUtils.getHost(item.getUrl(), false));
    }

    private void pickImage() {
        // Without a bookmark, picking is not started.
        if (null == bookmark) return;
        try {
            // The contract takes Void, so null is the only input.
            pickImageLauncher.launch(null);
        } catch (ActivityNotFoundException e) {
            Timber.e(e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.y, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bookmarkRepo = AppHolder.getDataStore();
        settings = AppHolder.getConfig().getFavoriteInfo();
        iconDir = IconUtils.getIconDir(requireContext());
        // The view model is taken from the parent fragment, so this editor and its host share one
        // instance. FavoritesFragment requests it with itself as owner, and that is the fragment
        // that adds this editor as a child.
        if (null != this.getParentFragment()) {
            viewModel = new ViewModelProvider(this.getParentFragment()).get(FavoriteViewModel.class);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Save goes through DebouncedClickListener, while confirm, clear and the icon use plain
        // listeners.
        view.findViewById(R.id.es).setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                onSaveClick();
            }
        });
        view.findViewById(R.id.c0).setOnClickListener(this::onConfirmClick);
        clearButton = view.findViewById(R.id.c3);
        clearButton.setOnClickListener(this::onAutoIconClick);
        titleInput = view.findViewById(R.id.b6);
        urlInput = view.findViewById(R.id.b8);
        iconView = view.findViewById(R.id.ca);
        iconView.setOnLongClickListener(this::onIconLongClick);
        iconView.setOnClickListener(this::onIconClick);

        // noIcon hides both the icon and the clear button.
        if (settings.isNoIcon()) {
            iconView.setVisibility(View.GONE);
            clearButton.setVisibility(View.GONE);
        }

        // LiveData hands its latest value to a new observer, so a favourite the host set before
        // adding this editor arrives as soon as the view exists. The view lifecycle owner stops
        // delivery once the view is destroyed.
        viewModel.iconLiveData.observe(this.getViewLifecycleOwner(), this::setBookmark);
    }
}
