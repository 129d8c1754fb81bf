/*
 * Adapts a public-transport-enabler NetworkProvider, passed in together with the app's network id,
 * to the app's provider interface. Each method calls the library synchronously and maps a non-OK
 * library status to the app's own status wrapped in a Success. It hands an OK result to
 * PTENetworkProviderParser for conversion and turns an IOException or RuntimeException into an
 * Error. queryTrip builds a single run from a trip search by picking the one leg that fits the
 * departure.
 */
package ch.sytavia.intros_oev_radar.app.android.pt.provider.pte;

import ch.sytavia.intros_oev_radar.app.android.pt.dto.Departure;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.DeparturesResult;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.NetworkResult;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.Station;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.StationsResult;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.TripResult;
import ch.sytavia.intros_oev_radar.app.android.pt.provider.AbstractNetworkProvider;

import de.schildbach.pte.NetworkProvider;
import de.schildbach.pte.dto.Location;
import de.schildbach.pte.dto.LocationType;
import de.schildbach.pte.dto.NearbyLocationsResult;
import de.schildbach.pte.dto.QueryDeparturesResult;
import de.schildbach.pte.dto.QueryTripsResult;
import de.schildbach.pte.dto.Stop;
import de.schildbach.pte.dto.SuggestLocationsResult;
import de.schildbach.pte.dto.Trip;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;

/**
 * PTE Network Provider: answers through a public-transport-enabler provider, converted by
 * PTENetworkProviderParser.
 */
public class PTENetworkProvider extends AbstractNetworkProvider {

    // 0 lets the provider choose
    private static final int MAX_DISTANCE = 0;
    private static final int MAX_LOCATIONS = 0;
    private static final int MAX_DEPARTURES = 0;

    /**
     * The wrapped library provider, fixed at construction; every query goes to it.
     */
    private final NetworkProvider provider;

    public PTENetworkProvider(final NetworkProvider provider, final NetworkId network) {
        super(network);
        this.provider = provider;
    }

    @Override
    public NetworkResult<StationsResult> suggestStations(final String constraint) {
        try {
            // Only station locations are requested; any status other than OK, whatever its cause,
            // becomes SERVICE_DOWN.
            final SuggestLocationsResult result = provider.suggestLocations(constraint, EnumSet.of(LocationType.STATION), MAX_LOCATIONS);
            if (result.status != SuggestLocationsResult.Status.OK) {
                return new NetworkResult.Success<>(new StationsResult(StationsResult.Status.SERVICE_DOWN));
            }
            return new NetworkResult.Success<>(PTENetworkProviderParser.toStationsResult(result));
        } catch (final IOException | RuntimeException e) {
            return new NetworkResult.Error<>(e);
        }
    }

    @Override
    public NetworkResult<StationsResult> queryNearbyStations(final double latitude, final double longitude) {
        try {
            // The library takes integer microdegrees: latitude 46.5 becomes Math.round(46500000.0)
            // = 46500000, and rounding instead of truncating keeps the nearest microdegree.
            final Location position = Location.coord((int) Math.round(latitude * 1E6), (int) Math.round(longitude * 1E6));
            final NearbyLocationsResult result = provider.queryNearbyLocations(EnumSet.of(LocationType.STATION), position, MAX_DISTANCE, MAX_LOCATIONS);
            if (result.status != NearbyLocationsResult.Status.OK) {
                return new NetworkResult.Success<>(new StationsResult(StationsResult.Status.SERVICE_DOWN));
            }
            return new NetworkResult.Success<>(PTENetworkProviderParser.toStationsResult(result));
        } catch (final IOException | RuntimeException e) {
            return new NetworkResult.Error<>(e);
        }
    }

    @Override
    public NetworkResult<DeparturesResult> queryDepartures(final String stationId, final Date time) {
        try {
            final QueryDeparturesResult result = provider.queryDepartures(stationId, time, MAX_DEPARTURES, false);
            // INVALID_STATION keeps its own status, distinct from SERVICE_DOWN, which every other
            // non-OK status becomes.
            if (result.status == QueryDeparturesResult.Status.INVALID_STATION) {
                return new NetworkResult.Success<>(new DeparturesResult(DeparturesResult.Status.INVALID_STATION));
            } else if (result.status != QueryDeparturesResult.Status.OK) {
                return new NetworkResult.Success<>(new DeparturesResult(DeparturesResult.Status.SERVICE_DOWN));
            }
            return new NetworkResult.Success<>(PTENetworkProviderParser.toDeparturesResult(result));
        } catch (final IOException | RuntimeException e) {
            return new NetworkResult.Error<>(e);
        }
    }

    /**
     * The library knows no single run: the trips from the station to the departure's destination
     * at its time are asked, and the stops of the leg on the departure's line leaving then are
     * taken.
     */
    @Override
    public NetworkResult<TripResult> queryTrip(final Station station, final Departure departure) {
        try {
            // From and to are built as station locations from bare ids, with null for the via
            // point, and the departure's own time is the search time.
            final QueryTripsResult result = provider.queryTrips(new Location(LocationType.STATION, station.getId()), null,
                    new Location(LocationType.STATION, departure.getDestination().getId()), departure.getDepartureTime(), true);
            // The three statuses that TripResult also knows are mapped one to one. Any other
            // library status is reported as SERVICE_DOWN, and only OK goes on to the search below.
            switch (result.status) {
                case OK:
                    break;
                case UNKNOWN_FROM:
                    return new NetworkResult.Success<>(new TripResult(TripResult.Status.UNKNOWN_FROM));
                case UNKNOWN_TO:
                    return new NetworkResult.Success<>(new TripResult(TripResult.Status.UNKNOWN_TO));
                case NO_TRIPS:
                    return new NetworkResult.Success<>(new TripResult(TripResult.Status.NO_TRIPS));
                default:
                    return new NetworkResult.Success<>(new TripResult(TripResult.Status.SERVICE_DOWN));
            }
            for (final Trip trip : result.trips) {
                // Only the first leg of each trip is examined, and it must be a public leg; a trip
                // starting with any other leg type is skipped.
                if (!(trip.legs.get(0) instanceof Trip.Public)) {
                    continue;
                }
                final Trip.Public leg = (Trip.Public) trip.legs.get(0);
                // The leg's predicted time is used when present, otherwise its planned time. For a
                // leg planned at 10:12 and predicted at 10:15, the departure's time must equal
                // 10:15 exactly.
                final Date legTime = leg.departureStop.predictedDepartureTime != null
                        ? leg.departureStop.predictedDepartureTime : leg.departureStop.plannedDepartureTime;
                // The app line's number and the library line's label are compared as strings.
                if (departure.getDepartureTime().equals(legTime) && departure.getLine().getNumber().equals(leg.line.label)) {
                    // Departure stop, intermediate stops and arrival stop are joined in that order
                    // to form the run handed to the parser.
                    final List<Stop> stops = new ArrayList<>();
                    stops.add(leg.departureStop);
                    stops.addAll(leg.intermediateStops);
                    stops.add(leg.arrivalStop);
                    return new NetworkResult.Success<>(PTENetworkProviderParser.toTripResult(stops));
                }
            }
            // No trip had a first leg matching both time and line.
            return new NetworkResult.Success<>(new TripResult(TripResult.Status.NO_TRIPS));
        } catch (final IOException | RuntimeException e) {
            return new NetworkResult.Error<>(e);
        }
    }
}
