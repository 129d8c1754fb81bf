package ch.sytavia.intros_oev_radar.app.android.pt.gtfs;

import ch.sytavia.intros_oev_radar.app.android.pt.dto.Point;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.Station;

import lombok.Data;

/**
 * GTFS-format Stop/Station object.
 * This is the object that is stored in the local database and parsed from the GTFS files.
 */
@Data
public class GtfsStop {
    private final int stop_id;
    private final String stop_name;
    private final double stop_lat;
    // coordinates
    private final double stop_lon;
    private final String stop_desc;
    private final int zone_id;
    private final String stop_url;
    private final int location_type;
    private final int wheelchair_boarding;

    /**
     * Converts the GTFS-format stop to the {@link Station} format.
     *
     * @return the converted {@link Station} object
     */
    public Station toStation() {
        // The numeric stop_id becomes the string station ID, e.g. 8503000 gives "8503000".
        return new Station(String.valueOf(stop_id), stop_name, new Point(stop_lat, stop_lon));
    }
}
