/*
 * Drives check-in and check-out of IntrosService under Robolectric and reads the result from
 * service().getCheckInState(), the scanner notification's first action and the checked-out
 * notification. Each test starts from phone() in setUp, starts the scan with startScan(true) and
 * calls system() after each step so the service's posted work has run before the asserts. Time
 * moves through pass(), whose counts are seconds, as the five-minute case shows. Positions come
 * from at(), which feeds GPS fixes to the shadow LocationManager. The boarding tests store
 * BoardingRequest entries in IntrosSettings and check the commands the StandInVehicle recorded.
 */
package ch.sytavia.intros_oev_radar.detector.android.vehicles;

import static ch.sytavia.intros_oev_radar.detector.android.vehicles.VehicleTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import ch.sytavia.intros_oev_radar.app.android.host.StandInVehicle;
import ch.sytavia.intros_oev_radar.detector.android.R;
import ch.sytavia.intros_oev_radar.detector.android.data.user.BoardingRequest;
import ch.sytavia.intros_oev_radar.detector.android.data.user.CheckOutOption;
import ch.sytavia.intros_oev_radar.detector.android.util.IntrosService;
import ch.sytavia.intros_oev_radar.detector.android.util.IntrosSettings;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystem;

/**
 * Check-in and check-out through IntrosService, and the boarding requests it then serves by itself.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"ch.sytavia.intros_oev_radar.detector.android.util", "ch.sytavia.intros_oev_radar.detector.android.data",
        "ch.sytavia.intros_oev_radar.app.android.ui"})
public class CheckInTest {

    // Command string the StandInVehicle records for a boarding; both boarding-request tests expect
    // exactly this one entry in getCommands().
    private static final String BOARD = "stop;open;service;announce;signal";

    @Before
    public void setUp() throws ReflectiveOperationException {
        phone();
    }

    // The title of this action reads checkIn or checkOut depending on the state, and sending its
    // intent switches the check-in.
    private static Notification.Action serviceAction() {
        return notification(IntrosService.VEHICLE_SCANNER_SERVICE_NOTIFICATION_ID).actions[0];
    }

    /** The phone's position fix, latitude with longitude 7.0. */
    private static void at(double latitude) {
        // Builds a fix with 10 m accuracy and the current wall and elapsed times, hands it to the
        // shadow LocationManager and runs system() so the service has handled it before the caller
        // asserts. One thousandth of a degree of latitude is about 111 m, the scale the distance
        // tests rely on.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(7.0);
        location.setAccuracy(10);
        location.setTime(ShadowSystem.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        system();
    }

    @Test
    public void checkInAndOutFromTheNotificationOrAfterFiveMinutes() throws Exception {
        IntrosSettings.getInstance().setCheckOutOption(CheckOutOption.AFTER_FIVE_MINUTES);
        IntrosService.startScan(true);
        system();
        assertEquals(app().getString(R.string.checkIn), serviceAction().title.toString());

        // Pressing the action checks in, and the check-in's content description must then appear
        // among the notification texts.
        serviceAction().actionIntent.send();
        system();
        assertTrue(service().getCheckInState().checkedIn);
        assertEquals(app().getString(R.string.checkOut), serviceAction().title.toString());
        assertTrue(notificationTexts().contains(service().getCheckInState().contentDescription));
        serviceAction().actionIntent.send();
        system();
        assertFalse(service().getCheckInState().checkedIn);
        assertNotNull(notification(IntrosService.CHECKED_OUT_NOTIFICATION_ID));

        // A third press checks in again and clears the checked-out notification. Then 299 s keep
        // the check-in and the 300th second ends it, which brings back the checkIn title.
        serviceAction().actionIntent.send();
        system();
        assertNull(notification(IntrosService.CHECKED_OUT_NOTIFICATION_ID));
        pass(5 * 60 - 1);
        assertTrue(service().getCheckInState().checkedIn);
        pass(1);
        assertFalse(service().getCheckInState().checkedIn);
        assertNotNull(notification(IntrosService.CHECKED_OUT_NOTIFICATION_ID));
        assertEquals(app().getString(R.string.checkIn), serviceAction().title.toString());
    }

    @Test
    public void checkOutAfterMovingMoreThan100MetresOrAfterAnHour() {
        IntrosService.startScan(true);
        system();
        IntrosService.checkIn(CheckOutOption.DIFFERENT_LOCATION);
        system();
        // The first fix at 47.0 sets the reference. 47.0008 is about 89 m north, under 100 m, so
        // the check-in holds. 47.0018 is about 200 m away and ends it. The fixes are eleven
        // seconds apart.
        at(47.0);
        pass(11);
        at(47.0008);
        assertTrue(service().getCheckInState().checkedIn);
        pass(11);
        at(47.0018);
        assertFalse(service().getCheckInState().checkedIn);

        // With the phone staying at 47.0, 59 minutes keep the check-in, and one more minute, 3600
        // s in all, ends it.
        IntrosService.checkIn(CheckOutOption.DIFFERENT_LOCATION);
        system();
        at(47.0);
        pass(59 * 60);
        assertTrue(service().getCheckInState().checkedIn);
        pass(60);
        assertFalse(service().getCheckInState().checkedIn);
    }

    @Test
    public void withoutAFixTheCheckInTakesTheLocationOfTheVisibleVehiclesStops() throws Exception {
        IntrosSettings.getInstance().setSelectedTimetable("saar");
        // The network provider's last known location is the only position before check-in; no GPS
        // fix is fed until the final step.
        Location known = new Location(LocationManager.NETWORK_PROVIDER);
        known.setLatitude(47.0);
        known.setLongitude(7.0);
        known.setTime(ShadowSystem.currentTimeMillis());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, known);
        IntrosService.startScan(true);
        system();
        // the stops of the first are asked (short destination), the second has none
        StandInVehicle asked = new StandInVehicle("00:11:22:33:44:09", 'b', "saar", "1", "7", "1", "Hbf", "Hbf Nord, Gleis 2", 60,
                "Rathaus", "Hbf Nord, Gleis 2");
        asked.arrive();
        // Waits until the first vehicle's next stops have arrived, so its stops are known before
        // the check-in.
        until(() -> service().getListOfFoundVehicles().size() == 1 && service().getListOfFoundVehicles().get(0).getNextStopContainer() != null);
        new StandInVehicle("00:11:22:33:44:10", 'b', "saar", "2", "124", "1", "Universität Campus", "Universität Campus", 60,
                "Markt").arrive();
        pass(1);
        assertEquals(2, service().getListOfFoundVehicles().size());

        // The check-in then holds through 11 s with no GPS fix at all.
        IntrosService.checkIn(CheckOutOption.DIFFERENT_LOCATION);
        system();
        pass(11);
        assertTrue(service().getCheckInState().checkedIn);
        // 200 m from the stops' location
        at(47.0018);
        assertFalse(service().getCheckInState().checkedIn);
    }

    @Test
    public void aBoardingRequestOfTheChosenNetworkBoardsAFoundVehicleByItself() throws Exception {
        // The request is stored before the scan starts. Once the phone is checked in, the found
        // vehicle gets the boarding command without any board action from the test, and until()
        // waits for that single command.
        IntrosSettings settings = IntrosSettings.getInstance();
        settings.setSelectedTimetable("kiel");
        settings.setBoardingRequestList(new ArrayList<>(List.of(new BoardingRequest("N11", "Wik", "Kiel Hbf", 54.3, 10.1))));
        IntrosService.startScan(true);
        system();
        IntrosService.checkIn(CheckOutOption.AFTER_TEN_MINUTES);
        system();
        StandInVehicle standIn = new StandInVehicle("00:11:22:33:44:07", 'b', "kvg", "5", "11", "2", "Wik", "Wik, Kanal", 60,
                "Hbf", "Wik, Kanal");
        standIn.arrive();
        pass(1);
        until(() -> standIn.getCommands().size() == 1);
        assertEquals(List.of(BOARD), standIn.getCommands());
    }

    @Test
    public void aBoardingRequestAddedLaterBoardsAVisibleVehicleNearItsStation() throws Exception {
        IntrosSettings settings = IntrosSettings.getInstance();
        settings.setSelectedTimetable("kla");
        IntrosService.startScan(true);
        system();
        IntrosService.checkIn(CheckOutOption.AFTER_TEN_MINUTES);
        system();
        // The phone's fix at 47.0 is set before the vehicle arrives, and with no boarding request
        // stored the found vehicle gets no command.
        at(47.0);
        StandInVehicle standIn = new StandInVehicle("00:11:22:33:44:08", 'b', "kla", "6", "3", "1", "Ort", "Ortsmitte", 60,
                "Ortsmitte");
        standIn.arrive();
        pass(1);
        assertTrue(standIn.getCommands().isEmpty());

        // added from the departure board, for a station far away, then for the station here
        settings.addOrReplaceBoardingRequest(new BoardingRequest("9", "Anderswo", "Fern", 48.0, 7.0));
        // The far request at 48.0 is about 111 km north, so matching leaves getBoardingSuccessful
        // null. The second request, at the phone's own latitude of 47.0, boards the vehicle.
        // startBoardingRequestMatching is called after each addition so that the new entry is
        // matched.
        IntrosService.startBoardingRequestMatching();
        system();
        assertNull(service().getListOfFoundVehicles().get(0).getBoardingSuccessful());
        settings.addOrReplaceBoardingRequest(new BoardingRequest("3", "Ortsmitte", "Hier", 47.0, 7.0));
        IntrosService.startBoardingRequestMatching();
        until(() -> standIn.getCommands().size() == 1);
        assertEquals(List.of(BOARD), standIn.getCommands());
    }
}
