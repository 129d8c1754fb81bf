/*
 * Maps each supported transit network to a provider object that answers station, departure and
 * trip queries. Callers pass a NetworkId to newInstance and get a concrete subclass whose id()
 * returns that same constant. The NetworkId also supplies a localized label through toString, and
 * subclasses may replace the no-op setUserAgent.
 */
package ch.sytavia.intros_oev_radar.app.android.pt.provider;

import ch.sytavia.intros_oev_radar.app.android.R;
import ch.sytavia.intros_oev_radar.app.android.pt.provider.hafas.KielHafasNetworkProvider;
import ch.sytavia.intros_oev_radar.app.android.pt.provider.hafas.RMVHafasNetworkProvider;
import ch.sytavia.intros_oev_radar.app.android.pt.provider.hafas.SaarHafasNetworkProvider;
import ch.sytavia.intros_oev_radar.app.android.pt.provider.kla.KLANetworkProvider;
import ch.sytavia.intros_oev_radar.app.android.pt.provider.odpch.SBBNetworkProvider;
import ch.sytavia.intros_oev_radar.app.android.pt.provider.pte.PTENetworkProvider;
import ch.sytavia.intros_oev_radar.app.android.pt.provider.vrr.VRRNetworkProvider;
import ch.sytavia.intros_oev_radar.app.android.pt.provider.vvo.VVONetworkProvider;
import ch.sytavia.intros_oev_radar.app.android.util.ApplicationInstance;

import de.schildbach.pte.WienProvider;

public abstract class AbstractNetworkProvider implements INetworkProvider
{
	/**
	 * Set once in the constructor and returned unchanged by id(), so a provider never switches
	 * networks.
	 */
	protected final NetworkId network;
	
	protected AbstractNetworkProvider(final NetworkId network)
	{
		this.network = network;
	}
	
	public final NetworkId id()
	{
		return network;
	}
	
	public void setUserAgent(final String userAgent)
	{
		// do nothing, needs to be overridden to be effective
	}
	
	/**
	 * Creates a new provider on every call and caches nothing. A constant added to NetworkId
	 * without a matching case falls to default and yields null, so callers should check the
	 * result.
	 */
	public static AbstractNetworkProvider newInstance(final NetworkId network)
	{
		switch (network)
		{
			case VVO:
				return new VVONetworkProvider();
			case SAAR:
				return new SaarHafasNetworkProvider();
			case RMV:
				return new RMVHafasNetworkProvider();
			case KIEL:
				return new KielHafasNetworkProvider();
			case VRR:
				return new VRRNetworkProvider();
			case SBB:
				return new SBBNetworkProvider();
			case WIEN:
				// Wien is the only network built from the generic PTE wrapper, which takes both
				// the library provider and the id.
				return new PTENetworkProvider(new WienProvider(), NetworkId.WIEN);
			case KLA:
				return new KLANetworkProvider();
			default:
				return null;
		}
	}
	
	public enum NetworkId
	{
	    /**
	     * Each label is fetched from string resources when the enum class initializes, so
	     * ApplicationInstance must be able to read resources before NetworkId is first used.
	     */
	    VVO                 (ApplicationInstance.getStringResource(R.string.publicTransportProviderVVO)),
	    SAAR                (ApplicationInstance.getStringResource(R.string.publicTransportProviderSAAR)),
        RMV                 (ApplicationInstance.getStringResource(R.string.publicTransportProviderRMV)),
        KIEL                (ApplicationInstance.getStringResource(R.string.publicTransportProviderKVG)),
        VRR                 (ApplicationInstance.getStringResource(R.string.publicTransportProviderVRR)),
        SBB                 (ApplicationInstance.getStringResource(R.string.publicTransportProviderSBB)),
        WIEN                (ApplicationInstance.getStringResource(R.string.publicTransportProviderWIEN)),
        KLA                 (ApplicationInstance.getStringResource(R.string.publicTransportProviderKLA)),
	    ;
	    
	    private final String name;
	    
	    NetworkId(final String name)
	    {
		   this.name = name;
	    }
	    
	    /**
	     * Returns the localized label, not the constant name; use name() when a stable key is
	     * needed.
	     */
	    @Override
	    public String toString()
	    {
		   return name;
	    }
	}
}
