/*
 * Immutable value of line, provider, direction and destination strings; Lombok's @Data adds
 * getters, toString, and equals and hashCode over all four fields.
 */
package ch.sytavia.intros_oev_radar.detector.android.data.vehicle;

import lombok.Data;

@Data
public class BusLine {

    /*
     * Fields
     */

    private final String line;
    private final String provider;
    private final String direction;
    private final String destination;

    /*
     * Constructors
     */

    public BusLine(String line, String provider, String direction, String destination) {
        this.line = line;
        this.provider = provider;
        this.direction = direction;
        this.destination = destination;
    }

}
