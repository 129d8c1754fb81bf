// Stand-in for de.schildbach.pte.dto.Location of public-transport-enabler (not served here).
package de.schildbach.pte.dto;

import java.io.Serializable;

import javax.annotation.Nullable;

/**
 * A place of a network: a station with its id, or a bare coordinate. Coordinates are kept in
 * micro-degrees; 0/0 means none.
 */
public final class Location implements Serializable {
    public final LocationType type;
    @Nullable
    public final String id;
    public final int lat, lon;
    @Nullable
    public final String place;
    @Nullable
    public final String name;

    public Location(final LocationType type, @Nullable final String id, final int lat, final int lon,
            @Nullable final String place, @Nullable final String name) {
        this.type = type;
        this.id = id;
        this.lat = lat;
        this.lon = lon;
        this.place = place;
        this.name = name;
    }

    public Location(final LocationType type, final String id) {
        this(type, id, 0, 0, null, null);
    }

    public static Location coord(final int lat, final int lon) {
        return new Location(LocationType.COORD, null, lat, lon, null, null);
    }

    public boolean hasCoord() {
        return lat != 0 || lon != 0;
    }

    public double getLatAsDouble() {
        return lat / 1E6;
    }

    public double getLonAsDouble() {
        return lon / 1E6;
    }
}
