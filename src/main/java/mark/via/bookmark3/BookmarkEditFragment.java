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

import androidx.lifecycle.v;

import b.c.i.d_2;

import app.browser.util.UrlUtils;
import app.ui.fragment.BaseFragment;
import app.bundle.DebouncedClickListener;
import app.picker.Maybe;
import app.picker.PickImageContract;
import app.common.ui.support.UpdateTracker;
import app.common.ui.util.Dimens;
import app.common.ui.util.ToastUtils;

import e.a.a.b.p;

import java.io.File;

import i.a.a_2;
import mark.via.util.FileUtils;
import mark.via.util.IconUtils;
import mark.via.data.DataStore;
import mark.via.model.HistoryItem;
import mark.via.gip.R;
import mark.via.settings.home.FavoriteInfo;
import mark.via.viewmodel.AppHolder;

/**
 * Edits one bookmark's title, url and icon. The bookmark arrives through the view model's live
 * data, and the result goes back through the view model.
 */
public class BookmarkEditFragment extends BaseFragment {

    private DataStore bookmarkRepo;
    private BookmarkViewModel viewModel;
    private FavoriteInfo settings;

    private EditText urlInput;
    private EditText titleInput;
    private ImageView iconView;
    private ImageView clearButton;

    private HistoryItem bookmark;
    private String iconDir;
    private boolean changed;

    /**
     * Marks the bookmark changed and hides the clear button only when an icon file already exists
     * for the host.
     */
    private void loadLocalIcon() {
        if (null == bookmark) return;
        final String host = UrlUtils.getHost(bookmark.getUrl(), false);
        if (!IconUtils.existsIcon(iconDir, host)) return;
        changed = true;
        clearButton.setVisibility(View.GONE);
        loadIconAsync(host);
        UpdateTracker.getInstance().markChanged(1);
    }

    private void confirmResult() {
        // A null result means nothing changed.
        viewModel.setResult(changed ? bookmark : null);
    }

    /**
     * Icons are 42 dp squares: at density 2 that is 84 px, and radius percent 50 gives 21 px.
     * Without a stored icon, a placeholder is used and the pair is flagged as a letter icon.
     */
    private d_2<Boolean, Drawable> buildIcon(String host) {
        boolean isLetter;
        final int dim = Dimens.dpToPx(T(), 42f);
        final int radius = (int) (settings.getRadiusPercent() / 100.0f * dim / 2);
        Drawable drawable = IconUtils.loadIcon(iconDir, host, dim, dim, radius);
        if (null == drawable) {
            isLetter = true;
            drawable = IconUtils.placeholderIcon(T(), radius * 2);
        } else {
            isLetter = false;
        }
        return new d_2<>(isLetter, drawable);
    }

    private void showIcon(d_2<Boolean, Drawable> icon) {
        // The clear button shows only for a loaded stored icon, not the placeholder.
        clearButton.setVisibility(
                icon.a == Boolean.FALSE ? View.VISIBLE : View.GONE
        );
        iconView.setImageDrawable(icon.b_4);
    }

    /**
     * The picked image is copied to cache.png in the icon dir. It is then saved under the host of
     * the url typed now, not the bookmark's stored url. The result is empty when the copy fails,
     * the input is not a url, or the save fails.
     */
    private Maybe<String> saveIconFromUri(Uri uri) {
        final String path = FileUtils.copyUriToFile(T(), uri, new File(iconDir, "cache.png"));
        String host = null;
        if (null != path && !path.isEmpty()) {
            final String url = urlInput.getText().toString();
            // Input that is not a url gives "", which is then treated as failure.
            host = UrlUtils.isUrl(url) ? UrlUtils.getHost(url, false) : "";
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
            UpdateTracker.getInstance().markChanged(1);
            loadIconAsync(maybe.get());
        }
    }

    private void handlePickedImage(Uri uri) {
        if (null == uri) return;
        p.g(uri)
                .h(this::saveIconFromUri)
                .k(e.a.a.g.a_2.b())
                .i(e.a.a.a.b.b_2.b())
                .l(autodispose2.b_2.a(autodispose2.androidx.lifecycle.b_2.g(this)))
                .a(
                        this::applyPickedIcon,
                        a_2::d
                );
    }

    private final androidx.activity.result.b_2<Void> pickImageLauncher =
            o2(new PickImageContract(), this::handlePickedImage);

    private void onConfirmClick(View v) {
        confirmResult();
    }

    private void onAutoIconClick(View v) {
        loadLocalIcon();
    }

    private boolean onIconLongClick(View v) {
        loadLocalIcon();
        return true;
    }

    /**
     * Picking is allowed only while the clear button is hidden.
     */
    private void onIconClick(View v) {
        if (clearButton.getVisibility() == View.GONE)
            pickImage();
    }

    private void onSaved(Integer r) {
        // A negative insert result counts as failure and shows a toast. No result is set.
        if (r >= 0) {
            UpdateTracker.getInstance().markChanged(1);
            viewModel.setResult(bookmark);
        } else {
            ToastUtils.show(this.T(), R.string.mv);
        }
    }

    private Integer saveBookmark(HistoryItem item) {
        return bookmarkRepo.insertEntry(item);
    }

    private void onSaveClick() {
        String title = titleInput.getText().toString();
        if (TextUtils.isEmpty(title)) {
            Dimens.focusView(titleInput);
            return;
        }

        String url = urlInput.getText().toString();
        // Emptiness is checked after the search fixup, not on the raw text.
        url = UrlUtils.fixUrlWithSearch(url, AppHolder.getConfig().getSearchUrl());
        if (TextUtils.isEmpty(url)) {
            Dimens.focusView(urlInput);
            return;
        }

        // The bookmark is changed in place before the save runs.
        bookmark.setTitle(title);
        bookmark.setUrl(url);

        p.g(bookmark)
                .h(this::saveBookmark)
                .k(e.a.a.g.a_2.b())
                .i(e.a.a.a.b.b_2.b())
                .l(autodispose2.b_2.a(autodispose2.androidx.lifecycle.b_2.g(this)))
                .a(this::onSaved, a_2::d);
    }

    private void loadIconAsync(String host) {
        p.g(host)
                .h(this::buildIcon)
                .k(e.a.a.g.a_2.b())
                .i(e.a.a.a.b.b_2.b())
                .l(autodispose2.b_2.a(autodispose2.androidx.lifecycle.b_2.g(this)))
                .a(this::showIcon, a_2::d);
    }

    private void setBookmark(HistoryItem item) {
        bookmark = item;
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
            pickImageLauncher.a(null);
        } catch (ActivityNotFoundException e) {
            a_2.d(e);
        }
    }

    @Override
    public View s1(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.y, container, false);
    }

    @Override
    public void o1(Bundle savedInstanceState) {
        super.o1(savedInstanceState);
        bookmarkRepo = AppHolder.getDataStore();
        settings = AppHolder.getConfig().getFavoriteInfo();
        iconDir = IconUtils.getIconDir(T());
        if (null != this.D0()) {
            viewModel = new v(this.D0()).a(BookmarkViewModel.class);
        }
    }

    @Override
    public void N1(View view, Bundle savedInstanceState) {
        super.N1(view, savedInstanceState);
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

        viewModel.iconLiveData.h(this.U0(), this::setBookmark);
    }
}
