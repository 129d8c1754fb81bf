/*
 * Outcome of a station search. The list constructor fixes status to OK, the status-only
 * constructor leaves stations null, and SERVICE_DOWN is the only other status.
 */
package ch.sytavia.intros_oev_radar.app.android.pt.dto;

import java.util.List;

import lombok.Data;

@Data
public class StationsResult {

    private final Status status;
    private final List<Station> stations;

    public StationsResult(List<Station> stations) {
        status = Status.OK;
        this.stations = stations;
    }

    public StationsResult(Status status) {
        this.status = status;
        this.stations = null;
    }

    public enum Status {
        OK,
        SERVICE_DOWN
    }
}
