// Stand-in for de.schildbach.pte.dto.NearbyLocationsResult of public-transport-enabler (not served here).
package de.schildbach.pte.dto;

import java.util.List;

public final class NearbyLocationsResult {
    public enum Status {
        OK, SERVICE_DOWN
    }

    public final Status status;
    public final List<Location> locations;

    /**
     * Unlike the library's, these constructors take no result header.
     */
    public NearbyLocationsResult(final List<Location> locations) {
        this.status = Status.OK;
        this.locations = locations;
    }

    public NearbyLocationsResult(final Status status) {
        this.status = status;
        this.locations = null;
    }
}
