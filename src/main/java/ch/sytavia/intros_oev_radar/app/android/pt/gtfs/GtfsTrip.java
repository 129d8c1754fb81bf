package ch.sytavia.intros_oev_radar.app.android.pt.gtfs;

import lombok.Data;

/**
 * GTFS-format (simplified) Trip object.
 * This is the object that is stored in the local database and parsed from the GTFS files.
 */
@Data
public class GtfsTrip {
    private final String route_id;
    private final String service_id;
    private final int trip_id;
    private final String trip_headsign;
    private final String trip_short_name;
    private final int direction_id;
    private final int block_id;
    private final int shape_id;
    // if yes, the line is operated with accessible means of transport for people with limited mobility
    private final int wheelchair_accessible;
}
