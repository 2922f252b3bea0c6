/*
 * Gives a provider's name and its mobile and desktop query prefixes.
 */
package mark.via.search;

public interface SearchEngine {
    String getName();

    String getMobileSearchUrl();

    String getSearchUrl();
}
