package ch.sytavia.intros_oev_radar.app.android;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

/**
 * Global navigation actions of the main graph, usable from every destination in it.
 */
public class NavMainDirections {
  /**
   * Holds only static factories, so it is never instantiated.
   */
  private NavMainDirections() {
  }

  @NonNull
  public static NavDirections actionOpenSettings() {
    // The action takes no arguments, so only its id is needed.
    return new ActionOnlyNavDirections(R.id.actionOpenSettings);
  }
}
