/*
 * Sends board, exit and details requests to a StandInVehicle through IntrosService and checks what
 * the vehicle recorded, the broadcasts and the found Vehicle's fields. setUp starts the scan and
 * lets one vehicle arrive, so each test begins with it in the found list. found() picks it by MAC
 * address because a test can add a second vehicle. Answers come back asynchronously, so the tests
 * wait with until() before asserting.
 */
package ch.sytavia.intros_oev_radar.detector.android.vehicles;

import static ch.sytavia.intros_oev_radar.detector.android.vehicles.VehicleTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;

import ch.sytavia.intros_oev_radar.app.android.host.StandInVehicle;
import ch.sytavia.intros_oev_radar.detector.android.R;
import ch.sytavia.intros_oev_radar.detector.android.data.user.CheckOutOption;
import ch.sytavia.intros_oev_radar.detector.android.data.vehicle.Vehicle;
import ch.sytavia.intros_oev_radar.detector.android.data.vehicle.VehicleAction;
import ch.sytavia.intros_oev_radar.detector.android.data.vehicle.details.NextStop;
import ch.sytavia.intros_oev_radar.detector.android.util.IntrosService;
import ch.sytavia.intros_oev_radar.detector.android.util.IntrosSettings;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Boarding, exiting and the vehicle details, sent to the stand-in vehicle through IntrosService.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"ch.sytavia.intros_oev_radar.detector.android.util", "ch.sytavia.intros_oev_radar.detector.android.data",
        "ch.sytavia.intros_oev_radar.app.android.ui"})
public class VehicleCommunicationTest {

    // A new vehicle is created in setUp for every test.
    private StandInVehicle standIn;

    @Before
    public void setUp() throws ReflectiveOperationException {
        phone();
        IntrosService.startScan(true);
        system();
        standIn = new StandInVehicle("00:11:22:33:44:02", 'b', "saar", "17", "101", "1", "Dudw", "Dudweiler Bahnhof", 60,
                "Rathaus", "Uni", "Dudweiler Bahnhof");
        standIn.arrive();
        pass(1);
    }

    private Vehicle found() {
        return service().getListOfFoundVehicles().stream().filter(vehicle -> vehicle.getMacAddress().equals("00:11:22:33:44:02")).findFirst().get();
    }

    @Test
    public void boardFromTheNotificationAndExitAreSentAnnouncedAndShown() throws Exception {
        IntrosService.checkIn(CheckOutOption.AFTER_TEN_MINUTES);
        system();
        // a second vehicle's notification comes after the first one's
        StandInVehicle second = new StandInVehicle("00:11:22:33:44:07", 'b', "saar", "18", "101", "1", "Dudw", "Dudweiler Bahnhof", 60,
                "Rathaus", "Uni", "Dudweiler Bahnhof");
        second.arrive();
        pass(1);
        assertEquals(2, service().getListOfFoundVehicles().size());
        assertTrue(notification(service().getListOfFoundVehicles().get(0).hashCode()) != null);
        // Notifications are keyed by the found Vehicle's hashCode(), and their first action
        // boards. Sending it commands only this vehicle, not the second one on the same line.
        Notification notification = notification(found().hashCode());
        PendingIntent board = notification.actions[0].actionIntent;
        board.send();
        until(() -> Boolean.TRUE.equals(found().getBoardingSuccessful()));

        assertEquals(List.of("stop;open;service;announce;signal"), standIn.getCommands());
        assertTrue(second.getCommands().isEmpty());
        assertTrue(notificationTexts().contains(found().toString()));
        // After boarding, the vehicle's toString() includes the boarding text, is among the
        // notification texts and is the last spoken line.
        assertTrue(found().toString().contains(found().formatBoardingSuccessfulVariable()));
        assertEquals(found().toString(), spoken().get(spoken().size() - 1));

        // exit, as VehicleDetailsActivity's button sends it
        IntrosService.executeVehicleCommunicationRequest(found(), VehicleAction.EXIT);
        // Exit records the shorter "stop;open;service" as the second command, after the boarding
        // one.
        until(() -> Boolean.TRUE.equals(found().getExitSuccessful()));
        assertEquals("stop;open;service", standIn.getCommands().get(1));
    }

    @Test
    public void aVehicleOutOfReachFailsTheRequestAfterItsRetries() throws Exception {
        // The vehicle leaves before the request, so it never receives a command. The first
        // response has EXTRA_SUCCESS false; it is read with a default of true, so a missing extra
        // would not pass. getBoardingSuccessful becomes FALSE rather than null.
        standIn.leave();
        IntrosService.executeVehicleCommunicationRequest(found(), VehicleAction.BOARD);
        until(() -> !broadcasts(IntrosService.ACTION_VEHICLE_COMMUNICATION_RESPONSE).isEmpty());

        assertFalse(broadcasts(IntrosService.ACTION_VEHICLE_COMMUNICATION_RESPONSE).get(0).getBooleanExtra(IntrosService.EXTRA_SUCCESS, true));
        assertEquals(Boolean.FALSE, found().getBoardingSuccessful());
        assertTrue(standIn.getCommands().isEmpty());
    }

    @Test
    public void aBurstOfRequestsGetsTheSpamFiltersWarningThenItsBan() throws Exception {
        // Of five boards in a row, only four reach the vehicle and get a response. The filter
        // broadcasts two messages: the warning first, then a ban text containing "1 Stunde".
        for (int request = 0; request < 5; request++) {
            IntrosService.executeVehicleCommunicationRequest(found(), VehicleAction.BOARD);
        }
        until(() -> standIn.getCommands().size() == 4 && broadcasts(IntrosService.ACTION_VEHICLE_COMMUNICATION_RESPONSE).size() == 4);

        List<Intent> messages = broadcasts(IntrosService.ACTION_SPAM_FILTER_WARNING_OR_ERROR);
        assertEquals(2, messages.size());
        assertEquals(app().getString(R.string.spamFilterResultWarning), messages.get(0).getStringExtra(IntrosService.EXTRA_SPAM_FILTER_MESSAGE));
        assertTrue(messages.get(1).getStringExtra(IntrosService.EXTRA_SPAM_FILTER_MESSAGE).contains("1 Stunde"));
    }

    @Test
    public void detailsGiveTheNextStopsWhichMoveOnAtTheNextStationAndEndOffCourse() throws Exception {
        IntrosService.executeVehicleCommunicationRequest(found(), VehicleAction.GET_DETAILS);
        until(() -> found().nextStopListIsNotEmpty());

        // The details request carries the user's language. The vehicle answers with three stops
        // starting at Rathaus, id "1", with the next update about 59 s away, within a delta of 1.
        assertEquals(List.of(IntrosSettings.getUserLanguage()), standIn.getDetailsRequests());
        List<NextStop> stops = found().getNextStopContainer().getNextStopList();
        assertEquals(3, stops.size());
        assertEquals("Rathaus", stops.get(0).getStationName());
        assertEquals("1", stops.get(0).getStationId());
        assertEquals(59, found().getNextStopContainer().getNextUpdateInSeconds(), 1);

        // 60 s later the vehicle is at sequence "2", the last scanner event is NEXT_STOP, and a
        // new details request starts at Uni.
        pass(60);
        assertEquals("2", found().getStationSequenceId());
        List<Intent> events = broadcasts(IntrosService.ACTION_VEHICLE_SCANNER_EVENT);
        assertEquals(IntrosService.EventType.NEXT_STOP, events.get(events.size() - 1).getSerializableExtra(IntrosService.EXTRA_EVENT_TYPE));
        IntrosService.executeVehicleCommunicationRequest(found(), VehicleAction.GET_DETAILS);
        until(() -> found().nextStopListIsNotEmpty());
        assertEquals("Uni", found().getNextStopContainer().getNextStopList().get(0).getStationName());

        // Off course, the vehicle is flagged 2 s later. A details answer still arrives, but as a
        // container with an empty stop list.
        standIn.setOffCourse(true);
        pass(2);
        assertTrue(found().isOffCourse());
        IntrosService.executeVehicleCommunicationRequest(found(), VehicleAction.GET_DETAILS);
        until(() -> found().getNextStopContainer() != null);
        assertFalse(found().nextStopListIsNotEmpty());
    }
}
