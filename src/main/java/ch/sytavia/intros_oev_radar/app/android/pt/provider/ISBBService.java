/*
 * Retrofit contract for the transport.opendata.ch API used by SBBService. The overloaded
 * getStations searches either by query text or by x and y coordinates.
 */
package ch.sytavia.intros_oev_radar.app.android.pt.provider;

import ch.sytavia.intros_oev_radar.app.android.pt.provider.odpch.SBBServiceResult;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface ISBBService
{
	/**
	 * The leading slash makes Retrofit resolve these paths from the host root, not below any path
	 * in the base URL.
	 */
	@GET("/v1/locations")
	Call<SBBServiceResult.StationsResult> getStations(@Query("type") String type, @Query("query") String query);
	
	@GET("/v1/locations")
	Call<SBBServiceResult.StationsResult> getStations(@Query("type") String type, @Query("x") double x, @Query("y") double y);
	
	@GET("/v1/stationboard")
	Call<SBBServiceResult.StationBoardResult> getDepartures(@Query("id") String stationId, @Query("datetime") String time);

	@GET("/v1/connections")
	Call<SBBServiceResult.ConnectionsResult> getTrips(@Query("from") String from, @Query("to") String to, @Query("date") String date, @Query("time") String time, @Query("direct") int directOnly);
}
