/*
 * Serializable value for a boarding request: a line number, a line destination and a station with
 * its coordinates. A new request always starts active, and setActive toggles that flag. Equality
 * and hashing use only the line number and destination, so two requests at different stations
 * count as equal. Ordering and toString both use a localized format read through LibraryInstance,
 * so they need that string resource to be available.
 */
package ch.sytavia.intros_oev_radar.detector.android.data.user;

import android.location.Location;
import android.location.LocationManager;

import ch.sytavia.intros_oev_radar.detector.android.R;
import ch.sytavia.intros_oev_radar.detector.android.util.LibraryInstance;

import java.io.Serializable;

/**
 * Boarding request for a line and destination at a station.
 *
 */
public class BoardingRequest implements Comparable<BoardingRequest>, Serializable {
    private static final long serialVersionUID = 1L;
    private String lineNumber;
    private String lineDestination;
    private String stationName;
    private double stationLatitude;
    private double stationLongitude;
    private boolean active;

    private static final int NUMBER_OF_REQUEST_ATTEMPTS = 3;

    public BoardingRequest(String line, String lineDestination, String stationName, double stationLatitude, double stationLongitude) {
        setActive(true);
        this.lineNumber = line;
        this.lineDestination = lineDestination;
        this.stationName = stationName;
        this.stationLatitude = stationLatitude;
        this.stationLongitude = stationLongitude;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean isActive) {
        this.active = isActive;
    }

    public String getLineNumber() {
        return lineNumber;
    }

    public String getLineDestination() {
        return lineDestination;
    }

    public String getStationName() {
        return stationName;
    }

    /**
     * Builds a new Location on each call and sets only latitude and longitude, so its accuracy,
     * time and altitude fields stay unset.
     */
    public Location getStationLocation() {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(stationLatitude);
        location.setLongitude(stationLongitude);
        return location;
    }

    @Override
    public String toString() {
        // The format string receives three arguments in this order: line number, destination,
        // station name.
        return String.format(LibraryInstance.getStringResource(R.string.boardingRequestToString), this.lineNumber, this.lineDestination, this.stationName);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal requests always hash alike. Throws
        // NullPointerException if either field is null.
        int result = 17;
        result = 31 * result + lineNumber.hashCode();
        result = 31 * result + lineDestination.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        if (!(obj instanceof BoardingRequest)) {
            return false;
        }

        BoardingRequest other = ((BoardingRequest) obj);
        // The station name and coordinates are not compared, so requests for the same line and
        // destination at two stations are equal.
        if (!this.lineNumber.equals(other.getLineNumber())) return false;
        if (!this.lineDestination.equals(other.getLineDestination())) return false;
        return true;
    }

    @Override
    public int compareTo(BoardingRequest other) {
        // Compares the formatted text, which includes the station name, so it orders by the
        // localized template rather than by fields.
        return this.toString().compareTo(other.toString());
    }
}
