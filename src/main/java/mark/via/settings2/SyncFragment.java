/*
 * Manages the account login and cloud backup of browser data against a selectable sync server.
 * refreshItems rebuilds the list from the logged-in flag in AppConfig, so every path that changes
 * login state or server ends by calling it. Login sends the user name and hashed password as a GET
 * query and reads a one-character status reply. Download, upload and delete reuse the stored name
 * and hash against the sync URL: a downloaded JSON reply is restored through BackupHelper, and
 * uploads post a map of the same data. The credentials dialog is a child fragment whose submit
 * listener is bound each time it attaches.
 */
package mark.via.settings2;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.adblock.AdBlocker;
import app.ui.fragment.PlaceholderFragment;
import app.checklist.CheckableItem;
import app.checklist.CheckableItemAdapter;
import app.resources.ResourceUtil;
import app.resources.ToastUtils;

import com.valmeno.support.dialog.DialogBuilder;
import com.valmeno.support.widget.TitleBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mark.via.BrowserApp;
import mark.via.tasks.Analytics;
import mark.via.util.BackgroundTaskRunner;
import mark.via.base.util.HttpGetTask;
import mark.via.base.util.HttpPostTask;
import mark.via.util.TextUtils2;
import mark.via.util.TitleBarHelper;
import mark.via.backup.BackupHelper;
import mark.via.backup2.AppConfig;
import mark.via.gip.R;
import mark.via.viewmodel.AppHolder;
import mark.via.viewmodel.SettingsComponent;

public class SyncFragment extends PlaceholderFragment implements CheckableItemAdapter.OnItemClickListener {
    /**
     * Package-private so SyncFragmentBinder can assign it; both building and restoring a backup
     * pass it to BackupHelper, so it has to be set before either runs.
     */
    AdBlocker adBlocker;
    private CheckableItemAdapter adapter;
    /**
     * Created in onCreate, before the adapter exists; refreshItems clears and refills this same
     * list instance.
     */
    private List<CheckableItem> items;
    private AppConfig settings;

    private void bindLoginFragment(CredentialsDialog credentialsDialog) {
        credentialsDialog.setOnSubmitListener((str, str2) -> onLoginSubmit(str, str2));
    }

    /**
     * Runs through BackgroundTaskRunner from onDownloadResult, and the JSON string is the raw
     * server reply.
     */
    private void restoreBackup(String str) {
        BackupHelper.applyBackupJson(this.settings, AppHolder.getDataStore(), this.adBlocker, str);
    }

    /**
     * The same handler serves the user-name row when logged in and the login row when logged out.
     * Logging out asks for confirmation first; logging in opens CredentialsDialog, whose listener
     * is bound in onFragmentAttached.
     */
    private void onAccountClicked() {
        if (this.settings.isLoggedIn()) {
            Analytics.getInstance().logEvent("logout");
            ToastUtils.showTextConfirmDialog(requireContext(), this.settings.getUserName(), getResources().getString(R.string.hd), (view, result) -> onLogoutConfirmed(view, result));
            return;
        }
        Analytics.getInstance().logEvent("login");
        CredentialsDialog.newInstance().show(getChildFragmentManager(), null);
    }

    /**
     * i is the server index captured when the picker opened. Picking the current server again
     * changes nothing; picking another one clears the login flag before storing the new index, so
     * the user has to log in again.
     */
    private void onChoiceSelected(int i, AdapterView<?> adapterView, View view, int i2, long j) {
        if (i != i2) {
            this.settings.setLoggedIn(false);
            this.settings.setSyncServer(i2);
            refreshItems();
        }
    }

    /**
     * inputs[0] is the password typed in the delete dialog. Empty input toasts R.string.eu, a hash
     * that does not match toasts R.string.o4, and only a hash equal to the stored one sends the
     * delete request.
     */
    private void onDeleteConfirmed(View view, DialogBuilder.Result result) {
        String str = result.inputs[0];
        int i = R.string.eu;
        if (!str.isEmpty()) {
            if (TextUtils2.hash(str).equals(this.settings.getPassword())) {
                requestDeleteRemoteData();
                // Logout and refresh happen right after the request is sent, without waiting for
                // the server's reply.
                this.settings.setLoggedIn(false);
                refreshItems();
                return;
            }
            i = R.string.o4;
        }
        ToastUtils.showToast(requireContext(), i);
    }

    private void onDownloadResult(String str) {
        // An empty reply is treated as failure, and nothing is restored.
        if (str.isEmpty()) {
            ToastUtils.showMessageDialog(requireActivity(), getResources().getString(R.string.ns), getResources().getString(R.string.ch));
            return;
        }
        // The success message is shown before restoring starts, and the restore then runs through
        // BackgroundTaskRunner.
        ToastUtils.showMessageDialog(requireActivity(), getString(R.string.ns), getResources().getString(R.string.m8));
        BackgroundTaskRunner.execute(() -> restoreBackup(str));
    }

    /**
     * The attach listener fires for every child fragment, so this filters for CredentialsDialog; a
     * dialog restored after a configuration change gets its submit listener again this way.
     */
    private void onFragmentAttached(FragmentManager fragmentManager, Fragment fragment) {
        if (fragment instanceof CredentialsDialog) {
            bindLoginFragment((CredentialsDialog) fragment);
        }
    }

    /**
     * The map reaching here already has its bookmark entry set to null, so confirming uploads
     * everything but the bookmarks.
     */
    private void onLargeBookmarkConfirmed(Map map, View view, DialogBuilder.Result result) {
        uploadBackup(map);
    }

    private void onLogoutConfirmed(View view, DialogBuilder.Result result) {
        this.settings.setLoggedIn(false);
        refreshItems();
    }

    /**
     * The comparisons ignore case. Any reply other than "0", "1" or "2", an empty one included,
     * toasts R.string.ch and leaves the user logged out.
     */
    private void onLoginResult(String str) {
        // "0" and "2" mark a successful login
        if (!str.equalsIgnoreCase("0")) {
            if (str.equalsIgnoreCase("1")) {
                ToastUtils.showToast(requireContext(), R.string.o4);
                this.settings.setLoggedIn(false);
            } else if (str.equalsIgnoreCase("2")) {
                ToastUtils.showToast(requireContext(), R.string.l2);
                this.settings.setLoggedIn(true);
            } else {
                ToastUtils.showToast(requireContext(), R.string.ch);
                this.settings.setLoggedIn(false);
            }
        } else {
            this.settings.setLoggedIn(true);
        }
        refreshItems();
    }

    /**
     * An empty name is checked before an empty password, so at most one toast is shown and no
     * request is made.
     */
    private void onLoginSubmit(String str, String str2) {
        String str3 = "";
        if (TextUtils.isEmpty(str)) {
            ToastUtils.showToast(requireContext(), R.string.ev);
        } else if (TextUtils.isEmpty(str2)) {
            ToastUtils.showToast(requireContext(), R.string.eu);
        } else {
            // The name and hashed password are stored before the server answers, so they stay
            // stored even if login fails; the later sync, upload and delete calls reuse them.
            this.settings.setUserName(str);
            this.settings.setPassword(TextUtils2.hash(str2));
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(str3);
            stringBuilder.append("name=");
            // Only the name is URL-encoded; the password is sent as its hash. For example, name "a
            // b" and password p give "name=a%20b&psw=" followed by hash(p).
            stringBuilder.append(Uri.encode(str));
            stringBuilder.append("&psw=");
            stringBuilder.append(TextUtils2.hash(str2));
            str3 = stringBuilder.toString();
            StringBuilder stringBuilder2 = new StringBuilder();
            stringBuilder2.append(AppConfig.getServer().getUserUrl());
            // The query is appended directly to getUserUrl(); no separator is added here.
            stringBuilder2.append(str3);
            HttpGetTask task = new HttpGetTask(requireContext());
            // Login is the only request here that asks for a progress indicator.
            task.setShowProgress(true);
            task.setCallback(result -> onLoginResult(result));
            task.get(stringBuilder2.toString());
        }
    }

    private void onUploadClicked(View view, DialogBuilder.Result result) {
        Map buildBackupMap = BackupHelper.buildBackupMap(this.settings, AppHolder.getDataStore(), this.adBlocker, true);
        // The credentials go into the same map, so the server receives the data and the identity
        // in one POST.
        buildBackupMap.put("name", Uri.encode(this.settings.getUserName()));
        buildBackupMap.put("psw", this.settings.getPassword());
        // bookmarks longer than 48000 chars are left out after a confirmation
        if (!buildBackupMap.containsKey("bookmark") || ((String) buildBackupMap.get("bookmark")).length() <= 48000) {
            uploadBackup(buildBackupMap);
        } else {
            // For example, a 60000-character bookmark string is replaced by null. Declining the
            // dialog uploads nothing; confirming sends the rest of the data without bookmarks.
            buildBackupMap.put("bookmark", null);
            ToastUtils.showConfirmDialog(requireContext(), R.string.nt, R.string.bx, (view1, result1) -> onLargeBookmarkConfirmed(buildBackupMap, view1, result1));
        }
    }

    /**
     * The row ids here are the ones onItemClick dispatches on: 2, 4, 5 and 6 when logged in, 1
     * when not, and always 3 last for the server choice, subtitled with entry getSyncServer() of
     * array c.
     */
    private void refreshItems() {
        this.items.clear();
        if (this.settings.isLoggedIn()) {
            this.items.add(new CheckableItem(2, this.settings.getUserName()));
            this.items.add(new CheckableItem(4, getString(R.string.ns)));
            this.items.add(new CheckableItem(5, getString(R.string.nt)));
            this.items.add(new CheckableItem(6, getString(R.string.db), getString(R.string.dc)));
        } else {
            this.items.add(new CheckableItem(1, getString(R.string.nq)));
        }
        this.items.add(new CheckableItem(3, getString(R.string.cg), ResourceUtil.getStringArrayItem(requireContext(), R.array.c, this.settings.getSyncServer())));
        this.adapter.setItems(this.items);
    }

    /**
     * Downloads the backup with a GET that carries the stored name and hash, and hands the reply
     * to onDownloadResult.
     */
    private void requestBackup(View view, DialogBuilder.Result result) {
        String str = "";
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(str);
        stringBuilder.append("name=");
        stringBuilder.append(Uri.encode(this.settings.getUserName()));
        stringBuilder.append("&psw=");
        stringBuilder.append(this.settings.getPassword());
        str = stringBuilder.toString();
        StringBuilder stringBuilder2 = new StringBuilder();
        stringBuilder2.append(AppConfig.getServer().getSyncUrl());
        stringBuilder2.append(str);
        HttpGetTask task = new HttpGetTask(requireContext());
        task.setCallback(response -> onDownloadResult(response));
        task.get(stringBuilder2.toString());
    }

    private void requestDeleteRemoteData() {
        // Deletion is a POST with op=delete plus the stored name and hash; the success dialog
        // appears only through setOnSuccess.
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("name", Uri.encode(this.settings.getUserName()));
        hashMap.put("psw", this.settings.getPassword());
        hashMap.put("op", "delete");
        HttpPostTask postTask = new HttpPostTask(requireContext());
        postTask.setOnSuccess(() -> showDeleteSuccess());
        postTask.post(AppConfig.getServer().getSyncUrl(), hashMap);
    }

    private void showDeleteSuccess() {
        ToastUtils.showMessageDialog(requireActivity(), requireContext().getResources().getString(R.string.db), requireContext().getResources().getString(R.string.de));
    }

    private void showSyncPrompt() {
        ToastUtils.showConfirmDialog(requireContext(), R.string.ns, R.string.m7, (view, result) -> requestBackup(view, result));
    }

    private void showUploadPrompt() {
        ToastUtils.showConfirmDialog(requireContext(), R.string.nt, R.string.nj, (view, result) -> onUploadClicked(view, result));
    }

    private void showUploadSuccess() {
        ToastUtils.showMessageDialog(requireActivity(), requireContext().getResources().getString(R.string.dt), requireContext().getResources().getString(R.string.nk));
    }

    private void uploadBackup(Map<String, String> map) {
        // Posts the map as form fields to the sync URL; the success dialog appears only through
        // setOnSuccess.
        HttpPostTask postTask = new HttpPostTask(requireContext());
        postTask.setOnSuccess(() -> showUploadSuccess());
        postTask.post(AppConfig.getServer().getSyncUrl(), map);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // The adapter wraps the list created in onCreate, which stays empty until the refreshItems
        // call below fills it.
        this.adapter = new CheckableItemAdapter(this.items);
        this.adapter.setOnItemClickListener(this);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        this.recyclerView.setItemAnimator(null);
        this.recyclerView.setAdapter(this.adapter);
        refreshItems();
    }

    @Override
    protected void onConfigureTitleBar(TitleBar titleBar) {
        super.onConfigureTitleBar(titleBar);
        TitleBarHelper.setTitle(titleBar, R.string.kt);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registered in onAttach, before any child fragment can attach, so both newly shown and
        // restored CredentialsDialogs are caught.
        getChildFragmentManager().addFragmentOnAttachListener((fragmentManager, fragment) -> onFragmentAttached(fragmentManager, fragment));
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Injection runs in onCreate, before any view or click handler can use the injected
        // fields.
        SettingsComponent.builder().appComponent(BrowserApp.getComponent()).build().inject(this);
        this.settings = AppConfig.getInstance(requireContext());
        this.items = new ArrayList<>();
    }

    @Override
    public void onItemClick(View view, CheckableItem checkableItem, int i) {
        int id = checkableItem.getId();
        if (id == 2 || id == 1) {
            onAccountClicked();
        } else if (id == 4) {
            Analytics.getInstance().logEvent("sync");
            showSyncPrompt();
        } else if (id == 5) {
            Analytics.getInstance().logEvent("upload");
            showUploadPrompt();
        } else if (id == 6) {
            Analytics.getInstance().logEvent("delete");
            // Asks for the password in an input field. The positive button checks it in
            // onDeleteConfirmed; cancel does nothing.
            DialogBuilder.with(requireContext()).title(R.string.db).message(R.string.dd).input("", R.string.g_, 1)
                    .positiveButton(R.string.ck, (view1, result) -> onDeleteConfirmed(view1, result))
                    .negativeButton(android.R.string.cancel, null).show();
        } else if (id == 3) {
            // p is captured so that onChoiceSelected can tell a real change from picking the
            // current server again.
            int p = this.settings.getSyncServer();
            DialogBuilder.with(requireContext()).title(R.string.cg).description(R.string.kl)
                    .singleChoiceItems(R.array.c, p, (adapterView, view1, i2, j) -> onChoiceSelected(p, adapterView, view1, i2, j)).show();
        }
    }
}
