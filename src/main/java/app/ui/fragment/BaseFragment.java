package app.ui.fragment;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public class BaseFragment extends Fragment implements Switchable {
    @Override
    public void onNightModeChanged(boolean nightMode) {
        // The nightMode argument is not read, so this same call chain runs for both true and false.
        // Detach and attach take a transaction each: in one, the fragment library folds them into
        // nothing and the view is not rebuilt in the new theme.
        FragmentManager manager = getParentFragmentManager();
        manager.beginTransaction().detach(this).commitNow();
        manager.beginTransaction().attach(this).commitNow();
    }
}
