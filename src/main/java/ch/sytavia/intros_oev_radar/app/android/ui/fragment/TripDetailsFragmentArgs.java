/*
 * Holds the station and departure that TripDetailsFragment needs and converts them between a
 * HashMap, a Bundle and a SavedStateHandle. fromBundle and fromSavedStateHandle read both keys and
 * store null for any key missing from the source, so objects made that way always contain both
 * keys. toBundle and toSavedStateHandle write both keys back, using the same type checks. The
 * Builder fills its own map and passes it to the private map constructor, where a key that was
 * never set stays absent. equals compares key presence as well as values.
 */
package ch.sytavia.intros_oev_radar.app.android.ui.fragment;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.SavedStateHandle;
import androidx.navigation.NavArgs;

import ch.sytavia.intros_oev_radar.app.android.pt.dto.Departure;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.Station;

import java.io.Serializable;
import java.util.HashMap;

public class TripDetailsFragmentArgs implements NavArgs {
    /**
     * Keyed by argument name. Whether a key is present matters to equals and decides which branch
     * the writers take.
     */
    private final HashMap arguments = new HashMap();

    @SuppressWarnings("unused")
    private TripDetailsFragmentArgs() {
    }

    private TripDetailsFragmentArgs(HashMap argumentsMap) {
        // putAll copies the entries, so later changes to the builder's map do not affect the built
        // object.
        this.arguments.putAll(argumentsMap);
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public static TripDetailsFragmentArgs fromBundle(@NonNull Bundle bundle) {
        TripDetailsFragmentArgs __result = new TripDetailsFragmentArgs();
        // Setting the class loader lets the bundle load the app's own classes when its values are
        // read.
        bundle.setClassLoader(TripDetailsFragmentArgs.class.getClassLoader());
        if (bundle.containsKey("station")) {
            // Checks the declared class, not the value, and throws before anything is read when
            // Station is neither Parcelable nor Serializable.
            if (!Parcelable.class.isAssignableFrom(Station.class) && !Serializable.class.isAssignableFrom(Station.class)) {
                throw new UnsupportedOperationException(Station.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
            }
            Station station = (Station) bundle.get("station");
            __result.arguments.put("station", station);
        } else {
            // A missing key is stored as null, so getStation returns null but the key still counts
            // as present.
            __result.arguments.put("station", null);
        }
        if (bundle.containsKey("departure")) {
            if (!Parcelable.class.isAssignableFrom(Departure.class) && !Serializable.class.isAssignableFrom(Departure.class)) {
                throw new UnsupportedOperationException(Departure.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
            }
            Departure departure = (Departure) bundle.get("departure");
            __result.arguments.put("departure", departure);
        } else {
            __result.arguments.put("departure", null);
        }
        return __result;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public static TripDetailsFragmentArgs fromSavedStateHandle(@NonNull SavedStateHandle savedStateHandle) {
        TripDetailsFragmentArgs __result = new TripDetailsFragmentArgs();
        // Follows the same missing-as-null rule as fromBundle, without the class-loader step or
        // the type check.
        if (savedStateHandle.contains("station")) {
            Station station = (Station) savedStateHandle.get("station");
            __result.arguments.put("station", station);
        } else {
            __result.arguments.put("station", null);
        }
        if (savedStateHandle.contains("departure")) {
            Departure departure = (Departure) savedStateHandle.get("departure");
            __result.arguments.put("departure", departure);
        } else {
            __result.arguments.put("departure", null);
        }
        return __result;
    }

    @SuppressWarnings("unused")
    @Nullable
    public Station getStation() {
        return (Station) arguments.get("station");
    }

    @SuppressWarnings("unused")
    @Nullable
    public Departure getDeparture() {
        return (Departure) arguments.get("departure");
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle toBundle() {
        Bundle __result = new Bundle();
        if (arguments.containsKey("station")) {
            Station station = (Station) arguments.get("station");
            // A null value takes this branch whatever Station's type is. Otherwise the value goes
            // in as a Parcelable if possible, then as a Serializable, and a type that is neither
            // throws.
            if (Parcelable.class.isAssignableFrom(Station.class) || station == null) {
                __result.putParcelable("station", (Parcelable) Parcelable.class.cast(station));
            } else if (Serializable.class.isAssignableFrom(Station.class)) {
                __result.putSerializable("station", (Serializable) Serializable.class.cast(station));
            } else {
                throw new UnsupportedOperationException(Station.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
            }
        } else {
            // Reached only for objects from the Builder whose setter was never called. The key is
            // still written, with a null value.
            __result.putSerializable("station", null);
        }
        if (arguments.containsKey("departure")) {
            Departure departure = (Departure) arguments.get("departure");
            // Same rule as for station. A null value goes in through putParcelable.
            if (Parcelable.class.isAssignableFrom(Departure.class) || departure == null) {
                __result.putParcelable("departure", (Parcelable) Parcelable.class.cast(departure));
            } else if (Serializable.class.isAssignableFrom(Departure.class)) {
                __result.putSerializable("departure", (Serializable) Serializable.class.cast(departure));
            } else {
                throw new UnsupportedOperationException(Departure.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
            }
        } else {
            __result.putSerializable("departure", null);
        }
        return __result;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public SavedStateHandle toSavedStateHandle() {
        SavedStateHandle __result = new SavedStateHandle();
        if (arguments.containsKey("station")) {
            Station station = (Station) arguments.get("station");
            // Uses the same branching as toBundle, but puts the values into a SavedStateHandle
            // instead.
            if (Parcelable.class.isAssignableFrom(Station.class) || station == null) {
                __result.set("station", (Parcelable) Parcelable.class.cast(station));
            } else if (Serializable.class.isAssignableFrom(Station.class)) {
                __result.set("station", (Serializable) Serializable.class.cast(station));
            } else {
                throw new UnsupportedOperationException(Station.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
            }
        } else {
            __result.set("station", null);
        }
        if (arguments.containsKey("departure")) {
            Departure departure = (Departure) arguments.get("departure");
            if (Parcelable.class.isAssignableFrom(Departure.class) || departure == null) {
                __result.set("departure", (Parcelable) Parcelable.class.cast(departure));
            } else if (Serializable.class.isAssignableFrom(Departure.class)) {
                __result.set("departure", (Serializable) Serializable.class.cast(departure));
            } else {
                throw new UnsupportedOperationException(Departure.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
            }
        } else {
            __result.set("departure", null);
        }
        return __result;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null || getClass() != object.getClass()) {
            return false;
        }
        TripDetailsFragmentArgs that = (TripDetailsFragmentArgs) object;
        // Presence is compared first. Builder-made arguments without a station therefore differ
        // from fromBundle arguments whose station is null, even though getStation returns null for
        // both.
        if (this.arguments.containsKey("station") != that.arguments.containsKey("station")) {
            return false;
        }
        if (getStation() != null ? !getStation().equals(that.getStation()) : that.getStation() != null) {
            return false;
        }
        if (this.arguments.containsKey("departure") != that.arguments.containsKey("departure")) {
            return false;
        }
        if (getDeparture() != null ? !getDeparture().equals(that.getDeparture()) : that.getDeparture() != null) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int result = 1;
        // Combines the two values with the usual multiplier of 31. Key presence is not hashed,
        // which still keeps the hash consistent with equals.
        result = 31 * result + (getStation() != null ? getStation().hashCode() : 0);
        result = 31 * result + (getDeparture() != null ? getDeparture().hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "TripDetailsFragmentArgs{"
                + "station=" + getStation()
                + ", departure=" + getDeparture()
                + "}";
    }

    /**
     * A mutable map that build copies into a new object, so one builder can produce several
     * independent argument objects.
     */
    public static final class Builder {
        private final HashMap arguments = new HashMap();

        @SuppressWarnings("unused")
        public Builder(TripDetailsFragmentArgs original) {
            // Copies every entry of the original, including keys stored as null, so their presence
            // carries over.
            this.arguments.putAll(original.arguments);
        }

        @SuppressWarnings("unused")
        public Builder() {
        }

        @NonNull
        public TripDetailsFragmentArgs build() {
            // The built object keeps exactly the keys set so far, which can be none.
            TripDetailsFragmentArgs result = new TripDetailsFragmentArgs(arguments);
            return result;
        }

        @NonNull
        public Builder setStation(@Nullable Station station) {
            this.arguments.put("station", station);
            return this;
        }

        @NonNull
        public Builder setDeparture(@Nullable Departure departure) {
            this.arguments.put("departure", departure);
            return this;
        }

        @SuppressWarnings("unused")
        @Nullable
        public Station getStation() {
            return (Station) arguments.get("station");
        }

        @SuppressWarnings("unused")
        @Nullable
        public Departure getDeparture() {
            return (Departure) arguments.get("departure");
        }
    }
}
