/*
 * Shows privacy toggles backed by one WebFlags object that is read from the shared config when the
 * view is created. Each click flips an item, copies its new state into that object, writes the
 * whole object back with setWebFlags, runs a DataChecker check and redraws the row. Turning
 * location on also requests the location permission. When a denial comes back for
 * ACCESS_FINE_LOCATION alone, the item and its flag are switched back off.
 */
package mark.via.settings2;

import android.Manifest;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import app.picker.DataChecker;
import app.checklist.CheckableItem;
import app.checklist.CheckableItemAdapter;
import app.ui.fragment.PlaceholderFragment;

import com.valmeno.support.widget.TitleBar;

import java.util.ArrayList;
import java.util.List;

import mark.via.backup2.AppConfig;
import mark.via.backup2.WebFlags;
import mark.via.gip.R;
import mark.via.util.AppUtils;
import mark.via.util.TitleBarHelper;
import mark.via.viewmodel.AppHolder;

public class PrivacySettingsFragment extends PlaceholderFragment implements CheckableItemAdapter.OnItemClickListener {
    private final AppConfig config = AppHolder.getConfig();
    /**
     * Loaded in onViewCreated; both click and permission handlers mutate and save it whole, so
     * they depend on the view having been created first.
     */
    private WebFlags permissionState;
    private CheckableItemAdapter adapter;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Continues only when AppUtils.isPermissionDenied returns true for this result.
        if (!AppUtils.isPermissionDenied(requireContext(), requestCode, grantResults))
            return;
        // Only a request for exactly this one permission is reverted.
        if (permissions.length == 1 && Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[0])) {
            // 找到索引，更新状态
            int index = adapter.indexOfId(0);
            CheckableItem locationItem = adapter.getItem(index);
            if (locationItem == null)
                return;

            // Reverts the row and the saved flag together, so the list and the config agree after
            // a denial.
            locationItem.setChecked(false);
            permissionState.setLocationAllowed(false);
            config.setWebFlags(permissionState);
            adapter.notifyItemChanged(index);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        permissionState = config.getWebFlags();
        List<CheckableItem> list = new ArrayList<>();
        // 定位
        list.add(new CheckableItem(0, getString(R.string.hb), permissionState.isLocationAllowed()));
        list.add(new CheckableItem(1, getString(R.string.e3), permissionState.isDoNotTrackEnabled()));
        // Item 3 exists only below KitKat (API 19) and item 2 only from Lollipop (API 21), so the
        // set of ids varies by device and handlers switch on ids rather than positions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            list.add(new CheckableItem(3, getString(R.string.j8), permissionState.isSavePasswordsEnabled()));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Checked means third-party cookies are allowed, the inverse of the stored flag;
            // onItemClick negates the toggled state back before saving.
            list.add(new CheckableItem(2, getString(R.string.bq), !permissionState.isThirdPartyCookiesBlocked()));
        }
        list.add(new CheckableItem(5, getString(R.string.ji), getString(R.string.jj), permissionState.isGlobalPrivacyControlEnabled()));
        // List order sets the display order, so id 5 is shown before id 4.
        list.add(new CheckableItem(4, getString(R.string.e1), getString(R.string.e2), permissionState.isRequestedWithHeaderHidden()));
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setItemAnimator(null);
        adapter = new CheckableItemAdapter(list);
        adapter.setOnItemClickListener(this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onConfigureTitleBar(TitleBar bar) {
        TitleBarHelper.setTitle(bar, R.string.kw);
    }

    @Override
    public void onItemClick(View view, CheckableItem item, int position) {
        switch (item.getId()) {
            case 0: // 定位
                // The flag is saved as allowed before the permission answer arrives; a later
                // denial is undone in onRequestPermissionsResult.
                if (item.toggleChecked()) {
                    permissionState.setLocationAllowed(true);
                    AppUtils.requestLocationPermission(this);
                } else {
                    permissionState.setLocationAllowed(false);
                }

                config.setWebFlags(permissionState);
                DataChecker.getInstance().check(158);
                break;
            case 1:
                permissionState.setDoNotTrackEnabled(item.toggleChecked());
                config.setWebFlags(permissionState);
                DataChecker.getInstance().check(158);
                break;
            case 2:
                permissionState.setThirdPartyCookiesBlocked(!item.toggleChecked());
                config.setWebFlags(permissionState);
                DataChecker.getInstance().check(158);
                break;
            case 3:
                permissionState.setSavePasswordsEnabled(item.toggleChecked());
                config.setWebFlags(permissionState);
                DataChecker.getInstance().check(158);
                break;
            case 4:
                permissionState.setRequestedWithHeaderHidden(item.toggleChecked());
                config.setWebFlags(permissionState);
                DataChecker.getInstance().check(158);
                break;
            case 5:
                permissionState.setGlobalPrivacyControlEnabled(item.toggleChecked());
                config.setWebFlags(permissionState);
                DataChecker.getInstance().check(158);
                break;
        }
        // Runs for every click, including an id that matches no case.
        adapter.notifyItemChanged(position);
    }
}
