/*
 * Assigns the AdBlocker presenter to CustomFilterFragment's package-private field.
 */
package mark.via.blocklist;

import app.adblock.AdBlocker;

public final class CustomFilterInjector {

  public static void setPresenter(CustomFilterFragment fragment, AdBlocker adBlocker) {
    fragment.presenter = adBlocker;
  }
}
