package ch.sytavia.intros_oev_radar.app.android.pt.provider.kla;

import android.text.TextUtils;

import ch.sytavia.intros_oev_radar.app.android.pt.PTHelper;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.Departure;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.DeparturesResult;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.NetworkResult;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.Point;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.Station;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.StationsResult;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.TripResult;
import ch.sytavia.intros_oev_radar.app.android.pt.gtfs.GtfsParser;
import ch.sytavia.intros_oev_radar.app.android.pt.gtfs.GtfsStop;
import ch.sytavia.intros_oev_radar.app.android.pt.gtfs.GtfsTripWithStops;
import ch.sytavia.intros_oev_radar.app.android.pt.gtfs.db.GtfsRepository;
import ch.sytavia.intros_oev_radar.app.android.pt.provider.AbstractNetworkProvider;
import ch.sytavia.intros_oev_radar.app.android.util.ApplicationInstance;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Offline network provider for KLA: answers from the GTFS files shipped in res/raw (stops, trips,
 * stop_times), which GtfsParser stores once in the Room database. Every call reads the database,
 * so it must run off the main thread.
 */
public class KLANetworkProvider extends AbstractNetworkProvider {

    /**
     * Stations farther away than this are not nearby.
     */
    private static final int NEARBY_DISTANCE_IN_METERS = 2000;

    /**
     * null until the first query, then created under the lock of getRepository.
     */
    private GtfsRepository repository;

    public KLANetworkProvider() {
        super(NetworkId.KLA);
    }

    /**
     * Stores the GTFS files in the database on the first call; the database runs its writes and
     * reads in order, so the reads below see every stored row.
     */
    private synchronized GtfsRepository getRepository() throws Exception {
        if (repository == null) {
            new GtfsParser(ApplicationInstance.getInstance()).prepareData();
            repository = new GtfsRepository(ApplicationInstance.getInstance());
        }
        return repository;
    }

    @Override
    public NetworkResult<StationsResult> suggestStations(final String constraint) {
        try {
            // This is a case-insensitive substring match using German case rules. An empty
            // constraint matches every stop.
            final String term = constraint.toLowerCase(Locale.GERMAN);
            final List<Station> stations = new ArrayList<>();
            for (final GtfsStop stop : getRepository().getAllStops().blockingGet()) {
                if (stop.getStop_name().toLowerCase(Locale.GERMAN).contains(term))
                    stations.add(stop.toStation());
            }
            // Sorted by name for display.
            stations.sort(Comparator.comparing(Station::getName));
            return new NetworkResult.Success<>(new StationsResult(stations));
        } catch (Exception e) {
            return new NetworkResult.Error<>(e);
        }
    }

    @Override
    public NetworkResult<StationsResult> queryNearbyStations(final double latitude, final double longitude) {
        try {
            final Point position = new Point(latitude, longitude);
            final List<Station> stations = new ArrayList<>();
            for (final GtfsStop stop : getRepository().getAllStops().blockingGet()) {
                final Station station = stop.toStation();
                // A stop is nearby up to 2000 m, the boundary included.
                if (PTHelper.distanceBetweenTwoPoints(position, station.getCoord()) <= NEARBY_DISTANCE_IN_METERS)
                    stations.add(station);
            }
            // Closest stations first. The distance is computed again for every comparison.
            stations.sort(Comparator.comparing(station -> PTHelper.distanceBetweenTwoPoints(position, station.getCoord())));
            return new NetworkResult.Success<>(new StationsResult(stations));
        } catch (Exception e) {
            return new NetworkResult.Error<>(e);
        }
    }

    /**
     * The trips that start at the station at or after the time of day, in order of departure.
     */
    @Override
    public NetworkResult<DeparturesResult> queryDepartures(final String stationId, final Date time) {
        try {
            final List<Departure> departures = new ArrayList<>();
            for (final GtfsTripWithStops trip : getRepository().getTripsWithStopTimes().blockingGet()) {
                if (trip.matchesDeparture(stationId, time)) {
                    final Departure departure = trip.toDeparture();
                    if (departure != null)
                        departures.add(departure);
                }
            }
            // Earliest departures first.
            departures.sort(Comparator.comparing(Departure::getDepartureTime));
            return new NetworkResult.Success<>(new DeparturesResult(departures));
        } catch (Exception e) {
            return new NetworkResult.Error<>(e);
        }
    }

    /**
     * The trip is found by the trip code of the departure's line.
     */
    @Override
    public NetworkResult<TripResult> queryTrip(final Station station, final Departure departure) {
        try {
            final String tripCode = departure.getLine().getTripCode();
            for (final GtfsTripWithStops trip : getRepository().getTripsWithStopTimes().blockingGet()) {
                // The trip id is compared as text with the trip code. The first match wins, and no
                // match is answered as NO_TRIPS.
                if (TextUtils.equals(String.valueOf(trip.trip.getTrip_id()), tripCode))
                    return new NetworkResult.Success<>(new TripResult(trip.toTrip()));
            }
            return new NetworkResult.Success<>(new TripResult(TripResult.Status.NO_TRIPS));
        } catch (Exception e) {
            return new NetworkResult.Error<>(e);
        }
    }
}
