/*
 * Backs up entries under key "favorite" as newline-separated JSON objects (title, url, folder,
 * order), Base64-encoded as a whole, and restores them by parsing each line into a HistoryItem.
 * Export reads from the process-wide store held by AppHolder through listAllEntries. Import writes
 * through saveEntries to the store given to the constructor.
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
import mark.via.viewmodel.AppHolder;
import mark.via.data.DataStore;
import mark.via.model.HistoryItem;

import org.json.JSONObject;

public class FavoriteBackup implements BackupSection {
    private final DataStore database;

    public FavoriteBackup(DataStore database) {
        this.database = database;
    }

    @Override
    public String getKey() {
        return "favorite";
    }

    @Override
    public String exportData() {
        StringBuilder builder = new StringBuilder();
        // Taken from AppHolder, not from the database field. BackupHelper passes its own DataStore
        // to the constructor, and only import uses that one.
        DataStore favoriteStore = AppHolder.getDataStore();
        try {
            List<HistoryItem> list = favoriteStore.listAllEntries();
            // Reused for every item; each of the four keys is rewritten before the object is
            // appended.
            JSONObject obj = new JSONObject();
            for (HistoryItem item : list) {
                obj.put("title", item.getTitle());
                obj.put("url", item.getUrl());
                obj.put("folder", item.getFolder());
                obj.put("order", item.getOrder());
                builder.append(obj.toString());
                builder.append("\n");
            }
            // Trimming removes the final newline; an empty list exports as "".
            String str = builder.toString().trim();
            byte[] bytes = Base64.encode(str.getBytes(Constants.utf8), Base64.DEFAULT);
            return new String(bytes, Constants.utf8);
        } catch (Exception e) {
            Timber.e(e);
        }
        return "";
    }

    @Override
    public boolean importData(String value) {
        try {
            // There is no up-front null check: a null value throws here and ends in false through
            // the catch.
            byte[] bytes = Base64.decode(value, Base64.DEFAULT);
            String str = new String(bytes, Constants.utf8Name);
            // An empty decoded text returns false without touching the store.
            if (!TextUtils.isEmpty(str)) {
                List<HistoryItem> list = new ArrayList<>();
                ByteArrayInputStream input = new ByteArrayInputStream(str.getBytes(Constants.utf8));
                InputStreamReader inputStreamReader = new InputStreamReader(input, Constants.utf8);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                while (true) {
                    String line = bufferedReader.readLine();
                    // Parsing stops at the end of input or at the first blank line.
                    if (TextUtils.isEmpty(line)) {
                        break;
                    }
                    JSONObject obj = new JSONObject(line);
                    HistoryItem item = new HistoryItem();
                    // A line missing any of the four fields throws, so the whole import fails and
                    // nothing is saved.
                    item.setTitle(obj.getString("title"));
                    item.setUrl(obj.getString("url"));
                    item.setFolder(obj.getString("folder"));
                    item.setOrder(obj.getInt("order"));
                    list.add(item);
                }
                bufferedReader.close();
                // Saved only after every line has parsed, as a single list.
                database.saveEntries(list);
                return true;
            }
        } catch (Exception e) {
            Timber.e(e);
        }
        return false;
    }
}
