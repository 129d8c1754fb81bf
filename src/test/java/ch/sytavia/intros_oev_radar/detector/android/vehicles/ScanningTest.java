/*
 * Runs IntrosService's Bluetooth scan under Robolectric against StandInVehicle advertisers. It
 * checks the found-vehicle list, the notifications, the spoken texts and the
 * ACTION_VEHICLE_SCANNER_EVENT broadcasts. Each test starts from phone(), starts the scan with
 * startScan(true) and steps time with pass(), whose counts are seconds. The scan-mode test reads
 * the mode off the end of the scanner notification's title through mode(). The last test drives
 * the app's activity transition timer to show when scanning pauses.
 */
package ch.sytavia.intros_oev_radar.detector.android.vehicles;

import static ch.sytavia.intros_oev_radar.detector.android.vehicles.VehicleTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;

import ch.sytavia.intros_oev_radar.app.android.host.StandInVehicle;
import ch.sytavia.intros_oev_radar.app.android.util.ApplicationInstance;
import ch.sytavia.intros_oev_radar.detector.android.R;
import ch.sytavia.intros_oev_radar.detector.android.data.user.CheckOutOption;
import ch.sytavia.intros_oev_radar.detector.android.data.vehicle.Vehicle;
import ch.sytavia.intros_oev_radar.detector.android.util.IntrosService;
import ch.sytavia.intros_oev_radar.detector.android.util.IntrosSettings;
import ch.sytavia.intros_oev_radar.detector.android.util.LibraryInstance;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/**
 * Scanning through IntrosService as the app starts it, with stand-in vehicles around.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"ch.sytavia.intros_oev_radar.detector.android.util", "ch.sytavia.intros_oev_radar.detector.android.data",
        "ch.sytavia.intros_oev_radar.app.android.ui"})
public class ScanningTest {

    @Before
    public void setUp() throws ReflectiveOperationException {
        phone();
    }

    // Every vehicle built here is on the "saar" network with the stops Rathaus and Markt ahead of
    // its full destination; only the address, id, line and the two destinations differ.
    private static StandInVehicle vehicle(String address, String vehicleId, String line, String shortDestination, String destination) {
        return new StandInVehicle(address, 'b', "saar", vehicleId, line, "1", shortDestination, destination, 60, "Rathaus", "Markt", destination);
    }

    // The title ends with the current scan mode's string, or contains the paused state's string
    // once scanning stops.
    private static String mode() {
        return notification(IntrosService.VEHICLE_SCANNER_SERVICE_NOTIFICATION_ID).extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    @Test
    public void scanningFindsTheVehicleAndLosesItWhenUnseen() {
        assertTrue(IntrosService.startScan(true));
        system();
        IntrosService.checkIn(CheckOutOption.AFTER_TEN_MINUTES);
        system();
        StandInVehicle standIn = vehicle("00:11:22:33:44:01", "4711", "124", "Univ", "Universität Campus");
        standIn.arrive();
        pass(2);

        // full destination from the bus line store of the chosen network
        assertEquals(1, service().getListOfFoundVehicles().size());
        // "Univ" is only the short destination the vehicle advertises. The found vehicle carries
        // the full one and gets a notification text of its own, the summary notification and
        // exactly one spoken announcement of its toString().
        Vehicle found = service().getListOfFoundVehicles().get(0);
        assertEquals("Universität Campus", found.getLine().getDestination());
        assertEquals("1", found.getStationSequenceId());
        assertTrue(notificationTexts().contains(found.toString()));
        assertTrue(notification(IntrosService.SCANNED_VEHICLES_SUMMARY_NOTIFICATION_ID) != null);
        assertEquals(List.of(found.toString()), spoken());

        // After leave(), 30 s unseen keep the vehicle and the 31st second drops it, which removes
        // its text and the summary notification. The last scanner event is then LOST.
        standIn.leave();
        pass(30);
        assertEquals(1, service().getListOfFoundVehicles().size());
        pass(1);
        assertTrue(service().getListOfFoundVehicles().isEmpty());
        assertFalse(notificationTexts().contains(found.toString()));
        assertNull(notification(IntrosService.SCANNED_VEHICLES_SUMMARY_NOTIFICATION_ID));
        List<Intent> events = broadcasts(IntrosService.ACTION_VEHICLE_SCANNER_EVENT);
        assertEquals(IntrosService.EventType.LOST, events.get(events.size() - 1).getSerializableExtra(IntrosService.EXTRA_EVENT_TYPE));
    }

    @Test
    public void aShortDestinationIsAskedFromTheVehicleOnceThenTakenFromTheSettings() throws Exception {
        // The first vehicle's short destination "Hbf" is not resolved yet, so 1 s after arrival no
        // event has been broadcast. The event comes only after the vehicle answers one details
        // request, whose full destination replaces "Hbf".
        IntrosService.startScan(true);
        system();
        StandInVehicle first = vehicle("00:11:22:33:44:03", "1", "7", "Hbf", "Hbf Nord, Gleis 2");
        first.arrive();
        pass(1);
        assertTrue(broadcasts(IntrosService.ACTION_VEHICLE_SCANNER_EVENT).isEmpty());
        until(() -> !broadcasts(IntrosService.ACTION_VEHICLE_SCANNER_EVENT).isEmpty());
        assertEquals("Hbf Nord, Gleis 2", service().getListOfFoundVehicles().get(0).getLine().getDestination());
        assertEquals(1, first.getDetailsRequests().size());

        // A second vehicle with the same line and short destination gets "Hbf Nord, Gleis 2" from
        // the settings, without a details request of its own.
        StandInVehicle second = vehicle("00:11:22:33:44:04", "2", "7", "Hbf", "Hbf Nord, Gleis 2");
        second.arrive();
        pass(1);
        assertEquals("Hbf Nord, Gleis 2", service().getListOfFoundVehicles().get(0).getLine().getDestination());
        assertTrue(second.getDetailsRequests().isEmpty());
    }

    @Test
    public void anInvalidAdvertisementIsIgnored() {
        IntrosService.startScan(true);
        system();
        // An empty short destination alone makes the advertisement be dropped.
        vehicle("00:11:22:33:44:05", "3", "124", "", "Universität Campus").arrive();
        pass(2);
        assertTrue(service().getListOfFoundVehicles().isEmpty());

        // a name whose type part is empty
        byte[] name = ";saar;3;124;1;1;Univ".getBytes(StandardCharsets.US_ASCII);
        // The record is one advertising structure: a length byte counting the type byte and the 20
        // name bytes, so 21; then type 0x09, the complete local name; then the name itself, making
        // 22 bytes in all. The result is handed straight to every registered scan callback.
        ByteBuffer record = ByteBuffer.allocate(name.length + 2).put((byte) (name.length + 1)).put((byte) 0x09).put(name);
        BluetoothAdapter adapter = LibraryInstance.getBluetoothAdapter();
        ScanResult result = new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:08"), ScanRecord.parseFromBytes(record.array()), -60, SystemClock.elapsedRealtimeNanos());
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        assertTrue(service().getListOfFoundVehicles().isEmpty());
    }

    @Test
    public void theScanModeStepsDownWithTimeAndUpWithStepsAndVehicles() {
        SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        Sensor stepDetector = ShadowSensor.newInstance(Sensor.TYPE_STEP_DETECTOR);
        shadowOf(sensors).addSensor(stepDetector);
        // With the step counter on, scanning starts in low latency, falls to balanced after 301 s,
        // and falls to low power 900 s later, at 1201 s in all.
        IntrosSettings.getInstance().setUseStepCounter(true);
        IntrosService.startScan(true);
        system();
        assertTrue(mode().endsWith(app().getString(R.string.btScanModeLowLatency)));

        pass(5 * 60 + 1);
        assertTrue(mode().endsWith(app().getString(R.string.btScanModeBalanced)));
        pass(15 * 60);
        assertTrue(mode().endsWith(app().getString(R.string.btScanModeLowPower)));

        // The loop runs from 0 through the constant inclusive, one step more than
        // NUMBER_OF_STEPS_REQUIRED_FOR_SCAN_MODE_BALANCED, and the mode rises only to balanced. A
        // found vehicle then brings back low latency.
        for (int step = 0; step <= IntrosService.NUMBER_OF_STEPS_REQUIRED_FOR_SCAN_MODE_BALANCED; step++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(stepDetector).setValues(new float[]{1}).build());
        }
        system();
        assertTrue(mode().endsWith(app().getString(R.string.btScanModeBalanced)));

        vehicle("00:11:22:33:44:06", "4", "124", "Univ", "Universität Campus").arrive();
        pass(1);
        assertTrue(mode().endsWith(app().getString(R.string.btScanModeLowLatency)));
    }

    @Test
    public void leavingTheAppPausesScanningUnlessBackgroundScanIsOn() throws InterruptedException {
        IntrosService.startScan(true);
        system();
        IntrosSettings.getInstance().setBackgroundScanEnabled(true);
        // With background scan on, the service still runs after a real 2.5 s wait and system().
        // With background scan off, the same timer pauses it, which until() waits for, and the
        // title then names the paused state.
        ApplicationInstance.getInstance().startActivityTransitionTimer();
        Thread.sleep(2500);
        system();
        assertTrue(service().isRunning());

        IntrosSettings.getInstance().setBackgroundScanEnabled(false);
        ApplicationInstance.getInstance().startActivityTransitionTimer();
        until(() -> !service().isRunning());
        assertTrue(mode().contains(app().getString(R.string.introsServiceStatePaused)));
    }
}
