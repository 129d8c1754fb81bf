/*
 * Builds the navigation action that carries an optional station and departure time to the
 * departures screen. A caller gets a builder from actionViewDepartures, chains the setters, and
 * hands the result to navigation, which reads getActionId and getArguments. Values sit in a map
 * until getArguments copies them into a Bundle. equals and hashCode compare the same values plus
 * the action id, so two builders with equal arguments count as the same direction.
 */
package ch.sytavia.intros_oev_radar.app.android.ui.fragment;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.navigation.NavDirections;

import ch.sytavia.intros_oev_radar.app.android.R;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.Station;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;

public class TripDetailsFragmentDirections {
  /**
   * Private constructor, so the class serves only as a holder for the static factory method.
   */
  private TripDetailsFragmentDirections() {
  }

  public static ActionViewDepartures actionViewDepartures() {
    return new ActionViewDepartures();
  }

  public static class ActionViewDepartures implements NavDirections {
    /**
     * Holds only the keys a setter has stored; equals compares whether a key is present, not just
     * its value.
     */
    private final HashMap arguments = new HashMap();

    /**
     * Private so instances come only from actionViewDepartures.
     */
    private ActionViewDepartures() {
    }

    /**
     * Returns this so calls can chain; a null station is stored as a present key with a null
     * value.
     */
    public ActionViewDepartures setStation(Station station) {
      arguments.put("station", station);
      return this;
    }

    public ActionViewDepartures setDepartureTime(Date departureTime) {
      arguments.put("departureTime", departureTime);
      return this;
    }

    @Override
    public Bundle getArguments() {
      // Every argument is written to the bundle whether or not it was set; an unset key is put as
      // null, so the receiver always finds both keys.
      Bundle __result = new Bundle();
      if (arguments.containsKey("station")) {
        Station station = (Station) arguments.get("station");
        // The null check sends a null station down the parcelable branch, where casting null
        // succeeds. A non-null station goes the Serializable route when Station is not Parcelable.
        // The exception fires only if Station is neither.
        if (Parcelable.class.isAssignableFrom(Station.class) || station == null) {
          __result.putParcelable("station", Parcelable.class.cast(station));
        } else if (Serializable.class.isAssignableFrom(Station.class)) {
          __result.putSerializable("station", Serializable.class.cast(station));
        } else {
          throw new UnsupportedOperationException(Station.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
        }
      } else {
        __result.putSerializable("station", null);
      }
      if (arguments.containsKey("departureTime")) {
        Date departureTime = (Date) arguments.get("departureTime");
        // Date implements Serializable, so a non-null time lands in putSerializable, while a null
        // one goes through putParcelable as null.
        if (Parcelable.class.isAssignableFrom(Date.class) || departureTime == null) {
          __result.putParcelable("departureTime", Parcelable.class.cast(departureTime));
        } else if (Serializable.class.isAssignableFrom(Date.class)) {
          __result.putSerializable("departureTime", Serializable.class.cast(departureTime));
        } else {
          throw new UnsupportedOperationException(Date.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
        }
      } else {
        __result.putSerializable("departureTime", null);
      }
      return __result;
    }

    @Override
    public int getActionId() {
      return R.id.actionViewDepartures;
    }

    @SuppressWarnings("unchecked")
    public Station getStation() {
      return (Station) arguments.get("station");
    }

    @SuppressWarnings("unchecked")
    public Date getDepartureTime() {
      return (Date) arguments.get("departureTime");
    }

    @Override
    public boolean equals(Object object) {
      if (this == object) {
          return true;
      }
      if (object == null || getClass() != object.getClass()) {
          return false;
      }
      ActionViewDepartures that = (ActionViewDepartures) object;
      // A key set to null differs from a key never set, even though the getter returns null for
      // both.
      if (arguments.containsKey("station") != that.arguments.containsKey("station")) {
        return false;
      }
      if (getStation() != null ? !getStation().equals(that.getStation()) : that.getStation() != null) {
        return false;
      }
      if (arguments.containsKey("departureTime") != that.arguments.containsKey("departureTime")) {
        return false;
      }
      if (getDepartureTime() != null ? !getDepartureTime().equals(that.getDepartureTime()) : that.getDepartureTime() != null) {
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
      // Uses the usual multiplier 31 and ignores whether a key was set, which stays consistent
      // with equals. With no arguments: 31*1+0=31, then 31*31+0=961, then 31*961+actionId = 29791
      // + actionId.
      result = 31 * result + (getStation() != null ? getStation().hashCode() : 0);
      result = 31 * result + (getDepartureTime() != null ? getDepartureTime().hashCode() : 0);
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      return "ActionViewDepartures(actionId=" + getActionId() + "){"
          + "station=" + getStation()
          + ", departureTime=" + getDepartureTime()
          + "}";
    }
  }
}
