/*
 * Top-level settings menu of six navigation rows. In onItemClick the clicked row's id, not its
 * position, chooses a fragment class, logs a named Analytics event for every id except 8, and
 * opens the class through Navigator.
 */
package mark.via.settings2;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.checklist.CheckableItem;
import app.checklist.CheckableItemAdapter;
import app.resources.Navigator;
import app.ui.fragment.PlaceholderFragment;

import com.valmeno.support.widget.TitleBar;

import java.util.ArrayList;
import java.util.List;

import mark.via.gip.R;
import mark.via.scripts.ScriptListFragment;
import mark.via.tasks.Analytics;
import mark.via.util.TitleBarHelper;
import mark.via.home.HomeFragment;

public class SettingsMenuFragment extends PlaceholderFragment implements CheckableItemAdapter.OnItemClickListener {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        List<CheckableItem> list = new ArrayList<>();
        // List order is the display order; ids 4 and 6 are not used, and their cases are absent
        // from onItemClick.
        list.add(new CheckableItem(1, getString(R.string.ku)));
        list.add(new CheckableItem(8, getString(R.string.ky)));
        list.add(new CheckableItem(2, getString(R.string.kw)));
        list.add(new CheckableItem(3, getString(R.string.ks)));
        list.add(new CheckableItem(7, getString(R.string.kx)));
        list.add(new CheckableItem(5, getString(R.string.kr)));
        CheckableItemAdapter adapter = new CheckableItemAdapter(list);
        adapter.setOnItemClickListener(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        // Unlike the toggle screens, this list keeps the default animator because its rows are
        // never changed in place.
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onConfigureTitleBar(TitleBar bar) {
        TitleBarHelper.setTitle(bar, R.string.kq);
    }

    @Override
    public void onItemClick(View view, CheckableItem item, int position) {
        // Stays null for an id with no case, and then nothing opens.
        Class<?> cls = null;
        switch (item.getId()) {
            case 1:
                Analytics.getInstance().logEvent("general");
                cls = GeneralSettingsFragment.class;
                break;
            case 2:
                Analytics.getInstance().logEvent("privacy");
                cls = PrivacySettingsFragment.class;
                break;
            case 3:
                Analytics.getInstance().logEvent("advanced");
                cls = PageSettingsFragment.class;
                break;
            case 5:
                Analytics.getInstance().logEvent("about");
                cls = AboutFragment.class;
                break;
            case 7:
                Analytics.getInstance().logEvent("scripts");
                cls = ScriptListFragment.class;
                break;
            // Id 8 opens HomeFragment without logging an event.
            case 8:
                cls = HomeFragment.class;
                break;
        }

        // Navigator receives the class rather than an instance, so each click opens a fresh target
        // of that type.
        if (cls != null)
            Navigator.open(this, cls);
    }
}
