/*
 * Defines the queries every network provider offers: station search by text or by position, a
 * departure board for one station at a given time, and trip details for a departure from a
 * station, each wrapped in a NetworkResult.
 */
package ch.sytavia.intros_oev_radar.app.android.pt.provider;

import ch.sytavia.intros_oev_radar.app.android.pt.dto.Departure;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.DeparturesResult;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.NetworkResult;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.Station;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.StationsResult;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.TripResult;

import java.util.Date;

public interface INetworkProvider
{
	NetworkResult<StationsResult> suggestStations(String constraint);

	public NetworkResult<StationsResult> queryNearbyStations(double latitude, double longitude);

	public NetworkResult<DeparturesResult> queryDepartures(String stationId, Date time);

	NetworkResult<TripResult> queryTrip(Station station,
			Departure departure);


}
