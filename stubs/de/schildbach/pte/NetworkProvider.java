// Stand-in for de.schildbach.pte.NetworkProvider of public-transport-enabler (not served here).
package de.schildbach.pte;

import de.schildbach.pte.dto.Location;
import de.schildbach.pte.dto.LocationType;
import de.schildbach.pte.dto.NearbyLocationsResult;
import de.schildbach.pte.dto.QueryDeparturesResult;
import de.schildbach.pte.dto.QueryTripsResult;
import de.schildbach.pte.dto.SuggestLocationsResult;

import java.io.IOException;
import java.util.Date;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * The questions a timetable network answers; network failures throw IOException.
 */
public interface NetworkProvider {
    /**
     * This stub has only four queries; the library's interface declares more, such as
     * queryMoreTrips.
     */
    NearbyLocationsResult queryNearbyLocations(Set<LocationType> types, Location location, int maxDistance,
            int maxLocations) throws IOException;

    SuggestLocationsResult suggestLocations(CharSequence constraint, @Nullable Set<LocationType> types,
            int maxLocations) throws IOException;

    QueryDeparturesResult queryDepartures(String stationId, @Nullable Date time, int maxDepartures, boolean equivs)
            throws IOException;

    QueryTripsResult queryTrips(Location from, @Nullable Location via, Location to, Date date, boolean dep)
            throws IOException;
}
