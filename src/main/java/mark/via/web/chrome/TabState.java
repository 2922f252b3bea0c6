/*
 * Per-tab record of the current URL, the app-page lock flag and the resources loaded for the page.
 * currentId is set when a page starts and lastId when the tab is selected; resources count only
 * while the two match.
 */
package mark.via.web.chrome;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mark.via.model.UrlRecord;

public class TabState {
    private String url = null;
    private int currentId = -1;
    private int lastId = -1;
    private final List<UrlRecord> resources = Collections.synchronizedList(new ArrayList<UrlRecord>());
    private boolean locked = false;
    private boolean blocked = false;

    /**
     * Records from any view but currentId are dropped; one blocked record makes blocked stick
     * until clearResources.
     */
    public void addResource(int id, String url, boolean isBlocked) {
        if (id != currentId) return;
        UrlRecord rc = new UrlRecord(url, isBlocked);
        if (!blocked && rc.isBlocked()) {
            blocked = true;
        }
        resources.add(rc);
    }

    public void clearResources() {
        resources.clear();
        blocked = false;
    }

    public String getUrl() {
        return url;
    }

    public List<UrlRecord> getResources() {
        if (lastId != currentId) return new ArrayList<>();
        return resources;
    }

    public boolean isStale() {
        return lastId != currentId || resources.isEmpty();
    }

    /**
     * A stale or empty record counts as allowed.
     */
    public boolean isAllowed() {
        if (isStale()) return true;
        return !blocked;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLastId(int id) {
        this.lastId = id;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setId(int id) {
        this.currentId = id;
    }
}
