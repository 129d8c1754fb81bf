// Stand-in for de.schildbach.pte.dto.StationDepartures of public-transport-enabler (not served here).
package de.schildbach.pte.dto;

import java.util.List;

/**
 * The departures at one station, in time order.
 */
public final class StationDepartures {
    public final Location location;
    public final List<Departure> departures;

    public StationDepartures(final Location location, final List<Departure> departures) {
        this.location = location;
        this.departures = departures;
    }
}
