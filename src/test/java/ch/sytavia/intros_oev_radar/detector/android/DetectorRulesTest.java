/*
 * Checks, without the scanning service, the rules it relies on: three boarding-request matchers
 * run against requests stored in IntrosSettings, the settings' boarding-request list, BusLineStore
 * destination completion and FoundVehicleCache's bookkeeping of visible and inactive vehicles.
 * After changing a request's active flag, the tests store the list again before matching. setUp
 * restarts the detector, so each test begins with the settings the restart leaves. Cache ages are
 * made by setting timestamps in the past relative to System.currentTimeMillis.
 */
package ch.sytavia.intros_oev_radar.detector.android;

import static ch.sytavia.intros_oev_radar.detector.android.DetectorTestSupport.request;
import static ch.sytavia.intros_oev_radar.detector.android.DetectorTestSupport.vehicle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.location.LocationManager;

import ch.sytavia.intros_oev_radar.detector.android.data.user.BoardingRequest;
import ch.sytavia.intros_oev_radar.detector.android.data.vehicle.Vehicle;
import ch.sytavia.intros_oev_radar.detector.android.util.IntrosSettings;
import ch.sytavia.intros_oev_radar.detector.android.util.service.BusLineStore;
import ch.sytavia.intros_oev_radar.detector.android.util.service.FoundVehicleCache;
import ch.sytavia.intros_oev_radar.detector.android.util.service.matching.BoardingRequestMatcher;
import ch.sytavia.intros_oev_radar.detector.android.util.service.matching.KielBoardingRequestMatcher;
import ch.sytavia.intros_oev_radar.detector.android.util.service.matching.KlaBoardingRequestMatcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the scanning service rests on: boarding-request matching, the stored boarding-request
 * list, the bus line store's destination lookup and the found-vehicle cache.
 */
@RunWith(RobolectricTestRunner.class)
public class DetectorRulesTest {

    private IntrosSettings settings;

    @Before
    public void setUp() throws ReflectiveOperationException {
        DetectorTestSupport.restartDetector();
        settings = IntrosSettings.getInstance();
    }

    /**
     * Longitude is fixed at 7.0, so 0.0005 degrees of latitude is about 56 m and 0.002 about 222
     * m.
     */
    private static Location at(double latitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(7.0);
        return location;
    }

    private void store(BoardingRequest... requests) {
        // The requests are copied into a new ArrayList, so the settings receive a resizable list
        // rather than the fixed-size Arrays.asList view.
        settings.setBoardingRequestList(new ArrayList<>(Arrays.asList(requests)));
    }

    @Test
    public void defaultMatcherNeedsLineDestinationWordsAndNearbyStation() {
        BoardingRequest request = request("12", "Bern, Bahnhof", 47.0);
        store(request);
        BoardingRequestMatcher matcher = new BoardingRequestMatcher();

        // words of the shorter destination in the longer one, any order, case and punctuation aside
        assertEquals(request, matcher.getMatchingActiveBoardingRequest(vehicle("1", "12", "Bahnhof BERN"), at(47.0005)));
        // A null location does not block a match.
        assertEquals(request, matcher.getMatchingActiveBoardingRequest(vehicle("1", "12", "Bahnhof"), null));
        // "Wankdorf" is not among the request's words, so no match.
        assertNull(matcher.getMatchingActiveBoardingRequest(vehicle("1", "12", "Bern Wankdorf"), null));
        // The line must be equal: 13 does not match 12.
        assertNull(matcher.getMatchingActiveBoardingRequest(vehicle("1", "13", "Bern Bahnhof"), null));
        // station more than 100 m away, unless the location condition is excluded
        assertNull(matcher.getMatchingActiveBoardingRequest(vehicle("1", "12", "Bern Bahnhof"), at(47.002)));
        // The setting stays on for the rest of the test; the later checks pass null locations, so
        // it does not affect them.
        settings.setExcludeLocationConditionFromBoardingRequestMatching(true);
        assertEquals(request, matcher.getMatchingActiveBoardingRequest(vehicle("1", "12", "Bern Bahnhof"), at(47.002)));

        // two matching requests are ambiguous; an inactive one does not count
        BoardingRequest other = request("12", "Bahnhof", 47.0);
        store(request, other);
        // Both "Bern, Bahnhof" and "Bahnhof" fit "Bern Bahnhof", so the result is null, not one of
        // the two.
        assertNull(matcher.getMatchingActiveBoardingRequest(vehicle("1", "12", "Bern Bahnhof"), null));
        other.setActive(false);
        store(request, other);
        assertEquals(request, matcher.getMatchingActiveBoardingRequest(vehicle("1", "12", "Bern Bahnhof"), null));
    }

    @Test
    public void kielMatcherIgnoresNightBusLettersOfTheRequest() {
        BoardingRequest request = request("N12", "Wik, Kanal", 54.0);
        store(request);
        KielBoardingRequestMatcher matcher = new KielBoardingRequestMatcher();

        assertEquals(request, matcher.getMatchingActiveBoardingRequest(vehicle("1", "12", "Wik Kanal"), at(54.0)));
        assertNull(matcher.getMatchingActiveBoardingRequest(vehicle("1", "N12", "Wik Kanal"), at(54.0)));
        assertNull(matcher.getMatchingActiveBoardingRequest(vehicle("1", "12", "Hauptbahnhof"), at(54.0)));
        // About 222 m away, so no match even though line and destination fit.
        assertNull(matcher.getMatchingActiveBoardingRequest(vehicle("1", "12", "Wik Kanal"), at(54.002)));
    }

    @Test
    public void klaMatcherTakesTheFirstActiveRequestNearby() {
        // 0.01 degrees is about 1.1 km north of the others, too far to be chosen.
        BoardingRequest far = request("1", "Altstadt", 49.01);
        BoardingRequest first = request("2", "Bahnhof", 49.0);
        BoardingRequest second = request("3", "Zentrum", 49.0);
        store(far, first, second);
        KlaBoardingRequestMatcher matcher = new KlaBoardingRequestMatcher();

        // line and destination are not compared, and several matches are not ambiguous
        assertEquals(first, matcher.getMatchingActiveBoardingRequest(vehicle("1", "9", "Irgendwo"), at(49.0)));
        first.setActive(false);
        store(far, first, second);
        assertEquals(second, matcher.getMatchingActiveBoardingRequest(vehicle("1", "9", "Irgendwo"), at(49.0)));
        // At 48.0 the vehicle is about 111 km away, so nothing is near enough.
        assertNull(matcher.getMatchingActiveBoardingRequest(vehicle("1", "9", "Irgendwo"), at(48.0)));
        // A vehicle with an empty line number matches nothing, even nearby.
        assertNull(matcher.getMatchingActiveBoardingRequest(vehicle("1", "", "Irgendwo"), at(49.0)));
    }

    @Test
    public void boardingRequestListReplacesEqualRequestsAndKeepsActiveState() {
        settings.addOrReplaceBoardingRequest(request("5", "Zentrum", 47.0));
        settings.addOrReplaceBoardingRequest(request("3", "Zentrum", 47.0));
        BoardingRequest replacement = request("5", "Zentrum", 48.0);
        replacement.setActive(false);
        settings.addOrReplaceBoardingRequest(replacement);

        List<BoardingRequest> stored = settings.getBoardingRequestList();
        assertEquals(2, stored.size());
        // sorted by their text, and the line 5 request replaced by its equal
        assertEquals("3", stored.get(0).getLineNumber());
        assertEquals(48.0, stored.get(1).getStationLocation().getLatitude(), 1e-9);
        assertFalse(settings.containsAlreadyActiveBoardingRequest(request("5", "Zentrum", 0)));
        assertTrue(settings.containsAlreadyActiveBoardingRequest(request("3", "Zentrum", 0)));

        // Removal also matches by equality, here with a latitude of 0.
        settings.removeBoardingRequest(request("3", "Zentrum", 0));
        assertEquals(1, settings.getBoardingRequestList().size());
        assertFalse(settings.containsAlreadyActiveBoardingRequest(request("3", "Zentrum", 0)));
    }

    @Test
    public void busLineStoreCompletesOnlyUnambiguousDestinations() {
        BusLineStore store = BusLineStore.getInstance();

        // A prefix completes the destination when no city is given.
        assertEquals("Dudweiler Bahnhof", store.getFullDestination("101", "Dudw", null));
        // Case and ü versus u do not matter, and the city "saar" still gives the general table.
        assertEquals("Saarbrücken Rastpfuhl", store.getFullDestination("102", "saarbrucken rast", "saar"));
        // two destinations of line 102 start with "Saarbrücken"
        assertNull(store.getFullDestination("102", "Saarbrücken", null));
        // An unknown line gives null.
        assertNull(store.getFullDestination("999", "Dudw", null));
        // Kiel has its own table
        assertEquals("Dietrichsdorf, Hochhaus", store.getFullDestination("11", "Dietrichsdorf", "Kiel"));
        assertNull(store.getFullDestination("100", "Holtenau", "kiel"));
        assertNull(store.getFullDestination("101", "Dudw", "kiel"));
    }

    @Test
    public void foundVehicleCacheMovesVehiclesBetweenVisibleAndInactive() {
        FoundVehicleCache cache = FoundVehicleCache.getInstance();
        Vehicle first = vehicle("1", "12", "Bern");
        Vehicle second = vehicle("2", "12", "Bern");
        cache.addOrUpdate(first);
        cache.addOrUpdate(second);
        // The vehicle added last comes first.
        assertEquals(Arrays.asList(second, first), cache.getListOfVisibleVehicles());

        // not scanned for 40 s: moved to inactive with its boarding result dropped
        first.setBoardingSuccessful(true);
        first.setLastScanned(System.currentTimeMillis() - 40000);
        // 40000 ms exceeds the 30000 ms limit, so first is returned as no longer visible.
        assertEquals(Arrays.asList(first), cache.cleanUpAndReturnNotLongerVisibleVehicles(30000));
        assertNull(first.getBoardingSuccessful());
        // Looked up with false it is not found; with true the inactive entry is returned.
        assertNull(cache.getCached(first, false));
        assertSame(first, cache.getCached(first, true));

        // scanned again: visible again and no longer inactive
        Vehicle again = vehicle("1", "12", "Bern");
        cache.addOrUpdate(again);
        // A new vehicle with the same values is found by looking up first, so lookup goes by
        // equality, not identity.
        assertSame(again, cache.getCached(first, false));
        again.setLastScanned(System.currentTimeMillis() - 150000);
        second.setLastScanned(System.currentTimeMillis() - 40000);
        // both leave the visible list; the one unseen for more than 2 minutes is dropped at once
        assertEquals(2, cache.cleanUpAndReturnNotLongerVisibleVehicles(30000).size());
        assertNull(cache.getCached(first, true));
        assertSame(second, cache.getCached(second, true));
        assertTrue(cache.getListOfVisibleVehicles().isEmpty());
    }

    @Test
    public void insideAVehicleOnlyWhenExactlyOneIsKnownForLong() {
        FoundVehicleCache cache = FoundVehicleCache.getInstance();
        Vehicle first = vehicle("1", "12", "Bern");
        cache.addOrUpdate(first);
        cache.addOrUpdate(vehicle("2", "12", "Bern"));
        // Two vehicles, neither known for long: false.
        assertFalse(cache.isProbablyInsideVehicle());
        first.setCreated(System.currentTimeMillis() - 200000);
        // After first is dated 200 s back, one long-known vehicle gives true although two are
        // cached.
        assertTrue(cache.isProbablyInsideVehicle());
        Vehicle third = vehicle("3", "12", "Bern");
        third.setCreated(System.currentTimeMillis() - 200000);
        cache.addOrUpdate(third);
        // A second vehicle known for 200 s makes it ambiguous again: false.
        assertFalse(cache.isProbablyInsideVehicle());
    }
}
