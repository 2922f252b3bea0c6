/*
 * Reports the name toutiao and gives both variants the same template. A non-empty CloudConfig pid
 * yields a keyword value of %@ followed by the pid; otherwise the keyword parameter is left empty.
 */
package mark.via.search;

import mark.via.config.CloudConfig;

public class ToutiaoSearchEngine implements SearchEngine {
    @Override
    public String getName() {
        return "toutiao";
    }

    @Override
    public String getMobileSearchUrl() {
        String pid = CloudConfig.getInstance().getToutiaoPid();
        if (pid != null && !pid.isEmpty()) {
            return "https://so.toutiao.com/search?keyword=%@" + pid;
        } else {
            return "https://so.toutiao.com/search/?keyword=";
        }
    }

    @Override
    public String getSearchUrl() {
        return getMobileSearchUrl();
    }
}
