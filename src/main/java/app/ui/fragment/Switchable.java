/*
 * Declares one callback run when night mode is turned on or off.
 */
package app.ui.fragment;

public interface Switchable {
    void onNightModeChanged(boolean nightMode);
}
