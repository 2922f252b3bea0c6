/*
 * Backs up the entries from DataStore.getAllEntries under key "bookmark" as newline-separated JSON
 * objects (title, url, folder, order), Base64-encoded as a whole. Import reverses this line by
 * line and passes the full list to saveBookmarks, so nothing is saved unless every line parses.
 */
package mark.via.backup;

import android.text.TextUtils;
import android.util.Base64;

import timber.log.Timber;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import mark.via.constants.Constants;
import mark.via.data.DataStore;
import mark.via.model.HistoryItem;

import org.json.JSONObject;

public class BookmarkBackup implements BackupSection {
    private final DataStore database;

    public BookmarkBackup(DataStore database) {
        this.database = database;
    }

    @Override
    public String getKey() {
        return "bookmark";
    }

    @Override
    public String exportData() {
        StringBuilder builder = new StringBuilder();
        try {
            List<HistoryItem> list = database.getAllEntries();
            // One object is reused for all items; all four keys are rewritten for each item before
            // it is appended.
            JSONObject obj = new JSONObject();
            for (HistoryItem item : list) {
                obj.put("title", item.getTitle());
                obj.put("url", item.getUrl());
                obj.put("folder", item.getFolder());
                obj.put("order", item.getOrder());
                builder.append(obj.toString());
                builder.append("\n");
            }
            // Trimming drops the final newline. An empty list becomes an empty string, which
            // Base64-encodes to "".
            String str = builder.toString().trim();
            byte[] bytes = Base64.encode(str.getBytes(Constants.utf8), Base64.DEFAULT);
            return new String(bytes, Constants.utf8);
        } catch (Exception e) {
            Timber.e(e);
        }
        // Any failure while reading or encoding yields "", which BackupHelper stores as an empty
        // value.
        return "";
    }

    @Override
    public boolean importData(String value) {
        if (value == null || value.isEmpty()) {
            return false;
        }
        try {
            byte[] bytes = Base64.decode(value, Base64.DEFAULT);
            // Constants.utf8Name is the charset name, while the other calls in this method use the
            // Charset constant.
            String str = new String(bytes, Constants.utf8Name);
            if (str.isEmpty()) {
                return false;
            }
            List<HistoryItem> list = new ArrayList<>();
            ByteArrayInputStream input = new ByteArrayInputStream(str.getBytes(Constants.utf8));
            InputStreamReader inputStreamReader = new InputStreamReader(input, Constants.utf8);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            while (true) {
                String line = bufferedReader.readLine();
                // readLine returns null at the end, which TextUtils.isEmpty treats as empty. The
                // first blank line therefore also ends parsing.
                if (TextUtils.isEmpty(line)) {
                    break;
                }
                JSONObject obj = new JSONObject(line);
                HistoryItem item = new HistoryItem();
                // getString and getInt throw when a field is missing, so one incomplete line makes
                // the whole import fail with nothing saved.
                item.setTitle(obj.getString("title"));
                item.setUrl(obj.getString("url"));
                item.setFolder(obj.getString("folder"));
                item.setOrder(obj.getInt("order"));
                list.add(item);
            }
            bufferedReader.close();
            database.saveBookmarks(list);
            // True once saveBookmarks returns without throwing.
            return true;
        } catch (Exception e) {
            Timber.e(e);
        }
        return false;
    }
}
