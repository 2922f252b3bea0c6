/*
 * Maps integer engine ids to SearchEngine objects and lists the ids a settings screen offers. Ids
 * are negative, from -1 down to -11 for the built-in engines, and -999 marks an engine given by a
 * URL. createSearchEngine turns a stored id back into an engine, getDefaultEngineId picks the id
 * for a fresh install, and getSearchEngines builds the selectable list in an order that depends on
 * the country.
 */
package mark.via.util;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import mark.via.config.CloudConfig;
import mark.via.gip.R;
import mark.via.search.BaiduSearchEngine;
import mark.via.search.BingSearchEngine;
import mark.via.search.CustomSearchEngine;
import mark.via.search.DuckDuckGoSearchEngine;
import mark.via.search.GoogleSearchEngine;
import mark.via.search.HaosouSearchEngine;
import mark.via.search.SearchEngine;
import mark.via.search.ShenmaSearchEngine;
import mark.via.search.SogouSearchEngine;
import mark.via.search.StartpageSearchEngine;
import mark.via.search.ToutiaoSearchEngine;
import mark.via.search.YahooSearchEngine;
import mark.via.search.YandexSearchEngine;
import mark.via.settings.SettingsData;

public class SearchEngines {

    public static SearchEngine createSearchEngine(int type, String url) {
        // Any non-negative id, and a custom id with a null or empty URL, is replaced by the region
        // default; e.g. type 0 outside China becomes -1 and yields Google. Unlike
        // getDefaultEngineId, CloudConfig is not consulted here.
        if (type >= 0 || (type == -999 && (url == null || url.isEmpty()))) {
            if (ProcessNameProvider.isChinaRegion()) {
                type = -2; // baidu
            } else {
                type = -1; // google
            }
        }
        switch (type) {
        // The only case that uses url; every other id ignores it.
        case -999:
            return new CustomSearchEngine(url);
        case -2:
            return new BaiduSearchEngine();
        case -3:
            return new BingSearchEngine();
        case -4:
            return new ShenmaSearchEngine();
        case -5:
            return new HaosouSearchEngine();
        case -6:
            return new SogouSearchEngine();
        case -7:
            return new YandexSearchEngine();
        case -8:
            return new YahooSearchEngine();
        case -9:
            return new StartpageSearchEngine();
        case -10:
            return new DuckDuckGoSearchEngine();
        case -11:
            return new ToutiaoSearchEngine();
        // -1 and any negative id not listed, such as -12, end here.
        default:
            return new GoogleSearchEngine();
        }
    }

    /**
     * The engine of a fresh install: Google, or in the China region the engine CloudConfig names
     * ("bd", "sg", "sm" or "tt"), Baidu while it names none.
     */
    public static int getDefaultEngineId() {
        if (!ProcessNameProvider.isChinaRegion()) {
            return -1; // google
        }
        // Codes are compared ignoring case; null or any unknown code falls through to Baidu.
        String code = CloudConfig.getInstance().getDefaultSearchEngine();
        if ("sg".equalsIgnoreCase(code)) {
            return -6; // sogou
        } else if ("sm".equalsIgnoreCase(code)) {
            return -4; // shenma
        } else if ("tt".equalsIgnoreCase(code)) {
            return -11; // toutiao
        }
        return -2; // baidu
    }

    public static List<SettingsData> getSearchEngines(Context context) {
        List<SettingsData> searchEngines = new ArrayList<>();
        // The custom entry comes first whatever the region.
        searchEngines.add(SettingsData.createType2(-999, context.getString(R.string.cz)));

        // The order here follows the default locale's country, while the fallback in
        // createSearchEngine uses ProcessNameProvider.isChinaRegion.
        String country = Locale.getDefault().getCountry().toUpperCase(Locale.ROOT);
        // Resulting orders: CN gives custom, -2, -1, -3, -6, -11, -4, -5, -10; RU gives custom,
        // -1, -7, -2, -3, -8, -9, -10; any other country gives the RU list without -7.
        boolean isChina = "CN".equals(country);
        if (isChina) {
            searchEngines.add(SettingsData.createType2(-2, context.getString(R.string.bo)));
        }
        searchEngines.add(SettingsData.createType2(-1, context.getString(R.string.g2)));
        if ("RU".equals(country)) {
            searchEngines.add(SettingsData.createType2(-7, context.getString(R.string.o6)));
        }
        if (!isChina) {
            searchEngines.add(SettingsData.createType2(-2, context.getString(R.string.bo)));
        }
        searchEngines.add(SettingsData.createType2(-3, context.getString(R.string.bp)));
        if (isChina) {
            searchEngines.add(SettingsData.createType2(-6, context.getString(R.string.lo)));
            searchEngines.add(SettingsData.createType2(-11, context.getString(R.string.n0)));
            searchEngines.add(SettingsData.createType2(-4, context.getString(R.string.l0)));
            searchEngines.add(SettingsData.createType2(-5, context.getString(R.string.g3)));
        }
        if (!isChina) {
            searchEngines.add(SettingsData.createType2(-8, context.getString(R.string.o5)));
            searchEngines.add(SettingsData.createType2(-9, context.getString(R.string.lx)));
        }
        searchEngines.add(SettingsData.createType2(-10, context.getString(R.string.eq)));

        // A new list on each call, so callers may change it freely.
        return  searchEngines;
    }
}
