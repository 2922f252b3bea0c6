/*
 * Holds one addon as a URL pattern list plus script code and metadata, and converts it to and from
 * a JSONObject. fromJson and toJson both treat an item without url or code as empty: the first
 * returns a blank item, the second an empty object. setUrl is the only public path that refreshes
 * patterns, so url and patterns always change together.
 */
package mark.via.model;

import app.resources.ViewDefaults;

import org.json.JSONObject;

/**
 * Bit 0 of flag set means disabled (isDisabled and setDisabled read and write that bit). The url
 * is a comma-separated list of patterns, and url and code must both be non-empty for the item to
 * be valid.
 */
public class AddonItem {

    /**
     * Local identifier only; neither toJson nor fromJson carries it, so after a JSON round trip it
     * is 0.
     */
    private int id;
    private int oid;
    private String name;
    private String author;
    private String url;
    private String info;
    private String code;
    private int flag;
    /**
     * Derived from url by setUrl; starts as an empty array, never null.
     */
    private String[] patterns;

    public AddonItem() {
        oid = 0;
        flag = 0;
        patterns = new String[0];
    }

    /**
     * isNull is also true for a missing key, so an object lacking url or code yields a blank item
     * that isInvalid reports as invalid. Optional keys are only set when present, which leaves oid
     * and flag at 0 and the strings at null.
     */
    public static AddonItem fromJson(JSONObject obj) {
        AddonItem item = new AddonItem();
        if (obj == null || obj.isNull("url") || obj.isNull("code")) {
            return item;
        }
        // Going through setUrl here also fills patterns; for example, "a.com,b.com" becomes two
        // patterns.
        item.setUrl(obj.optString("url"));
        item.setCode(obj.optString("code"));
        if (!obj.isNull("oid")) {
            item.setOid(obj.optInt("oid"));
        }
        if (!obj.isNull("name")) {
            item.setName(obj.optString("name"));
        }
        if (!obj.isNull("author")) {
            item.setAuthor(obj.optString("author"));
        }
        if (!obj.isNull("info")) {
            item.setInfo(obj.optString("info"));
        }
        if (!obj.isNull("flag")) {
            item.setFlag(obj.optInt("flag", 0));
        }
        return item;
    }

    private void setPatterns(String[] patterns) {
        this.patterns = patterns;
    }

    public String getAuthor() {
        return author;
    }

    public String getCode() {
        return code;
    }

    public int getFlag() {
        return flag;
    }

    public int getId() {
        return id;
    }

    public String getInfo() {
        return info;
    }

    public String getName() {
        return name;
    }

    public int getOid() {
        return oid;
    }

    public String getUrl() {
        return url;
    }

    public boolean isDisabled() {
        return (flag&1) == 1;
    }

    public boolean isValid() {
        return !isInvalid();
    }

    /**
     * An empty string counts the same as null; for example, url "x.com" with code "" is invalid.
     */
    public boolean isInvalid() {
        return url == null || url.isEmpty() || code == null || code.isEmpty();
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setDisabled(boolean disabled) {
        // Only bit 0 changes and higher bits are kept: with flag 6, disabling gives 7, and
        // enabling again from 7 gives 6.
        this.flag = (disabled ? this.flag |= 1 : (this.flag &= ~1));
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOid(int oid) {
        this.oid = oid;
    }

    public void setUrl(String url) {
        this.url = url;
        // Null or empty url gives an empty array instead of splitting, so patterns is never null.
        this.setPatterns(url != null && !url.isEmpty() ? ViewDefaults.split(url, ',').toArray(new String[0]) : new String[0]);
    }

    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        // Invalid items serialize to an empty object, matching what fromJson expects to skip.
        if (isInvalid()) {
            return object;
        }
        try {
            object.put("oid", getOid());
            // With org.json, putting a null value removes the key, so unset name, author or info
            // are simply left out.
            object.put("name", getName());
            object.put("author", getAuthor());
            object.put("url", getUrl());
            object.put("info", getInfo());
            object.put("code", getCode());
            object.put("flag", getFlag());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return object;
    }

    @Override
    public String toString() {
        return "AddonItem{" +
                "id=" + id +
                ", oid=" + oid +
                ", name='" + name + '\'' +
                ", author='" + author + '\'' +
                ", url='" + url + '\'' +
                ", info='" + info + '\'' +
                ", code='" + code + '\'' +
                ", flag=" + flag +
                '}';
    }
}
