/*
 * Serializable description of a route by number, direction and destination, used for display and
 * comparison. toString fills a localized format with the number and destination, while equals and
 * hashCode use only the number and direction.
 */
package ch.sytavia.intros_oev_radar.detector.android.data.vehicle.details;

import ch.sytavia.intros_oev_radar.detector.android.R;
import ch.sytavia.intros_oev_radar.detector.android.util.LibraryInstance;

import java.io.Serializable;

public class Line implements Serializable {

	/*
	 * Fields
	 */

    private static final long serialVersionUID = 1L;

    private String number;
    private String direction;
    private String destination;

	/*
	 * Constructors
	 */

    public Line(String number, String direction, String destination) {
        this.number = number;
        this.direction = direction;
        this.destination = destination;
    }

	/*
	 * Getters
	 */

    public String getNumber() {
        return number;
    }

    public String getDirection() {
        return direction;
    }

    public String getDestination() {
        return destination;
    }

	/*
	 * View formatting methods
	 */

    @Override
    public String toString() {
        // Direction is not shown; the resource format receives the number first and the
        // destination second.
        return String.format(LibraryInstance.getStringResource(R.string.lineToString), number, destination);
    }

    @Override
    public int hashCode() {
        // Matches equals by leaving out destination, so two lines "7"/"A"/"Zoo" and "7"/"A"/"Park"
        // are equal and share a hash; number and direction must be non-null.
        int result = 31 + number.hashCode();
        result = 31 * result + direction.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof Line))
            return false;

        Line other = (Line) obj;
        // Lines are identified by number and direction only
        return number.equals(other.getNumber())
                && direction.equals(other.getDirection());
    }

}
