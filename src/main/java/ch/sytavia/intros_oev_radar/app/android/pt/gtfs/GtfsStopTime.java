package ch.sytavia.intros_oev_radar.app.android.pt.gtfs;

import lombok.Data;

/**
 * GTFS-format StopTime object.
 * This is the object that is stored in the local database and parsed from the GTFS files.
 */
@Data
public class GtfsStopTime {
    private final int trip_id;
    private final String arrival_time;
    private final String departure_time;
    private final int stop_id;
    private final int stop_sequence;
    private final String stop_headsign;
    private final int pickup_type;
    private final int drop_off_type;
}
