/*
 * Shows one user script's URL, name and code in editable fields and saves them to the DataStore.
 * The arguments choose the mode. An "id" loads that script on an IO thread and fills the fields.
 * No id starts a new script, whose code is prefilled from a template when a network "url" is
 * given. The title bar's save action checks the fields, writes on an IO thread and leaves the page
 * on success. When the fragment is destroyed it posts a "script_result" fragment result to the
 * parent manager, which carries the script id only if a save succeeded.
 */
package mark.via.scripts;

import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.EditText;

import app.ui.fragment.TitleBarFragment;
import app.resources.Dimens;
import app.resources.Lifecycles;

import autodispose2.AutoDispose;
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;

import androidx.core.view.ViewCompat;

import com.valmeno.support.widget.SwipeBackLayout;
import com.valmeno.support.widget.TitleBar;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import timber.log.Timber;

import mark.via.util.AppUtils;
import mark.via.util.TextUtils2;
import mark.via.util.TitleBarHelper;
import mark.via.util.UserScriptUtils;
import mark.via.model.AddonItem;
import mark.via.data.DataStore;
import mark.via.gip.R;
import mark.via.viewmodel.AppHolder;

/**
 * A page that displays detailed information of a user script and
 * contains a text editor to edit the code.
 */
public class ScriptEditFragment extends TitleBarFragment {
    /**
     * Generated once when the class loads, so every instance's save action uses the same id.
     */
    private static final int menuId = ViewCompat.generateViewId();
    private EditText urlEdit;
    private SwipeBackLayout swipeLayout;
    private EditText nameEdit;
    private EditText codeEdit;
    /**
     * Assigned in onConfigureTitleBar. onViewCreated calls setTitle on it, so that callback must
     * have run first.
     */
    private TitleBar titleBar;
    private DataStore repository;

    /**
     * -1 means a new script that is not yet stored. A successful insert replaces it with the
     * stored id.
     */
    private int scriptId = -1;
    /**
     * The flag of the script being edited, saved back with it.
     */
    private int scriptFlag = 0;
    /**
     * Set only by a successful save. It decides whether sendResult includes the id.
     */
    private boolean resultChanged = false;
    /**
     * Uptime of the last accepted save tap, used to ignore taps that come less than a second
     * apart.
     */
    private long lastClickTime = 0;

    /**
     * Creates a bundle of arguments with script ID.
     *
     * @param id script ID
     * @return a bundle of arguments
     */
    public static Bundle buildIdArguments(int id) {
        Bundle arguments = new Bundle();
        arguments.putInt("id", id);
        return arguments;
    }

    /**
     * Creates a bundle of arguments with script URL.
     *
     * @param url script URL
     * @return a bundle of arguments
     */
    public static Bundle buildUrlArguments(String url) {
        // These arguments carry no id, so the fragment opens in new-script mode and uses the URL
        // only to prefill the code.
        Bundle arguments = new Bundle();
        arguments.putString("url", url);
        return arguments;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        repository = AppHolder.getDataStore();
    }

    private AddonItem loadScript() {
        return repository.getAddon(scriptId);
    }

    /**
     * Fills the fields from the loaded record. The code field ends up holding the decoded text.
     */
    private void showScript(AddonItem script) {
        scriptFlag = script.getFlag();
        urlEdit.setText(script.getUrl());
        nameEdit.setText(script.getName());
        codeEdit.setText(script.getCode());
        codeEdit.setText(TextUtils2.decode(script.getCode()));
    }

    /**
     * Code is stored encoded and decoded again for display. For a new script the returned id is
     * kept, so a later save targets the same record. A negative id counts as failure. An update
     * writes the flag, so the loaded script's flag goes with it and a disabled script stays so.
     */
    private Boolean saveScript(String url, String code) {
        AddonItem script = new AddonItem();
        script.setName(nameEdit.getText().toString().trim());
        script.setUrl(url);
        script.setCode(TextUtils2.encode(code));
        script.setFlag(scriptFlag);

        boolean saved = false;
        if (scriptId == -1) {
            int id = repository.insertAddon(script);
            if (id >= 0) {
                scriptId = id;
                saved = true;
            }
        } else {
            script.setId(scriptId);
            saved = repository.updateAddon(script);
        }
        return saved;
    }

    /**
     * Runs on the main thread. A failed save leaves the page open with its input. A successful one
     * leaves through the activity's back handling.
     */
    private void onSaved(Boolean saved) {
        if (saved) {
            resultChanged = true;
            requireActivity().onBackPressed();
        }
    }

    private void onSaveClick(View v) {
        trySave();
    }

    /**
     * The read runs on an IO thread and showScript runs on the main thread. Errors are only
     * logged.
     */
    private void loadScriptAsync() {
        Observable.fromCallable(this::loadScript)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(Lifecycles.bindTo(getViewLifecycleOwner()))
                .subscribe(this::showScript, Timber::e);
    }

    /**
     * An empty bundle is still sent when nothing was saved, so the receiver tells the two cases
     * apart by whether "id" is present.
     */
    private void sendResult() {
        Timber.d("on result callback");
        Bundle res = new Bundle();
        if (resultChanged) {
            res.putInt("id", scriptId);
        }
        getParentFragmentManager().setFragmentResult("script_result", res);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.z, parent, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        swipeLayout = view.findViewById(Dimens.swipeLayoutId);
        urlEdit = view.findViewById(R.id.b8);
        nameEdit = view.findViewById(R.id.b2);
        codeEdit = view.findViewById(R.id.az);

        // This also turns off the swipe-back gesture while the fields are editable.
        setEditable(true);

        // A missing bundle and a missing key both mean a new script.
        scriptId = getArguments() == null ? -1 : getArguments().getInt("id", -1);
        if (scriptId != -1) {
            titleBar.setTitle(getString(R.string.q));
            loadScriptAsync();
        } else {
            titleBar.setTitle(getString(R.string.aq));
            String url = getArguments() != null ? getArguments().getString("url", null) : null;
            // Only http or https URLs pass. A null URL or any other scheme leaves the code empty.
            if (URLUtil.isNetworkUrl(url)) {
                codeEdit.setText(UserScriptUtils.buildUserScript(url));
            }
        }
    }

    private void trySave() {
        // A tap within 1000 ms of the last accepted one is dropped. The time is stored before the
        // fields are checked, so a tap that fails the checks still starts the one-second window.
        if (SystemClock.uptimeMillis() - lastClickTime < 1000) {
            return;
        }

        lastClickTime = SystemClock.uptimeMillis();
        String url = urlEdit.getText().toString().trim();
        // An empty URL or empty code, after trimming, shakes that field and saves nothing.
        if (TextUtils.isEmpty(url)) {
            Dimens.shake(urlEdit);
            return;
        }
        String code = codeEdit.getText().toString().trim();
        if (TextUtils.isEmpty(code)) {
            Dimens.shake(codeEdit);
            return;
        }

        // The write runs on an IO thread, and the result is observed on the main thread. The
        // subscription is disposed with the fragment's lifecycle scope, and errors are only
        // logged.
        Observable.fromCallable(() -> saveScript(url, code))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(this::onSaved, Timber::e);
    }

    /**
     * The fields' focusability and the swipe gesture are kept opposite. Making the fields
     * read-only also hides the keyboard.
     */
    private void setEditable(boolean editable) {
        swipeLayout.setEnableGesture(!editable);
        urlEdit.setFocusable(editable);
        nameEdit.setFocusable(editable);
        codeEdit.setFocusable(editable);

        if (!editable) {
            AppUtils.hideKeyboard(urlEdit);
        }
    }

    @Override
    protected void onConfigureTitleBar(TitleBar titleBar) {
        super.onConfigureTitleBar(titleBar);
        TitleBarHelper.setTitle(titleBar, R.string.q);
        titleBar.addAction(new TitleBar.Action(menuId, 0, null,
                        getString(R.string.a_)),
                this::onSaveClick);
        this.titleBar = titleBar;
    }

    @Override
    public void onDestroy() {
        // Because the result is sent from onDestroy, the parent gets it once the page is gone,
        // whether it closed after a save or without one.
        sendResult();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        AppUtils.hideKeyboard(urlEdit);
        super.onPause();
    }
}
