/*
 * Supplies the only navigation action that leaves the info screen, which opens the timetable data
 * sources and passes no arguments.
 */
package ch.sytavia.intros_oev_radar.app.android.ui.fragment;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import ch.sytavia.intros_oev_radar.app.android.R;

public class InfoMainFragmentDirections {
  private InfoMainFragmentDirections() {
  }

  @NonNull
  public static NavDirections actionViewTimetableDataSources() {
    return new ActionOnlyNavDirections(R.id.actionViewTimetableDataSources);
  }
}
