// Stand-in for de.schildbach.pte.WienProvider of public-transport-enabler (not served here).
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

public class WienProvider implements NetworkProvider {
    @Override
    public NearbyLocationsResult queryNearbyLocations(final Set<LocationType> types, final Location location,
            final int maxDistance, final int maxLocations) throws IOException {
        throw new IOException("not yet");
    }

    @Override
    public SuggestLocationsResult suggestLocations(final CharSequence constraint, @Nullable final Set<LocationType> types,
            final int maxLocations) throws IOException {
        throw new IOException("not yet");
    }

    @Override
    public QueryDeparturesResult queryDepartures(final String stationId, @Nullable final Date time,
            final int maxDepartures, final boolean equivs) throws IOException {
        throw new IOException("not yet");
    }

    @Override
    public QueryTripsResult queryTrips(final Location from, @Nullable final Location via, final Location to,
            final Date date, final boolean dep) throws IOException {
        throw new IOException("not yet");
    }
}
