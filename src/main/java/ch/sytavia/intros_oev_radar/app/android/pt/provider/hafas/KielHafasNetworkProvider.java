/*
 * Uses the base class for station search and trips, and reads departures from a Kiel-specific
 * board endpoint with its own result types. Unlike the base board, every Kiel departure is read
 * through the Kiel types. A response that is unsuccessful or has no body gives null, and
 * departures that cannot be converted are dropped. The constructor binds the KIEL network id, the
 * Kiel service and its token.
 */
package ch.sytavia.intros_oev_radar.app.android.pt.provider.hafas;

import ch.sytavia.intros_oev_radar.app.android.pt.dto.Departure;
import ch.sytavia.intros_oev_radar.app.android.pt.provider.AbstractNetworkProvider;
import ch.sytavia.intros_oev_radar.app.android.pt.provider.IHafasService;
import ch.sytavia.intros_oev_radar.app.android.pt.provider.ServiceProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

/**
 * HAFAS Network Provider for Kiel, whose departure board names its product block differently.
 */
public class KielHafasNetworkProvider extends HafasNetworkProvider {

    /**
     * Taken once from ServiceProvider when the class is initialised and shared by every instance.
     */
    private static final IHafasService KielService = ServiceProvider.KielService;
    private static final String TOKEN = "YOUR_KIEL_API_TOKEN";

    public KielHafasNetworkProvider() {
        super(AbstractNetworkProvider.NetworkId.KIEL, KielService, TOKEN);
    }

    @Override
    protected List<Departure> requestDepartures(final String stationId, final String date, final String time) throws IOException {
        // Blocking call; returning null below makes the base queryDepartures answer SERVICE_DOWN,
        // and an IOException becomes an Error there.
        final Response<HafasServiceResult.DeparturesResultKiel> response = service.getDeparturesKiel(token, FORMAT, stationId, date, time).execute();
        if (!response.isSuccessful() || response.body() == null) {
            return null;
        }
        final List<Departure> departures = new ArrayList<>();
        if (response.body().getDepartures() != null) {
            for (final HafasServiceResult.HafasDepartureKiel kielDeparture : response.body().getDepartures()) {
                final Departure departure = kielDeparture.toDeparture();
                if (departure != null) {
                    departures.add(departure);
                }
            }
        }
        return departures;
    }
}
