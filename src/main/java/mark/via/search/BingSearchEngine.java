/*
 * Reports the name bing and uses one fixed query prefix for both mobile and desktop searches.
 */
package mark.via.search;

public class BingSearchEngine implements SearchEngine {
    @Override
    public String getName(){
        return "bing";
    }

    @Override
    public String getMobileSearchUrl() {
        return "https://www.bing.com/search?q=";
    }

    @Override
    public String getSearchUrl() {
        return getMobileSearchUrl();
    }
}
