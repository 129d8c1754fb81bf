// Stand-in for the timetables of the online networks' servers (RMV, SAAR, KIEL, VVO, VRR, SBB, WIEN),
// which can't be reached from here: one small timetable per network, served by TimetableServer.
package timetableserver;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A network's stops and lines. Each line runs both ways around the clock, every headway minutes,
 * with fixed minutes between its stops; a run is named by its line, its direction and its start.
 */
final class Timetable {

    record Stop(String id, String place, String name, double lat, double lon) {
        String fullName() {
            return place.isEmpty() ? name : place + ", " + name;
        }
    }

    /**
     * product: one of I R S U T B (high-speed, regional, suburban train, subway, tram, bus).
     */
    record Line(int index, String name, char product, String operator, int headway, List<Stop> stops, int[] offsets) {}

    record Run(Line line, boolean back, LocalDateTime start) {
        List<Stop> stops() {
            final List<Stop> stops = new ArrayList<>(line.stops);
            if (back) {
                java.util.Collections.reverse(stops);
            }
            return stops;
        }

        /**
         * Minutes from the run's start to its i-th stop.
         */
        int offset(final int i) {
            final int[] offsets = line.offsets;
            return back ? offsets[offsets.length - 1] - offsets[offsets.length - 1 - i] : offsets[i];
        }

        LocalDateTime time(final int i) {
            return start.plusMinutes(offset(i));
        }

        Stop destination() {
            final List<Stop> stops = stops();
            return stops.get(stops.size() - 1);
        }

        /**
         * Line and direction, the same for every run of them, e.g. "2.1".
         */
        String lineKey() {
            return line.index + "." + (back ? 1 : 0);
        }

        /**
         * Unique name of the run, e.g. "2.1.202612130730".
         */
        String key() {
            return lineKey() + "." + start.format(KEY_TIME);
        }
    }

    /**
     * The run's call at its i-th stop.
     */
    record Call(Run run, int index) {
        Stop stop() {
            return run.stops().get(index);
        }

        LocalDateTime time() {
            return run.time(index);
        }

        boolean first() {
            return index == 0;
        }

        boolean last() {
            return index == run.stops().size() - 1;
        }
    }

    private static final DateTimeFormatter KEY_TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmm", Locale.ROOT);

    final String network;
    final Map<String, Stop> stops = new LinkedHashMap<>();
    final List<Line> lines = new ArrayList<>();

    /**
     * Stops as "id|name|latitude|longitude", all in one place.
     */
    private Timetable(final String network, final String place, final String... stops) {
        this.network = network;
        for (final String stop : stops) {
            final String[] fields = stop.split("\\|");
            this.stops.put(fields[0], new Stop(fields[0], place, fields[1], Double.parseDouble(fields[2]), Double.parseDouble(fields[3])));
        }
    }

    /**
     * A line over the stops given by id, with the minutes from each stop to the next.
     */
    private Timetable line(final String name, final char product, final String operator, final int headway, final String stopIds, final int... minutes) {
        final List<Stop> lineStops = new ArrayList<>();
        for (final String id : stopIds.split(" ")) {
            lineStops.add(stops.get(id));
        }
        final int[] offsets = new int[lineStops.size()];
        for (int i = 1; i < offsets.length; i++) {
            offsets[i] = offsets[i - 1] + minutes[i - 1];
        }
        lines.add(new Line(lines.size(), name, product, operator, headway, lineStops, offsets));
        return this;
    }

    static final Map<String, Timetable> NETWORKS = Map.of(
            "RMV", new Timetable("RMV", "Frankfurt (Main)",
                    "3000010|Hauptbahnhof|50.10706|8.66325", "3000011|Willy-Brandt-Platz|50.10906|8.67427",
                    "3000012|Dom/Römer|50.11054|8.68309", "3000013|Konstablerwache|50.11470|8.68694", "3000014|Zoo|50.11530|8.69900")
                    .line("U4", 'U', "VGF", 10, "3000010 3000011 3000012 3000013", 2, 2, 2)
                    .line("11", 'T', "VGF", 15, "3000010 3000011 3000012 3000014", 3, 3, 6),
            "SAAR", new Timetable("SAAR", "Saarbrücken",
                    "10600|Hauptbahnhof|49.24100|6.99100", "10601|Johanneskirche|49.23330|6.99730",
                    "10602|Landwehrplatz|49.23480|7.00360", "10603|Römerkastell|49.22680|7.02280", "10604|Rathaus|49.23570|6.99520")
                    .line("S1", 'T', "Saarbahn", 15, "10600 10601 10602 10603", 2, 2, 4)
                    .line("101", 'B', "Saarbahn", 20, "10604 10601 10600", 3, 4),
            "KIEL", new Timetable("KIEL", "Kiel",
                    "706001|Hauptbahnhof|54.31530|10.13190", "706002|Andreas-Gayk-Straße|54.32060|10.13390",
                    "706003|Dreiecksplatz|54.32890|10.13110", "706004|Universität|54.33890|10.12220", "706005|Holstenplatz|54.32350|10.13650")
                    .line("11", 'B', "KVG", 10, "706001 706002 706003 706004", 3, 4, 5)
                    .line("100", 'B', "KVG", 20, "706001 706005 706003", 4, 3),
            "VVO", new Timetable("VVO", "Dresden",
                    "33000028|Hauptbahnhof|51.04027|13.73157", "33000029|Walpurgisstraße|51.04436|13.73856",
                    "33000001|Pirnaischer Platz|51.04996|13.74379", "33000013|Albertplatz|51.06303|13.74652", "33000037|Postplatz|51.05031|13.73345")
                    .line("3", 'T', "DVB", 10, "33000028 33000029 33000001 33000013", 2, 3, 4)
                    .line("8", 'T', "DVB", 10, "33000028 33000037 33000013", 4, 5),
            "VRR", new Timetable("VRR", "Essen",
                    "20009289|Hauptbahnhof|51.45100|7.01240", "20009161|Hirschlandplatz|51.45650|7.01280",
                    "20009162|Berliner Platz|51.46050|7.00830", "20009163|Philharmonie|51.44280|7.00590", "20009164|Rüttenscheider Stern|51.43590|7.00370")
                    .line("U11", 'U', "EVAG", 10, "20009162 20009161 20009289 20009163 20009164", 2, 2, 3, 2)
                    .line("107", 'T', "EVAG", 15, "20009161 20009289 20009164", 2, 5),
            "SBB", new Timetable("SBB", "",
                    "8500010|Basel SBB|47.54741|7.58956", "8500218|Olten|47.35193|7.90764", "8507000|Bern|46.94883|7.43913",
                    "8503000|Zürich HB|47.37818|8.54019", "8502113|Aarau|47.39136|8.05119")
                    .line("IC 1", 'I', "SBB", 30, "8507000 8500218 8502113 8503000", 26, 10, 26)
                    .line("IR 27", 'R', "SBB", 60, "8500010 8500218 8502113", 29, 13),
            "WIEN", new Timetable("WIEN", "Wien",
                    "60201198|Stephansplatz|48.20849|16.37312", "60200657|Karlsplatz|48.20040|16.36952",
                    "60201234|Schwedenplatz|48.21160|16.37770", "60201040|Praterstern|48.21870|16.39160",
                    "60201468|Volkstheater|48.20550|16.35830", "60201349|Stubentor|48.20680|16.37910")
                    .line("U1", 'U', "Wiener Linien", 10, "60200657 60201198 60201234 60201040", 2, 2, 3)
                    .line("U3", 'U', "Wiener Linien", 10, "60201468 60201198 60201349", 3, 2));

    static double distance(final double lat1, final double lon1, final double lat2, final double lon2) {
        final double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        final double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    /**
     * Stops within the radius, nearest first.
     */
    List<Stop> near(final double lat, final double lon, final double radius) {
        return stops.values().stream()
                .filter(s -> distance(lat, lon, s.lat, s.lon) <= radius)
                .sorted(Comparator.comparingDouble(s -> distance(lat, lon, s.lat, s.lon)))
                .toList();
    }

    /**
     * Stops whose place and name hold every word of the text, in any case.
     */
    List<Stop> find(final String text) {
        final String[] words = text.toLowerCase(Locale.GERMAN).split("[\\s,]+");
        return stops.values().stream().filter(s -> {
            final String name = (s.place + " " + s.name).toLowerCase(Locale.GERMAN);
            return Arrays.stream(words).allMatch(name::contains);
        }).toList();
    }

    private static long minutes(final LocalDateTime time) {
        return time.toEpochSecond(ZoneOffset.UTC) / 60;
    }

    /**
     * The next count calls at the stop from the given time on, earliest first; a run's last stop
     * has no departure.
     */
    List<Call> departures(final String stopId, final LocalDateTime after, final int count) {
        // Scheduled times only: no delays or cancellations, which the real servers report.
        final List<Call> calls = new ArrayList<>();
        for (final Line line : lines) {
            for (final boolean back : new boolean[] {false, true}) {
                final List<Stop> stops = new Run(line, back, after).stops();
                final int index = stops.indexOf(this.stops.get(stopId));
                if (index < 0 || index == stops.size() - 1) {
                    continue;
                }
                // the first run starting on the line's grid that reaches the stop at or after the time
                final int offset = new Run(line, back, after).offset(index);
                final long earliest = minutes(after) - offset;
                LocalDateTime start = after.minusMinutes(offset).plusMinutes(Math.floorMod(-earliest, line.headway));
                for (int i = 0; i < count; i++, start = start.plusMinutes(line.headway)) {
                    calls.add(new Call(new Run(line, back, start), index));
                }
            }
        }
        calls.sort(Comparator.comparing(Call::time));
        return calls.subList(0, Math.min(count, calls.size()));
    }

    /**
     * The run named by key, or null.
     */
    Run run(final String key) {
        final String[] parts = key.split("\\.");
        try {
            final Run run = new Run(lines.get(Integer.parseInt(parts[0])), "1".equals(parts[1]), LocalDateTime.parse(parts[2], KEY_TIME));
            return minutes(run.start) % run.line.headway == 0 ? run : null;
        } catch (final RuntimeException e) {
            return null;
        }
    }

    /**
     * The run of the line and direction (Run.lineKey) that calls at the stop at the time, or null.
     */
    Run runAt(final String lineKey, final String stopId, final LocalDateTime time) {
        for (final Line line : lines) {
            for (final boolean back : new boolean[] {false, true}) {
                final Run any = new Run(line, back, time);
                final int index = any.stops().indexOf(stops.get(stopId));
                if (any.lineKey().equals(lineKey) && index >= 0) {
                    return run(lineKey + "." + time.minusMinutes(any.offset(index)).format(KEY_TIME));
                }
            }
        }
        return null;
    }

    /**
     * Direct rides from one stop to another leaving from the time on: the call at the first stop
     * of each run that calls at the other later.
     */
    List<Call> connections(final String fromId, final String toId, final LocalDateTime after, final int count) {
        final List<Call> result = new ArrayList<>();
        for (final Call call : departures(fromId, after, count * lines.size() * 2)) {
            if (call.run.stops().subList(call.index + 1, call.run.stops().size()).contains(stops.get(toId)) && result.size() < count) {
                result.add(call);
            }
        }
        return result;
    }
}
