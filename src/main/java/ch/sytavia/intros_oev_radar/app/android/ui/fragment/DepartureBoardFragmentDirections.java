/*
 * Builds the navigation actions that leave the departure board. One opens trip details and carries
 * an optional station and departure; the other changes station and takes no arguments. The
 * trip-details action collects its values through chainable setters into a map. getArguments turns
 * that map into a Bundle when the navigation library asks for it, and getActionId names the action
 * to run. equals, hashCode and toString read the same map, so two actions holding equal values
 * compare equal.
 */
package ch.sytavia.intros_oev_radar.app.android.ui.fragment;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import ch.sytavia.intros_oev_radar.app.android.R;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.Departure;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.Station;

import java.io.Serializable;
import java.util.HashMap;

public class DepartureBoardFragmentDirections {
  /**
   * Private constructor, so the class is used only through its static factory methods.
   */
  private DepartureBoardFragmentDirections() {
  }

  @NonNull
  public static ActionViewTripDetails actionViewTripDetails() {
    // Starts with no arguments set. Call setStation and setDeparture before navigating, or both
    // keys go into the Bundle as null.
    return new ActionViewTripDetails();
  }

  @NonNull
  public static NavDirections actionChangeStation() {
    return new ActionOnlyNavDirections(R.id.actionChangeStation);
  }

  public static class ActionViewTripDetails implements NavDirections {
    /**
     * Raw map keyed by argument name. A key present with a null value counts as set, and equals
     * checks that presence apart from the value.
     */
    private final HashMap arguments = new HashMap();

    private ActionViewTripDetails() {
    }

    @NonNull
    public ActionViewTripDetails setStation(Station station) {
      this.arguments.put("station", station);
      return this;
    }

    @NonNull
    public ActionViewTripDetails setDeparture(Departure departure) {
      this.arguments.put("departure", departure);
      return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      // Builds a new Bundle on each call from whatever the setters stored so far.
      Bundle __result = new Bundle();
      if (arguments.containsKey("station")) {
        Station station = (Station) arguments.get("station");
        // A null value takes the Parcelable branch whatever the class is, because casting null to
        // Parcelable always succeeds. A non-null Serializable-only class goes through
        // putSerializable, and any other class throws here.
        if (Parcelable.class.isAssignableFrom(Station.class) || station == null) {
          __result.putParcelable("station", Parcelable.class.cast(station));
        } else if (Serializable.class.isAssignableFrom(Station.class)) {
          __result.putSerializable("station", Serializable.class.cast(station));
        } else {
          throw new UnsupportedOperationException(Station.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
        }
      } else {
        // An argument that was never set is still written as null, so the receiving side always
        // finds the key.
        __result.putSerializable("station", null);
      }
      if (arguments.containsKey("departure")) {
        Departure departure = (Departure) arguments.get("departure");
        if (Parcelable.class.isAssignableFrom(Departure.class) || departure == null) {
          __result.putParcelable("departure", Parcelable.class.cast(departure));
        } else if (Serializable.class.isAssignableFrom(Departure.class)) {
          __result.putSerializable("departure", Serializable.class.cast(departure));
        } else {
          throw new UnsupportedOperationException(Departure.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
        }
      } else {
        __result.putSerializable("departure", null);
      }
      return __result;
    }

    @Override
    @IdRes
    public int getActionId() {
      return R.id.actionViewTripDetails;
    }

    @SuppressWarnings("unchecked")
    public Station getStation() {
      return (Station) arguments.get("station");
    }

    @SuppressWarnings("unchecked")
    public Departure getDeparture() {
      return (Departure) arguments.get("departure");
    }

    @Override
    public boolean equals(Object object) {
      if (this == object) {
          return true;
      }
      if (object == null || getClass() != object.getClass()) {
          return false;
      }
      ActionViewTripDetails that = (ActionViewTripDetails) object;
      // Equality needs the same set of keys and equal values: an argument set to null differs from
      // one never set, even though both read back as null.
      if (arguments.containsKey("station") != that.arguments.containsKey("station")) {
        return false;
      }
      if (getStation() != null ? !getStation().equals(that.getStation()) : that.getStation() != null) {
        return false;
      }
      if (arguments.containsKey("departure") != that.arguments.containsKey("departure")) {
        return false;
      }
      if (getDeparture() != null ? !getDeparture().equals(that.getDeparture()) : that.getDeparture() != null) {
        return false;
      }
      if (getActionId() != that.getActionId()) {
        return false;
      }
      return true;
    }

    @Override
    public int hashCode() {
      int result = 1;
      // Example: with neither argument set and action id A, result is 31*(31*(31*1+0)+0)+A =
      // 29791+A.
      result = 31 * result + (getStation() != null ? getStation().hashCode() : 0);
      result = 31 * result + (getDeparture() != null ? getDeparture().hashCode() : 0);
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      return "ActionViewTripDetails(actionId=" + getActionId() + "){"
          + "station=" + getStation()
          + ", departure=" + getDeparture()
          + "}";
    }
  }
}
