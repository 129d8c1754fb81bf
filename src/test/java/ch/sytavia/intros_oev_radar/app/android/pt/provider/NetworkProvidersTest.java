/*
 * Runs the same checks against every online network listed in STOPS, after StandInServer has been
 * started once for the class. The checks are nearby stations, search by name, departures within a
 * two-hour window with the trip of the first one, an unknown stop id, and every query while the
 * server is down. Each STOPS row drives one provider, built from its network name. data() unwraps
 * results and fails unless a call returned NetworkResult.Success. A last test checks equals and
 * hashCode of PTEStation.
 */
package ch.sytavia.intros_oev_radar.app.android.pt.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import ch.sytavia.intros_oev_radar.app.android.pt.dto.Departure;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.DeparturesResult;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.Line;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.NetworkResult;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.Station;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.StationsResult;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.Stop;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.TripResult;
import ch.sytavia.intros_oev_radar.app.android.pt.provider.AbstractNetworkProvider.NetworkId;
import ch.sytavia.intros_oev_radar.app.android.pt.provider.pte.PTENetworkProviderResult;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Each online network's provider over its service, answered by the timetable server stand-in:
 * a stop of each network's timetable, a word of its name, its position and the lines calling
 * there (NetworkId needs the application, so the networks are named here).
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkProvidersTest {

    /**
     * Each row holds the network name, stop id, a word of the stop's name, latitude, longitude and
     * the calling line numbers; the casts in the tests rely on this order and these types.
     */
    private static final Object[][] STOPS = {
            {"RMV", "3000011", "Willy-Brandt", 50.10906, 8.67427, List.of("U4", "11")},
            {"SAAR", "10601", "Johanneskirche", 49.23330, 6.99730, List.of("S1", "101")},
            {"KIEL", "706003", "Dreiecksplatz", 54.32890, 10.13110, List.of("11", "100")},
            {"VVO", "33000001", "Pirnaischer", 51.04996, 13.74379, List.of("3")},
            {"VRR", "20009161", "Hirschlandplatz", 51.45650, 7.01280, List.of("U11", "107")},
            {"SBB", "8500218", "Olten", 47.35193, 7.90764, List.of("1", "27")},
            {"WIEN", "60201198", "Stephansplatz", 48.20849, 16.37312, List.of("U1", "U3")},
    };

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once before any test of the class; every provider here sends its queries to it.
        StandInServer.start();
    }

    private static AbstractNetworkProvider provider(final Object[] stop) {
        // valueOf throws unless the first column is exactly the name of a NetworkId constant.
        return AbstractNetworkProvider.newInstance(NetworkId.valueOf((String) stop[0]));
    }

    /**
     * The assert message carries the network and the whole result, so a failure names both; the
     * cast after it is unchecked.
     */
    private static <T> T data(final Object[] stop, final NetworkResult<T> result) {
        assertTrue(stop[0] + ": " + result, result instanceof NetworkResult.Success);
        return ((NetworkResult.Success<T>) result).data;
    }

    /**
     * Today at the given hour and minute in the default zone, with seconds and milliseconds
     * cleared so times compare exactly.
     */
    private static Date today(final int hour, final int minute) {
        final Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    @Test
    public void nearbyStationsStartWithTheStopAtItsPosition() {
        for (final Object[] stop : STOPS) {
            // Asks from 0.0005 degree of latitude north of the stop, about 55 m away, so the stop
            // itself must come back as the nearest.
            final StationsResult result = data(stop, provider(stop).queryNearbyStations((double) stop[3] + 0.0005, (double) stop[4]));
            assertEquals(stop[0] + "", StationsResult.Status.OK, result.getStatus());
            final Station nearest = result.getStations().get(0);
            assertEquals(stop[0] + "", stop[1], nearest.getId());
            // The name only needs to contain the word, since full stop names can be longer.
            assertTrue(stop[0] + ": " + nearest, nearest.getName().contains((String) stop[2]));
            // the position comes back as latitude and longitude, within a few metres
            assertEquals(stop[0] + "", (double) stop[3], nearest.getCoord().getLatitude(), 0.0002);
            assertEquals(stop[0] + "", (double) stop[4], nearest.getCoord().getLongitude(), 0.0002);
        }
    }

    @Test
    public void searchByNameFindsTheStop() {
        for (final Object[] stop : STOPS) {
            // Searching by the word alone must give exactly one station, the row's stop.
            final List<Station> stations = data(stop, provider(stop).suggestStations((String) stop[2])).getStations();
            assertEquals(stop[0] + "", 1, stations.size());
            assertEquals(stop[0] + "", stop[1], stations.get(0).getId());
        }
    }

    /**
     * The departures come from the requested time on, on the stop's lines, and the trip of the
     * first calls at the stop at that time and ends at the departure's destination.
     */
    @Test
    public void departuresAfterATimeAndTheStopsOfTheirTrip() {
        // The window starts at 07:31; every departure must lie before 09:31, two hours later, and
        // exactly ten must come back.
        final Date time = today(7, 31);
        for (final Object[] stop : STOPS) {
            final DeparturesResult result = data(stop, provider(stop).queryDepartures((String) stop[1], time));
            assertEquals(stop[0] + "", DeparturesResult.Status.OK, result.getStatus());
            assertEquals(stop[0] + "", 10, result.getDepartures().size());
            for (final Departure departure : result.getDepartures()) {
                assertTrue(stop[0] + ": " + departure, !departure.getDepartureTime().before(time)
                        && departure.getDepartureTime().before(today(9, 31)));
                // A departure on any line not listed for the stop fails the test.
                assertTrue(stop[0] + ": " + departure, ((List<?>) stop[5]).contains(departure.getLine().getNumber()));
            }

            final Departure departure = result.getDepartures().get(0);
            // The station is built from the stop id and name word, without coordinates.
            final Station station = new Station((String) stop[1], (String) stop[2], null);
            final TripResult trip = data(stop, provider(stop).queryTrip(station, departure));
            assertEquals(stop[0] + "", TripResult.Status.OK, trip.getStatus());
            final List<Stop> stops = trip.getTrip().getStops();
            // orElseThrow fails the test if the trip never calls at the stop's id.
            final Stop atStation = stops.stream().filter(s -> stop[1].equals(s.getStation().getId())).findFirst().orElseThrow();
            // The trip's departure at the stop must equal the listed departure time to the
            // millisecond.
            assertEquals(stop[0] + "", departure.getDepartureTime(), atStation.getDepartureTime());
            final Stop last = stops.get(stops.size() - 1);
            // The last stop's name contains the departure's destination, it has a position, and it
            // comes after the stop.
            assertTrue(stop[0] + ": " + last, last.getStation().getName().contains(departure.getDestination().getName()));
            assertTrue(stop[0] + ": " + last, last.getStation().getCoord() != null && stops.indexOf(last) > stops.indexOf(atStation));
        }
    }

    @Test
    public void unknownStationHasNoDepartures() {
        for (final Object[] stop : STOPS) {
            // "1" is no stop id in any row; the call still returns Success, as data() asserts, but
            // with a status other than OK.
            final DeparturesResult result = data(stop, provider(stop).queryDepartures("1", today(7, 31)));
            assertNotEquals(stop[0] + "", DeparturesResult.Status.OK, result.getStatus());
        }
    }

    @Test
    public void serverDownAnswersErrors() throws Exception {
        // Fixed query arguments; with the server down, the expected answer does not depend on
        // them.
        final Station station = new Station("1", "Station", null);
        final Line line = new Line("1", "Bus", "net");
        final Departure departure = new Departure(new Date(), line, station);
        // While StandInServer.whileDown runs the lambda, each of the four queries of every
        // provider must return NetworkResult.Error rather than throw.
        StandInServer.whileDown(() -> {
            for (final Object[] stop : STOPS) {
                final AbstractNetworkProvider provider = provider(stop);
                assertTrue(stop[0] + "", provider.queryNearbyStations((double) stop[3], (double) stop[4]) instanceof NetworkResult.Error);
                assertTrue(stop[0] + "", provider.suggestStations((String) stop[2]) instanceof NetworkResult.Error);
                assertTrue(stop[0] + "", provider.queryDepartures((String) stop[1], new Date()) instanceof NetworkResult.Error);
                assertTrue(stop[0] + "", provider.queryTrip(station, departure) instanceof NetworkResult.Error);
            }
        });
    }

    @Test
    public void pteStationsWithTheSameFieldsAreEqual() {
        // Two PTEStations with the same id and name must be equal and share a hash code, as
        // hash-based collections require.
        final PTENetworkProviderResult.PTEStation first = new PTENetworkProviderResult.PTEStation();
        final PTENetworkProviderResult.PTEStation second = new PTENetworkProviderResult.PTEStation();
        for (final PTENetworkProviderResult.PTEStation station : List.of(first, second)) {
            station.setStationId("60201198");
            station.setStationName("Stephansplatz");
        }
        assertEquals(first, second);
        assertEquals(first.hashCode(), second.hashCode());
    }
}
