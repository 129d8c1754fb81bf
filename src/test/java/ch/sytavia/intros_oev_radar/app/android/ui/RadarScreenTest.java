/*
 * Drives the radar screen of MainActivity: the scan switch, the check-in button, the
 * boarding-request sheet and the vehicle list. Each test first sets up the device and the stored
 * settings it needs through App, then launches the app. It clicks views and calls
 * AndroidServices.run() so that queued work reaches the screen before it asserts. Lists are laid
 * out with measure() before their rows are clicked, and App.close after every test stops the scan
 * and destroys the opened activities.
 */
package ch.sytavia.intros_oev_radar.app.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import ch.sytavia.intros_oev_radar.app.android.R;
import ch.sytavia.intros_oev_radar.app.android.host.AndroidServices;
import ch.sytavia.intros_oev_radar.app.android.ui.activity.MainActivity;
import ch.sytavia.intros_oev_radar.app.android.ui.activity.VehicleDetailsActivity;
import ch.sytavia.intros_oev_radar.detector.android.data.user.BoardingRequest;
import ch.sytavia.intros_oev_radar.detector.android.data.vehicle.Vehicle;
import ch.sytavia.intros_oev_radar.detector.android.util.IntrosService;
import ch.sytavia.intros_oev_radar.detector.android.util.IntrosSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.UUID;

/**
 * The radar screen (DetectorFragment) from the app's start: scanning, check-in, boarding requests,
 * and a vehicle's details.
 */
@RunWith(RobolectricTestRunner.class)
public class RadarScreenTest {

    @After
    public void closeApp() {
        // Runs after failures too, so neither a scan nor an activity carries over into the next
        // test.
        App.close();
    }

    @Test
    public void switchAsksForTheDisclosureAndPermissionsThenStartsAndStopsTheScan() throws Exception {
        Application application = App.device();
        // The disclosure is not yet accepted, so the first tap on the switch must show it.
        IntrosSettings.getInstance().setProminentDisclosureDialogAccepted(false);
        // Grants all of App.SCAN_PERMISSIONS except BLUETOOTH_SCAN and BLUETOOTH_CONNECT, which
        // the app then has to request.
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.POST_NOTIFICATIONS);
        MainActivity activity = App.<MainActivity>launch().get();
        SwitchCompat scanSwitch = activity.findViewById(R.id.buttonStartStopScan);

        scanSwitch.performClick();
        AndroidServices.run();
        // The switch stays off while the disclosure is open.
        assertFalse(scanSwitch.isChecked());
        // Accepting the disclosure with its positive button leads on to the permission request.
        DialogFragment disclosure = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ProminentDisclosureDialog");
        ((AlertDialog) disclosure.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AndroidServices.run();

        // Next the missing Bluetooth permissions are asked for; granted, the scan starts.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.BLUETOOTH_SCAN, request.requestedPermissions[0]);
        shadowOf(application).grantPermissions(request.requestedPermissions);
        // Robolectric only records the request, so the test grants the permissions and calls
        // onRequestPermissionsResult itself; the two results match the two Bluetooth permissions
        // asked for.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        AndroidServices.run();
        assertTrue(AndroidServices.service(IntrosService.class).isRunning());
        assertTrue(scanSwitch.isChecked());
        assertEquals(View.GONE, activity.findViewById(R.id.viewRadarDisabled).getVisibility());

        scanSwitch.performClick();
        AndroidServices.run();
        assertFalse(AndroidServices.service(IntrosService.class).isRunning());
        assertFalse(scanSwitch.isChecked());
        // The disabled-radar view is hidden while the scan runs and shown again once it stops.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.viewRadarDisabled).getVisibility());
    }

    @Test
    public void checkInButtonTogglesAndItsLongPressChecksInWithTheChosenOption() throws Exception {
        // readyToScan lets the app scan from the start, which check-in needs (see
        // checkInNeedsTheRunningScan).
        App.readyToScan();
        MainActivity activity = App.<MainActivity>launch().get();
        IntrosService service = AndroidServices.service(IntrosService.class);
        Button checkIn = activity.findViewById(R.id.buttonCheckIn);

        checkIn.performClick();
        AndroidServices.run();
        assertTrue(service.getCheckInState().checkedIn);
        // The button shows the service's check-in text.
        assertEquals(service.getCheckInState().text, checkIn.getText().toString());

        checkIn.performLongClick();
        // A long press while checked in offers no options and only shows the already-checked-in
        // toast.
        assertEquals(activity.getString(R.string.messageAlreadyCheckedIn), ShadowToast.getTextOfLatestToast());
        checkIn.performClick();
        AndroidServices.run();
        assertFalse(service.getCheckInState().checkedIn);

        // Once checked out again, the long press opens a popup listing the check-in options.
        checkIn.performLongClick();
        ListView options = (ListView) shadowOf(application()).getLatestPopupWindow().getContentView().findViewById(android.R.id.list);
        // Falls back to searching the popup's view tree when no view there has the id
        // android.R.id.list.
        options = options != null ? options : findListView(shadowOf(application()).getLatestPopupWindow().getContentView());
        assertEquals(3, options.getAdapter().getCount());
        // Chooses the option in row 1, after which the button's text must contain "10".
        options.performItemClick(null, 1, options.getAdapter().getItemId(1));
        AndroidServices.run();
        assertTrue(service.getCheckInState().checkedIn);
        assertTrue(checkIn.getText().toString().contains("10"));
    }

    @Test
    public void checkInNeedsTheRunningScan() throws Exception {
        // Device only: no permissions are granted and the disclosure is not accepted, so no scan
        // is running when check-in is tapped.
        App.device();
        MainActivity activity = App.<MainActivity>launch().get();

        ((Button) activity.findViewById(R.id.buttonCheckIn)).performClick();
        AndroidServices.run();

        assertEquals(activity.getString(R.string.messageMustStartScanBeforeCheckIn), ShadowToast.getTextOfLatestToast());
        assertFalse(AndroidServices.service(IntrosService.class).getCheckInState().checkedIn);
    }

    @Test
    public void boardingRequestSheetSwitchesAndRemovesRequests() throws Exception {
        App.device();
        // Starts from an empty list, so the one request added becomes the sheet's only row.
        IntrosSettings.getInstance().setBoardingRequestList(new ArrayList<>());
        IntrosSettings.getInstance().addOrReplaceBoardingRequest(new BoardingRequest("1", "Klinikum", "Bahnhof", 51.0, 10.0));
        MainActivity activity = App.<MainActivity>launch().get();
        RecyclerView list = activity.findViewById(R.id.listViewBoardingRequests);

        ((Button) activity.findViewById(R.id.buttonDragBoardingRequests)).performClick();
        // The tap has opened the sheet; the layout gives the list its row.
        measure(activity);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(View.GONE, activity.findViewById(R.id.viewEmptyBoardingRequests).getVisibility());

        View item = list.getChildAt(0);
        ((SwitchCompat) item.findViewById(R.id.switchBoardingRequest)).performClick();
        // The switch deactivates the request but keeps it in the list.
        assertFalse(IntrosSettings.getInstance().getBoardingRequestList().get(0).isActive());

        item.findViewById(R.id.buttonRemoveBoardingRequest).performClick();
        assertTrue(IntrosSettings.getInstance().getBoardingRequestList().isEmpty());
        // With the last request removed, the empty-state view shows.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.viewEmptyBoardingRequests).getVisibility());
    }

    @Test
    public void tappingAFoundVehicleOpensItsDetails() throws Exception {
        App.readyToScan();
        MainActivity activity = App.<MainActivity>launch().get();
        // A vehicle nearby advertises itself; the Bluetooth stack hands it to the running scan.
        BluetoothAdapter adapter = ((BluetoothManager) application().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // A fixed device address and a signal strength of -60 dBm; the record comes from
        // advertisement() below.
        ScanResult result = new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), advertisement("B;KLA;4711;1;1;100;Klinikum"), -60, SystemClock.elapsedRealtimeNanos());
        // Each scan callback the app registered with the shadowed LE scanner receives the result,
        // as the Bluetooth stack would deliver it.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        AndroidServices.run();
        RecyclerView vehicles = activity.findViewById(R.id.listViewVehicles);
        measure(activity);
        // One vehicle row for the one advertisement.
        assertEquals(1, vehicles.getAdapter().getItemCount());

        vehicles.getChildAt(0).performClick();
        // App.open fails unless the next started activity is VehicleDetailsActivity, and sets that
        // activity up when it is.
        VehicleDetailsActivity details = App.open(VehicleDetailsActivity.class);

        // The name passed to advertisement() contains "Klinikum", and the details title must show
        // it.
        assertTrue(details.getSupportActionBar().getTitle().toString().contains("Klinikum"));
        assertEquals(activity.getString(R.string.labelNextStops), ((TextView) details.findViewById(R.id.labelHeading)).getText().toString());
    }

    /**
     * A Bluetooth LE advertisement as a vehicle sends it: its local name and the detector's service.
     */
    private static ScanRecord advertisement(String localName) {
        // Builds the record from length-prefixed fields: a length byte that counts the type byte
        // plus the data, then the type byte, then the data.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] name = localName.getBytes(StandardCharsets.US_ASCII);
        // Example: the 27-character name used above is 27 ASCII bytes, so this writes 28.
        bytes.write(name.length + 1);
        bytes.write(0x09);
        bytes.write(name, 0, name.length);
        // the detector's service, 128-bit UUID in little-endian order
        UUID uuid = Vehicle.SERVICE_ID;
        // 17 counts the 16 UUID bytes plus the type byte.
        bytes.write(17);
        bytes.write(0x07);
        // Writes the least significant half first and each half from its lowest byte (i = 0 shifts
        // by 0), which puts the whole UUID in little-endian order.
        for (long half : new long[]{uuid.getLeastSignificantBits(), uuid.getMostSignificantBits()}) {
            for (int i = 0; i < 8; i++) {
                bytes.write((int) (half >>> (8 * i)) & 0xff);
            }
        }
        // The parsed record yields the name and the service UUID that the app's scan sees.
        return ScanRecord.parseFromBytes(bytes.toByteArray());
    }

    private static Application application() {
        return RuntimeEnvironment.getApplication();
    }

    private static void measure(MainActivity activity) {
        View root = activity.getWindow().getDecorView();
        // Lays the window out at exactly 480 by 800 pixels so the RecyclerViews bind the rows that
        // getChildAt reads.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
    }

    private static ListView findListView(View view) {
        // Searches the view tree depth first; it returns the first ListView it meets, or null when
        // there is none.
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findListView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
