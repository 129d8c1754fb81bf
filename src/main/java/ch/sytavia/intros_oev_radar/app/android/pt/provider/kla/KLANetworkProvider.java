package ch.sytavia.intros_oev_radar.app.android.pt.provider.kla;

import ch.sytavia.intros_oev_radar.app.android.pt.dto.Departure;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.DeparturesResult;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.NetworkResult;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.Station;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.StationsResult;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.TripResult;
import ch.sytavia.intros_oev_radar.app.android.pt.provider.AbstractNetworkProvider;

import java.util.Date;

// Placeholder until the pt-core branch brings the real offline provider.
public class KLANetworkProvider extends AbstractNetworkProvider {

    public KLANetworkProvider() {
        super(NetworkId.KLA);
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
