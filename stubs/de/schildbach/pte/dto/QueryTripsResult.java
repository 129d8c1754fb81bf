// Stand-in for de.schildbach.pte.dto.QueryTripsResult of public-transport-enabler (not served here).
package de.schildbach.pte.dto;

import java.util.List;

public final class QueryTripsResult {
    public enum Status {
        OK, UNKNOWN_FROM, UNKNOWN_TO, NO_TRIPS, SERVICE_DOWN
    }

    public final Status status;
    public final List<Trip> trips;

    /**
     * The library's constructor also takes a header, a query URI, from, via, to and context.
     */
    public QueryTripsResult(final List<Trip> trips) {
        this.status = Status.OK;
        this.trips = trips;
    }

    public QueryTripsResult(final Status status) {
        this.status = status;
        this.trips = null;
    }
}
