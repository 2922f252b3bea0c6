/*
 * Backs up the DataStore addons under key "other" as newline-separated AddonItem JSON,
 * Base64-encoded as a whole. Export walks the addons in reverse and skips invalid items. In
 * compact mode it also skips items with a non-zero oid or more than 2048 characters of code, and
 * stops once the collected code passes 20480 characters. Import reads two line formats and
 * replaces all stored addons with the parsed list.
 */
package mark.via.backup;

import android.text.TextUtils;
import android.util.Base64;

import timber.log.Timber;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import mark.via.constants.Constants;
import mark.via.data.DataStore;
import mark.via.model.AddonItem;

import org.json.JSONObject;

public class OtherBackup implements BackupSection {
    private final DataStore database;
    private final boolean compact;

    public OtherBackup(DataStore database, boolean compact) {
        this.database = database;
        this.compact = compact;
    }

    @Override
    public String getKey() {
        return "other";
    }

    @Override
    public String exportData() {
        StringBuilder builder = new StringBuilder();
        try {
            List<AddonItem> list = database.getAddons();
            // Reverses the list returned by getAddons in place, so lines are written in the
            // reverse of that order.
            Collections.reverse(list);
            int size = 0;
            for (AddonItem item : list) {
                if (item.isInvalid()) {
                    continue;
                }
                // The limit is checked before an item is added, so the total can overshoot by one
                // item. Since compact items hold at most 2048 characters, the code written stays
                // at or below 20480 + 2048 = 22528 characters.
                if (compact && size > 20480) {
                    break;
                }
                if (compact && (item.getOid() != 0 || item.getCode().length() > 2048)) {
                    continue;
                }
                builder.append(item.toJson().toString());
                builder.append("\n");
                // Only code length is counted, not the whole JSON line. Outside compact mode the
                // count is kept but never checked.
                size += item.getCode().length();
            }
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
            byte[] bytes = Base64.decode(value, Base64.DEFAULT);
            String str = new String(bytes, Constants.utf8Name);
            if (str.isEmpty()) {
                return false;
            }
            List<AddonItem> list = new ArrayList<>();
            ByteArrayInputStream input = new ByteArrayInputStream(str.getBytes(Constants.utf8));
            InputStreamReader inputStreamReader = new InputStreamReader(input, Constants.utf8);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            // Once a line with "code" is seen, this stays true for every later line; it is never
            // reset.
            boolean format = false;
            while (true) {
                String line = bufferedReader.readLine();
                if (TextUtils.isEmpty(line)) {
                    break;
                }
                JSONObject obj = new JSONObject(line);
                if (!format && obj.has("code")) {
                    format = true;
                }
                if (format) {
                    AddonItem item = AddonItem.fromJson(obj);
                    // Items failing isValid are dropped without failing the import.
                    if (item.isValid()) {
                        list.add(item);
                    }
                    continue;
                }
                // Until a line with "code" is seen, each line maps urls to code
                for (Iterator<String> it = obj.keys(); it.hasNext(); ) {
                    AddonItem item = new AddonItem();
                    item.setUrl(it.next());
                    // The cast throws when a value is not a string, so the whole import fails and
                    // nothing is replaced.
                    item.setCode((String) obj.get(item.getUrl()));
                    list.add(item);
                }
            }
            bufferedReader.close();
            // Replaces the stored addons even when every parsed item was dropped and the list is
            // empty.
            database.replaceAddons(list);
            return true;
        } catch (Exception e) {
            Timber.e(e);
        }
        return false;
    }
}
