/*
 * Getters for one server set's URLs; an implementation supplies the whole set, and callers append
 * query strings straight onto the user and sync URLs.
 */
package mark.via.core.server;

/**
 * The URLs of one server set. The user and sync URLs end in "?" so query parameters can be
 * appended directly.
 */
public interface ServerEndpoints {
    String getUserUrl();

    String getUpdateUrl();

    String getTermsUrl();

    String getPrivacyUrl();

    String getAddonsUrl();

    String getSyncUrl();

    /** The remote config: a JSON object of the keys CloudConfig reads. */
    String getConfigUrl();
}
