/*
 * Queries the VRR EFA service through the shared IVRRService and converts its JSON replies into
 * the app's stations, departures and trip stops. Both station queries go through requestStations
 * and differ only in the search type and the name string they send. The fixed format, coordinate
 * format, stop filter and version values go with every station request. Each call runs
 * synchronously: a failed or empty reply becomes a Success with SERVICE_DOWN, and an IOException
 * or RuntimeException becomes an Error.
 */
package ch.sytavia.intros_oev_radar.app.android.pt.provider.vrr;

import ch.sytavia.intros_oev_radar.app.android.pt.dto.Departure;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.DeparturesResult;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.NetworkResult;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.Station;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.StationsResult;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.Stop;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.Trip;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.TripResult;
import ch.sytavia.intros_oev_radar.app.android.pt.provider.AbstractNetworkProvider;
import ch.sytavia.intros_oev_radar.app.android.pt.provider.IVRRService;
import ch.sytavia.intros_oev_radar.app.android.pt.provider.ServiceProvider;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit2.Response;

/**
 * Network Provider for VRR (Verkehrsverbund Rhein-Ruhr), an EFA service.
 */
public class VRRNetworkProvider extends AbstractNetworkProvider {

    /**
     * One service instance from ServiceProvider, shared by all VRR provider objects.
     */
    private static final IVRRService VRRService = ServiceProvider.VRRService;
    /**
     * Stop finder requests send this format value, while departure and trip requests send FORMAT.
     */
    private static final String STOP_FINDER_FORMAT = "rapidJSON";
    private static final String FORMAT = "JSON";
    /**
     * Coordinate format sent with every request and also appended to nearby-search positions.
     */
    private static final String COORD_FORMAT = "WGS84[dd.ddddd]";
    private static final String VERSION = "10.4.18.18";
    // stops only
    private static final int STOP_FILTER = 2;

    public VRRNetworkProvider() {
        super(NetworkId.VRR);
    }

    @Override
    public NetworkResult<StationsResult> suggestStations(final String constraint) {
        // Free-text search sends the constraint unchanged, with the type "any".
        return requestStations("any", constraint);
    }

    /**
     * EFA takes a position as "longitude:latitude:format".
     */
    @Override
    public NetworkResult<StationsResult> queryNearbyStations(final double latitude, final double longitude) {
        // Locale.US keeps a decimal point on devices whose locale uses a comma. Latitude 51.5 and
        // longitude 7.25 give "7.250000:51.500000:WGS84[dd.ddddd]": six decimals, longitude first.
        return requestStations("coord", String.format(Locale.US, "%.6f:%.6f:%s", longitude, latitude, COORD_FORMAT));
    }

    private NetworkResult<StationsResult> requestStations(final String type, final String name) {
        try {
            final Response<VRRServiceResult.StationFinderResult> response = VRRService.getStations(STOP_FINDER_FORMAT, COORD_FORMAT, type, name, STOP_FILTER, VERSION).execute();
            if (!response.isSuccessful() || response.body() == null) {
                return new NetworkResult.Success<>(new StationsResult(StationsResult.Status.SERVICE_DOWN));
            }
            final List<Station> stations = new ArrayList<>();
            // A missing station list gives a successful empty result.
            if (response.body().getStationList() != null) {
                for (final VRRServiceResult.VRRStation station : response.body().getStationList()) {
                    stations.add(station.toStation());
                }
            }
            return new NetworkResult.Success<>(new StationsResult(stations));
        } catch (final IOException | RuntimeException e) {
            return new NetworkResult.Error<>(e);
        }
    }

    @Override
    public NetworkResult<DeparturesResult> queryDepartures(final String stationId, final Date time) {
        try {
            // Date and time go as separate compact strings in the device's default time zone, so
            // 9:05 is sent as "0905".
            final Response<VRRServiceResult.DMResult> response = VRRService.getDepartures(FORMAT, COORD_FORMAT, "stop", stationId,
                    new SimpleDateFormat("yyyyMMdd", Locale.GERMAN).format(time), new SimpleDateFormat("HHmm", Locale.GERMAN).format(time),
                    "direct", 0).execute();
            if (!response.isSuccessful() || response.body() == null) {
                return new NetworkResult.Success<>(new DeparturesResult(DeparturesResult.Status.SERVICE_DOWN));
            }
            final List<Departure> departures = new ArrayList<>();
            if (response.body().getDepartureList() != null) {
                for (final VRRServiceResult.VRRDeparture departure : response.body().getDepartureList()) {
                    departures.add(departure.toDeparture());
                }
            }
            return new NetworkResult.Success<>(new DeparturesResult(departures));
        } catch (final IOException | RuntimeException e) {
            return new NetworkResult.Error<>(e);
        }
    }

    /**
     * The stops of a run are found by its line, its trip code and its departure at the station.
     */
    @Override
    public NetworkResult<TripResult> queryTrip(final Station station, final Departure departure) {
        try {
            final Date time = departure.getDepartureTime();
            // The time is formatted exactly as in queryDepartures, so its hours and minutes must
            // match the departure at this station.
            final Response<VRRServiceResult.TripResult> response = VRRService.getTripStops(FORMAT, COORD_FORMAT,
                    departure.getLine().getRef(), station.getId(), departure.getLine().getTripCode(),
                    new SimpleDateFormat("yyyyMMdd", Locale.GERMAN).format(time), new SimpleDateFormat("HHmm", Locale.GERMAN).format(time)).execute();
            if (!response.isSuccessful() || response.body() == null) {
                return new NetworkResult.Success<>(new TripResult(TripResult.Status.SERVICE_DOWN));
            }
            // Unlike a board, an empty or missing stop list means no run was found and is reported
            // as NO_TRIPS.
            if (response.body().getTripStopList() == null || response.body().getTripStopList().isEmpty()) {
                return new NetworkResult.Success<>(new TripResult(TripResult.Status.NO_TRIPS));
            }
            final List<Stop> stops = new ArrayList<>();
            // Stops keep the order in which the service listed them.
            for (final VRRServiceResult.VRRTripStop stop : response.body().getTripStopList()) {
                stops.add(stop.toStop());
            }
            return new NetworkResult.Success<>(new TripResult(new Trip(stops)));
        } catch (final IOException | RuntimeException e) {
            return new NetworkResult.Error<>(e);
        }
    }
}
