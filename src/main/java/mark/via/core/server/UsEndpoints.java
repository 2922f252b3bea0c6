/*
 * Provides the same entries as CnEndpoints on the us-prefixed host, with the terms and privacy
 * pages taken from the English section of the site.
 */
package mark.via.core.server;

/**
 * Endpoints of the US servers.
 */
public class UsEndpoints implements ServerEndpoints {
    /**
     * The trailing question mark, also on the sync address, lets callers append query parameters
     * straight after it.
     */
    @Override
    public String getUserUrl() {
        return "https://us.app.browser.example/api/user?";
    }

    @Override
    public String getUpdateUrl() {
        return "https://us.app.browser.example/api/update";
    }

    @Override
    public String getTermsUrl() {
        return "https://browser.example/en/docs/terms-of-use.html";
    }

    @Override
    public String getPrivacyUrl() {
        return "https://browser.example/en/docs/privacy-policy.html";
    }

    @Override
    public String getAddonsUrl() {
        return "https://us.app.browser.example/addons/";
    }

    @Override
    public String getSyncUrl() {
        return "https://us.app.browser.example/api/sync?";
    }

    @Override
    public String getConfigUrl() {
        return "https://us.app.browser.example/api/config";
    }
}
