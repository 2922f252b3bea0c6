/*
 * Holds the state shared by the bookmark dialog and its pages: the bookmark being edited, its list
 * position, the folder name and a measured page height. It also holds the LiveData channels that
 * the pages write and the dialog observes, each as a private mutable field behind a read-only
 * view. setBookmark must be called before requestDelete, requestSave or isNewBookmark, because all
 * three read the bookmark's id.
 */
package mark.via.bookmark;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import mark.via.base.SingleLiveEvent;
import mark.via.model.HistoryItem;

public class BookmarkViewModel extends ViewModel {

    // page index: 0 -> bookmark edit, 1 -> BookmarkFolderFragment
    private HistoryItem bookmark;
    private final MutableLiveData<Integer> pageIndexData = new MutableLiveData<>();
    LiveData<Integer> pageIndex = pageIndexData;

    private String folderName;
    private final MutableLiveData<String> folderNameData = new MutableLiveData<>();
    /**
     * Only postFolderName feeds this. setFolderName updates the plain folderName field and does
     * not notify observers.
     */
    LiveData<String> folderNameLive = folderNameData;

    private int position;
    private int height;

    private final MutableLiveData<SaveRequest> saveRequestData = new MutableLiveData<>();
    LiveData<SaveRequest> saveRequest = saveRequestData;
    private final SingleLiveEvent<Integer> deleteIdData = new SingleLiveEvent<>();
    SingleLiveEvent<Integer> deleteId = deleteIdData;

    public void requestDelete() {
        deleteIdData.setValue(bookmark.getId());
    }

    public int getHeight() {
        return height;
    }

    public int getPosition() {
        return position;
    }

    public HistoryItem getBookmark() {
        return bookmark;
    }

    public String getFolderName() {
        return folderName;
    }

    public boolean isNewBookmark() {
        return bookmark.getId() == -1;
    }

    public void setPageIndex(int index) {
        pageIndexData.setValue(index);
    }

    /**
     * Uses setValue, so it must be called on the main thread.
     */
    public void postFolderName(String name) {
        folderNameData.setValue(name);
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * null is the cancel signal, which the dialog treats as a plain dismiss.
     */
    public void cancelSave() {
        saveRequestData.setValue(null);
    }

    public void requestSave(String url, String title, String folder, boolean bookmarked) {
        // The id comes from the current bookmark, so -1 marks a request for a new bookmark.
        saveRequestData.setValue(new SaveRequest(bookmark.getId(), url, title, folder, position, bookmarked));
    }

    public void setBookmark(HistoryItem bookmark, int position) {
        this.bookmark = bookmark;
        this.position = position;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    public static class SaveRequest {

        private final int bookmarkId;
        private final String title;
        private final String url;
        private final String folderName;
        private final int position;
        private final boolean checked;

        /**
         * Takes url before title, the reverse of the field order, so the argument order matters at
         * call sites.
         */
        public SaveRequest(int bookmarkId, String url, String title, String folderName, int position, boolean checked) {
            this.bookmarkId = bookmarkId;
            this.title = title;
            this.url = url;
            this.folderName = folderName;
            this.position = position;
            this.checked = checked;
        }

        public String getFolderName() {
            return folderName;
        }

        public int getBookmarkId() {
            return bookmarkId;
        }

        public String getTitle() {
            return title;
        }

        public String getUrl() {
            return url;
        }

        public boolean isChecked() {
            return checked;
        }
    }
}
