/*
 * Reports the name yahoo and returns one fixed query prefix, ending in p=, for both variants.
 */
package mark.via.search;

public class YahooSearchEngine implements SearchEngine {
    @Override
    public String getName(){
        return "yahoo";
    }

    @Override
    public String getMobileSearchUrl(){
        return "https://search.yahoo.com/search?p=";
    }

    @Override
    public String getSearchUrl() {
        return getMobileSearchUrl();
    }
}
