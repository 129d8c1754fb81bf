/*
 * Answers the app's station search, nearby-station, departure and single-run queries for the Swiss
 * network. It calls the shared ISBBService synchronously through Retrofit and turns the service's
 * result objects into the app's DTOs. Every public method follows one pattern. A reply that is not
 * successful or has no body becomes a Success carrying SERVICE_DOWN, and an IOException or
 * RuntimeException becomes an Error wrapping the exception. Both station queries share
 * toStationsResult, and queryTrip reuses the converted departure's line to pick one connection.
 */
package ch.sytavia.intros_oev_radar.app.android.pt.provider.odpch;

import ch.sytavia.intros_oev_radar.app.android.pt.dto.Departure;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.DeparturesResult;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.NetworkResult;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.Station;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.StationsResult;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.Stop;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.Trip;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.TripResult;
import ch.sytavia.intros_oev_radar.app.android.pt.provider.AbstractNetworkProvider;
import ch.sytavia.intros_oev_radar.app.android.pt.provider.ISBBService;
import ch.sytavia.intros_oev_radar.app.android.pt.provider.ServiceProvider;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit2.Response;

/**
 * Network Provider for Switzerland over transport.opendata.ch.
 */
public class SBBNetworkProvider extends AbstractNetworkProvider {

    /**
     * One service instance taken from ServiceProvider and shared by every provider object;
     * execute() on its calls blocks the calling thread.
     */
    private static final ISBBService SBBService = ServiceProvider.SBBService;
    private static final String TYPE_STATION = "station";

    public SBBNetworkProvider() {
        super(NetworkId.SBB);
    }

    @Override
    public NetworkResult<StationsResult> suggestStations(final String constraint) {
        try {
            return toStationsResult(SBBService.getStations(TYPE_STATION, constraint).execute());
        } catch (final IOException | RuntimeException e) {
            return new NetworkResult.Error<>(e);
        }
    }

    /**
     * The service takes the latitude as x and the longitude as y.
     */
    @Override
    public NetworkResult<StationsResult> queryNearbyStations(final double latitude, final double longitude) {
        try {
            return toStationsResult(SBBService.getStations(TYPE_STATION, latitude, longitude).execute());
        } catch (final IOException | RuntimeException e) {
            return new NetworkResult.Error<>(e);
        }
    }

    /**
     * A failed or bodiless reply is reported as SERVICE_DOWN inside a Success, not as an Error. A
     * reply without a stations list yields an empty but successful StationsResult.
     */
    private static NetworkResult<StationsResult> toStationsResult(final Response<SBBServiceResult.StationsResult> response) {
        if (!response.isSuccessful() || response.body() == null) {
            return new NetworkResult.Success<>(new StationsResult(StationsResult.Status.SERVICE_DOWN));
        }
        final List<Station> stations = new ArrayList<>();
        if (response.body().getStations() != null) {
            for (final SBBServiceResult.SBBStation station : response.body().getStations()) {
                stations.add(station.toStation());
            }
        }
        return new NetworkResult.Success<>(new StationsResult(stations));
    }

    @Override
    public NetworkResult<DeparturesResult> queryDepartures(final String stationId, final Date time) {
        try {
            // The time is sent as one string of date, hours and minutes in the device's default
            // time zone, so seconds are dropped; a new SimpleDateFormat is made on each call.
            final Response<SBBServiceResult.StationBoardResult> response = SBBService.getDepartures(stationId,
                    new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.GERMAN).format(time)).execute();
            if (!response.isSuccessful() || response.body() == null) {
                return new NetworkResult.Success<>(new DeparturesResult(DeparturesResult.Status.SERVICE_DOWN));
            }
            final List<Departure> departures = new ArrayList<>();
            // A missing journeys list is treated like an empty board, not as a failure.
            if (response.body().getJourneys() != null) {
                for (final SBBServiceResult.SBBJourney journey : response.body().getJourneys()) {
                    departures.add(journey.toDeparture());
                }
            }
            return new NetworkResult.Success<>(new DeparturesResult(departures));
        } catch (final IOException | RuntimeException e) {
            return new NetworkResult.Error<>(e);
        }
    }

    /**
     * The service knows no single run, so the direct connections from the station to the
     * departure's destination are asked and the one on the departure's line at its time is taken.
     */
    @Override
    public NetworkResult<TripResult> queryTrip(final Station station, final Departure departure) {
        try {
            final Date time = departure.getDepartureTime();
            // Date and time are formatted as two separate strings for getTrips, both in the
            // device's default time zone.
            final Response<SBBServiceResult.ConnectionsResult> response = SBBService.getTrips(station.getId(), departure.getDestination().getId(),
                    new SimpleDateFormat("yyyy-MM-dd", Locale.GERMAN).format(time), new SimpleDateFormat("HH:mm", Locale.GERMAN).format(time), 1).execute();
            if (!response.isSuccessful() || response.body() == null) {
                return new NetworkResult.Success<>(new TripResult(TripResult.Status.SERVICE_DOWN));
            }
            if (response.body().getConnections() != null) {
                for (final SBBServiceResult.Connection connection : response.body().getConnections()) {
                    // Only the first section of each connection is examined; an empty sections
                    // list makes get(0) throw, which ends in the Error branch below.
                    final SBBServiceResult.Section section = connection.getSections().get(0);
                    final SBBServiceResult.SBBJourney journey = section.getJourney();
                    if (journey != null && time.equals(section.getDeparture().getDepartureDate())
                            && journey.toDeparture().getLine().getNumber().equals(departure.getLine().getNumber())) {
                        final List<Stop> stops = new ArrayList<>();
                        // The journey's pass list, converted stop by stop in its given order,
                        // becomes the trip; the first matching connection wins.
                        for (final SBBServiceResult.SBBStop stop : journey.getPassList()) {
                            stops.add(stop.toStop());
                        }
                        return new NetworkResult.Success<>(new TripResult(new Trip(stops)));
                    }
                }
            }
            // Reached when no connection matches or the list is absent; this is reported as
            // NO_TRIPS, not as a failure.
            return new NetworkResult.Success<>(new TripResult(TripResult.Status.NO_TRIPS));
        } catch (final IOException | RuntimeException e) {
            return new NetworkResult.Error<>(e);
        }
    }
}
