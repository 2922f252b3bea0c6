/*
 * Callbacks for tabs that are added, removed, moved or changed, with list positions.
 */
package app.tabs;

public interface TabListener {

    void onTabAdded(TabController tab, int size);

    void onTabRemoved(int index);

    void onTabMoved(int from, int to);

    void onTabChanged(TabController controller, int index);
}
