/*
 * Holds a fetched list of next stops together with when it was created, how many seconds it stays
 * valid, and the device location at that moment. The constructor records the current time and
 * reads the last known location through the library context, so LibraryInstance must already have
 * a context. getNextUpdateInSeconds counts down from the construction time, and upToDate is true
 * while that count is above zero. Equality and hashing rest only on the creation timestamp.
 */
package ch.sytavia.intros_oev_radar.detector.android.data.vehicle.details;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import ch.sytavia.intros_oev_radar.detector.android.util.LibraryInstance;

import java.io.Serializable;
import java.util.ArrayList;

import javax.annotation.Nullable;

public class NextStopContainer implements Serializable, StopContainer {

	/*
	 * Fields
	 */

    private static final long serialVersionUID = 1L;

    private ArrayList<NextStop> nextStopList;
    private long created;  // timestamp in System time
    /**
     * Validity window in seconds, counted from created; getNextUpdateInSeconds returns what is
     * left of it.
     */
    private int nextUpdateInSeconds;
    // Location is not Serializable; a container that crossed an intent has none
    private transient Location location;

    /*
	 * Constructors
	 */

    public NextStopContainer(final ArrayList<NextStop> nextStopList, final int nextUpdateInSeconds) {
        this.nextStopList = nextStopList;
        this.created = System.currentTimeMillis();
        this.nextUpdateInSeconds = nextUpdateInSeconds;
        // The location is taken once, at construction, and is never refreshed afterwards.
        this.location = getLastKnownLocation();
    }

    /**
     * The device's last known location: GPS, else network; null when none is known or the
     * location permission is missing.
     */
    @Nullable
    private static Location getLastKnownLocation() {
        LocationManager locationManager = (LocationManager) LibraryInstance.getLibraryContext().getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return null;
        }
        try {
            // Any exception from the GPS lookup, including a device without that provider, returns
            // null straight from the catch without trying the network provider.
            Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            return location != null ? location : locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    /*
	 * Getters and business logic
	 */

    public ArrayList<NextStop> getNextStopList() {
        return nextStopList;
    }

    public long getCreated() {
        return created;
    }

    @Override
    @Nullable
    public Location getLocation() {
        return location;
    }

    public boolean upToDate() {
        // Becomes false once the validity window has run out, because getNextUpdateInSeconds never
        // returns less than zero.
        if (getNextUpdateInSeconds() > 0)
            return true;
        else
            return false;
    }

    public int getNextUpdateInSeconds() {
        // Elapsed milliseconds are divided by 1000 and truncated. Example: nextUpdateInSeconds 30
        // and 12.9 s elapsed gives 30 - 12 = 18; after 30 s or more, the result is clamped to 0.
        final int secondsUntilNextUpdate = nextUpdateInSeconds - (int) ((System.currentTimeMillis() - created) / 1000);

        if (secondsUntilNextUpdate > 0)
            return secondsUntilNextUpdate;
        else
            return 0;
    }

    @Override
    public int hashCode() {
        // Agrees with equals by hashing only created, so two containers built in the same
        // millisecond are equal whatever their stops.
        return 31 + Long.valueOf(created).hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof NextStopContainer))
            return false;

        NextStopContainer other = (NextStopContainer) obj;
        // Containers are identified by their creation timestamp
        return created == other.getCreated();
    }

}
