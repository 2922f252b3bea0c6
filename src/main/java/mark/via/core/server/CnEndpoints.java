/*
 * Maps each ServerEndpoints entry to one fixed address, with the API, addons and sync entries on
 * one host and the terms and privacy pages in the zh-cn section of the site.
 */
package mark.via.core.server;

/**
 * Endpoints of the CN servers.
 */
public class CnEndpoints implements ServerEndpoints {
    /**
     * Ends with a question mark so callers can append query parameters directly; getSyncUrl does
     * the same.
     */
    @Override
    public String getUserUrl() {
        return "https://app.browser.example/api/user?";
    }

    @Override
    public String getUpdateUrl() {
        return "https://app.browser.example/api/update";
    }

    @Override
    public String getTermsUrl() {
        return "https://browser.example/zh-cn/docs/terms-of-use.html";
    }

    @Override
    public String getPrivacyUrl() {
        return "https://browser.example/zh-cn/docs/privacy-policy.html";
    }

    @Override
    public String getAddonsUrl() {
        return "https://app.browser.example/addons/";
    }

    @Override
    public String getSyncUrl() {
        return "https://app.browser.example/api/sync?";
    }

    @Override
    public String getConfigUrl() {
        return "https://app.browser.example/api/config";
    }
}
