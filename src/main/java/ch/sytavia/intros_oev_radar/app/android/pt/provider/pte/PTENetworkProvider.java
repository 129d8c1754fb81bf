package ch.sytavia.intros_oev_radar.app.android.pt.provider.pte;

import ch.sytavia.intros_oev_radar.app.android.pt.dto.Departure;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.DeparturesResult;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.NetworkResult;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.Station;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.StationsResult;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.TripResult;
import ch.sytavia.intros_oev_radar.app.android.pt.provider.AbstractNetworkProvider;
import de.schildbach.pte.NetworkProvider;

import java.util.Date;

public class PTENetworkProvider extends AbstractNetworkProvider {

    private final NetworkProvider provider;

    public PTENetworkProvider(final NetworkProvider provider, final NetworkId network) {
        super(network);
        this.provider = provider;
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
