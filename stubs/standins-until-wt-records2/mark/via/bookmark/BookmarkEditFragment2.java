package mark.via.bookmark;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * TEMPORARY stand-in on branch wt-records only (kept outside the package path so the pom's
 * exclude of the real file does not drop it), so the bookmarks tab compiles before the bookmark
 * editor (job C5, branch wt-records2) joins the build. Delete this file when merging that branch.
 */
public class BookmarkEditFragment2 extends Fragment {
    public static Bundle createArguments(int bookmarkId, int position) {
        Bundle args = new Bundle();
        args.putInt("id", bookmarkId);
        args.putInt("position", position);
        return args;
    }
}
