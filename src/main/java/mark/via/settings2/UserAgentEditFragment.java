/*
 * Edits an existing user agent entry in the settings store, or creates one, and reports the saved
 * id to the parent fragment manager under "ua_result". The id argument, read in onCreate, decides
 * the mode: above 0, onViewCreated loads that entry on an io thread and fills both inputs;
 * otherwise a blank SettingsData is kept and the title shows the add string. Saving checks both
 * inputs, writes through saveSetting on an io thread, then sets the result and goes back.
 */
package mark.via.settings2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.ui.fragment.TitleBarFragment;
import app.resources.Lifecycles;
import app.resources.ToastUtils;

import com.valmeno.support.widget.TitleBar;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import timber.log.Timber;

import mark.via.util.TitleBarHelper;
import mark.via.settings.SettingsData;
import mark.via.data.DataStore;
import mark.via.databinding.UserAgentEditBinding;
import mark.via.gip.R;
import mark.via.viewmodel.AppHolder;

@SuppressWarnings("all")
public class UserAgentEditFragment extends TitleBarFragment {

    /**
     * Runs on the io scheduler, from the Maybe in onViewCreated.
     */
    private SettingsData findSetting(Integer id) {
        return dataStore.getSettingsStore().findById(id);
    }

    private void showSetting(SettingsData setting) {
        // Replaces the blank SettingsData created in onViewCreated, so the later save updates this
        // entry instead of adding one.
        this.setting = setting;
        binding.titleInput.setText(setting.getTitle());
        binding.contentInput.setText(setting.getContent());
    }

    private Boolean saveSetting() {
        // An id of 0 or less marks a new entry: both timestamps get the same time, type is set to
        // 1, and the id returned by add is stored back. The save counts as successful when that id
        // is above 0.
        if (setting.getId() <= 0) {
            long time = System.currentTimeMillis();
            setting.setUpdatedAt(time);
            setting.setCreatedAt(time);
            setting.setType(1);
            Timber.d("add settings data: %s", setting.toJson().toString());

            int id = dataStore.getSettingsStore().add(setting);
            setting.setId(id);
            return id > 0;
        } else {
            setting.setUpdatedAt(System.currentTimeMillis());
            Timber.d("update settings data: %s", setting.toJson().toString());
            // Existing entries refresh only updatedAt, and the store's boolean becomes the save
            // result.
            return dataStore.getSettingsStore().updateById(setting.getId(), setting);
        }
    }

    private void onSaved(Boolean b) {
        Timber.d("set result: %d", setting.getId());

        // bundle to show result
        Bundle bundle = new Bundle();
        // The same name serves as the request key and the bundle key; the id sent is the one held
        // in setting after the save.
        bundle.putInt("ua_result", setting.getId());
        getParentFragmentManager().setFragmentResult("ua_result", bundle);

        requireActivity().onBackPressed();
    }

    private void onSaveClick(View view) {
        validateAndSave();
    }

    public static Bundle createArguments(int settingsId) {
        Bundle args = new Bundle();
        args.putInt("id", settingsId);
        return args;
    }

    private void validateAndSave() {
        // Both fields must be non-empty. A toast names the first empty one, and nothing is saved.
        if (binding.titleInput.getText().length() <= 0) {
            ToastUtils.show(requireContext(), R.string.mh);
            return;
        }

        if (binding.contentInput.getText().length() <= 0) {
            ToastUtils.show(requireContext(), R.string.nr);
            return;
        }

        // The text is copied into setting on the main thread before the background save reads it.
        setting.setTitle(binding.titleInput.getText().toString());
        setting.setContent(binding.contentInput.getText().toString());

        Single
                .fromCallable(this::saveSetting)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(Lifecycles.bindTo(getViewLifecycleOwner()))
                .subscribe(this::onSaved, Timber::e);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        dataStore = AppHolder.getDataStore();
        setting = new SettingsData();
        // The filter skips the lookup for ids of 0 or less, which leaves the blank entry and empty
        // inputs.
        Maybe
                .just(settingId)
                .filter(id -> id > 0)
                .map(this::findSetting)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(Lifecycles.bindTo(getViewLifecycleOwner()))
                .subscribe(this::showSetting, Timber::e);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        binding = UserAgentEditBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    protected void onConfigureTitleBar(TitleBar titleBar) {
        super.onConfigureTitleBar(titleBar);

        // Relies on settingId already being read in onCreate: R.string.q titles an edit and
        // R.string.z an add.
        TitleBarHelper.setTitle(titleBar, settingId > 0 ? R.string.q : R.string.z);
        titleBar.addAction(
                new TitleBar.Action(
                        1,
                        1,
                        null,
                        getString(R.string.a_)
                ), this::onSaveClick);
    }

    private DataStore dataStore;
    private UserAgentEditBinding binding;
    private SettingsData setting;
    /**
     * 0 means create a new entry. It is set from the "id" argument in onCreate and stays 0 when
     * there are no arguments.
     */
    private int settingId = 0;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();
        if (args == null) return;
        settingId = args.getInt("id", 0);
    }

    @Override
    public void onDestroyView() {
        // Dropped here so the fragment does not keep the destroyed views through the binding.
        binding = null;
        super.onDestroyView();
    }
}
