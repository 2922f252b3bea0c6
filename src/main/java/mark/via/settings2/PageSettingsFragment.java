/*
 * Shows page and web-content settings as a list of toggles plus one chooser for image loading.
 * Each toggle writes its new value into the shared WebFlags object, saves it back through
 * AppConfig and broadcasts change event 158 so listeners can reapply the flags. Fullscreen is the
 * exception: it is stored directly on AppConfig and sends no broadcast. Every click path ends by
 * asking the adapter to redraw the touched row.
 */
package mark.via.settings2;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.recyclerview.widget.LinearLayoutManager;

import app.picker.DataChecker;
import app.ui.fragment.PlaceholderFragment;
import app.checklist.CheckableItem;
import app.checklist.CheckableItemAdapter;
import app.resources.ResourceUtil;
import app.resources.ToastUtils;

import com.valmeno.support.dialog.DialogBuilder;
import com.valmeno.support.widget.TitleBar;

import java.util.ArrayList;
import java.util.List;

import mark.via.util.TitleBarHelper;
import mark.via.backup2.AppConfig;
import mark.via.backup2.WebFlags;
import mark.via.gip.R;
import mark.via.viewmodel.AppHolder;

public class PageSettingsFragment extends PlaceholderFragment implements CheckableItemAdapter.OnItemClickListener {
    private CheckableItemAdapter adapter;
    /**
     * Both fields are set when the fragment is constructed. config is changed in place and handed
     * back to saveWebFlags, so edits must go through this object and not a fresh copy.
     */
    private final AppConfig settings = AppHolder.getConfig();
    private final WebFlags config = this.settings.getWebFlags();

    /**
     * i is the row's adapter position captured when the dialog opened, and i2 is the chosen entry
     * index, stored as the image load mode unchanged. For example, picking the third entry gives
     * i2 = 2, so the mode becomes 2 and the subtitle becomes item 2 of array b.
     */
    private void onEngineSelected(CheckableItem checkableItem, int i, AdapterView<?> adapterView, View view, int i2, long j) {
        this.config.setImageLoadMode(i2);
        this.settings.saveWebFlags(this.config);
        // event 158 announces changed web flags
        DataChecker.getInstance().notifyChanged(158);
        // The subtitle is read back from config rather than taken from i2, so it shows the value
        // that was actually stored.
        checkableItem.setSubtitle(ResourceUtil.getStringArrayItem(requireContext(), R.array.b, this.config.getImageLoadMode()));
        this.adapter.notifyItemChanged(i);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        List<CheckableItem> arrayList = new ArrayList<>();
        // Row 7 carries a subtitle instead of a check state; its label is the entry of array b at
        // the current image load mode.
        arrayList.add(new CheckableItem(7, getString(R.string.ba), ResourceUtil.getStringArrayItem(requireContext(), R.array.b, this.config.getImageLoadMode())));
        arrayList.add(new CheckableItem(6, getString(R.string.jx), getString(R.string.jy), this.config.isWebDebuggingEnabled()));
        arrayList.add(new CheckableItem(0, getString(R.string.l1), this.settings.isFullscreen()));
        arrayList.add(new CheckableItem(2, getString(R.string.bt), this.config.isFormSaving()));
        arrayList.add(new CheckableItem(3, getString(R.string.h1), this.config.isJavaScriptEnabled()));
        arrayList.add(new CheckableItem(4, getString(R.string.jg), this.config.isZoomForced()));
        // The text reflow row exists only on API 19 and up, so id 5 never reaches onItemClick on
        // older devices.
        if (Build.VERSION.SDK_INT >= 19) {
            arrayList.add(new CheckableItem(5, getString(R.string.nz), this.config.isTextReflow()));
        }
        this.adapter = new CheckableItemAdapter(arrayList);
        this.adapter.setOnItemClickListener(this);
        // recyclerView comes from PlaceholderFragment; this is the first place it gets a layout
        // manager and an adapter.
        this.recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        this.recyclerView.setItemAnimator(null);
        this.recyclerView.setAdapter(this.adapter);
    }

    @Override
    protected void onConfigureTitleBar(TitleBar titleBar) {
        TitleBarHelper.setTitle(titleBar, R.string.ks);
    }

    @Override
    public void onItemClick(View view, CheckableItem checkableItem, int i) {
        int id = checkableItem.getId();
        // toggleChecked flips the row and returns the new state, and that state is what each
        // branch stores.
        if (id == 6) {
            this.config.setWebDebuggingEnabled(checkableItem.toggleChecked());
            this.settings.saveWebFlags(this.config);
            DataChecker.getInstance().notifyChanged(158);
        } else if (id != 0) {
            switch (id) {
                case 1:
                    // The stored value is inverted: a checked row means images are not blocked.
                    this.config.setImagesBlocked(!checkableItem.toggleChecked());
                    this.settings.saveWebFlags(this.config);
                    DataChecker.getInstance().notifyChanged(158);
                    break;
                case 2:
                    this.config.setFormSaving(checkableItem.toggleChecked());
                    this.settings.saveWebFlags(this.config);
                    DataChecker.getInstance().notifyChanged(158);
                    break;
                case 3:
                    this.config.setJavaScriptEnabled(checkableItem.toggleChecked());
                    this.settings.saveWebFlags(this.config);
                    DataChecker.getInstance().notifyChanged(158);
                    break;
                case 4:
                    this.config.setZoomForced(checkableItem.toggleChecked());
                    this.settings.saveWebFlags(this.config);
                    DataChecker.getInstance().notifyChanged(158);
                    break;
                case 5:
                    this.config.setTextReflow(checkableItem.toggleChecked());
                    this.settings.saveWebFlags(this.config);
                    DataChecker.getInstance().notifyChanged(158);
                    // The explanation dialog appears only when the option is switched on, not when
                    // it is switched off.
                    if (checkableItem.isChecked()) {
                        ToastUtils.showInfoDialog(requireContext(), R.string.nz, R.string.o0);
                        break;
                    }
                    break;
                case 7:
                    // Nothing is saved here; the choice is applied in onEngineSelected. The
                    // notifyItemChanged after the switch runs at once, and runs again after a
                    // choice is made.
                    DialogBuilder.with(requireContext()).title(R.string.ba)
                            .singleChoiceItems(R.array.b, this.config.getImageLoadMode(), (adapterView, view1, i2, j) -> onEngineSelected(checkableItem, i, adapterView, view1, i2, j))
                            .show();
                    break;
            }
        } else {
            // Fullscreen lives on AppConfig itself, so it skips saveWebFlags and sends no event
            // 158.
            this.settings.setFullscreen(checkableItem.toggleChecked());
        }
        this.adapter.notifyItemChanged(i);
    }
}
