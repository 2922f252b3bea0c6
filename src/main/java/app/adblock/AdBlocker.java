/*
 * Wraps an AdBlockEngine for a WebView client, passing most calls straight through to it. create
 * wires a new engine to an Android context, a save file and an update URL. Guards here drop null,
 * empty and '!'-prefixed strings before they reach the engine. Settings move as JSON with a
 * "custom" rule string and a newline-separated "subscribed" list. importSettings, setSubscriptions
 * and setEnabled call save only when the engine reports success.
 */
package app.adblock;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import app.adblock.config.AdBlockConfig;
import app.adblock.rule.engine.AdBlockEngine;
import app.adblock.rule.engine.AdBlockEngineImpl;
import app.adblock.rule.engine.context.AndroidContextSource;
import app.adblock.rule.engine.storage.RuleListSource;
import app.adblock.rule.engine.update.SubscriptionSource;
import app.adblock.rule.FilterRule;
import app.adblock.rule.MatchResult;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AdBlocker {

    /**
     * A response with an empty UTF-8 body; below API level 11 it is null instead, and being
     * static, one instance and its stream are shared by every use.
     */
    public static final WebResourceResponse EMPTY_RESPONSE =
            Build.VERSION.SDK_INT >= 11 ? new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream("".getBytes(Charset.forName("UTF-8")))) : null;

    private AdBlockEngine engine;

    public AdBlocker(AdBlockEngine engine) {
        this.engine = engine;
    }

    public static AdBlocker create(Context context, String saveFile, String updateUrl, boolean isEnabled) {
        return new AdBlocker(new AdBlockEngineImpl(
                new AndroidContextSource(context),
                new RuleListSource(saveFile),
                new SubscriptionSource(updateUrl),
                isEnabled
        ));
    }

    /**
     * Strings beginning with '!' are ignored along with null and empty ones, so "!example.com"
     * never reaches the engine.
     */
    public void addException(String hostname) {
        if (hostname == null || hostname.isEmpty()) {
            return;
        }
        if (hostname.charAt(0) == '!') {
            return;
        }
        this.engine.addException(hostname);
    }

    public boolean hasRule(String ruleRaw) {
        return this.engine.findRule(ruleRaw) != null;
    }

    /**
     * A negative maxLength means no limit on "custom"; with maxLength 100, a 150-character rule
     * string is left out. Any exception is printed and the keys already added are still returned,
     * so the result can be partial or empty.
     */
    public JSONObject exportSettings(int maxLength) {
        JSONObject res = new JSONObject();
        try {
            String customListStr = this.engine.getCustomRules();
            if (!TextUtils.isEmpty(customListStr) && (maxLength < 0 || customListStr.length() <= maxLength)) {
                res.put("custom", customListStr);
            }

            List<FilterRule> mSavedList = this.engine.getSubscriptions();
            if (!mSavedList.isEmpty()) {
                StringBuilder builder = new StringBuilder();
                for (FilterRule rule : mSavedList) {
                    if (rule.getUrl() == null || rule.getUrl().isEmpty()) {
                        continue;
                    }
                    // Each subscription is re-created from its URL alone before serializing, so
                    // only that URL goes into the export, one per line.
                    builder.append(new FilterRule(rule.getUrl()).serialize());
                    builder.append("\n");
                }

                res.put("subscribed", builder.toString());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return res;
    }

    public String getHidingCss(String domain) {
        return this.engine.getHidingCss(domain);
    }

    public List<FilterRule> getSubscriptions() {
        return this.engine.getSubscriptions();
    }

    public boolean needsDefaultSubscriptions() {
        return this.engine.needsDefaultSubscriptions();
    }

    /**
     * "custom" is applied before "subscribed", and each part the engine accepts counts once. For
     * input holding only "custom" that setCustomRules accepts, updateCount is 1, save runs and
     * true is returned. If a parse error comes after "custom" was applied, that step still counts.
     */
    public boolean importSettings(String settingsStr) {
        if (TextUtils.isEmpty(settingsStr)) {
            return false;
        }
        int updateCount = 0;
        try {
            JSONObject jsonObject = new JSONObject(settingsStr);
            if (!jsonObject.isNull("custom")) {
                boolean success = this.engine.setCustomRules(jsonObject.optString("custom"));
                if (success) {
                    updateCount += 1;
                }
            }

            if (!jsonObject.isNull("subscribed")) {
                List<FilterRule> subList = new ArrayList<>();
                for (String rule : jsonObject.optString("subscribed").split("\n")) {
                    // Lines for which deserialize returns null are dropped; an empty list is still
                    // passed to the engine.
                    FilterRule filterRule = FilterRule.deserialize(rule);
                    if (filterRule != null) {
                        subList.add(filterRule);
                    }
                }
                boolean success = this.engine.importSubscriptions(subList);
                if (success) {
                    updateCount += 1;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (updateCount > 0) {
            save();
        }
        return updateCount > 0;
    }

    public void save() {
        this.engine.save();
    }

    public MatchResult matchRequest(WebResourceRequest request, String referrer) {
        return this.engine.matchRequest(request, referrer);
    }

    public MatchResult matchUrl(String url, String referrer) {
        return this.engine.matchUrl(url, referrer);
    }

    public void addCustomFilter(String ruleRaw) {
        if (ruleRaw == null || ruleRaw.isEmpty()) {
            return;
        }
        if (ruleRaw.charAt(0) == '!') {
            return;
        }
        this.engine.addCustomFilter(ruleRaw);
    }

    /**
     * Only null and empty strings are dropped here; a '!'-prefixed string is passed on.
     */
    public void removeCustomFilter(String ruleRaw) {
        if (ruleRaw != null && !ruleRaw.isEmpty()) {
            this.engine.removeCustomFilter(ruleRaw);
        }
    }

    /**
     * save runs only when the engine call returns true.
     */
    public void setSubscriptions(List<FilterRule> subscriptions) {
        if (this.engine.setSubscriptions(subscriptions)) {
            this.engine.save();
        }
    }

    public void setEnabled(boolean enabled) {
        if (this.engine.setEnabled(enabled)) {
            this.engine.save();
        }
    }

    /**
     * AdBlockConfig.debug is static, so this affects every AdBlocker and the store output that
     * reads it; returns this for chaining.
     */
    public AdBlocker setDebug(boolean value) {
        AdBlockConfig.debug = value;
        return this;
    }

    /**
     * A null MatchResult counts as not blocked; a result blocks only when isAllowed is false.
     */
    public boolean shouldBlockRequest(WebResourceRequest request, String referrer) {
        MatchResult result = matchRequest(request, referrer);
        return result != null && !result.isAllowed();
    }

    public boolean shouldBlockUrl(String url, String referrer) {
        MatchResult result = matchUrl(url, referrer);
        return result != null && !result.isAllowed();
    }

}
