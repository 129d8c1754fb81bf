/*
 * Tests the detector's CheckInManager timers and location check-out, and the spam filter in front
 * of vehicle requests, by watching which services the Robolectric application is asked to start.
 * The main looper's clock is moved forward with idleFor, and the queue is drained before each read
 * of the next started service, so null means no request was sent in that span. setUp restarts the
 * detector before fetching the CheckInManager, and tearDown checks out so a check-in does not
 * carry over to the next test.
 */
package ch.sytavia.intros_oev_radar.detector.android;

import static ch.sytavia.intros_oev_radar.detector.android.DetectorTestSupport.vehicle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ch.sytavia.intros_oev_radar.detector.android.data.user.CheckOutOption;
import ch.sytavia.intros_oev_radar.detector.android.data.vehicle.Vehicle;
import ch.sytavia.intros_oev_radar.detector.android.data.vehicle.VehicleAction;
import ch.sytavia.intros_oev_radar.detector.android.util.IntrosService;
import ch.sytavia.intros_oev_radar.detector.android.util.IntrosSettings;
import ch.sytavia.intros_oev_radar.detector.android.util.service.CheckInManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Automatic check-out after some minutes or on leaving the location, and the spam filter that
 * IntrosService puts in front of every board and exit request.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckOutAndSpamFilterTest {

    /**
     * Each expected service action is this prefix plus a name such as checkOut or checkIn.
     */
    private static final String ACTION_PREFIX = "ch.sytavia.intros_oev_radar.detector.android.action.";

    private Application application;
    private CheckInManager checkInManager;

    @Before
    public void setUp() throws ReflectiveOperationException {
        DetectorTestSupport.restartDetector();
        application = RuntimeEnvironment.getApplication();
        checkInManager = CheckInManager.getInstance();
    }

    @After
    public void tearDown() {
        checkInManager.checkOut();
    }

    private Intent nextServiceRequest() {
        // Queued main-looper work runs first, so a service started from a posted task is recorded;
        // each call takes one recorded start off the list.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(application).getNextStartedService();
    }

    private static void idleFor(int seconds) {
        // Moves the fake clock forward and runs every delayed task that falls due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Only latitude varies, at a fixed longitude of 7.0, so distances run north–south: 0.001
     * degrees is about 111 m.
     */
    private static Location at(double latitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(7.0);
        return location;
    }

    @Test
    public void timeBasedCheckOutEndsTheCheckInWhenTheMinutesAreUp() {
        checkInManager.checkIn(CheckOutOption.AFTER_FIVE_MINUTES);
        assertTrue(checkInManager.isCheckedIn());
        assertEquals("5 Minuten", checkInManager.getState().text);

        // 290 s is just under the five minutes, so nothing is sent yet; 15 s more reach 305 s,
        // past the 300 s mark.
        idleFor(290);
        assertNull(nextServiceRequest());
        idleFor(15);
        Intent checkOut = nextServiceRequest();
        assertEquals(ACTION_PREFIX + "checkOut", checkOut.getAction());
        // A time-based check-out asks for the check-out notification through this extra.
        assertTrue(checkOut.getBooleanExtra("showCheckOutNotification", false));
    }

    @Test
    public void locationBasedCheckOutEndsTheCheckInOnlyBeyond100Metres() {
        checkInManager.checkIn(CheckOutOption.DIFFERENT_LOCATION);
        // The first fix after check-in is the point the later fixes are measured from.
        checkInManager.newLocationFound(at(47.0));
        // about 55 m from the start
        checkInManager.newLocationFound(at(47.0005));
        // 55 m is within the 100 m limit, so no check-out is requested.
        assertNull(nextServiceRequest());
        // about 170 m from the start
        checkInManager.newLocationFound(at(47.0015));
        assertEquals(ACTION_PREFIX + "checkOut", nextServiceRequest().getAction());
    }

    @Test
    public void locationBasedCheckOutWithoutAnyLocationFallsBackToTenMinutes() {
        checkInManager.checkIn(CheckOutOption.DIFFERENT_LOCATION);
        // With no fix for 61 s, the manager sends a fresh checkIn request with AFTER_TEN_MINUTES
        // instead of a checkOut.
        idleFor(61);
        Intent checkIn = nextServiceRequest();
        assertEquals(ACTION_PREFIX + "checkIn", checkIn.getAction());
        assertEquals(CheckOutOption.AFTER_TEN_MINUTES, checkIn.getSerializableExtra("checkOutOption"));

        // a new check-in drops the pending fallback of the one before
        checkInManager.checkIn(CheckOutOption.DIFFERENT_LOCATION);
        // Only the fallback of the first check-in could fire within these 61 s, so null and a
        // standing check-in show it was dropped.
        checkInManager.checkIn(CheckOutOption.AFTER_TEN_MINUTES);
        idleFor(61);
        assertNull(nextServiceRequest());
        assertTrue(checkInManager.isCheckedIn());
    }

    @Test
    public void fourthRequestWithinAMinuteIsAStrikeAndASecondStrikeBansForAnHour() throws ReflectiveOperationException {
        // Collects the spam-filter messages broadcast locally in arrival order, so each remove(0)
        // takes the oldest.
        List<String> messages = new ArrayList<>();
        LocalBroadcastManager.getInstance(application).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                messages.add(intent.getStringExtra(IntrosService.EXTRA_SPAM_FILTER_MESSAGE));
            }
        }, new IntentFilter(IntrosService.ACTION_SPAM_FILTER_WARNING_OR_ERROR));
        Vehicle vehicle = vehicle("1", "12", "Bern");

        // Two boards and one exit are sent without any message; GET_DETAILS is sent too and is not
        // counted, since the next EXIT is the one that brings the warning.
        for (VehicleAction action : new VehicleAction[]{VehicleAction.BOARD, VehicleAction.EXIT, VehicleAction.BOARD, VehicleAction.GET_DETAILS}) {
            IntrosService.executeVehicleCommunicationRequest(vehicle, action);
            Intent request = nextServiceRequest();
            assertEquals(ACTION_PREFIX + "vehicleCommunicationRequest", request.getAction());
            assertEquals(action, request.getSerializableExtra(IntrosService.EXTRA_VEHICLE_ACTION));
        }
        assertTrue(messages.isEmpty());

        // the 4th board or exit request is sent, with a warning
        IntrosService.executeVehicleCommunicationRequest(vehicle, VehicleAction.EXIT);
        assertEquals(VehicleAction.EXIT, nextServiceRequest().getSerializableExtra(IntrosService.EXTRA_VEHICLE_ACTION));
        // The warning text must equal the string resource.
        assertEquals(application.getString(R.string.spamFilterResultWarning), messages.remove(0));

        // another while the strike stands: banned, nothing sent
        IntrosService.executeVehicleCommunicationRequest(vehicle, VehicleAction.BOARD);
        assertNull(nextServiceRequest());
        // The ban message names its length of one hour in German.
        assertTrue(messages.remove(0).contains("1 Stunde"));

        // the ban outlasts a restart and holds for every board or exit request
        DetectorTestSupport.restartDetector();
        // A different vehicle is blocked too, so the ban is not tied to a single vehicle.
        IntrosService.executeVehicleCommunicationRequest(vehicle("2", "5", "Zentrum"), VehicleAction.EXIT);
        assertNull(nextServiceRequest());
        assertFalse(messages.isEmpty());
        // GET_DETAILS still goes out during the ban.
        IntrosService.executeVehicleCommunicationRequest(vehicle, VehicleAction.GET_DETAILS);
        assertEquals(VehicleAction.GET_DETAILS, nextServiceRequest().getSerializableExtra(IntrosService.EXTRA_VEHICLE_ACTION));
        // unless the filter is switched off in the settings
        IntrosSettings.getInstance().setDisableSpamFilter(true);
        IntrosService.executeVehicleCommunicationRequest(vehicle, VehicleAction.BOARD);
        assertEquals(VehicleAction.BOARD, nextServiceRequest().getSerializableExtra(IntrosService.EXTRA_VEHICLE_ACTION));
    }
}
