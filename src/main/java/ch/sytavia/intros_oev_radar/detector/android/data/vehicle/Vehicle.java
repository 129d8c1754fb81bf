/*
 * Models one vehicle, identified by transport system ID, vehicle ID and MAC address; only these
 * three feed equals and hashCode. The constructor stamps created and lastScanned with the current
 * time and leaves both request results and the next-stop data null. Setters fill in the rest later
 * without changing the vehicle's identity. compareTo orders vehicles newest lastScanned first, and
 * toString stacks the type-and-line text over the accessibility and request-result lines, all
 * drawn from string resources via LibraryInstance.
 */
package ch.sytavia.intros_oev_radar.detector.android.data.vehicle;

import android.text.TextUtils;

import ch.sytavia.intros_oev_radar.detector.android.R;
import ch.sytavia.intros_oev_radar.detector.android.data.vehicle.details.Line;
import ch.sytavia.intros_oev_radar.detector.android.data.vehicle.details.NextStopContainer;
import ch.sytavia.intros_oev_radar.detector.android.util.LibraryInstance;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

@Getter
public class Vehicle implements Comparable<Vehicle>, Serializable {

    /*
     * Fields
     */

    private static final long serialVersionUID = 1L;

    /**
     * These three must be non-null, because hashCode and equals call methods on them directly.
     */
    private String transportSystemId;
    private String vehicleId;
    private String macAddress;
    private boolean accessible;
    private String stationSequenceId;
    @Setter
    private Line line;
    private VehicleType type;

    @Setter
    private long created;  // timestamp in System time
    @Setter
    private long lastScanned;  // timestamp in System time
    @Setter
    private Boolean boardingSuccessful;
    @Setter
    private Boolean exitSuccessful;
    @Setter
    private NextStopContainer nextStopContainer;

    /*
     * Constants
     */

    public static final String OFF_COURSE_STATION_SEQUENCE_ID = "_";

    public static final UUID SERVICE_ID = UUID.fromString("04b7d999-6fea-45df-9d2f-a6ead472235f");

    /*
     * Constructors
     */

    public Vehicle(final String transportSystemId,
                   final String vehicleId,
                   final String macAddress,
                   final VehicleType type,
                   final boolean accessible,
                   final Line line,
                   final String stationSequenceId) {
        this.transportSystemId = transportSystemId;
        this.vehicleId = vehicleId;
        this.macAddress = macAddress;
        this.type = type;
        this.accessible = accessible;
        this.stationSequenceId = stationSequenceId;
        this.line = line;

        // Both timestamps start at the same moment, so a new vehicle sorts by its creation time
        // until lastScanned is updated.
        this.created = System.currentTimeMillis();
        this.lastScanned = System.currentTimeMillis();
        this.boardingSuccessful = null;
        this.exitSuccessful = null;
        this.nextStopContainer = null;
    }

    /*
     * Getters
     */

    public boolean isOffCourse() {
        // A null sequence ID counts as on course; only the exact value "_" marks the vehicle as
        // off course.
        if (stationSequenceId != null && stationSequenceId.equals(OFF_COURSE_STATION_SEQUENCE_ID))
            return true;

        return false;
    }

    /*
     * Business logic
     */

    public boolean nextStopListIsNotEmpty() {
        // True only when a container is set, its list is non-null and it holds at least one stop.
        if (nextStopContainer != null && nextStopContainer.getNextStopList() != null && !nextStopContainer.getNextStopList().isEmpty())
            return true;
        else
            return false;
    }

    @Override
    public String toString() {
        final List<String> strings = new ArrayList<>();
        strings.add(formatTypeAndLine());
        strings.add(formatAccessibilityStatusAndBoardingOrExitRequestResult());

        return TextUtils.join("\n", strings);
    }

    @Override
    public int hashCode() {
        // Covers the same three fields as equals, so lastScanned, line or result updates through
        // setters leave the hash unchanged and a vehicle stays findable in hash-based collections.
        int result = 31 + transportSystemId.hashCode();
        result = 31 * result + vehicleId.hashCode();
        result = 31 * result + macAddress.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof Vehicle))
            return false;

        Vehicle other = (Vehicle) obj;
        // Two vehicles are equal if they have the same transport system ID, vehicle ID and MAC address
        return transportSystemId.equals(other.getTransportSystemId())
                && vehicleId.equals(other.getVehicleId())
                && macAddress.equals(other.getMacAddress());
    }

    @Override
    public int compareTo(Vehicle other) {
        // Vehicles are ordered by the last scanned time, with the most recently seen vehicle at the top of the list
        if (lastScanned < other.getLastScanned())
            return 1;
        else if (lastScanned > other.getLastScanned())
            return -1;
        else
            return 0;
    }

	/*
	 * View formatting methods
	 */

    public String formatTypeAndLine() {
        // The resource format receives three arguments in order: the type's display name, the line
        // number and the line destination; type and line must be non-null.
        return String.format(LibraryInstance.getStringResource(R.string.vehicleTypeAndLine), type.toString(),
                line.getNumber(), line.getDestination());
    }

    public String formatAccessibilityStatusAndBoardingOrExitRequestResult() {
        // Lines are added only when they apply, so a vehicle that is not accessible and has no
        // request results yields an empty string. Example: accessible with boardingSuccessful
        // false gives two lines, the accessible text and then the board result.
        final List<String> strings = new ArrayList<>();
        if (accessible)
            strings.add(LibraryInstance.getStringResource(R.string.vehicleIsAccessible));
        if (boardingSuccessful != null)
            strings.add(formatBoardingSuccessfulVariable());
        if (exitSuccessful != null)
            strings.add(formatExitSuccessfulVariable());

        return TextUtils.join("\n", strings);
    }

    public String formatBoardingSuccessfulVariable() {
        // Builds "label: result", with the board action text as the label and the success or
        // failure resource text chosen by the Boolean; null gives an empty string.
        if (boardingSuccessful != null)
            return String.format("%1$s: %2$s",
                    LibraryInstance.getStringResource(R.string.vehicleActionBoard),
                    LibraryInstance.getStringResource(boardingSuccessful == true ? R.string.requestSuccessful : R.string.requestFailed));
        else
            return "";
    }

    public String formatExitSuccessfulVariable() {
        if (exitSuccessful != null)
            return String.format("%1$s: %2$s",
                    LibraryInstance.getStringResource(R.string.vehicleActionExit),
                    LibraryInstance.getStringResource(exitSuccessful == true ? R.string.requestSuccessful : R.string.requestFailed));
        else
            return "";
    }

}
