/*
 * Turns language tags into labels for a language setting and switches the locale that resources
 * resolve in. getDisplayName and getSupportedLanguages give labels for a list, and
 * getSystemLanguages reads the device's own language list. createLocalizedContext returns a
 * context whose resources use the chosen locales; on very old platforms it instead falls back to
 * applyLocale, which changes the given context's resources in place.
 */
package mark.via.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import androidx.core.os.LocaleListCompat;

import app.resources.LayoutDirectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import mark.via.gip.R;

public class LocaleUtils {
    public static String currentLanguage(Context context) {
        // Only the language code is kept, e.g. "en" for en-US; region and script are dropped.
        Locale locale = LayoutDirectionUtils.getLocale(context);
        return locale.getLanguage();
    }

    public static String getDisplayName(Context context, String lang) {
        // A null or empty tag gets a fixed resource label instead of a language name.
        if (TextUtils.isEmpty(lang)) {
            return context.getString(R.string.fp);
        }
        // Every zh- tag other than exactly "zh-TW" gets the simplified label, so "zh-HK" lands
        // there too; a bare "zh" skips this and goes through Locale.
        if (lang.startsWith("zh-")) {
            return lang.equals("zh-TW") ? "中文(繁體)" : "中文(简体)";
        }
        Locale l = LocaleListCompat.forLanguageTags(lang).get(0);
        // Names are given in the language itself: "en-US" gives "English(United States)", while
        // "ru" has no country and stays bare.
        String result = l.getDisplayLanguage(l);
        String locName = l.getDisplayCountry(l);
        if (!locName.isEmpty()) {
            result += "(" + locName + ")";
        }
        return result;
    }

    public static Map<String, String> getSupportedLanguages() {
        // HashMap, so iteration order is not insertion order; a caller that needs a stable order
        // must sort.
        Map<String, String> list = new HashMap<>();
        list.put("en", "English");
        list.put("ru", "русский");
        list.put("uk", "українська");

        return list;
    }

    public static List<String> getSystemLanguages() {
        List<String> langs = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Reads the system resources, so an app-level locale override does not show here;
            // every entry of the device list is kept in order, duplicates included.
            LocaleList locales = Resources.getSystem().getConfiguration().getLocales();
            int size = locales.size();
            for (int i = 0; i < size; i++) {
                Locale l = locales.get(i);
                langs.add(l.getLanguage());
            }
        } else {
            langs.add(Resources.getSystem().getConfiguration().locale.getLanguage());
        }
        return langs;
    }

    private static void applyLocale(Context context, Locale locale) {
        Resources resources = context.getResources();
        // Nothing to do when the locale already matches; otherwise the shared configuration object
        // is changed and pushed back, affecting every user of these Resources.
        if (resources.getConfiguration().locale.equals(locale)) {
            return;
        }
        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;
        resources.updateConfiguration(configuration, dm);
    }

    public static Context createLocalizedContext(Context base, LocaleListCompat locales) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // A copy, so the base configuration stays untouched and only the locale fields differ
            // in the returned context.
            Configuration overrideConfiguration = new Configuration(base.getResources().getConfiguration());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // API 24+ keeps the whole preference list; API 17 to 23 keeps only its first
                // entry.
                overrideConfiguration.setLocales((LocaleList) locales.unwrap());
            } else {
                overrideConfiguration.setLocale(locales.get(0));
            }

            return base.createConfigurationContext(overrideConfiguration);
        } else {
            // Below API 17 there is no configuration context, so base itself is changed and
            // returned.
            applyLocale(base, locales.get(0));
            return base;
        }
    }

}
