/*
 * Shows the download list inside a floating panel: the content view is a full-size frame, and once
 * that view exists a DownloadFragment, built with newArguments(false), is placed in it as a child
 * fragment.
 */
package mark.via.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.resources.ViewBuilder;

import mark.via.download.DownloadFragment;

import androidx.core.view.ViewCompat;

public class HostFragment extends FloatFragment {

    /**
     * Generated once when the class loads, so all instances share one id, which the child
     * transaction in onViewCreated uses to find the frame.
     */
    private static final int containerId = ViewCompat.generateViewId();

    private FrameLayout container2;

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return container2 = (FrameLayout) new ViewBuilder<>(new FrameLayout(requireContext())).size(-1, -1).id(containerId).build();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        container2.setClickable(true);
        container2.setFocusable(false);
        getChildFragmentManager().beginTransaction().replace(containerId, DownloadFragment.class, DownloadFragment.newArguments(false), null).commit();
    }

}
