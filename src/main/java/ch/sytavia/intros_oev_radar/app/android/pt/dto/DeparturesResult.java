/*
 * Wraps the outcome of a departures lookup. The list constructor always sets status to OK, while
 * the status-only constructor leaves departures null, so check status before reading the list.
 */
package ch.sytavia.intros_oev_radar.app.android.pt.dto;

import java.util.List;

import lombok.Data;

@Data
public class DeparturesResult {

    private final Status status;
    private final List<Departure> departures;

    public enum Status {
        OK,
        INVALID_STATION,
        SERVICE_DOWN
    }

    public DeparturesResult(List<Departure> departures) {
        this.departures = departures;
        status = Status.OK;
    }

    public DeparturesResult(Status status) {
        this.departures = null;
        this.status = status;
    }

}
