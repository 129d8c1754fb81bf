/*
 * Retrofit contract for three EFA requests under the introsapp path, used by VRRService: a stop
 * finder, a departure monitor and the stop times of one trip. Every argument is sent as a query
 * parameter, and the leading slash resolves each path from the host root.
 */
package ch.sytavia.intros_oev_radar.app.android.pt.provider;

import ch.sytavia.intros_oev_radar.app.android.pt.provider.vrr.VRRServiceResult;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface IVRRService
{
	@GET("/introsapp/XML_STOPFINDER_REQUEST")
	Call<VRRServiceResult.StationFinderResult> getStations(
			@Query("outputFormat") String outputFormat,
			@Query("coordOutputFormat") String coordOutputFormat,
			@Query("type_sf") String typeSF,
			@Query("name_sf") String nameSF,
			@Query("anyObjFilter_sf") int anyOBJFilterSF,
			@Query("version") String version
			);
	
	/**
	 * Date and time go out as plain strings, so the caller must format them in the form the server
	 * expects.
	 */
	@GET("/introsapp/XML_DM_REQUEST")
	Call<VRRServiceResult.DMResult> getDepartures(
			@Query("outputFormat") String outputFormat,
			@Query("coordOutputFormat") String coordOutputFormat,
			@Query("type_dm") String typeDM,
			@Query("name_dm") String nameDM,
			@Query("itdDate") String itdDate,
			@Query("itdTime") String itdTime,
			@Query("mode") String mode,
			@Query("useProxFootSearch") int useProxFootSearch
			);
	
	@GET("/introsapp/XML_TRIPSTOPTIMES_REQUEST")
	Call<VRRServiceResult.TripResult> getTripStops(
			@Query("outputFormat") String outputFormat,
			@Query("coordOutputFormat") String coordOutputFormat,
			@Query("line") String line,
			@Query("stopID") String stopID,
			@Query("tripCode") String tripCode,
			@Query("date") String date,
			@Query("time") String time
	);
}
