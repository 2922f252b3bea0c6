/*
 * Reports the name startpage and returns one fixed prefix, ending in query=, for both mobile and
 * desktop searches.
 */
package mark.via.search;

public class StartpageSearchEngine implements SearchEngine {
    @Override
    public String getName() {
        return "startpage";
    }

    @Override
    public String getMobileSearchUrl() {
        return "https://startpage.com/do/search?query=";
    }

    @Override
    public String getSearchUrl() {
        return getMobileSearchUrl();
    }
}
