/*
 * Assigns the AdBlocker presenter to SubscriptionListFragment's package-private field.
 */
package mark.via.blocklist;

import app.adblock.AdBlocker;

public final class SubscriptionListInjector {

  public static void setPresenter(SubscriptionListFragment fragment, AdBlocker adBlocker) {
    fragment.presenter = adBlocker;
  }
}
