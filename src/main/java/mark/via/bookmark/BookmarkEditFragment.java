/*
 * Edit page of the bookmark dialog. It fills its fields from the BookmarkViewModel shared with the
 * parent fragment and turns button taps into view-model calls that the parent acts on. The chosen
 * folder is kept in the folder view's hint and is refreshed from folderNameLive. Saving validates
 * the title and URL and sends a save request; cancel sends a null request, delete sends the
 * bookmark id, and tapping the folder switches to page 1.
 */
package mark.via.bookmark;

import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import app.browser.util.UrlUtils;
import app.ui.fragment.BaseFragment;
import app.resources.Dimens;

import mark.via.model.HistoryItem;
import mark.via.gip.R;
import mark.via.viewmodel.AppHolder;

public class BookmarkEditFragment extends BaseFragment {

    private BookmarkViewModel viewModel;
    private EditText urlInput, titleInput;
    private TextView folderView;
    private CheckBox checkBox;
    private long lastClickTime;

    /**
     * Posted from onViewCreated so that the height is read after layout has had a chance to run.
     */
    private void updateHeight(View view) {
        viewModel.setHeight(view.getHeight());
    }

    private void onFolderClick(View view) {
        // The hint holds the real folder name; the text may be a placeholder. Page 1 is the
        // folder page.
        viewModel.setFolderName(folderView.getHint().toString());
        viewModel.setPageIndex(1);
    }

    private void onSaveClick(View view) {
        submit();
    }

    private void onCancelClick(View view) {
        viewModel.cancelSave();
    }

    private void onDeleteClick(View view) {
        viewModel.requestDelete();
    }

    /**
     * A null or empty folder maps to an empty hint and the ju placeholder text, so submit and
     * onFolderClick read "" rather than the placeholder.
     */
    private void showFolder(String folder) {
        if (folder != null && !folder.isEmpty()) {
            folderView.setHint(folder);
            folderView.setText(folder);
        } else {
            folderView.setHint("");
            folderView.setText(getString(R.string.ju));
        }
    }

    private void submit() {
        // prevent rapid double-clicking
        if (SystemClock.uptimeMillis() - lastClickTime < 300L) {
            return;
        }
        lastClickTime = SystemClock.uptimeMillis();

        // An empty title shakes the field and sends nothing.
        String title = titleInput.getText().toString();
        if (TextUtils.isEmpty(title)) {
            Dimens.shake(titleInput);
            return;
        }

        // The typed text goes through fixUrlWithSearch with the configured search URL; if that
        // yields an empty string, the URL field shakes instead.
        String url = UrlUtils.fixUrlWithSearch(urlInput.getText().toString(), AppHolder.getConfig().getSearchUrl());
        if (TextUtils.isEmpty(url)) {
            Dimens.shake(urlInput);
            return;
        }

        // Reads the hint, not the text, so the ju placeholder is never saved as a folder name.
        String folder = folderView.getHint().toString();

        boolean checked = checkBox.isChecked();

        viewModel.requestSave(url, title, folder, checked);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.k, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.post(() -> updateHeight(view));

        ((TextView) view.findViewById(R.id.fk)).setText(viewModel.isNewBookmark() ? R.string.a : R.string.mj);
        view.findViewById(R.id.eq).setVisibility(viewModel.isNewBookmark() ? View.GONE : View.VISIBLE);

        titleInput = view.findViewById(R.id.b6);
        urlInput = view.findViewById(R.id.b8);
        folderView = view.findViewById(R.id.f0);
        checkBox = view.findViewById(R.id.ap);

        folderView.setOnClickListener(this::onFolderClick);

        view.findViewById(R.id.es).setOnClickListener(this::onSaveClick);
        view.findViewById(R.id.en).setOnClickListener(this::onCancelClick);
        view.findViewById(R.id.eq).setOnClickListener(this::onDeleteClick);

        HistoryItem bookmark = viewModel.getBookmark();

        titleInput.setText(bookmark.getTitle());
        urlInput.setText(bookmark.getUrl());
        showFolder(bookmark.getFolder());

        BookmarkEditFragment self = this;
        // Observed with the view's lifecycle, so a recreated view does not leave an older observer
        // active.
        viewModel.folderNameLive.observe(getViewLifecycleOwner(), self::showFolder);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getParentFragment() != null) {
            // The view model comes from getParentFragment()'s scope. When getParentFragment() is null, viewModel stays unset,
            // and onViewCreated relies on it.
            viewModel = new ViewModelProvider(getParentFragment()).get(BookmarkViewModel.class);
        }
    }
}
