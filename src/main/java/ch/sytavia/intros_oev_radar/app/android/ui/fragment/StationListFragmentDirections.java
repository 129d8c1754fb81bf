/*
 * Builds the navigation action that leaves the station list, carrying an optional station and
 * departure time. Callers get an ActionSelectStation from the static factory and fill it through
 * the chained setters. The navigation framework then reads getActionId to find the destination and
 * getArguments to pack the values into a Bundle. The arguments map is the only state, and a value
 * that was never set still appears in the Bundle as a null entry.
 */
package ch.sytavia.intros_oev_radar.app.android.ui.fragment;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.NavDirections;

import ch.sytavia.intros_oev_radar.app.android.R;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.Station;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;

public class StationListFragmentDirections {
    /**
     * Private, so the class is used only through its static factory.
     */
    private StationListFragmentDirections() {
    }

    @NonNull
    public static ActionSelectStation actionSelectStation() {
        // Each call returns a new action with an empty map, so values set on one action never
        // carry over to another.
        return new ActionSelectStation();
    }

    public static class ActionSelectStation implements NavDirections {
        /**
         * Keyed by argument name. A key stored with a null value counts as different from an
         * absent key in equals, although getArguments writes null in both cases.
         */
        private final HashMap arguments = new HashMap();

        private ActionSelectStation() {
        }

        @SuppressWarnings("unused")
        @NonNull
        public ActionSelectStation setStation(@Nullable Station station) {
            // Storing null still adds the key, which equals treats differently from never calling
            // this setter.
            this.arguments.put("station", station);
            return this;
        }

        @SuppressWarnings("unused")
        @NonNull
        public ActionSelectStation setDepartureTime(@Nullable Date departureTime) {
            this.arguments.put("departureTime", departureTime);
            return this;
        }

        @Override
        @SuppressWarnings("unchecked")
        @NonNull
        public Bundle getArguments() {
            Bundle __result = new Bundle();
            if (this.arguments.containsKey("station")) {
                Station station = (Station) this.arguments.get("station");
                // A null value needs no type check and goes in through putParcelable. A non-null
                // value goes in as a Parcelable when Station is Parcelable, otherwise as a
                // Serializable. A type that is neither throws.
                if (Parcelable.class.isAssignableFrom(Station.class) || station == null) {
                    __result.putParcelable("station", (Parcelable) Parcelable.class.cast(station));
                } else if (Serializable.class.isAssignableFrom(Station.class)) {
                    __result.putSerializable("station", (Serializable) Serializable.class.cast(station));
                } else {
                    throw new UnsupportedOperationException(Station.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
                }
            } else {
                // An unset station still writes the key with a null value, so the receiving side
                // always finds both keys.
                __result.putSerializable("station", null);
            }
            if (this.arguments.containsKey("departureTime")) {
                Date departureTime = (Date) this.arguments.get("departureTime");
                // Same rule as for station. java.util.Date is Serializable but not Parcelable, so
                // a non-null time takes the putSerializable branch.
                if (Parcelable.class.isAssignableFrom(Date.class) || departureTime == null) {
                    __result.putParcelable("departureTime", (Parcelable) Parcelable.class.cast(departureTime));
                } else if (Serializable.class.isAssignableFrom(Date.class)) {
                    __result.putSerializable("departureTime", (Serializable) Serializable.class.cast(departureTime));
                } else {
                    throw new UnsupportedOperationException(Date.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
                }
            } else {
                // Like the station key, an unset time is written as null rather than left out.
                __result.putSerializable("departureTime", null);
            }
            return __result;
        }

        @Override
        public int getActionId() {
            // The resource ID of this navigation action, which the NavController resolves to the
            // destination.
            return R.id.actionSelectStation;
        }

        @SuppressWarnings("unused")
        @Nullable
        public Station getStation() {
            return (Station) this.arguments.get("station");
        }

        @SuppressWarnings("unused")
        @Nullable
        public Date getDepartureTime() {
            return (Date) this.arguments.get("departureTime");
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (object == null || getClass() != object.getClass()) {
                return false;
            }
            ActionSelectStation that = (ActionSelectStation) object;
            // Key presence is compared before the values, so an action whose station was set to
            // null is not equal to one whose station was never set.
            if (this.arguments.containsKey("station") != that.arguments.containsKey("station")) {
                return false;
            }
            if (getStation() != null ? !getStation().equals(that.getStation()) : that.getStation() != null) {
                return false;
            }
            if (this.arguments.containsKey("departureTime") != that.arguments.containsKey("departureTime")) {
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
            // Combines the station, the time and the action ID with the usual multiplier of 31.
            // Key presence is not hashed, but objects that equals accepts still share a hash.
            result = 31 * result + (getStation() != null ? getStation().hashCode() : 0);
            result = 31 * result + (getDepartureTime() != null ? getDepartureTime().hashCode() : 0);
            result = 31 * result + getActionId();
            return result;
        }

        @Override
        public String toString() {
            return "ActionSelectStation(actionId=" + getActionId() + "){"
                    + "station=" + getStation()
                    + ", departureTime=" + getDepartureTime()
                    + "}";
        }
    }
}
