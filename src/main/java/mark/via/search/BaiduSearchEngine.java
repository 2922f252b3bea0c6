/*
 * Builds query URL prefixes ending in the word parameter, so the search text goes straight after
 * them. A non-empty pid from CloudConfig, read on each call, is inserted as the from parameter;
 * mobile and desktop differ only in host.
 */
package mark.via.search;

import mark.via.config.CloudConfig;

public class BaiduSearchEngine implements SearchEngine {
    @Override
    public String getName(){
        return "baidu";
    }

    @Override
    public String getMobileSearchUrl() {
        String pid = CloudConfig.getInstance().getBaiduPid();
        if (pid != null && !pid.isEmpty()) {
            return "https://m.baidu.com/s?from=" + pid + "&word=";
        } else {
            return "https://m.baidu.com/s?word=";
        }
    }

    @Override
    public String getSearchUrl() {
        String pid = CloudConfig.getInstance().getBaiduPid();
        if (pid != null && !pid.isEmpty()) {
            return "https://www.baidu.com/s?from=" + pid + "&word=";
        } else {
            return "https://www.baidu.com/s?word=";
        }
    }
}
