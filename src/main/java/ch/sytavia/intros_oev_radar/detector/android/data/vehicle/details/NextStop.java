/*
 * Serializable record of one upcoming stop: departure time, station ID and station name. Two stops
 * are equal only when all three fields match, and hashCode combines the same three fields so the
 * two stay consistent.
 */
package ch.sytavia.intros_oev_radar.detector.android.data.vehicle.details;

import java.io.Serializable;
import java.util.Date;

public class NextStop implements Serializable {

	/*
	 * Fields
	 */

    private static final long serialVersionUID = 1L;

    private Date departure;
    private String stationId;
    private String stationName;

	/*
	 * Constructors
	 */

    public NextStop(Date departure, String stationId, String stationName) {
        this.departure = departure;
        this.stationId = stationId;
        this.stationName = stationName;
    }

	/*
	 * Getters
	 */

    public Date getDeparture() {
        return departure;
    }

    public String getStationId() {
        return stationId;
    }

    public String getStationName() {
        return stationName;
    }

    @Override
    public int hashCode() {
        // All three fields must be non-null, since each is dereferenced here and in equals.
        int result = 31 + departure.hashCode();
        result = 31 * result + stationId.hashCode();
        result = 31 * result + stationName.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof NextStop))
            return false;

        NextStop other = (NextStop) obj;
        // Departure times are compared with Date.equals, so the same stop at departures one
        // millisecond apart counts as different.
        return departure.equals(other.getDeparture())
                && stationId.equals(other.getStationId())
                && stationName.equals(other.getStationName());
    }

}
