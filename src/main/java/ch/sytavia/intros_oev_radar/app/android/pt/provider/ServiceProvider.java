/*
 * Holds one Retrofit client per transit backend as static constants, all built once when the class
 * loads. They share a lenient Gson instance and an OkHttp builder with a logging interceptor. Each
 * base URL first passes through baseUrl, so one local timetable server can replace every host.
 * Only the Wien client decodes XML, using TikXml instead of Gson.
 */
package ch.sytavia.intros_oev_radar.app.android.pt.provider;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.tickaroo.tikxml.TikXml;
import com.tickaroo.tikxml.converter.htmlescape.HtmlEscapeStringConverter;
import com.tickaroo.tikxml.retrofit.TikXmlConverterFactory;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public abstract class ServiceProvider
{
	/**
	 * In lenient mode Gson accepts JSON that strict parsing would reject, so such replies do not
	 * fail the call.
	 */
	private static final Gson gson = new GsonBuilder().setLenient().create();
	/**
	 * BASIC logs the request line and the response status, size and timing, without headers or
	 * bodies.
	 */
	private static final HttpLoggingInterceptor logging = new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BASIC);
    /**
     * Each build() below creates a separate client from this shared builder, so every service gets
     * the logging interceptor.
     */
    private static final OkHttpClient.Builder httpClient = new OkHttpClient.Builder().addInterceptor(logging);

    /**
     * With the system property intros.timetable.server set (e.g. "http://localhost:8080/"), each
     * service asks the timetable server there instead, under its real host's name as path.
     */
    private static String baseUrl(final String url) {
        final String server = System.getProperty("intros.timetable.server");
        return server == null ? url : server + url.replaceFirst("^https?://", "");
    }

    public static final IHafasService RMVService = new Retrofit.Builder()
    		.baseUrl(baseUrl("https://www.rmv.de/hapi/"))
    		.addConverterFactory(GsonConverterFactory.create(gson))
    		.client(httpClient.build())
    		.build()
    		.create(IHafasService.class);

    public static final IHafasService SaarService = new Retrofit.Builder()
            .baseUrl(baseUrl("https://www.saarfahrplan.de/restproxy/"))
            .addConverterFactory(GsonConverterFactory.create(gson))
            .client(httpClient.build())
            .build()
            .create(IHafasService.class);

    public static final IHafasService KielService = new Retrofit.Builder()
            .baseUrl(baseUrl("https://nah.sh.hafas.de/openapi/proxy/1.23/"))
            .addConverterFactory(GsonConverterFactory.create(gson))
            .client(httpClient.build())
            .build()
            .create(IHafasService.class);

    public static final IVRRService VRRService = new Retrofit.Builder()
            .baseUrl(baseUrl("https://efa.vrr.de/"))
            .addConverterFactory(GsonConverterFactory.create(gson))
            .client(httpClient.build())
            .build()
            .create(IVRRService.class);

    public static final IVVOService VVOService = new Retrofit.Builder()
            .baseUrl(baseUrl("https://webapi.vvo-online.de/"))
            .addConverterFactory(GsonConverterFactory.create(gson))
            .client(httpClient.build())
            .build()
            .create(IVVOService.class);

    public static final ISBBService SBBService = new Retrofit.Builder()
            .baseUrl(baseUrl("http://transport.opendata.ch/"))
            .addConverterFactory(GsonConverterFactory.create(gson))
            .client(httpClient.build())
            .build()
            .create(ISBBService.class);

    /**
     * Unread XML elements are skipped instead of raising an error, and HTML entities in text are
     * unescaped into plain strings.
     */
    public static final IWienService WienService = new Retrofit.Builder()
            .baseUrl(baseUrl("https://www.wienerlinien.at/ogd_routing/"))
            .addConverterFactory(TikXmlConverterFactory.create(new TikXml.Builder().exceptionOnUnreadXml(
                    false)
                    .addTypeConverter(String.class, new HtmlEscapeStringConverter()).build()))
            .client(httpClient.build())
            .build()
            .create(IWienService.class);
}
