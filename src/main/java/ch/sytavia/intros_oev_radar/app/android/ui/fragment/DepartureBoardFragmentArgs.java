/*
 * Holds the two navigation arguments of the departure board, station and departureTime, in an
 * untyped map, and converts them to and from a Bundle or a SavedStateHandle. Both readers store
 * both keys, turning a missing key into null. The writers use Parcelable storage when the type is
 * Parcelable or the value is null, otherwise Serializable, and they throw
 * UnsupportedOperationException for a type that is neither. Builder copies an existing instance or
 * starts empty, and build copies its map, so later builder changes do not reach an instance
 * already built.
 */
package ch.sytavia.intros_oev_radar.app.android.ui.fragment;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.lifecycle.SavedStateHandle;
import androidx.navigation.NavArgs;

import ch.sytavia.intros_oev_radar.app.android.pt.dto.Station;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;

public class DepartureBoardFragmentArgs implements NavArgs {
  /**
   * Keys are the argument names and values are a Station, a Date or null; the raw map type is why
   * the methods carry unchecked suppressions.
   */
  private final HashMap arguments = new HashMap();

  private DepartureBoardFragmentArgs() {
  }

  private DepartureBoardFragmentArgs(HashMap argumentsMap) {
    this.arguments.putAll(argumentsMap);
  }

  @SuppressWarnings("unchecked")
  public static DepartureBoardFragmentArgs fromBundle(Bundle bundle) {
    DepartureBoardFragmentArgs __result = new DepartureBoardFragmentArgs();
    // The class loader is set before reading so the Bundle can unmarshal the app's Station class.
    bundle.setClassLoader(DepartureBoardFragmentArgs.class.getClassLoader());
    if (bundle.containsKey("station")) {
      // Throws if Station is neither Parcelable nor Serializable.
      if (!Parcelable.class.isAssignableFrom(Station.class) &&
          !Serializable.class.isAssignableFrom(Station.class)) {
        throw new UnsupportedOperationException(Station.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
      }
      Station station = (Station) bundle.get("station");
      __result.arguments.put("station", station);
    } else {
      // A missing key becomes an explicit null entry, so DepartureBoardFragment treats it as no
      // station and falls back to a location search.
      __result.arguments.put("station", null);
    }
    if (bundle.containsKey("departureTime")) {
      // This check always passes, since java.util.Date is Serializable.
      if (!Parcelable.class.isAssignableFrom(Date.class) &&
          !Serializable.class.isAssignableFrom(Date.class)) {
        throw new UnsupportedOperationException(Date.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
      }
      Date departureTime = (Date) bundle.get("departureTime");
      __result.arguments.put("departureTime", departureTime);
    } else {
      __result.arguments.put("departureTime", null);
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  public static DepartureBoardFragmentArgs fromSavedStateHandle(SavedStateHandle savedStateHandle) {
    DepartureBoardFragmentArgs __result = new DepartureBoardFragmentArgs();
    // Same rules as fromBundle, without the type check or the class loader.
    if (savedStateHandle.contains("station")) {
      Station station = savedStateHandle.get("station");
      __result.arguments.put("station", station);
    } else {
      __result.arguments.put("station", null);
    }
    if (savedStateHandle.contains("departureTime")) {
      Date departureTime = savedStateHandle.get("departureTime");
      __result.arguments.put("departureTime", departureTime);
    } else {
      __result.arguments.put("departureTime", null);
    }
    return __result;
  }

  public Station getStation() {
    return (Station) arguments.get("station");
  }

  public Date getDepartureTime() {
    return (Date) arguments.get("departureTime");
  }

  @SuppressWarnings("unchecked")
  public Bundle toBundle() {
    Bundle __result = new Bundle();
    if (arguments.containsKey("station")) {
      Station station = (Station) arguments.get("station");
      // A null value goes through putParcelable whatever the type. A non-null Station uses
      // Parcelable storage when Station implements it, otherwise Serializable.
      if (Parcelable.class.isAssignableFrom(Station.class) || station == null) {
        __result.putParcelable("station", Parcelable.class.cast(station));
      } else if (Serializable.class.isAssignableFrom(Station.class)) {
        __result.putSerializable("station", Serializable.class.cast(station));
      } else {
        throw new UnsupportedOperationException(Station.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
      }
    } else {
      // Reached only for a map without the key, as from an empty Builder; the key is still
      // written, with null.
      __result.putSerializable("station", null);
    }
    if (arguments.containsKey("departureTime")) {
      Date departureTime = (Date) arguments.get("departureTime");
      // Date is not Parcelable, so a non-null departure time is stored with putSerializable.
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

  @SuppressWarnings("unchecked")
  public SavedStateHandle toSavedStateHandle() {
    // Same branching as toBundle, writing into a SavedStateHandle.
    SavedStateHandle __result = new SavedStateHandle();
    if (arguments.containsKey("station")) {
      Station station = (Station) arguments.get("station");
      if (Parcelable.class.isAssignableFrom(Station.class) || station == null) {
        __result.set("station", Parcelable.class.cast(station));
      } else if (Serializable.class.isAssignableFrom(Station.class)) {
        __result.set("station", Serializable.class.cast(station));
      } else {
        throw new UnsupportedOperationException(Station.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
      }
    } else {
      __result.set("station", null);
    }
    if (arguments.containsKey("departureTime")) {
      Date departureTime = (Date) arguments.get("departureTime");
      if (Parcelable.class.isAssignableFrom(Date.class) || departureTime == null) {
        __result.set("departureTime", Parcelable.class.cast(departureTime));
      } else if (Serializable.class.isAssignableFrom(Date.class)) {
        __result.set("departureTime", Serializable.class.cast(departureTime));
      } else {
        throw new UnsupportedOperationException(Date.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
      }
    } else {
      __result.set("departureTime", null);
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  @Override
  public boolean equals(Object object) {
    if (this == object) {
        return true;
    }
    if (object == null || getClass() != object.getClass()) {
        return false;
    }
    DepartureBoardFragmentArgs that = (DepartureBoardFragmentArgs) object;
    // Two instances are equal only when they have the same keys present and equal values, with
    // null matching null.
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
    return true;
  }

  @Override
  public int hashCode() {
    // Example: with both values null, the result is 31 * (31 * 1 + 0) + 0 = 961. Key presence is
    // not part of the hash.
    int result = 1;
    result = 31 * result + (getStation() != null ? getStation().hashCode() : 0);
    result = 31 * result + (getDepartureTime() != null ? getDepartureTime().hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    return "DepartureBoardFragmentArgs{"
        + "station=" + getStation()
        + ", departureTime=" + getDepartureTime()
        + "}";
  }

  /**
   * Mutable counterpart for assembling arguments key by key. A key never set stays absent rather
   * than null, and toBundle then writes it as null.
   */
  public static final class Builder {
    private final HashMap arguments = new HashMap();

    @SuppressWarnings("unchecked")
    public Builder(DepartureBoardFragmentArgs original) {
      this.arguments.putAll(original.arguments);
    }

    public Builder() {
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public DepartureBoardFragmentArgs build() {
      // The private constructor copies the map, so reusing this builder does not alter instances
      // already built.
      DepartureBoardFragmentArgs result = new DepartureBoardFragmentArgs(arguments);
      return result;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public DepartureBoardFragmentArgs.Builder setStation(Station station) {
      this.arguments.put("station", station);
      return this;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public DepartureBoardFragmentArgs.Builder setDepartureTime(Date departureTime) {
      this.arguments.put("departureTime", departureTime);
      return this;
    }

    /**
     * Returns null both for an unset key and for an explicit null.
     */
    public Station getStation() {
      return (Station) arguments.get("station");
    }

    public Date getDepartureTime() {
      return (Date) arguments.get("departureTime");
    }
  }
}
