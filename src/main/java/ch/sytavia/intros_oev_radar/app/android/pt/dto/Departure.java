/*
 * Holds one departure with a planned time, line and destination that are fixed when it is built,
 * plus a live time and a raw timestamp string that can be set later through setters.
 */
package ch.sytavia.intros_oev_radar.app.android.pt.dto;

import java.io.Serializable;
import java.util.Date;

import javax.annotation.Nullable;

import lombok.Data;

@Data
public class Departure implements Serializable {
    private final Date departureTime;
    private final Line line;
    private final Station destination;

    /**
     * Stays null until it is set. Lombok's equals and hashCode include this field, so setting it
     * changes the departure's hash.
     */
    @Nullable
    private Date realTimeDepartureTime;

    @Nullable
    private String departureTimeStampString;

    public Departure(Date departureTime, Line line, Station destination) {
        this.departureTime = departureTime;
        this.line = line;
        this.destination = destination;
    }

    public void setDepartureTimeStampString(@Nullable String departureTimeStampString) {
        this.departureTimeStampString = departureTimeStampString;
    }

    public void setRealTimeDepartureTime(@Nullable Date realTimeDepartureTime) {
        this.realTimeDepartureTime = realTimeDepartureTime;
    }
}
