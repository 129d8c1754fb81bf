/*
 * Retrofit contract for the Wiener Linien stop finder; the caller supplies all query parameters in
 * one map and gets XML back.
 */
package ch.sytavia.intros_oev_radar.app.android.pt.provider;

import ch.sytavia.intros_oev_radar.app.android.pt.provider.pte.PTENetworkProviderResult;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.QueryMap;

public interface IWienService {
    @GET("XML_STOPFINDER_REQUEST")
    Call<PTENetworkProviderResult.PTERequest> getStations(@QueryMap Map<String, String> params);
}
