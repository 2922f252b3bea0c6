package mark.via.common.widget;

import com.github.promeg.pinyinhelper.Pinyin;

import java.util.Comparator;

import mark.via.model.HistoryItem;

/**
 * 文件夹排在前面，然后按标题排序。
 */
public class FileItemComparator implements Comparator<HistoryItem> {
    @Override
    public int compare(HistoryItem a, HistoryItem b) {
        boolean ia = a.isFolder();
        boolean ib = b.isFolder();
        if (ia || ib) {
            // 有一个为文件夹类型
            if (!ia) {
                return 1;
            }

            if (!ib) {
                return -1;
            }

            if ("folder://".equals(a.getUrl())) {
                return -1;
            }

            if ("folder://".equals(b.getUrl())) {
                return 1;
            }
        }

        // 按标题比较
        String ta = Pinyin.toPinyin(a.getTitle().toUpperCase(), "");
        // toPinyin with an empty separator joins the syllables, so a title like "百度" compares as
        // BAIDU. Titles must be non-null.
        String tb = Pinyin.toPinyin(b.getTitle().toUpperCase(), "");
        return ta.compareTo(tb);
    }
}
