/*
 * Drives StationManager, DepartureManager and TripManager through their listener callbacks, using
 * the KLA provider chosen in SettingsManager before each test. Answers arrive later on the main
 * looper. Each test therefore passes a small listener whose fields stay null until a callback
 * fills them, then runs the Robolectric main looper in a polling loop until a field is set. The
 * tests cover a full station, departure and trip sequence, and code 1002 when no provider is
 * chosen. They also cover cancelled and invalidated requests, and the codes for an unknown trip
 * and for a provider error.
 */
package ch.sytavia.intros_oev_radar.app.android.pt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import ch.sytavia.intros_oev_radar.app.android.pt.dto.Departure;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.Point;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.Station;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.Stop;
import ch.sytavia.intros_oev_radar.app.android.pt.provider.AbstractNetworkProvider;
import ch.sytavia.intros_oev_radar.app.android.pt.timetable.Timetable;
import ch.sytavia.intros_oev_radar.app.android.util.SettingsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The three request managers as the fragments call them, with the provider of the chosen network:
 * KLA, which answers offline from the GTFS files in res/raw.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestManagersTest {

    /**
     * The search position; from here the station with id "100", "Bahnhof", comes first in the
     * nearby list.
     */
    private static final Point BAHNHOF = new Point(51.0, 10.0);

    private Context context;
    private AbstractNetworkProvider provider;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // SettingsManager is shared across tests, so each test chooses KLA again; the 1002 test
        // clears the choice.
        SettingsManager.getInstance().setTimetable(AbstractNetworkProvider.NetworkId.KLA);
        Timetable timetable = SettingsManager.getInstance().getTimetable();
        // Fails early if KLA yields no timetable, before any request would get a null provider.
        assertNotNull(timetable);
        provider = timetable.getProvider();
    }

    @Test
    public void stationsDeparturesAndTripOfTheChosenNetwork() {
        StationAnswer nearby = new StationAnswer();
        // An empty query asks for stations by position, and the answer echoes the position it was
        // made for.
        StationManager.getInstance(context).requestStationList(nearby, provider, BAHNHOF, "");
        // Ending on either callback means a failure shows up as a non-null returnCode at the next
        // assert instead of a 30 s timeout.
        idleUntil(() -> nearby.stations != null || nearby.returnCode != null);
        assertNull(nearby.returnCode);
        assertEquals(BAHNHOF, nearby.position);
        assertEquals("100", nearby.stations.get(0).getId());
        assertEquals("Bahnhof", nearby.stations.get(0).getName());

        StationAnswer search = new StationAnswer();
        // "markt" in lower case still finds "Marktplatz", which is first of the two matches.
        StationManager.getInstance(context).requestStationList(search, provider, BAHNHOF, "markt");
        idleUntil(() -> search.stations != null || search.returnCode != null);
        assertEquals(2, search.stations.size());
        assertEquals("Marktplatz", search.stations.get(0).getName());

        // Every hour a line leaves the Bahnhof; the next after 08:00 is line 3 at 08:15.
        DepartureAnswer departures = new DepartureAnswer();
        // From 08:00 the departures are 08:15, 09:15 and so on up to 23:15, which covers hours 8
        // through 23, so 16 in all.
        DepartureManager.getInstance(context).requestDeparture(departures, provider, nearby.stations.get(0), today(8, 0));
        idleUntil(() -> departures.departures != null || departures.returnCode != null);
        assertNull(departures.returnCode);
        assertEquals(16, departures.departures.size());
        Departure first = departures.departures.get(0);
        // The comparison is exact, so the manager's times must be today's date in the default zone
        // with zero seconds, as today() builds them.
        assertEquals(today(8, 15), first.getDepartureTime());
        assertEquals("3", first.getLine().getNumber());
        assertEquals("Waldfriedhof", first.getDestination().getName());
        assertEquals(today(23, 15), departures.departures.get(15).getDepartureTime());

        TripAnswer trip = new TripAnswer();
        // The trip is requested for the first departure, together with the station it leaves from.
        TripManager.getInstance(context).requestTrip(trip, provider, nearby.stations.get(0), first);
        idleUntil(() -> trip.stops != null || trip.returnCode != null);
        assertNull(trip.returnCode);
        // The three stops are five minutes apart (08:15, 08:20, 08:25), and the last has an
        // arrival but no departure time.
        assertEquals(3, trip.stops.size());
        assertEquals("Bahnhof", trip.stops.get(0).getStation().getName());
        assertEquals(today(8, 15), trip.stops.get(0).getDepartureTime());
        assertEquals("Sportplatz", trip.stops.get(1).getStation().getName());
        assertEquals(today(8, 20), trip.stops.get(1).getArrivalTime());
        assertEquals("Waldfriedhof", trip.stops.get(2).getStation().getName());
        assertEquals(today(8, 25), trip.stops.get(2).getArrivalTime());
        assertNull(trip.stops.get(2).getDepartureTime());
    }

    @Test
    public void noNetworkChosenAnswers1002WithItsMessage() {
        // With no network chosen, both managers below are called with a null provider.
        SettingsManager.getInstance().setTimetable(null);
        assertNull(SettingsManager.getInstance().getTimetable());

        StationAnswer stations = new StationAnswer();
        StationManager.getInstance(context).requestStationList(stations, null, BAHNHOF, "");
        DepartureAnswer departures = new DepartureAnswer();
        DepartureManager.getInstance(context).requestDeparture(departures, null, new Station("100", "Bahnhof", BAHNHOF), new Date());
        // Waits for both failure callbacks, which may arrive in either order.
        idleUntil(() -> stations.returnCode != null && departures.returnCode != null);

        assertEquals(Integer.valueOf(1002), stations.returnCode);
        assertEquals(Integer.valueOf(1002), departures.returnCode);
        // A failure calls only the failed callback, so the station list is never set.
        assertNull(stations.stations);
        assertEquals(context.getString(ch.sytavia.intros_oev_radar.app.android.R.string.errorNoNetworkProvider),
                PTHelper.getErrorMessageForReturnCode(context, stations.returnCode));
    }

    @Test
    public void invalidatedOrCancelledListenersHearNothing() {
        StationAnswer cancelled = new StationAnswer();
        StationManager stationManager = StationManager.getInstance(context);
        // The request counts as in progress as soon as it is made, and cancelling clears that at
        // once.
        stationManager.requestStationList(cancelled, provider, BAHNHOF, "");
        assertTrue(stationManager.stationRequestTaskInProgress());
        stationManager.cancelStationRequestTask();
        assertFalse(stationManager.stationRequestTaskInProgress());
        // Something still reaches the main looper, since idleUntilAnswerPosted waits for it, yet
        // running it must leave the cancelled listener untouched.
        idleUntilAnswerPosted();
        assertNull(cancelled.stations);

        DepartureAnswer invalidated = new DepartureAnswer();
        DepartureManager departureManager = DepartureManager.getInstance(context);
        departureManager.requestDeparture(invalidated, provider, new Station("100", "Bahnhof", BAHNHOF), today(8, 0));
        // Invalidating with the same listener that made the request also keeps its answer from
        // arriving.
        departureManager.invalidateDepartureRequestTask(invalidated);
        idleUntilAnswerPosted();
        assertNull(invalidated.departures);

        // Invalidating another listener leaves the request to its own.
        TripAnswer kept = new TripAnswer();
        TripManager.getInstance(context).requestTrip(kept, provider, null, unknownTrip());
        // TripAnswer does not override equals, so this fresh listener never matches kept, and kept
        // still gets its answer.
        TripManager.getInstance(context).invalidateTripRequestTask(new TripAnswer());
        idleUntil(() -> kept.returnCode != null);
        assertEquals(Integer.valueOf(PTHelper.RETURN_CODE_NO_TRIPS), kept.returnCode);
    }

    @Test
    public void failuresAnswerTheirOwnCodes() {
        // The trip code of the departure names no trip of the network.
        TripAnswer noTrip = new TripAnswer();
        // No station is passed; trip code "4711" on bus line "1" matches no KLA trip, which gives
        // RETURN_CODE_NO_TRIPS rather than an empty stop list.
        TripManager.getInstance(context).requestTrip(noTrip, provider, null, unknownTrip());
        idleUntil(() -> noTrip.returnCode != null || noTrip.stops != null);
        assertEquals(Integer.valueOf(PTHelper.RETURN_CODE_NO_TRIPS), noTrip.returnCode);

        // A departure without a line makes the provider fail: NetworkResult.Error.
        TripAnswer error = new TripAnswer();
        TripManager.getInstance(context).requestTrip(error, provider, null,
                new Departure(new Date(), null, new Station("103", "Klinikum", BAHNHOF)));
        idleUntil(() -> error.returnCode != null || error.stops != null);
        assertEquals(Integer.valueOf(PTHelper.RETURN_CODE_NETWORK_ERROR), error.returnCode);
        assertEquals(context.getString(ch.sytavia.intros_oev_radar.app.android.R.string.errorNetwork),
                PTHelper.getErrorMessageForReturnCode(context, error.returnCode));
    }

    /**
     * A KLA bus departure carrying a trip code that the network has no trip for; two tests use it.
     */
    private static Departure unknownTrip() {
        ch.sytavia.intros_oev_radar.app.android.pt.dto.Line line = new ch.sytavia.intros_oev_radar.app.android.pt.dto.Line("1", "Bus", "KLA");
        line.setTripCode("4711");
        return new Departure(new Date(), line, new Station("103", "Klinikum", BAHNHOF));
    }

    /**
     * Today's date at the given wall-clock time in the JVM's default zone, with seconds and
     * milliseconds zero.
     */
    private static Date today(int hour, int minute) {
        return Date.from(LocalDate.now().atTime(LocalTime.of(hour, minute)).atZone(ZoneId.systemDefault()).toInstant());
    }

    /**
     * Runs the main looper, where the managers answer, until done (or 30 s have passed), and once
     * more after that.
     */
    private static void idleUntil(BooleanSupplier done) {
        // The deadline is 30 000 ms from now, so a missing answer fails the assert instead of
        // hanging.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("no answer within 30 s", System.currentTimeMillis() < end);
            // Runs every task queued on the main looper, where the callbacks arrive; the 20 ms
            // sleep gives the background work time between rounds.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // Runs whatever was posted between the last check and now, so nothing queued is left over
        // for the next request.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits until an answer is posted to the main looper (or 30 s have passed), then runs it.
     */
    private static void idleUntilAnswerPosted() {
        long end = System.currentTimeMillis() + 30000;
        // isIdle stays true while nothing is queued, so the loop stops as soon as one task is
        // posted.
        while (shadowOf(Looper.getMainLooper()).isIdle()) {
            assertTrue("no answer within 30 s", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Records whichever callback the manager calls; the polling loops read these fields.
     */
    private static class StationAnswer implements StationManager.StationListener {
        Point position;
        List<Station> stations;
        Integer returnCode;

        @Override
        public void stationRequestTaskSuccessful(Point position, ArrayList<Station> stationList) {
            this.position = position;
            this.stations = stationList;
        }

        @Override
        public void stationRequestTaskFailed(int returnCode) {
            this.returnCode = returnCode;
        }
    }

    private static class DepartureAnswer implements DepartureManager.DepartureListener {
        List<Departure> departures;
        Integer returnCode;

        @Override
        public void departureRequestTaskSuccessful(ArrayList<Departure> departureList) {
            this.departures = departureList;
        }

        @Override
        public void departureRequestTaskFailed(int returnCode) {
            this.returnCode = returnCode;
        }
    }

    private static class TripAnswer implements TripManager.TripListener {
        List<Stop> stops;
        Integer returnCode;

        @Override
        public void tripRequestTaskSuccessful(ArrayList<Stop> stops) {
            this.stops = stops;
        }

        @Override
        public void tripRequestTaskFailed(int errorCode) {
            this.returnCode = errorCode;
        }
    }
}
