/*
 * Reports the name haosou and gives separate mobile and desktop hosts, each ending in a q=
 * parameter.
 */
package mark.via.search;

public class HaosouSearchEngine implements SearchEngine {
    @Override
    public String getName(){
        return "haosou";
    }

    @Override
    public String getMobileSearchUrl(){
        return "https://m.so.com/s?q=";
    }

    @Override
    public String getSearchUrl() {
        return "https://www.so.com/s?q=";
    }
}
