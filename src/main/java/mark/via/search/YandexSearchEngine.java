/*
 * Reports the name yandex and uses a touch search path for mobile and the plain search path for
 * desktop, both ending in text=.
 */
package mark.via.search;

public class YandexSearchEngine implements SearchEngine {
    @Override
    public String getName(){
        return "yandex";
    }

    @Override
    public String getMobileSearchUrl() {
        return "https://www.yandex.ru/search/touch/?text=";
    }

    @Override
    public String getSearchUrl(){
        return "https://yandex.ru/search/?text=";
    }
}
