/*
 * Shows a read-only list built from two string arrays paired by index: entry i of
 * licenses_libraries is a row's title and entry i of licenses_kinds its subtitle. No click
 * listener is set, so tapping a row does nothing.
 */
package mark.via.settings2;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import app.checklist.CheckableItem;
import app.checklist.CheckableItemAdapter;
import app.ui.fragment.PlaceholderFragment;

import com.valmeno.support.widget.TitleBar;

import java.util.ArrayList;
import java.util.List;

import mark.via.gip.R;
import mark.via.util.TitleBarHelper;

/**
 * The open-source libraries the app ships, each with its licence.
 */
public class LicensesFragment extends PlaceholderFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String[] names = getResources().getStringArray(R.array.licenses_libraries);
        String[] licenses = getResources().getStringArray(R.array.licenses_kinds);
        List<CheckableItem> list = new ArrayList<>();
        // licenses_kinds must have at least as many entries as licenses_libraries, or the loop
        // runs past its end; each row's id is simply its position.
        for (int i = 0; i < names.length; i++) {
            list.add(new CheckableItem(i, names[i], licenses[i]));
        }
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setAdapter(new CheckableItemAdapter(list));
    }

    @Override
    protected void onConfigureTitleBar(TitleBar bar) {
        TitleBarHelper.setTitle(bar, R.string.ij);
    }
}
