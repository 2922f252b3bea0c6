/*
 * Holds process-wide values read once at class load: the default locale and its country, UTF-8 and
 * its name, the SDK level, and a home URL chosen by ProcessNameProvider.isChinaRegion().
 */
package mark.via.constants;

import android.os.Build;

import java.nio.charset.Charset;
import java.util.Locale;

import mark.via.util.ProcessNameProvider;

public final class Constants {
    public static final Locale locale = Locale.getDefault();
    public static final String  country = locale.getCountry();

    public static final Charset utf8 = Charset.forName("UTF-8");
    public static final String utf8Name = utf8.name();

    public static final int sdkVersion = Build.VERSION.SDK_INT;

    public static final String homeUrl = ProcessNameProvider.isChinaRegion()
            ? "https://m.baidu.com/?tn=&from=PARTNER_ID"
            : "https://www.google.com/";
}
