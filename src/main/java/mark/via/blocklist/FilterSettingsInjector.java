/*
 * Assigns the AdBlocker presenter to FilterSettingsFragment's package-private field.
 */
package mark.via.blocklist;

import app.adblock.AdBlocker;

public final class FilterSettingsInjector {

  public static void setPresenter(FilterSettingsFragment fragment, AdBlocker adBlocker) {
    fragment.presenter = adBlocker;
  }
}
