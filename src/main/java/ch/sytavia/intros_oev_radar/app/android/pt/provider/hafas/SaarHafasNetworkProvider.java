/*
 * Configures a HafasNetworkProvider for the SAAR network by passing its network id, service and
 * token to the parent constructor; nothing else is added.
 */
package ch.sytavia.intros_oev_radar.app.android.pt.provider.hafas;

import ch.sytavia.intros_oev_radar.app.android.pt.provider.AbstractNetworkProvider;
import ch.sytavia.intros_oev_radar.app.android.pt.provider.IHafasService;
import ch.sytavia.intros_oev_radar.app.android.pt.provider.ServiceProvider;

/**
 * HAFAS Network Provider for SAAR.
 */
public class SaarHafasNetworkProvider extends HafasNetworkProvider {

    /**
     * Read once at class initialization and shared by every instance.
     */
    private static final IHafasService SaarService = ServiceProvider.SaarService;
    private static final String TOKEN = "YOUR_SAAR_API_TOKEN";

    public SaarHafasNetworkProvider() {
        super(AbstractNetworkProvider.NetworkId.SAAR, SaarService, TOKEN);
    }
}
