/*
 * Checks PTHelper against the timetables read from res/xml and the shared SettingsManager. It
 * covers the order and contents of PTHelper.timeTables, the rule for equipped lines, and how a
 * station and a departure become a BoardingRequest. It also checks the whole-metre distance
 * between two points. Robolectric supplies the resources these read. The equipped-line test
 * changes a stored setting and leaves it off when it ends.
 */
package ch.sytavia.intros_oev_radar.app.android.pt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ch.sytavia.intros_oev_radar.app.android.pt.dto.Departure;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.Line;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.Point;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.Station;
import ch.sytavia.intros_oev_radar.app.android.pt.provider.AbstractNetworkProvider.NetworkId;
import ch.sytavia.intros_oev_radar.app.android.pt.timetable.Timetable;
import ch.sytavia.intros_oev_radar.app.android.util.SettingsManager;
import ch.sytavia.intros_oev_radar.detector.android.data.user.BoardingRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

/**
 * The timetables read from res/xml, which lines they count as equipped, and the boarding request
 * and distance PTHelper derives from stations and departures.
 */
@RunWith(RobolectricTestRunner.class)
public class PTHelperTest {

    private static final Station MARKTPLATZ = new Station("101", "Marktplatz", new Point(51.004, 10.003));

    @Test
    public void timetablesXmlGivesOneTimetablePerNetwork() {
        // There is one timetable per NetworkId, in the enum's own order, so an index into
        // timeTables matches values().
        assertEquals(NetworkId.values().length, PTHelper.timeTables.size());
        for (int i = 0; i < NetworkId.values().length; i++)
            assertEquals(NetworkId.values()[i], PTHelper.timeTables.get(i).getProvider().id());

        Timetable vvo = timetable(NetworkId.VVO);
        assertEquals(PTHelper.Country.DE, vvo.getCountry());
        assertFalse(vvo.isBeta());
        // VVO's first operator is "voe", with two listed line numbers; SBB's first operator lists
        // none.
        assertEquals("voe", vvo.getSupportedOperators().get(0).getOperatorCode());
        assertEquals(2, vvo.getSupportedOperators().get(0).getLineNumbers().size());

        Timetable sbb = timetable(NetworkId.SBB);
        assertEquals(PTHelper.Country.CH, sbb.getCountry());
        assertTrue(sbb.isBeta());
        assertTrue(sbb.getSupportedOperators().get(0).getLineNumbers().isEmpty());
        assertEquals(PTHelper.Country.AT, timetable(NetworkId.WIEN).getCountry());
    }

    @Test
    public void isLineEquippedFollowsTheOperatorsAndTheSetting() {
        Timetable vvo = timetable(NetworkId.VVO);
        // With the setting on, voe's line "3" is equipped and "8" is not, so "3" is one of voe's
        // two listed numbers.
        SettingsManager.getInstance().setBoardingRequestsOnlyForEquippedVehicles(true);

        assertTrue(vvo.isLineEquipped(new Line("3", "Tram", "voe")));
        assertFalse(vvo.isLineEquipped(new Line("8", "Tram", "voe")));
        // the line number of another operator
        assertFalse(vvo.isLineEquipped(new Line("3", "Bus", "VGF")));
        assertFalse(vvo.isLineEquipped(null));
        // an operator without line tags has all its lines equipped
        assertTrue(timetable(NetworkId.KLA).isLineEquipped(new Line("3", "Bus", "KLA")));

        // With the setting off, any line counts, even one whose operator the timetable lacks, but
        // a null line still does not.
        SettingsManager.getInstance().setBoardingRequestsOnlyForEquippedVehicles(false);
        assertTrue(vvo.isLineEquipped(new Line("3", "Bus", "VGF")));
        assertFalse(vvo.isLineEquipped(null));
    }

    @Test
    public void createBoardingRequest() {
        // The destination station has no position, since the request takes only its name; the line
        // number is given with leading zeros.
        Departure departure = new Departure(new Date(), new Line("007", "Bus", "KLA"), new Station("103", "Klinikum", null));

        BoardingRequest request = PTHelper.createBoardingRequest(MARKTPLATZ, departure);
        // Leading zeros are dropped, so "007" becomes "7".
        assertEquals("7", request.getLineNumber());
        assertEquals("Klinikum", request.getLineDestination());
        assertEquals("Marktplatz", request.getStationName());
        assertEquals(51.004, request.getStationLocation().getLatitude(), 1e-9);
        assertEquals(10.003, request.getStationLocation().getLongitude(), 1e-9);

        // A null station, a null departure or a departure without a line each give no request.
        assertNull(PTHelper.createBoardingRequest(null, departure));
        assertNull(PTHelper.createBoardingRequest(MARKTPLATZ, null));
        assertNull(PTHelper.createBoardingRequest(MARKTPLATZ, new Departure(new Date(), null, MARKTPLATZ)));
    }

    @Test
    public void distanceBetweenTwoPointsInWholeMetres() {
        // The distance is a boxed Integer of whole metres, and equal points give 0; the next check
        // expects 0.01 degree of latitude times about 111.2 km per degree, which is 1112 m.
        assertEquals(Integer.valueOf(0), PTHelper.distanceBetweenTwoPoints(MARKTPLATZ.getCoord(), MARKTPLATZ.getCoord()));
        // a hundredth of a degree of latitude
        assertEquals(Integer.valueOf(1112), PTHelper.distanceBetweenTwoPoints(new Point(51.0, 10.0), new Point(51.01, 10.0)));
        // A null point gives null rather than a distance.
        assertNull(PTHelper.distanceBetweenTwoPoints(null, MARKTPLATZ.getCoord()));
    }

    /**
     * Finds a timetable by its provider's id; a network without one fails the test with an
     * AssertionError naming that network.
     */
    private static Timetable timetable(NetworkId id) {
        for (Timetable timetable : PTHelper.timeTables) {
            if (timetable.getProvider().id() == id)
                return timetable;
        }
        throw new AssertionError(id);
    }
}
