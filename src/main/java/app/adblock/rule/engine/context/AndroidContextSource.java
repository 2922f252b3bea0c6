/*
 * Gives the ad-block engine its Android-backed paths and a place to report rule totals. Filter
 * files and the list file are resolved by FileUtils under the held context, and the list file is
 * seeded from the bundled asset on first use. Rule totals are written into AppConfig.
 */
package app.adblock.rule.engine.context;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import mark.via.backup2.AppConfig;
import mark.via.util.FileUtils;

/**
 * What the rule engine needs from Android: the filter directory, the file of available lists, and
 * the settings that show the rule totals.
 */
public class AndroidContextSource {
    /**
     * The bundled file of available lists, used until one is downloaded.
     */
    static final String LIST_ASSET = "filter_lists.txt";

    private final Context context;

    public AndroidContextSource(Context context) {
        // The application context is held so that this object does not keep a screen alive; the
        // given context is used only when it has no application context.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public String getFilterFile(String name) {
        return FileUtils.getFilterFile(context, name);
    }

    /**
     * The file of the lists one can subscribe to, copied from the app's assets when missing.
     */
    public String getListFile() {
        String path = FileUtils.getFilterListFile(context);
        if (!new File(path).exists()) {
            try (InputStream in = context.getAssets().open(LIST_ASSET)) {
                Files.copy(in, new File(path).toPath());
            } catch (IOException e) {
                // A failed copy still returns the path, so the caller can get a path to a file
                // that does not exist and must cope with that.
                return path;
            }
        }
        return path;
    }

    public void setTotals(int ruleCount, long rulesSize) {
        AppConfig config = AppConfig.getInstance(context);
        config.setRuleCount(ruleCount);
        config.setRulesSize(rulesSize);
    }
}
