/*
 * Retrofit contract for the VVO web API used by VVOService. Each call is a form-encoded POST that
 * sends apiKey in the query string and the other arguments in the request body.
 */
package ch.sytavia.intros_oev_radar.app.android.pt.provider;

import ch.sytavia.intros_oev_radar.app.android.pt.provider.vvo.VVOServiceResult;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface IVVOService
{
	/**
	 * Boolean fields are written into the form body as the text true or false.
	 */
	@FormUrlEncoded
	@POST("tr/pointfinder")
	Call<VVOServiceResult.PointsResult> getStations(@Query("apiKey") String token, @Field("query") String query, @Field("stopsonly") boolean stopsOnly, @Field("assignedstops") boolean assignedStops);


	/**
	 * Posts to the same pointfinder endpoint as the overload above but sends a coordinatesystem
	 * field instead of assignedstops.
	 */
	@FormUrlEncoded
	@POST("tr/pointfinder")
	Call<VVOServiceResult.PointsResult> getStations(@Query("apiKey") String token, @Field("query") String query, @Field("stopsonly") boolean stopsOnly, @Field("coordinatesystem") String coordinatesystem);
		
	@FormUrlEncoded
	@POST("dm")
	Call<VVOServiceResult.DepartureMonitorResult> getDepartures(@Query("apiKey") String token, @Field("stopid") String stopId, @Field("time") String time);

	@FormUrlEncoded
	@POST("dm/trip")
	Call<VVOServiceResult.TripDetailsResult> getTrip(@Query("apiKey") String token, @Field("stopid") String stopId, @Field("tripid") String tripid, @Field("time") String time, @Field("coordinatesystem") String coordinatesystem);
}
