package app.ui.fragment;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment implements Switchable {
    @Override
    public void setSwitched(boolean switched) {
        // The switched argument is not read, so this same call chain runs for both true and false.
        getParentFragmentManager().beginTransaction().detach(this).attach(this).commit();
    }
}
