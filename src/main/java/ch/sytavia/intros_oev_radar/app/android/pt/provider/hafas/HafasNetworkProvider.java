/*
 * Implements the provider queries against a HAFAS web service through Retrofit and converts its
 * answers to the app's result types. Every call uses execute(), which blocks, so callers must be
 * off the main thread, as the managers' pool threads are. The base class separates two kinds of
 * failure. An exception while calling or converting becomes NetworkResult.Error, which the
 * managers show as a network error. An unsuccessful or bodyless response becomes a Success
 * carrying SERVICE_DOWN or a null board. queryDepartures calls requestDepartures, so a subclass
 * can read a differently shaped departure board and still share the date formatting and status
 * handling.
 */
package ch.sytavia.intros_oev_radar.app.android.pt.provider.hafas;

import ch.sytavia.intros_oev_radar.app.android.pt.dto.Departure;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.DeparturesResult;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.NetworkResult;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.Station;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.StationsResult;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.Stop;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.Trip;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.TripResult;
import ch.sytavia.intros_oev_radar.app.android.pt.provider.AbstractNetworkProvider;
import ch.sytavia.intros_oev_radar.app.android.pt.provider.IHafasService;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit2.Response;

/**
 * Base of the HAFAS networks: each subclass names its network, its service and its access token.
 */
public abstract class HafasNetworkProvider extends AbstractNetworkProvider {

    /**
     * Sent with every request so the service answers in JSON.
     */
    protected static final String FORMAT = "json";
    // stops only, no addresses or points of interest
    private static final String TYPE_STOPS = "S";
    /**
     * Caps both the name search and the nearby search at 20 stations per request.
     */
    private static final int MAX_STATIONS = 20;

    protected final IHafasService service;
    /**
     * Kept protected so a subclass's own requests, such as Kiel's departure board, use the same
     * service and token.
     */
    protected final String token;

    protected HafasNetworkProvider(final NetworkId network, final IHafasService service, final String token) {
        super(network);
        this.service = service;
        this.token = token;
    }

    @Override
    public NetworkResult<StationsResult> suggestStations(final String constraint) {
        try {
            // RuntimeException is caught too, so an unchecked failure during the call or the
            // conversion becomes an Error and does not escape to the pool thread.
            return toStationsResult(service.getStations(token, FORMAT, TYPE_STOPS, constraint, MAX_STATIONS).execute());
        } catch (final IOException | RuntimeException e) {
            return new NetworkResult.Error<>(e);
        }
    }

    @Override
    public NetworkResult<StationsResult> queryNearbyStations(final double latitude, final double longitude) {
        try {
            // Same endpoint as the name search, asked with coordinates instead of a search text.
            return toStationsResult(service.getStations(token, FORMAT, TYPE_STOPS, latitude, longitude, MAX_STATIONS).execute());
        } catch (final IOException | RuntimeException e) {
            return new NetworkResult.Error<>(e);
        }
    }

    private static NetworkResult<StationsResult> toStationsResult(final Response<HafasServiceResult.LocationsResult> response) {
        // A non-2xx status or empty body counts as a service answer, not a network error, so
        // StationManager reports service down.
        if (!response.isSuccessful() || response.body() == null) {
            return new NetworkResult.Success<>(new StationsResult(StationsResult.Status.SERVICE_DOWN));
        }
        final List<Station> stations = new ArrayList<>();
        // A null location list still gives an OK result, with no stations.
        if (response.body().getLocations() != null) {
            for (final HafasServiceResult.StopLocationOrCoordLocation location : response.body().getLocations()) {
                // coordinate locations carry no stop
                if (location.getStopLocation() != null) {
                    stations.add(location.getStopLocation().toStation());
                }
            }
        }
        return new NetworkResult.Success<>(new StationsResult(stations));
    }

    @Override
    public NetworkResult<DeparturesResult> queryDepartures(final String stationId, final Date time) {
        try {
            // Locale.GERMAN fixes the digits and separators whatever the device locale is. The
            // device time zone is used, so 14:05 local time is sent as the hour "14:05".
            final String date = new SimpleDateFormat("yyyy-MM-dd", Locale.GERMAN).format(time);
            final String hour = new SimpleDateFormat("HH:mm", Locale.GERMAN).format(time);
            // Dispatches to a subclass override where one exists; a null board means the service
            // did not answer and becomes SERVICE_DOWN.
            final List<Departure> departures = requestDepartures(stationId, date, hour);
            if (departures == null) {
                return new NetworkResult.Success<>(new DeparturesResult(DeparturesResult.Status.SERVICE_DOWN));
            }
            return new NetworkResult.Success<>(new DeparturesResult(departures));
        } catch (final IOException | RuntimeException e) {
            return new NetworkResult.Error<>(e);
        }
    }

    /**
     * Asks the departure board; null when the service does not answer with one. Departures whose
     * times can't be read are left out.
     */
    protected List<Departure> requestDepartures(final String stationId, final String date, final String time) throws IOException {
        // Blocking call; IOException propagates to queryDepartures, which turns it into an Error.
        final Response<HafasServiceResult.DeparturesResult> response = service.getDepartures(token, FORMAT, stationId, date, time).execute();
        if (!response.isSuccessful() || response.body() == null) {
            return null;
        }
        final List<Departure> departures = new ArrayList<>();
        if (response.body().getDepartures() != null) {
            for (final HafasServiceResult.HafasDeparture hafasDeparture : response.body().getDepartures()) {
                final Departure departure = hafasDeparture.toDeparture();
                // Null conversions are dropped, so the list can be shorter than the board.
                if (departure != null) {
                    departures.add(departure);
                }
            }
        }
        return departures;
    }

    /**
     * The journey is found by the reference that the departure board gave the departure's line.
     */
    @Override
    public NetworkResult<TripResult> queryTrip(final Station station, final Departure departure) {
        try {
            // If the departure or its line is null, the NullPointerException is caught below and
            // returned as an Error.
            final Response<HafasServiceResult.JourneyResult> response = service.getTrip(token, FORMAT, departure.getLine().getRef()).execute();
            if (!response.isSuccessful() || response.body() == null) {
                return new NetworkResult.Success<>(new TripResult(TripResult.Status.SERVICE_DOWN));
            }
            final HafasServiceResult.HafasStopList stopList = response.body().getResultStops();
            // A missing or empty stop list gives NO_TRIPS, which TripManager turns into
            // RETURN_CODE_NO_TRIPS.
            if (stopList == null || stopList.getStops() == null || stopList.getStops().isEmpty()) {
                return new NetworkResult.Success<>(new TripResult(TripResult.Status.NO_TRIPS));
            }
            final List<Stop> stops = new ArrayList<>();
            for (final HafasServiceResult.HafasStop stop : stopList.getStops()) {
                // Every stop is converted in the service's order; none is filtered out.
                stops.add(stop.toStop());
            }
            return new NetworkResult.Success<>(new TripResult(new Trip(stops)));
        } catch (final IOException | RuntimeException e) {
            return new NetworkResult.Error<>(e);
        }
    }
}
