// Stand-in for de.schildbach.pte.dto.QueryDeparturesResult of public-transport-enabler (not served here).
package de.schildbach.pte.dto;

import java.util.ArrayList;
import java.util.List;

public final class QueryDeparturesResult {
    public enum Status {
        OK, INVALID_STATION, SERVICE_DOWN
    }

    public final Status status;
    public final List<StationDepartures> stationDepartures = new ArrayList<>();

    /**
     * Unlike the library's, these constructors take no result header.
     */
    public QueryDeparturesResult() {
        this.status = Status.OK;
    }

    public QueryDeparturesResult(final Status status) {
        this.status = status;
    }
}
