/*
 * Queries the VVO service through the shared IVVOService, sending TOKEN with every request, and
 * turns its replies into the app's DTOs. Text search and nearby search share toStationsResult, and
 * nearby search first converts the WGS84 position to Gauss-Krüger with GaussKrueger.wgs2gk.
 * queryTrip sends back the destination id and the raw time stamp string held by the Departure.
 * Failed or empty replies become a Success with SERVICE_DOWN, and a thrown IOException or
 * RuntimeException becomes an Error.
 */
package ch.sytavia.intros_oev_radar.app.android.pt.provider.vvo;

import ch.sytavia.intros_oev_radar.app.android.pt.dto.Departure;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.DeparturesResult;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.GKPoint;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.NetworkResult;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.Station;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.StationsResult;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.Stop;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.Trip;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.TripResult;
import ch.sytavia.intros_oev_radar.app.android.pt.provider.AbstractNetworkProvider;
import ch.sytavia.intros_oev_radar.app.android.pt.provider.IVVOService;
import ch.sytavia.intros_oev_radar.app.android.pt.provider.ServiceProvider;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit2.Response;

/**
 * Network Provider for VVO (Verkehrsverbund Oberelbe).
 */
public class VVONetworkProvider extends AbstractNetworkProvider {

    /**
     * One service instance from ServiceProvider, shared by every VVO provider object.
     */
    private static final IVVOService VVOService = ServiceProvider.VVOService;
    private static final String TOKEN = "YOUR_VVO_API_TOKEN";
    /**
     * Coordinate system named in the nearby search and in the trip request.
     */
    private static final String COORDINATE_SYSTEM = "WGS84";

    public VVONetworkProvider() {
        super(NetworkId.VVO);
    }

    @Override
    public NetworkResult<StationsResult> suggestStations(final String constraint) {
        try {
            return toStationsResult(VVOService.getStations(TOKEN, constraint, true, true).execute());
        } catch (final IOException | RuntimeException e) {
            return new NetworkResult.Error<>(e);
        }
    }

    /**
     * The point finder takes a position as "coord:right:up" in Gauss-Krüger; a position outside
     * its range finds no stations.
     */
    @Override
    public NetworkResult<StationsResult> queryNearbyStations(final double latitude, final double longitude) {
        // For a position outside the converter's range, wgs2gk returns null; that case is answered
        // as an empty successful list without any request.
        final GKPoint point = GaussKrueger.wgs2gk(latitude, longitude);
        if (point == null) {
            return new NetworkResult.Success<>(new StationsResult(new ArrayList<>()));
        }
        // The cast to long drops fractions toward zero: right 4621234.7 and up 5654321.2 give
        // "coord:4621234:5654321".
        final String query = String.format(Locale.US, "coord:%d:%d", (long) point.getRight(), (long) point.getUp());
        try {
            return toStationsResult(VVOService.getStations(TOKEN, query, true, COORDINATE_SYSTEM).execute());
        } catch (final IOException | RuntimeException e) {
            return new NetworkResult.Error<>(e);
        }
    }

    private static NetworkResult<StationsResult> toStationsResult(final Response<VVOServiceResult.PointsResult> response) {
        if (!response.isSuccessful() || response.body() == null) {
            return new NetworkResult.Success<>(new StationsResult(StationsResult.Status.SERVICE_DOWN));
        }
        // The whole body is converted by its own toStationList, not item by item here.
        return new NetworkResult.Success<>(new StationsResult(response.body().toStationList()));
    }

    @Override
    public NetworkResult<DeparturesResult> queryDepartures(final String stationId, final Date time) {
        try {
            // The time carries seconds and the device's UTC offset, which XXX writes in the form
            // +01:00, or Z for a zero offset.
            final String isoTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.GERMAN).format(time);
            final Response<VVOServiceResult.DepartureMonitorResult> response = VVOService.getDepartures(TOKEN, stationId, isoTime).execute();
            if (!response.isSuccessful() || response.body() == null) {
                return new NetworkResult.Success<>(new DeparturesResult(DeparturesResult.Status.SERVICE_DOWN));
            }
            final List<Departure> departures = new ArrayList<>();
            // A missing departures list gives an empty board, not a failure.
            if (response.body().getDepartures() != null) {
                for (final VVOServiceResult.VVODeparture departure : response.body().getDepartures()) {
                    departures.add(departure.toDeparture());
                }
            }
            return new NetworkResult.Success<>(new DeparturesResult(departures));
        } catch (final IOException | RuntimeException e) {
            return new NetworkResult.Error<>(e);
        }
    }

    /**
     * A VVO departure keeps its trip id in its destination's id and its time stamp as the
     * monitor sent it.
     */
    @Override
    public NetworkResult<TripResult> queryTrip(final Station station, final Departure departure) {
        try {
            // Both values are sent back as the departure holds them; no time is formatted here,
            // unlike in queryDepartures.
            final Response<VVOServiceResult.TripDetailsResult> response = VVOService.getTrip(TOKEN, station.getId(),
                    departure.getDestination().getId(), departure.getDepartureTimeStampString(), COORDINATE_SYSTEM).execute();
            if (!response.isSuccessful() || response.body() == null) {
                return new NetworkResult.Success<>(new TripResult(TripResult.Status.SERVICE_DOWN));
            }
            // An empty or missing stop list is NO_TRIPS; otherwise the stops keep the service's
            // order.
            if (response.body().getStops() == null || response.body().getStops().isEmpty()) {
                return new NetworkResult.Success<>(new TripResult(TripResult.Status.NO_TRIPS));
            }
            final List<Stop> stops = new ArrayList<>();
            for (final VVOServiceResult.VVOStop stop : response.body().getStops()) {
                stops.add(stop.toStop());
            }
            return new NetworkResult.Success<>(new TripResult(new Trip(stops)));
        } catch (final IOException | RuntimeException e) {
            return new NetworkResult.Error<>(e);
        }
    }
}
