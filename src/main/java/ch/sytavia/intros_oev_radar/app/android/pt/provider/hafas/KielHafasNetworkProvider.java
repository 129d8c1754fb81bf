package ch.sytavia.intros_oev_radar.app.android.pt.provider.hafas;

import ch.sytavia.intros_oev_radar.app.android.pt.provider.AbstractNetworkProvider;
import ch.sytavia.intros_oev_radar.app.android.pt.provider.ServiceProvider;

/**
 * HAFAS Network Provider for Kiel.
 */
public class KielHafasNetworkProvider extends HafasNetworkProvider {

    private static final String TOKEN = "YOUR_KIEL_API_TOKEN";

    public KielHafasNetworkProvider() {
        super(AbstractNetworkProvider.NetworkId.KIEL, ServiceProvider.KielService, TOKEN);
    }
}
