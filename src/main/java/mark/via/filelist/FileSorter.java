package mark.via.filelist;

import com.github.promeg.pinyinhelper.Pinyin;

import java.util.Comparator;

import mark.via.model.HistoryItem;

public class FileSorter implements Comparator<HistoryItem> {

    private int mode;

    public static FileSorter create(int mode) {
        return new FileSorter(mode);
    }

    private FileSorter(int mode) {
        this.mode = mode;
    }

    @Override
    public int compare(HistoryItem hi1, HistoryItem hi2) {
        boolean isFolder1 = hi1.isFolder();
        boolean isFolder2 = hi2.isFolder();
        int result = 0;
        if (isFolder1 || isFolder2) {
            if (!isFolder1) {
                result = 1;
            } else if (!isFolder2) {
                result = -1;
            } else if ("folder://".equals(hi1.getUrl())) {
                result = -1;
            } else if ("folder://".equals(hi2.getUrl())) {
                result = 1;
            }
        } else {
            // Mode 1 sorts by descending order. Mode 2 skips order, so only titles decide. Any
            // other mode sorts by ascending order. For example, orders 3 and 5 in mode 1 give 5 -
            // 3 = 2, so the item with order 3 sorts after the other.
            switch (mode) {
                case 1:
                    result = hi2.getOrder() - hi1.getOrder();
                    break;
                case 2:
                    break;
                default:
                    result = hi1.getOrder() - hi2.getOrder();
                    break;
            }
        }
        if (result == 0) {
            // Upper-casing before the pinyin conversion makes the tie-break ignore case for Latin
            // letters.
            result = Pinyin.toPinyin(hi1.getTitle().toUpperCase(), "").compareTo(Pinyin.toPinyin(hi2.getTitle().toUpperCase(), ""));
        }
        return result;
    }

    /**
     * Returns false and changes nothing when the mode is already set.
     */
    public boolean setSortMode(int sortMode) {
        if (mode == sortMode) {
            return false;
        }
        mode = sortMode;
        return true;
    }
}
