// Stand-in for the online networks' timetable servers, which can't be reached from here: the HAFAS
// servers of RMV, SAAR and KIEL, VVO's WebAPI, the EFA servers of VRR and Wien, and
// transport.opendata.ch. It answers their endpoints in their formats from Timetable's small
// timetables. Start: java -cp <test class path> timetableserver.TimetableServer [port], then run the
// app with -Dintros.timetable.server=http://localhost:<port>/ (see ServiceProvider).
package timetableserver;

import ch.sytavia.intros_oev_radar.app.android.pt.dto.GKPoint;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.Point;
import ch.sytavia.intros_oev_radar.app.android.pt.provider.vvo.GaussKrueger;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers each request from the static timetables and keeps no state between requests. handle
 * parses the parameters and picks one of four writers (hafas, vvo, efa, sbb) by path prefix. The
 * writer builds nested maps and lists that Gson turns into JSON. A writer that returns null, or
 * any runtime failure on the way, becomes a 404 "not found" answer.
 */
public final class TimetableServer {

    /**
     * The system property that points the app's services at this server.
     */
    public static final String PROPERTY = "intros.timetable.server";

    /**
     * Calls asked for per departure board and connection search; the sbb connections endpoint asks
     * for 4 instead.
     */
    private static final int COUNT = 10;
    /**
     * Search radius in metres, the unit Timetable.distance returns, since it multiplies by an
     * earth radius of 6371000.
     */
    private static final double RADIUS = 1000;
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /**
     * Path prefixes (the real base URLs' host and path, as ServiceProvider sends them) and the
     * network each names.
     */
    private static final Map<String, String> PREFIXES = Map.of(
            "/www.rmv.de/hapi/", "RMV",
            "/www.saarfahrplan.de/restproxy/", "SAAR",
            "/nah.sh.hafas.de/openapi/proxy/1.23/", "KIEL",
            "/webapi.vvo-online.de/", "VVO",
            "/introsapp/", "VRR",
            "/v1/", "SBB",
            "/www.wienerlinien.at/ogd_routing/", "WIEN");

    private TimetableServer() {
    }

    public static void main(final String[] args) throws IOException {
        // Port 8080 unless the first argument gives one; a non-numeric argument throws
        // NumberFormatException out of main.
        final HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        // Prints the port the server actually got, which matters when 0 was asked for.
        System.out.println("Timetable server stand-in: -D" + PROPERTY + "=http://localhost:" + server.getAddress().getPort() + "/");
    }

    /**
     * Serves on the loopback address; port 0 takes a free one.
     */
    public static HttpServer start(final int port) throws IOException {
        // Bound to the loopback address only, so it is reachable from this machine alone; backlog
        // 0 lets the system choose the default.
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // One context at "/" receives every path, and handle does all the routing.
        server.createContext("/", TimetableServer::handle);
        server.start();
        return server;
    }

    private static void handle(final HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        Object answer = null;
        try {
            // The query string and the form body are merged, and a body pair overwrites a query
            // pair of the same name; a request without a body adds nothing.
            final Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
            params.putAll(params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            // No prefix is the start of another, so at most one matches and the loop needs no
            // break.
            for (final Map.Entry<String, String> prefix : PREFIXES.entrySet()) {
                if (path.startsWith(prefix.getKey())) {
                    final Timetable timetable = Timetable.NETWORKS.get(prefix.getValue());
                    final String endpoint = path.substring(prefix.getKey().length());
                    // The default branch serves VRR and WIEN, which share the EFA format.
                    answer = switch (prefix.getValue()) {
                        case "RMV", "SAAR", "KIEL" -> hafas(timetable, endpoint, params);
                        case "VVO" -> vvo(timetable, endpoint, params);
                        case "SBB" -> sbb(timetable, endpoint, params);
                        default -> efa(timetable, endpoint, params);
                    };
                }
            }
        } catch (final RuntimeException e) {
            // a missing or unreadable parameter
            answer = null;
        }
        // Three cases give "not found": no prefix matched, the writer had no such endpoint, or the
        // catch above cleared the answer.
        final byte[] body = (answer != null ? GSON.toJson(answer) : "not found").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", answer != null ? "application/json; charset=utf-8" : "text/plain");
        // The length is known before the body is written because the whole answer is encoded
        // first.
        exchange.sendResponseHeaders(answer != null ? 200 : 404, body.length);
        // Closing the response body also finishes the exchange.
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Splits "a=1&b=2" into pairs. A pair without '=' or with an empty name (equals at 0) is
     * skipped, a later duplicate wins, and only the first '=' splits, so "a=b=c" gives a → "b=c".
     * URLDecoder also turns '+' into a space.
     */
    private static Map<String, String> params(final String query) {
        final Map<String, String> params = new HashMap<>();
        if (query != null && !query.isEmpty()) {
            for (final String pair : query.split("&")) {
                final int equals = pair.indexOf('=');
                if (equals > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    /**
     * A JSON object from keys and values in turn; null values are left out.
     */
    private static Map<String, Object> obj(final Object... keysAndValues) {
        // A LinkedHashMap keeps the keys in the given order in the JSON. Keys sit at even
        // positions, so an odd number of arguments throws ArrayIndexOutOfBoundsException.
        final Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            // Dropping null values lets callers pass an optional field unconditionally, e.g. a
            // departure time at a run's last stop.
            if (keysAndValues[i + 1] != null) {
                map.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        }
        return map;
    }

    private static String format(final LocalDateTime time, final String pattern) {
        // A null time gives null, which obj then leaves out.
        return time == null ? null : time.format(DateTimeFormatter.ofPattern(pattern, Locale.ROOT));
    }

    /**
     * Date and time are parsed separately, each with its own pattern, so a time with seconds such
     * as "07:30:00" against "HH:mm" throws and ends as a 404.
     */
    private static LocalDateTime parse(final String date, final String datePattern, final String time, final String timePattern) {
        return LocalDate.parse(date, DateTimeFormatter.ofPattern(datePattern, Locale.ROOT))
                .atTime(LocalTime.parse(time, DateTimeFormatter.ofPattern(timePattern, Locale.ROOT)));
    }

    /**
     * Throwing rather than returning null sends an unknown id to handle's catch and so to a 404.
     */
    private static Timetable.Stop stop(final Timetable timetable, final String id) {
        final Timetable.Stop stop = timetable.stops.get(id);
        if (stop == null) {
            throw new IllegalArgumentException("unknown stop " + id);
        }
        return stop;
    }

    /**
     * The first stop has no arrival: in a run of 4 stops, index 0 gets only a departure and index
     * 3 only an arrival.
     */
    private static LocalDateTime arrival(final Timetable.Call call) {
        return call.first() ? null : call.time();
    }

    /**
     * The last stop has no departure, which matches Timetable.departures, since that skips the
     * last stop too.
     */
    private static LocalDateTime departure(final Timetable.Call call) {
        return call.last() ? null : call.time();
    }

    /**
     * The run's calls from the first index to the last, both included.
     */
    private static List<Timetable.Call> calls(final Timetable.Run run, final int from, final int to) {
        // Both ends are included, so from == to gives one call and from > to gives none.
        final List<Timetable.Call> calls = new ArrayList<>();
        for (int i = from; i <= to; i++) {
            calls.add(new Timetable.Call(run, i));
        }
        return calls;
    }

    // ---------------------------------------------------------------------------------------- HAFAS

    private static final Map<Character, String[]> HAFAS_PRODUCTS = Map.of(
            'U', new String[] {"U", "U-Bahn"}, 'T', new String[] {"STR", "Straßenbahn"}, 'B', new String[] {"Bus", "Bus"});

    /**
     * Kiel's answers differ in two places on the departure board; the stop lookup and journey
     * detail are the same for all three networks.
     */
    private static Object hafas(final Timetable timetable, final String endpoint, final Map<String, String> params) {
        final boolean kiel = "KIEL".equals(timetable.network);
        switch (endpoint) {
            case "location.name":
            case "location.nearbystops": {
                // location.name searches by text ("input"). location.nearbystops searches by
                // position within RADIUS, where the stops come nearest first.
                final List<Timetable.Stop> stops = endpoint.equals("location.name") ? timetable.find(params.get("input"))
                        : timetable.near(Double.parseDouble(params.get("originCoordLat")), Double.parseDouble(params.get("originCoordLong")), RADIUS);
                final List<Object> locations = new ArrayList<>();
                // maxNo caps the list and defaults to 10; a negative maxNo makes subList throw,
                // which gives a 404.
                for (final Timetable.Stop stop : stops.subList(0, Math.min(stops.size(), Integer.parseInt(params.getOrDefault("maxNo", "10"))))) {
                    final List<Object> products = new ArrayList<>();
                    for (final Timetable.Line line : timetable.lines) {
                        // Each stop lists the names of the lines that serve it, in the order the
                        // lines were defined.
                        if (line.stops().contains(stop)) {
                            products.add(obj("name", line.name()));
                        }
                    }
                    // Place and name are joined with a space here, not with the comma of
                    // Stop.fullName.
                    locations.add(obj("StopLocation", obj("extId", stop.id(), "name", stop.place() + " " + stop.name(),
                            "lon", stop.lon(), "lat", stop.lat(), "productAtStop", products)));
                }
                return obj("stopLocationOrCoordLocation", locations);
            }
            case "departureBoard": {
                final Timetable.Stop stop = stop(timetable, params.get("id"));
                final List<Object> departures = new ArrayList<>();
                // HAFAS_PRODUCTS knows only U, T and B, so any other product would give a null
                // array and fail below. The lines of RMV, SAAR and KIEL use only these three.
                for (final Timetable.Call call : timetable.departures(stop.id(), parse(params.get("date"), "yyyy-MM-dd", params.get("time"), "HH:mm"), COUNT)) {
                    final Timetable.Line line = call.run().line();
                    final String[] product = HAFAS_PRODUCTS.get(line.product());
                    final Timetable.Stop destination = call.run().destination();
                    // Kiel's board names the block "Product", with the long category in catOutL and the short one padded
                    departures.add(obj("name", line.name(), "date", format(call.time(), "yyyy-MM-dd"), "time", format(call.time(), "HH:mm:ss"),
                            "stopid", "A=1@O=" + stop.name() + "@L=" + stop.id() + "@", "stopExtId", stop.id(),
                            "direction", destination.place() + " " + destination.name(), "reachable", true,
                            kiel ? "Product" : "ProductAtStop", obj("name", line.name(), "num", line.name(), "line", line.name(),
                                    "catOut", kiel ? String.format("%-8s", product[0]) : product[0], "catOutL", product[1],
                                    "operator", line.operator(), "operatorCode", line.operator()),
                            "JourneyDetailRef", obj("ref", call.run().key())));
                }
                // The departures come earliest first, as Timetable.departures sorts them.
                return obj("Departure", departures);
            }
            case "journeyDetail": {
                // The id is the run key given in JourneyDetailRef, e.g. "1.0.202612130730"; an
                // unknown key or a start off the line's grid gives null, and run.stops() then
                // throws, which gives a 404.
                final Timetable.Run run = timetable.run(params.get("id"));
                final List<Object> stops = new ArrayList<>();
                for (final Timetable.Call call : calls(run, 0, run.stops().size() - 1)) {
                    final Timetable.Stop stop = call.stop();
                    // depDate and depTime are left out at the last stop, and arrDate and arrTime
                    // at the first.
                    stops.add(obj("name", stop.place() + " " + stop.name(), "extId", stop.id(), "lon", stop.lon(), "lat", stop.lat(),
                            "routeIdx", call.index(),
                            "depDate", format(departure(call), "yyyy-MM-dd"), "depTime", format(departure(call), "HH:mm:ss"),
                            "arrDate", format(arrival(call), "yyyy-MM-dd"), "arrTime", format(arrival(call), "HH:mm:ss")));
                }
                return obj("Stops", obj("Stop", stops));
            }
            default:
                return null;
        }
    }

    // ------------------------------------------------------------------------------------------ VVO

    private static final Pattern VVO_DATE = Pattern.compile("/Date\\((\\d+)[^)]*\\)/");

    /**
     * "/Date(milliseconds+offset)/" as the service writes it, or an ISO date and time.
     */
    private static LocalDateTime vvoTime(final String time) {
        // Only the millisecond count is used, because it alone fixes the instant; the offset after
        // it is skipped and the time is shown in the system's default zone.
        final Matcher matcher = VVO_DATE.matcher(time);
        if (matcher.matches()) {
            return LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(Long.parseLong(matcher.group(1))), ZoneId.systemDefault());
        }
        // Any other text must be an ISO date-time with offset; otherwise OffsetDateTime.parse
        // throws and the request ends as a 404.
        return OffsetDateTime.parse(time).atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime();
    }

    private static String vvoTime(final LocalDateTime time) {
        final OffsetDateTime offsetTime = time.atZone(ZoneId.systemDefault()).toOffsetDateTime();
        // The inverse of the reader above: an offset id such as "+01:00" becomes "+0100", and
        // UTC's "Z" becomes "+0000".
        return "/Date(" + offsetTime.toInstant().toEpochMilli() + offsetTime.getOffset().getId().replace(":", "").replace("Z", "+0000") + ")/";
    }

    /**
     * A product missing here (e.g. 'U') gives a null Mot, which obj then leaves out; VVO's lines
     * are all 'T'.
     */
    private static final Map<Character, String> VVO_MOTS = Map.of('T', "Tram", 'B', "CityBus", 'S', "SuburbanRailway");

    private static Object vvo(final Timetable timetable, final String endpoint, final Map<String, String> params) {
        // Coordinates come in degrees only when coordinatesystem is WGS84; otherwise they are in
        // Gauss-Krüger metres.
        final boolean wgs84 = "WGS84".equals(params.get("coordinatesystem"));
        switch (endpoint) {
            case "tr/pointfinder": {
                final String query = params.get("query");
                final List<Timetable.Stop> stops;
                // A "coord:a:b" query passes its two numbers, in that order, to
                // GaussKrueger.gk2wgs; a null result gives an empty list. A missing query throws
                // here and gives a 404.
                if (query.startsWith("coord:")) {
                    final String[] coordinates = query.split(":");
                    final Point point = GaussKrueger.gk2wgs(Double.parseDouble(coordinates[1]), Double.parseDouble(coordinates[2]));
                    stops = point == null ? List.of() : timetable.near(point.getLatitude(), point.getLongitude(), RADIUS);
                } else {
                    stops = timetable.find(query);
                }
                // id|type|place|name|north|east|distance|...: degrees when asked for WGS84, else Gauss-Krüger metres
                final List<String> points = new ArrayList<>();
                for (final Timetable.Stop stop : stops) {
                    final GKPoint gk = GaussKrueger.wgs2gk(stop.lat(), stop.lon());
                    // Locale.US keeps '.' as the decimal separator. The Gauss-Krüger metres are
                    // cut to whole numbers by the cast.
                    points.add(wgs84 ? String.format(Locale.US, "%s||%s|%s|%.6f|%.6f|0||", stop.id(), stop.place(), stop.name(), stop.lat(), stop.lon())
                            : String.format(Locale.US, "%s||%s|%s|%d|%d|0||", stop.id(), stop.place(), stop.name(), (long) gk.getUp(), (long) gk.getRight()));
                }
                return obj("PointStatus", "List", "Points", points, "Status", obj("Code", "Ok"));
            }
            case "dm": {
                final Timetable.Stop stop = stop(timetable, params.get("stopid"));
                final List<Object> departures = new ArrayList<>();
                for (final Timetable.Call call : timetable.departures(stop.id(), vvoTime(params.get("time")), COUNT)) {
                    final Timetable.Run run = call.run();
                    // Direction carries only the destination's name, without its place.
                    departures.add(obj("Id", vvoTripId(run), "DlId", "", "LineName", run.line().name(), "Direction", run.destination().name(),
                            "Mot", VVO_MOTS.get(run.line().product()), "ScheduledTime", vvoTime(call.time()),
                            "Diva", obj("Number", String.format(Locale.ROOT, "%05d", 11000 + run.line().index()), "Network", "voe"),
                            "RouteChanges", List.of()));
                }
                return obj("Name", stop.name(), "Place", stop.place(), "Status", obj("Code", "Ok"), "Departures", departures);
            }
            case "dm/trip": {
                // the trip id names line, direction and start hour; the time at the stop gives the day
                final String tripId = params.get("tripid");
                // Cutting the trip id at its last '.' leaves the line key, e.g. "0.1.0740" gives
                // "0.1". runAt then finds the run of that line and direction that calls at the
                // stop at the given time.
                final Timetable.Run run = timetable.runAt(tripId.substring(0, tripId.lastIndexOf('.')), stop(timetable, params.get("stopid")).id(), vvoTime(params.get("time")));
                // runAt ignores the trip id's start time, so the run it found must also start at
                // that time. The check fails when the given time is not that run's call at the
                // stop.
                if (run == null || !vvoTripId(run).equals(tripId)) {
                    return null;
                }
                final List<Object> stops = new ArrayList<>();
                for (final Timetable.Call call : calls(run, 0, run.stops().size() - 1)) {
                    final Timetable.Stop stop = call.stop();
                    final GKPoint gk = GaussKrueger.wgs2gk(stop.lat(), stop.lon());
                    stops.add(obj("Id", stop.id(), "DhId", "de:14612:" + stop.id(), "Place", stop.place(), "Name", stop.name(),
                            "Latitude", wgs84 ? stop.lat() : gk.getUp(), "Longitude", wgs84 ? stop.lon() : gk.getRight(),
                            "Time", vvoTime(call.time()), "State", "Regular"));
                }
                return obj("Stops", stops, "Status", obj("Code", "Ok"));
            }
            default:
                return null;
        }
    }

    /**
     * The id names the start only by hour and minute, e.g. "1.0.0730", so dm/trip needs the time
     * at the stop to find the day.
     */
    private static String vvoTripId(final Timetable.Run run) {
        return run.lineKey() + "." + format(run.start(), "HHmm");
    }

    // ------------------------------------------------------------------------------------------ EFA

    private static final Map<Character, Object[]> EFA_PRODUCTS = Map.of(
            'U', new Object[] {2, "U-Bahn"}, 'T', new Object[] {4, "Straßenbahn"}, 'B', new Object[] {5, "Bus"});

    private static Object efa(final Timetable timetable, final String endpoint, final Map<String, String> params) {
        switch (endpoint) {
            case "XML_STOPFINDER_REQUEST": {
                final List<Timetable.Stop> stops;
                // For a coordinate search, name_sf is "longitude:latitude:format", so the latitude
                // is the second field.
                if ("coord".equals(params.get("type_sf"))) {
                    // longitude:latitude:format
                    final String[] coordinates = params.get("name_sf").split(":");
                    stops = timetable.near(Double.parseDouble(coordinates[1]), Double.parseDouble(coordinates[0]), RADIUS);
                } else {
                    stops = timetable.find(params.get("name_sf"));
                }
                final List<Object> locations = new ArrayList<>();
                for (final Timetable.Stop stop : stops) {
                    // The coord list holds latitude, then longitude.
                    locations.add(obj("id", stop.id(), "name", stop.fullName(), "disassembledName", stop.name(), "type", "stop",
                            "coord", List.of(stop.lat(), stop.lon()), "parent", obj("name", stop.place(), "type", "locality")));
                }
                return obj("version", "10.4.18.18", "locations", locations);
            }
            case "XML_DM_REQUEST": {
                final Timetable.Stop stop = stop(timetable, params.get("name_dm"));
                final List<Object> departures = new ArrayList<>();
                for (final Timetable.Call call : timetable.departures(stop.id(), parse(params.get("itdDate"), "yyyyMMdd", params.get("itdTime"), "HHmm"), COUNT)) {
                    final LocalDateTime time = call.time();
                    // The date fields are unpadded strings, so minute 5 is written "5", not "05".
                    departures.add(obj("stopID", stop.id(), "dateTime", obj("year", String.valueOf(time.getYear()), "month", String.valueOf(time.getMonthValue()),
                                    "day", String.valueOf(time.getDayOfMonth()), "hour", String.valueOf(time.getHour()), "minute", String.valueOf(time.getMinute())),
                            "servingLine", efaLine(timetable, call.run())));
                }
                return obj("departureList", departures);
            }
            case "XML_TRIPSTOPTIMES_REQUEST": {
                // line and trip code name the run; the time at the stop gives the day
                final Timetable.Run run = timetable.runAt(params.get("line").substring(timetable.network.length() + 1), stop(timetable, params.get("stopID")).id(),
                        parse(params.get("date"), "yyyyMMdd", params.get("time"), "HHmm"));
                // The tripCode must equal the run's start as HHmm, as efaLine writes it in "key".
                if (run == null || !format(run.start(), "HHmm").equals(params.get("tripCode"))) {
                    return null;
                }
                return obj("stopSeq", efaStops(calls(run, 0, run.stops().size() - 1)));
            }
            case "XML_TRIP_REQUEST2": {
                // direct rides only
                final String from = stop(timetable, params.get("name_origin")).id(), to = stop(timetable, params.get("name_destination")).id();
                final List<Object> trips = new ArrayList<>();
                for (final Timetable.Call call : timetable.connections(from, to, parse(params.get("itdDate"), "yyyyMMdd", params.get("itdTime"), "HHmm"), COUNT)) {
                    // The leg runs from the boarding call to the destination's index, both
                    // included, so its first stop has a departure and its last an arrival unless
                    // they are the run's ends.
                    final int arrival = call.run().stops().indexOf(timetable.stops.get(to));
                    trips.add(obj("legs", List.of(obj("servingLine", efaLine(timetable, call.run()), "stopSeq", efaStops(calls(call.run(), call.index(), arrival))))));
                }
                return obj("trips", trips);
            }
            default:
                return null;
        }
    }

    /**
     * "key" and "stateless" together name the run so that XML_TRIPSTOPTIMES_REQUEST can find it
     * again. EFA_PRODUCTS covers U, T and B, the only products of VRR's and WIEN's lines.
     */
    private static Object efaLine(final Timetable timetable, final Timetable.Run run) {
        final Object[] product = EFA_PRODUCTS.get(run.line().product());
        return obj("key", format(run.start(), "HHmm"), "number", run.line().name(), "symbol", run.line().name(),
                "motType", String.valueOf(product[0]), "name", product[1], "direction", run.destination().name(),
                "destID", run.destination().id(), "stateless", timetable.network + ":" + run.lineKey(),
                "liErgRiProj", obj("line", run.line().name(), "network", timetable.network.toLowerCase(Locale.ROOT)));
    }

    private static List<Object> efaStops(final List<Timetable.Call> calls) {
        final List<Object> stops = new ArrayList<>();
        for (final Timetable.Call call : calls) {
            final Timetable.Stop stop = call.stop();
            // The coords string puts longitude before latitude, each to six decimals with '.' as
            // separator.
            stops.add(obj("name", stop.fullName(), "nameWO", stop.name(), "place", stop.place(), "ref", obj("id", stop.id(),
                    "depDateTime", format(departure(call), "yyyyMMdd HH:mm"), "arrDateTime", format(arrival(call), "yyyyMMdd HH:mm"),
                    "coords", String.format(Locale.US, "%.6f,%.6f", stop.lon(), stop.lat()))));
        }
        return stops;
    }

    // ------------------------------------------------------------------------------------------ SBB

    private static Object sbbStation(final Timetable.Stop stop, final Integer distance) {
        // x carries the latitude and y the longitude. A null score, and a null distance for text
        // searches, are left out.
        return obj("id", stop.id(), "name", stop.name(), "score", null,
                "coordinate", obj("type", "WGS84", "x", stop.lat(), "y", stop.lon()), "distance", distance, "icon", "train");
    }

    private static Object sbbStop(final Timetable.Call call) {
        // The pattern's Z writes the offset without a colon, e.g. "+0100", with times taken in the
        // system's default zone.
        final String pattern = "yyyy-MM-dd'T'HH:mm:ssZ";
        return obj("station", sbbStation(call.stop(), null),
                "arrival", arrival(call) == null ? null : arrival(call).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern(pattern, Locale.ROOT)),
                "departure", departure(call) == null ? null : departure(call).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern(pattern, Locale.ROOT)));
    }

    /**
     * The run from the call on to the given stop index, as a journey.
     */
    private static Object sbbJourney(final Timetable.Call call, final int to) {
        final Timetable.Line line = call.run().line();
        // Category and number come from the name's two words, so "IC 1" gives "IC" and "1"; a name
        // without a space would throw.
        final String[] name = line.name().split(" ");
        final List<Object> passList = new ArrayList<>();
        for (final Timetable.Call pass : calls(call.run(), call.index(), to)) {
            passList.add(sbbStop(pass));
        }
        return obj("stop", sbbStop(call), "name", line.name(), "category", name[0], "number", name[1], "operator", line.operator(),
                "to", call.run().destination().name(), "passList", passList);
    }

    private static Timetable.Stop sbbStation(final Timetable timetable, final String idOrName) {
        final Timetable.Stop stop = timetable.stops.get(idOrName);
        // An exact id wins; otherwise the first text match is used, and no match makes get(0)
        // throw, which gives a 404.
        return stop != null ? stop : timetable.find(idOrName).get(0);
    }

    private static Object sbb(final Timetable timetable, final String endpoint, final Map<String, String> params) {
        switch (endpoint) {
            case "locations": {
                final List<Object> stations = new ArrayList<>();
                // Without a query, x and y are read as latitude and longitude, the same way
                // sbbStation writes them.
                if (params.containsKey("query")) {
                    for (final Timetable.Stop stop : timetable.find(params.get("query"))) {
                        stations.add(sbbStation(stop, null));
                    }
                } else {
                    final double x = Double.parseDouble(params.get("x")), y = Double.parseDouble(params.get("y"));
                    for (final Timetable.Stop stop : timetable.near(x, y, RADIUS)) {
                        // The distance is cut to whole metres.
                        stations.add(sbbStation(stop, (int) Timetable.distance(x, y, stop.lat(), stop.lon())));
                    }
                }
                return obj("stations", stations);
            }
            case "stationboard": {
                final Timetable.Stop stop = sbbStation(timetable, params.get("id"));
                // datetime is "yyyy-MM-dd HH:mm", split at its space into date and time.
                final String[] dateTime = params.get("datetime").split(" ");
                final List<Object> board = new ArrayList<>();
                for (final Timetable.Call call : timetable.departures(stop.id(), parse(dateTime[0], "yyyy-MM-dd", dateTime[1], "HH:mm"), COUNT)) {
                    // Each board entry shows the run from this stop to its final stop.
                    board.add(sbbJourney(call, call.run().stops().size() - 1));
                }
                return obj("station", sbbStation(stop, null), "stationboard", board);
            }
            case "connections": {
                final Timetable.Stop from = sbbStation(timetable, params.get("from")), to = sbbStation(timetable, params.get("to"));
                final List<Object> connections = new ArrayList<>();
                for (final Timetable.Call call : timetable.connections(from.id(), to.id(), parse(params.get("date"), "yyyy-MM-dd", params.get("time"), "HH:mm"), 4)) {
                    final int arrival = call.run().stops().indexOf(to);
                    // The ride time is the difference of the two offsets. On IC 1 from Bern to
                    // Zürich HB the offsets are 0, 26, 36 and 62, so 62 minutes are written
                    // "00d01:02:00".
                    final long minutes = call.run().offset(arrival) - call.run().offset(call.index());
                    connections.add(obj("duration", String.format(Locale.ROOT, "00d%02d:%02d:00", minutes / 60, minutes % 60), "transfers", 0,
                            "sections", List.of(obj("journey", sbbJourney(call, arrival), "departure", sbbStop(call),
                                    "arrival", sbbStop(new Timetable.Call(call.run(), arrival))))));
                }
                return obj("connections", connections);
            }
            default:
                return null;
        }
    }
}
