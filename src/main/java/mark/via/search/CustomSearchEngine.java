/*
 * Wraps a caller-supplied URL template, returned unchanged for both mobile and desktop searches,
 * and reports its name as unknown.
 */
package mark.via.search;

public class CustomSearchEngine implements SearchEngine {
    private final String customUrl;

    public CustomSearchEngine(String customUrl){
        this.customUrl = customUrl;
    }

    @Override
    public String getName(){
        return "unknown";
    }

    @Override
    public String getMobileSearchUrl() {
        return customUrl;
    }

    @Override
    public String getSearchUrl() {
        return getMobileSearchUrl();
    }
}
