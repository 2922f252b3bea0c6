package mark.via.bookmark;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * TEMPORARY stand-in on branch wt-records only (kept outside the package path so the pom's
 * exclude of the real file does not drop it), so the bookmarks tab compiles before the folder
 * picker (job C5, branch wt-records2) lands. Delete this file when merging that branch.
 */
public class FolderPickerFragment extends Fragment {
    public static Bundle newArguments(String currentFolder) {
        Bundle args = new Bundle();
        args.putString("folder", currentFolder);
        return args;
    }
}
