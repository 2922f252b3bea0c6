/*
 * Reports the name google and returns the same fixed q= query prefix for mobile and desktop
 * searches.
 */
package mark.via.search;

public class GoogleSearchEngine implements SearchEngine {
    @Override
    public String getName(){
        return "google";
    }

    @Override
    public String getMobileSearchUrl() {
        return "https://www.google.com/search?q=";
    }

    @Override
    public String getSearchUrl() {
        return getMobileSearchUrl();
    }
}
