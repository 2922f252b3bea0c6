/*
 * Reports the name duckduckgo and serves one fixed query prefix, ending in q=, to both search
 * variants.
 */
package mark.via.search;

public class DuckDuckGoSearchEngine implements SearchEngine {
    @Override
    public String getName() {
        return "duckduckgo";
    }

    @Override
    public String getMobileSearchUrl() {
        return "https://duckduckgo.com/?q=";
    }

    @Override
    public String getSearchUrl() {
        return getMobileSearchUrl();
    }
}
