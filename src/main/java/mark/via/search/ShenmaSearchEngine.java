/*
 * Reports the name shenma and uses one query prefix for both variants. A non-empty pid from
 * CloudConfig, read on every call, is added as the from parameter before q=.
 */
package mark.via.search;

import mark.via.config.CloudConfig;

public class ShenmaSearchEngine implements SearchEngine {
    @Override
    public String getName(){
        return "shenma";
    }

    @Override
    public String getMobileSearchUrl() {
        String pid = CloudConfig.getInstance().getShenmaPid();
        if (pid != null && !pid.isEmpty()) {
            return "https://yz.m.sm.cn/s?from=" + pid + "&q=";
        } else {
            return "https://yz.m.sm.cn/s?q=";
        }
    }

    @Override
    public String getSearchUrl() {
        return getMobileSearchUrl();
    }

}
