/*
 * Reports the name sougou and builds query prefixes from the CloudConfig pid, read on every call.
 */
package mark.via.search;

import mark.via.config.CloudConfig;

public class SogouSearchEngine implements SearchEngine {
    @Override
    public String getName() {
        return "sougou";
    }

    @Override
    public String getMobileSearchUrl() {
        String pid = CloudConfig.getInstance().getSougouPid();
        if (pid != null && !pid.isEmpty()) {
            return "https://wap.sogou.com/web/sl?bid=sogou-mobb-" + pid + "&keyword=";
        } else {
            return "https://wap.sogou.com/web/sl?keyword=";
        }
    }

    @Override
    public String getSearchUrl() {
        // A non-empty pid goes into the mobile bid value and desktop searches then reuse that
        // prefix; without one each variant has its own host.
        String pid = CloudConfig.getInstance().getSougouPid();
        if (pid != null && !pid.isEmpty()) {
            return getMobileSearchUrl();
        } else {
            return "https://www.sogou.com/web?query=";
        }
    }
}
