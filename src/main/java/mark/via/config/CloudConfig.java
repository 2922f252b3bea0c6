/*
 * Holds, as a single shared instance, a default search engine name, four pid strings and a bit
 * flag, all chosen from a ConfigSource by load. Each choice goes through WeightedPicker with the
 * current tag, so the same tag and source always give the same results. setTag and reload both
 * rerun load, which overwrites every field. A null source falls back to DefaultConfigSource.
 */
package mark.via.config;

public class CloudConfig {

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance.
     */
    private static volatile CloudConfig instance = null;

    private int tag;
    private String defaultSearchEngine = null;
    private String baiduPid = null;
    private String sougouPid = null;
    private String shenmaPid = null;
    private String toutiaoPid = null;
    /**
     * Bit 0 enables wechat and bit 1 enables updates. The default value 2 turns on updates only.
     */
    private int flag = 2;
    private ConfigSource source = null;

    private CloudConfig() {}

    /**
     * keyValue holds the weights and keyKey the names. With the defaults "3:2" and tag 7, the
     * total is 5 and 7 % 5 = 2. Then 2 - 3 is at most 0, which picks the first name. A tag of 5
     * gives a remainder of 0, which picks the last name.
     */
    private String decodePid(ConfigSource source, String keyKey, String keyValue, String keyDefault, String valueDefault) {
        String pids = source.getString(keyValue, valueDefault);
        String seqs = source.getString(keyKey, keyDefault);
        return WeightedPicker.pickSequential(seqs, pids, tag);
    }

    private String decodeSearchEngine(ConfigSource source) {
        String pids = source.getString("scer_cn", "48:52");
        String seqs = source.getString("scek_cn", "sg:bd");
        // Keys outside the "bd:sg:sm:tt" list get weight 0. With 48:52 the unit is 100, so tag
        // 4800 gives 0 and picks "sg", while tag 4801 picks "bd".
        return WeightedPicker.pickFiltered(seqs, pids, tag, "bd:sg:sm:tt");
    }

    public static CloudConfig getInstance() {
        if (instance == null) {
            synchronized (CloudConfig.class) {
                if (instance == null) {
                    instance = new CloudConfig();
                }
            }
        }
        return instance;
    }

    public String getBaiduPid() {
        return baiduPid;
    }

    public String getDefaultSearchEngine() {
        return defaultSearchEngine;
    }

    public String getShenmaPid() {
        return shenmaPid;
    }

    public String getSougouPid() {
        return sougouPid;
    }

    public String getToutiaoPid() {
        return toutiaoPid;
    }

    public boolean isWechatEnabled() {
        return (flag & 1) == 1;
    }

    public boolean isUpdateEnabled() {
        return (flag & 2) == 2;
    }

    public void load(ConfigSource source) {
        if (source == null) {
            source = new DefaultConfigSource();
        }
        this.source = source;

        defaultSearchEngine = decodeSearchEngine(source);
        baiduPid = decodePid(source, "bdk", "bdr", "BAIDU_PID_1:BAIDU_PID_2", "3:2");
        sougouPid = decodePid(source, "sgk", "sgr", "SOGOU_PID_1:SOGOU_PID_2", "13:1");
        // With null defaults and no value in the source, split returns an empty array, and the pid
        // stays null.
        shenmaPid = decodePid(source, "smk", "smr", null, null);
        toutiaoPid = decodePid(source, "ttk", "ttr", null, null);

        if (toutiaoPid != null) {
            // For "a&b" the result carries traffic_source=a and original_source=b. If there is no
            // '&', or it is the first character, the whole string is used as traffic_source with
            // original_source=6.
            int i = toutiaoPid.indexOf('&');
            // trafficSource&originalSource
            if (i > 0) {
                toutiaoPid = "&pd=synthesis&traffic_source=" +
                        toutiaoPid.substring(0, i) +
                        "&original_source=" +
                        toutiaoPid.substring(i + 1) +
                        "&source=client";
            } else {
                toutiaoPid = "&pd=synthesis&traffic_source=" +
                        toutiaoPid +
                        "&original_source=6&source=client";
            }
        }

        // If the source has no "up" value, the current flag is kept.
        flag = source.getInt("up", flag);
    }

    public void reload() {
        // Reads through the last loaded source again; before any load, the built-in defaults apply.
        load(source);
    }

    public void setTag(int tag) {
        // The tag is reduced to its magnitude modulo 10000, so -12345 becomes 2345. Every value is
        // then chosen again with the new tag.
        this.tag = Math.abs(tag) % 10000;
        reload();
    }

    @Override
    public String toString() {
        return "CloudConfig{" + "tag=" + tag + ", defaultSearchEngine='" + defaultSearchEngine + '\'' + ", baiduPid='" + baiduPid + '\'' + ", sougouPid='" + sougouPid + '\'' + ", shenmaPid='" + shenmaPid + '\'' + ", toutiaoPid='" + toutiaoPid + '\'' + ", flag=" + flag + '}';
    }
}
