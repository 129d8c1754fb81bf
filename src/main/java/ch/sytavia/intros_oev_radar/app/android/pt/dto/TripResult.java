/*
 * Outcome of a trip query. Building it from a Trip sets status to OK, while building it from a
 * failure status such as UNKNOWN_FROM or NO_TRIPS leaves trip null.
 */
package ch.sytavia.intros_oev_radar.app.android.pt.dto;

import lombok.Data;

@Data
public class TripResult {

    private final Status status;
    private final Trip trip;

    public enum Status {
        OK,
        UNKNOWN_FROM,
        UNKNOWN_TO,
        NO_TRIPS,
        SERVICE_DOWN
    }

    public TripResult(Trip trip) {
        this.trip = trip;
        status = Status.OK;
    }

    public TripResult(Status status) {
        this.status = status;
        this.trip = null;
    }
}
