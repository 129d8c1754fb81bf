package ch.sytavia.intros_oev_radar.app.android.pt.provider.hafas;

import ch.sytavia.intros_oev_radar.app.android.pt.dto.Departure;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.DeparturesResult;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.NetworkResult;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.Station;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.StationsResult;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.TripResult;
import ch.sytavia.intros_oev_radar.app.android.pt.provider.AbstractNetworkProvider;
import ch.sytavia.intros_oev_radar.app.android.pt.provider.IHafasService;

import java.util.Date;

public abstract class HafasNetworkProvider extends AbstractNetworkProvider {

    protected final IHafasService service;
    protected final String token;

    protected HafasNetworkProvider(final NetworkId network, final IHafasService service, final String token) {
        super(network);
        this.service = service;
        this.token = token;
    }

    @Override
    public NetworkResult<StationsResult> suggestStations(final String constraint) {
        return new NetworkResult.Error<>(new UnsupportedOperationException());
    }

    @Override
    public NetworkResult<StationsResult> queryNearbyStations(final double latitude, final double longitude) {
        return new NetworkResult.Error<>(new UnsupportedOperationException());
    }

    @Override
    public NetworkResult<DeparturesResult> queryDepartures(final String stationId, final Date time) {
        return new NetworkResult.Error<>(new UnsupportedOperationException());
    }

    @Override
    public NetworkResult<TripResult> queryTrip(final Station station, final Departure departure) {
        return new NetworkResult.Error<>(new UnsupportedOperationException());
    }
}
