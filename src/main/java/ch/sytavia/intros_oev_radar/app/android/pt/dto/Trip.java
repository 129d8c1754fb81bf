/*
 * Trip made of a list of stops, stored exactly as given with no copy.
 */
package ch.sytavia.intros_oev_radar.app.android.pt.dto;

import java.util.List;

import lombok.Data;

@Data
public class Trip {
    private final List<Stop> stops;

    public Trip(List<Stop> stops) {
        this.stops = stops;
    }
}
