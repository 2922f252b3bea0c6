/*
 * Plain record for one settings row, holding id, title, content, note, flag, type and two
 * millisecond timestamps, convertible to and from JSONObject. The string setters store an empty
 * string as null. Because of that, fromJson's empty-string defaults and toJson's omission of null
 * fields round-trip back to the same null values. The factories build type 1 or type 2 records
 * with both timestamps set to the current time.
 */
package mark.via.settings;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsData {

    private int id;
    private String title;
    private String content;
    private String note;
    private int flag;
    private int type;
    private long updatedAt;
    private long createdAt;

    public SettingsData() {}

    /**
     * Assigns fields directly, so unlike the setters it keeps empty strings as they are.
     */
    public SettingsData(int id, String title, String content, int type) {
        this.id = id;
        this.title = title;
        this.content = content;
        this.type = type;
    }

    public static SettingsData createType2(int id, String keyword) {
        // Content stays null.
        return createType2WithContent(id, keyword, null);
    }

    public static SettingsData createType2WithContent(int id, String keyword, String useragent) {
        SettingsData data = new SettingsData(id, keyword, useragent, 2);
        long time = System.currentTimeMillis();
        data.setUpdatedAt(time);
        data.setCreatedAt(time);
        return data;
    }

    public static SettingsData createType1WithContent(int id, String title, String content) {
        SettingsData data = new SettingsData(id, title, content, 1);
        long time = System.currentTimeMillis();
        data.setUpdatedAt(time);
        data.setCreatedAt(time);
        return data;
    }

    public static SettingsData createType1(String title, String content) {
        // Id 0 lets SettingsDb.toValues leave id out, so the database assigns one.
        return createType1WithContent(0, title, content);
    }

    public static SettingsData fromJson(JSONObject json) {
        SettingsData data = null;
        try {
            // A null or key-less object yields null instead of an all-default record.
            if (json == null || json.length() <= 0) return null;

            data = new SettingsData();
            // Missing keys fall back to the opt defaults, 0 for numbers and "" for strings, and
            // the setters turn "" into null.
            data.setId(json.optInt("id"));
            data.setTitle(json.optString("title"));
            data.setContent(json.optString("content"));
            data.setNote(json.optString("note"));
            data.setFlag(json.optInt("flag"));
            data.setType(json.optInt("type"));
            // The update time is read from and written to the key lastUpdatedAt, not updatedAt.
            data.setUpdatedAt(json.optLong("lastUpdatedAt"));
            data.setCreatedAt(json.optLong("createdAt"));

        } catch (Exception e) {
            // On an exception the record filled so far is returned, not null.
            e.printStackTrace();
        }
        return data;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getNote() {
        return note;
    }

    public int getFlag() {
        return flag;
    }

    public int getType() {
        return type;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setTitle(String key) {
        // Maps "" to null but keeps null and any other string; for example "" becomes null while
        // "a" stays "a".
        this.title = key != null && key.isEmpty() ? null : key;
    }

    public void setContent(String content) {
        this.content = content != null && content.isEmpty() ? null : content;
    }

    public void setNote(String note) {
        this.note = note != null && note.isEmpty() ? null : note;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // putOpt skips null values, so a null title, content or note is left out of the
            // object; the numeric fields are always written.
            json.putOpt("id", id);
            json.putOpt("title", title);
            json.putOpt("content", content);
            json.putOpt("note", note);
            json.putOpt("flag", flag);
            json.putOpt("type", type);
            json.putOpt("lastUpdatedAt", updatedAt);
            json.putOpt("createdAt", createdAt);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public String toString() {
        // Labels title as key and updatedAt as lastUpdatedAt.
        return "SettingsData{" +
                "id=" + id +
                ", key='" + title + '\'' +
                ", content='" + content + '\'' +
                ", note='" + note + '\'' +
                ", flag=" + flag +
                ", type=" + type +
                ", lastUpdatedAt=" + updatedAt +
                ", createdAt=" + createdAt +
                '}';
    }
}
