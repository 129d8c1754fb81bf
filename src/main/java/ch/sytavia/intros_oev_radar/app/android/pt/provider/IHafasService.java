/*
 * Retrofit contract for HAFAS REST endpoints, shared by the RMV, Saar and Kiel clients in
 * ServiceProvider. Each relative path is appended to that client's base URL, and every argument
 * becomes a query parameter.
 */
package ch.sytavia.intros_oev_radar.app.android.pt.provider;

import ch.sytavia.intros_oev_radar.app.android.pt.provider.hafas.HafasServiceResult;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface IHafasService
{
	@GET("location.name")
	Call<HafasServiceResult.LocationsResult> getStations(@Query("accessId") String accessToken, @Query("format") String format, @Query("type") String type, @Query("input") String id, @Query("maxNo") int maxNo);
	
	/**
	 * Has the same method name as the text search but calls a separate endpoint that returns stops
	 * near a coordinate, at most maxNo of them.
	 */
	@GET("location.nearbystops")
	Call<HafasServiceResult.LocationsResult> getStations(@Query("accessId") String accessToken, @Query("format") String format, @Query("type") String type, @Query("originCoordLat") double lat, @Query("originCoordLong") double lon, @Query("maxNo") int maxNo);
	
	@GET("departureBoard")
	Call<HafasServiceResult.DeparturesResult> getDepartures(@Query("accessId") String accessToken, @Query("format") String format, @Query("id") String id, @Query("date") String date, @Query("time") String time);

	/**
	 * Sends the same departureBoard request as getDepartures but decodes the reply into a
	 * Kiel-specific result type.
	 */
	@GET("departureBoard")
	Call<HafasServiceResult.DeparturesResultKiel> getDeparturesKiel(@Query("accessId") String accessToken, @Query("format") String format, @Query("id") String id, @Query("date") String date, @Query("time") String time);

	@GET("journeyDetail")
	Call<HafasServiceResult.JourneyResult> getTrip(@Query("accessId") String accessToken, @Query("format") String format, @Query("id") String id);

}
