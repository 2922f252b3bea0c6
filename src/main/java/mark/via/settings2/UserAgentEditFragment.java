package mark.via.settings2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.ui.fragment.TitleBarFragment;
import app.base.ui.resources.ScopeBinder;
import app.base.ui.resources.ToastUtils;

import com.valmeno.support.widget.TitleBar;

import e.a.a.b.p;

import i.a.a_2;

import mark.via.util.TitleBarHelper;
import mark.via.settings.SettingsData;
import mark.via.data.DataStore;
import mark.via.databinding.UserAgentEditBinding;
import mark.via.gip.R;
import mark.via.viewmodel.AppHolder;

@SuppressWarnings("all")
public class UserAgentEditFragment extends TitleBarFragment {

    private SettingsData findSetting(Integer id) {
        return settingsDao.getFilterStore().find(id);
    }

    private void showSetting(SettingsData setting) {
        this.setting = setting;
        binding.titleInput.setText(setting.getTitle());
        binding.contentInput.setText(setting.getContent());
    }

    /**
     * An id of 0 or less marks a new record. It gets equal created and updated times and type 1,
     * then takes the id returned by insert, which must be positive to count as success. Existing
     * records only refresh updatedAt.
     */
    private Boolean saveSetting() {
        if (setting.getId() <= 0) {
            long time = System.currentTimeMillis();
            setting.setUpdatedAt(time);
            setting.setCreatedAt(time);
            setting.setType(1);
            a_2.a("add settings data: %s", setting.toJson().toString());

            int id = settingsDao.getFilterStore().insert(setting);
            setting.setId(id);
            return id > 0;
        } else {
            setting.setUpdatedAt(System.currentTimeMillis());
            a_2.a("update settings data: %s", setting.toJson().toString());
            return settingsDao.getFilterStore().update(setting.getId(), setting);
        }
    }

    /**
     * The record id is published under "ua_result" before leaving the screen.
     */
    private void onSaved(Boolean b) {
        a_2.a("set result: %d", setting.getId());

        // bundle to show result
        Bundle bundle = new Bundle();
        bundle.putInt("ua_result", setting.getId());
        E0().k1("ua_result", bundle);

        a0().onBackPressed();
    }

    private void onSaveClick(View view) {
        validateAndSave();
    }

    /**
     * An id of 0 or less opens the editor for a new entry.
     */
    public static Bundle createArguments(int settingsId) {
        Bundle args = new Bundle();
        args.putInt("id", settingsId);
        return args;
    }

    private void validateAndSave() {
        // Title and content are both required. If either is empty, a toast is shown and nothing is
        // saved.
        if (binding.titleInput.getText().length() <= 0) {
            ToastUtils.show(T(), R.string.mh);
            return;
        }

        if (binding.contentInput.getText().length() <= 0) {
            ToastUtils.show(T(), R.string.nr);
            return;
        }

        setting.setTitle(binding.titleInput.getText().toString());
        setting.setContent(binding.contentInput.getText().toString());

        p
                .f(this::saveSetting)
                .k(e.a.a.g.a_2.b())
                .i(e.a.a.a.b.b_2.b())
                .l(ScopeBinder.bind(U0()))
                .a(this::onSaved, a_2::d);
    }

    @Override
    public void N1(View view, Bundle savedInstanceState) {
        super.N1(view, savedInstanceState);
        settingsDao = AppHolder.getDataStore();
        // A blank setting is prepared first, so saving works when no lookup runs. Only an id above
        // 0 is looked up, and showSetting then replaces the blank one.
        setting = new SettingsData();
        e.a.a.b.g_2
                .g(settingId)
                .d(id -> id > 0)
                .h(this::findSetting)
                .l(e.a.a.g.a_2.b())
                .i(e.a.a.a.b.b_2.b())
                .o(ScopeBinder.bind(U0()))
                .a(this::showSetting, a_2::d);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        binding = UserAgentEditBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    protected void onConfigureTitleBar(TitleBar titleBar) {
        super.onConfigureTitleBar(titleBar);

        TitleBarHelper.setTitle(titleBar, settingId > 0 ? R.string.q : R.string.z);
        titleBar.addAction(
                new TitleBar.Action(
                        1,
                        1,
                        null,
                        Q0(R.string.a_)
                ), this::onSaveClick);
    }

    private DataStore settingsDao;
    private UserAgentEditBinding binding;
    private SettingsData setting;
    private int settingId = 0;

    @Override
    public void o1(final Bundle savedInstanceState) {
        super.o1(savedInstanceState);

        final Bundle args = p0();
        if (args == null) return;
        // Without arguments settingId stays 0, which means adding a new entry.
        settingId = args.getInt("id", 0);
    }

    @Override
    public void v1() {
        binding = null;
        super.v1();
    }
}
