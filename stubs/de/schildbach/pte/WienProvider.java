// Stand-in for de.schildbach.pte.WienProvider of public-transport-enabler (not served here): asks the
// Wien EFA server's stop finder, departure monitor and trip request in their JSON output, at
// https://www.wienerlinien.at/ogd_routing/, or at the timetable server stand-in when the system
// property intros.timetable.server is set (as ServiceProvider does).
package de.schildbach.pte;

import de.schildbach.pte.dto.Departure;
import de.schildbach.pte.dto.Line;
import de.schildbach.pte.dto.Location;
import de.schildbach.pte.dto.LocationType;
import de.schildbach.pte.dto.NearbyLocationsResult;
import de.schildbach.pte.dto.Product;
import de.schildbach.pte.dto.QueryDeparturesResult;
import de.schildbach.pte.dto.QueryTripsResult;
import de.schildbach.pte.dto.StationDepartures;
import de.schildbach.pte.dto.Stop;
import de.schildbach.pte.dto.SuggestLocationsResult;
import de.schildbach.pte.dto.SuggestedLocation;
import de.schildbach.pte.dto.Trip;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

public class WienProvider implements NetworkProvider {

    private static final String API_BASE = "https://www.wienerlinien.at/ogd_routing/";
    private static final String COORD_FORMAT = "WGS84[dd.ddddd]";

    private final String apiBase;

    public WienProvider() {
        // Unlike the library, which always uses its own endpoint, this stub puts a set
        // intros.timetable.server property in front of the base address, with the scheme removed
        // from the base.
        final String server = System.getProperty("intros.timetable.server");
        apiBase = server == null ? API_BASE : server + API_BASE.replaceFirst("^https?://", "");
    }

    /**
     * The JSON answer, or null when the server answers with an error status; IOException when it
     * can't be reached.
     */
    @Nullable
    private JsonObject request(final String endpoint, final Map<String, String> params) throws IOException {
        final StringBuilder url = new StringBuilder(apiBase).append(endpoint).append("?coordOutputFormat=").append(COORD_FORMAT);
        for (final Map.Entry<String, String> param : params.entrySet()) {
            url.append('&').append(param.getKey()).append('=').append(URLEncoder.encode(param.getValue(), StandardCharsets.UTF_8));
        }
        final HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStreamReader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                return JsonParser.parseReader(reader).getAsJsonObject();
            }
        } finally {
            connection.disconnect();
        }
    }

    private static Map<String, String> params(final String... keysAndValues) {
        final Map<String, String> params = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return params;
    }

    @Nullable
    private static String string(final JsonObject object, final String key) {
        final JsonElement element = object.get(key);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    private static int e6(final double degrees) {
        return (int) Math.round(degrees * 1E6);
    }

    private List<Location> stopFinder(final String type, final String name, final int maxLocations) throws IOException {
        final JsonObject answer = request("XML_STOPFINDER_REQUEST",
                params("outputFormat", "rapidJSON", "type_sf", type, "name_sf", name, "anyObjFilter_sf", "2"));
        if (answer == null) {
            return null;
        }
        final List<Location> locations = new ArrayList<>();
        for (final JsonElement element : answer.getAsJsonArray("locations")) {
            final JsonObject location = element.getAsJsonObject();
            final JsonArray coord = location.getAsJsonArray("coord");
            final JsonObject parent = location.getAsJsonObject("parent");
            // Every hit becomes a station here, while the library also returns addresses and
            // points of interest from the stop finder.
            locations.add(new Location(LocationType.STATION, string(location, "id"), e6(coord.get(0).getAsDouble()), e6(coord.get(1).getAsDouble()),
                    parent != null ? string(parent, "name") : null, string(location, "disassembledName")));
            if (locations.size() == maxLocations) {
                break;
            }
        }
        return locations;
    }

    @Override
    public NearbyLocationsResult queryNearbyLocations(final Set<LocationType> types, final Location location,
            final int maxDistance, final int maxLocations) throws IOException {
        // types and maxDistance are ignored here; the library uses both in its coordinate request.
        final List<Location> locations = stopFinder("coord",
                String.format(Locale.US, "%.6f:%.6f:%s", location.getLonAsDouble(), location.getLatAsDouble(), COORD_FORMAT), maxLocations);
        return locations == null ? new NearbyLocationsResult(NearbyLocationsResult.Status.SERVICE_DOWN) : new NearbyLocationsResult(locations);
    }

    @Override
    public SuggestLocationsResult suggestLocations(final CharSequence constraint, @Nullable final Set<LocationType> types,
            final int maxLocations) throws IOException {
        final List<Location> locations = stopFinder("any", constraint.toString(), maxLocations);
        if (locations == null) {
            return new SuggestLocationsResult(SuggestLocationsResult.Status.SERVICE_DOWN);
        }
        // the server's order, best first
        final List<SuggestedLocation> suggestions = new ArrayList<>();
        for (final Location location : locations) {
            suggestions.add(new SuggestedLocation(location, locations.size() - suggestions.size()));
        }
        return new SuggestLocationsResult(suggestions);
    }

    /**
     * EFA's means of transport (motType) as product.
     */
    @Nullable
    private static Product product(final String motType) {
        switch (motType) {
            case "0": return Product.REGIONAL_TRAIN;
            case "1": return Product.SUBURBAN_TRAIN;
            case "2": return Product.SUBWAY;
            case "3": case "4": return Product.TRAM;
            case "5": case "6": case "7": return Product.BUS;
            case "8": return Product.CABLECAR;
            case "9": return Product.FERRY;
            case "10": return Product.ON_DEMAND;
            default: return null;
        }
    }

    private static Line line(final JsonObject servingLine) {
        final JsonObject projection = servingLine.getAsJsonObject("liErgRiProj");
        return new Line(string(servingLine, "stateless"), projection != null ? string(projection, "network") : null,
                product(string(servingLine, "motType")), string(servingLine, "symbol"));
    }

    private static Location destination(final JsonObject servingLine) {
        return new Location(LocationType.STATION, string(servingLine, "destID"), 0, 0, null, string(servingLine, "direction"));
    }

    @Override
    public QueryDeparturesResult queryDepartures(final String stationId, @Nullable final Date time,
            final int maxDepartures, final boolean equivs) throws IOException {
        final Date when = time != null ? time : new Date();
        // equivs is ignored and no predicted time is read here, while the library's departure
        // monitor also fills real-time predictions.
        final JsonObject answer = request("XML_DM_REQUEST", params("outputFormat", "JSON", "type_dm", "stop", "name_dm", stationId,
                "itdDate", new SimpleDateFormat("yyyyMMdd", Locale.GERMAN).format(when), "itdTime", new SimpleDateFormat("HHmm", Locale.GERMAN).format(when),
                "mode", "direct", "useProxFootSearch", "0"));
        if (answer == null) {
            return new QueryDeparturesResult(QueryDeparturesResult.Status.INVALID_STATION);
        }
        final List<Departure> departures = new ArrayList<>();
        for (final JsonElement element : answer.getAsJsonArray("departureList")) {
            final JsonObject departure = element.getAsJsonObject();
            final JsonObject dateTime = departure.getAsJsonObject("dateTime");
            final Date plannedTime = new java.util.GregorianCalendar(dateTime.get("year").getAsInt(), dateTime.get("month").getAsInt() - 1,
                    dateTime.get("day").getAsInt(), dateTime.get("hour").getAsInt(), dateTime.get("minute").getAsInt()).getTime();
            final JsonObject servingLine = departure.getAsJsonObject("servingLine");
            departures.add(new Departure(plannedTime, null, line(servingLine), destination(servingLine)));
            if (departures.size() == maxDepartures) {
                break;
            }
        }
        final QueryDeparturesResult result = new QueryDeparturesResult();
        result.stationDepartures.add(new StationDepartures(new Location(LocationType.STATION, stationId), departures));
        return result;
    }

    @Nullable
    private static Date time(@Nullable final String time) {
        try {
            return time == null ? null : new SimpleDateFormat("yyyyMMdd HH:mm", Locale.GERMAN).parse(time);
        } catch (final ParseException e) {
            return null;
        }
    }

    private static Stop stop(final JsonObject point) {
        final JsonObject ref = point.getAsJsonObject("ref");
        final String[] coords = string(ref, "coords").split(",");
        final Location location = new Location(LocationType.STATION, string(ref, "id"), e6(Double.parseDouble(coords[1])),
                e6(Double.parseDouble(coords[0])), string(point, "place"), string(point, "nameWO"));
        return new Stop(location, time(string(ref, "arrDateTime")), null, time(string(ref, "depDateTime")), null);
    }

    @Override
    public QueryTripsResult queryTrips(final Location from, @Nullable final Location via, final Location to,
            final Date date, final boolean dep) throws IOException {
        // via is ignored here, unlike the library, which passes it on to the trip request.
        final JsonObject answer = request("XML_TRIP_REQUEST2", params("outputFormat", "JSON",
                "type_origin", "stop", "name_origin", from.id, "type_destination", "stop", "name_destination", to.id,
                "itdDate", new SimpleDateFormat("yyyyMMdd", Locale.GERMAN).format(date), "itdTime", new SimpleDateFormat("HHmm", Locale.GERMAN).format(date),
                "itdTripDateTimeDepArr", dep ? "dep" : "arr"));
        if (answer == null) {
            return new QueryTripsResult(QueryTripsResult.Status.UNKNOWN_FROM);
        }
        final List<Trip> trips = new ArrayList<>();
        for (final JsonElement tripElement : answer.getAsJsonArray("trips")) {
            final List<Trip.Leg> legs = new ArrayList<>();
            for (final JsonElement legElement : tripElement.getAsJsonObject().getAsJsonArray("legs")) {
                final JsonObject leg = legElement.getAsJsonObject();
                final List<Stop> stops = new ArrayList<>();
                for (final JsonElement point : leg.getAsJsonArray("stopSeq")) {
                    stops.add(stop(point.getAsJsonObject()));
                }
                final JsonObject servingLine = leg.getAsJsonObject("servingLine");
                // Each leg is read as a public leg; the library also returns footpaths as
                // Trip.Individual legs.
                legs.add(new Trip.Public(line(servingLine), destination(servingLine), stops.get(0), stops.get(stops.size() - 1),
                        new ArrayList<>(stops.subList(1, stops.size() - 1))));
            }
            trips.add(new Trip(legs));
        }
        return trips.isEmpty() ? new QueryTripsResult(QueryTripsResult.Status.NO_TRIPS) : new QueryTripsResult(trips);
    }
}
