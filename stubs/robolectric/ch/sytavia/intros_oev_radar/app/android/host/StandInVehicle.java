// Stands in for a transit vehicle's Bluetooth LE unit, which these machines lack, on Robolectric's
// Bluetooth shadows. While in range it advertises Vehicle.SERVICE_ID with the local name the app's
// scanner reads ("type;transport system;vehicle;line;direction;station sequence id;short destination")
// once a second to every running scan whose filter it passes, and it moves along its own small route:
// the station sequence id is the id of the stop it drives to, the next one after each leg, "_" while
// off course. As a GATT peripheral it offers the service with the details characteristic (the app
// writes its language, then reads the details as JSON: line, direction, full destination, the stops
// still ahead with stopID, name and seconds until arrival, off-course, nextChangeTime, all worked out
// from the route and the clock) and the board/exit characteristic (the app writes the user profile's
// commands). It records what it was asked. Compiled with the tests (it needs Robolectric).
package ch.sytavia.intros_oev_radar.app.android.host;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import ch.sytavia.intros_oev_radar.detector.android.data.vehicle.Vehicle;
import ch.sytavia.intros_oev_radar.detector.android.data.vehicle.VehicleAction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class StandInVehicle implements Runnable {

    private static final long ADVERTISING_INTERVAL_MS = 1000;
    /** GATT_ERROR, what the stack reports when a connection to a device out of range fails. */
    private static final int GATT_ERROR = 133;

    private final String address;
    private final String localNamePrefix;
    private final String lineNumber;
    private final String direction;
    private final String shortDestination;
    private final String destination;
    private final String[] stopNames;
    private final long legMillis;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<String> detailsRequests = new ArrayList<>();
    private final List<String> commands = new ArrayList<>();
    private final long departure;
    private boolean inRange;
    private boolean offCourse;

    /**
     * A vehicle that drives to stops "1", "2", ... (the given names), one leg of legSeconds each,
     * starting now towards stop "1".
     */
    public StandInVehicle(String address, char type, String transportSystemId, String vehicleId, String lineNumber,
                          String direction, String shortDestination, String destination, int legSeconds, String... stopNames) {
        this.address = address;
        this.localNamePrefix = type + ";" + transportSystemId + ";" + vehicleId + ";" + lineNumber + ";" + direction + ";";
        this.lineNumber = lineNumber;
        this.direction = direction;
        this.shortDestination = shortDestination;
        this.destination = destination;
        this.stopNames = stopNames;
        this.legMillis = legSeconds * 1000L;
        this.departure = SystemClock.elapsedRealtime();
        ShadowBluetoothDevice device = Shadow.extract(adapter().getRemoteDevice(address));
        device.setGattConnectionInterceptor(this::connect);
    }

    /** Comes into range of the phone and starts advertising. */
    public void arrive() {
        if (!inRange) {
            inRange = true;
            handler.post(this);
        }
    }

    /** Leaves the phone's range: no more advertisements, connections fail. */
    public void leave() {
        inRange = false;
        handler.removeCallbacks(this);
    }

    public void setOffCourse(boolean offCourse) {
        this.offCourse = offCourse;
    }

    /** The languages the app asked the details in, in order. */
    public List<String> getDetailsRequests() {
        return detailsRequests;
    }

    /** The board/exit commands the app wrote, in order, e.g. "stop;open;service;announce;signal". */
    public List<String> getCommands() {
        return commands;
    }

    /** Index of the stop the vehicle drives to; past the last stop it stays at the last one. */
    private int nextStopIndex() {
        return (int) Math.min((SystemClock.elapsedRealtime() - departure) / legMillis, stopNames.length - 1);
    }

    public String getStationSequenceId() {
        return offCourse ? Vehicle.OFF_COURSE_STATION_SEQUENCE_ID : String.valueOf(nextStopIndex() + 1);
    }

    public String getLocalName() {
        return localNamePrefix + getStationSequenceId() + ";" + shortDestination;
    }

    /** Advertises once and plans the next advertisement. */
    @Override
    public void run() {
        // The signal strength is fixed at -60 dBm, where a real one varies with distance.
        ScanResult result = new ScanResult(adapter().getRemoteDevice(address), ScanRecord.parseFromBytes(advertisement()),
                -60, SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = Shadow.extract(adapter().getBluetoothLeScanner());
        for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
            if (scan.scanCallback() != null && passes(scan.scanFilters(), result)) {
                // Every matching scan gets each advertisement as ALL_MATCHES, whatever callback
                // type or report delay its ScanSettings asked for; Android would honour those
                // settings.
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
        handler.postDelayed(this, ADVERTISING_INTERVAL_MS);
    }

    private static boolean passes(List<ScanFilter> filters, ScanResult result) {
        if (filters.isEmpty()) {
            return true;
        }
        for (ScanFilter filter : filters) {
            if (filter.matches(result)) {
                return true;
            }
        }
        return false;
    }

    /** Flags, the complete list of 128-bit service UUIDs and the complete local name. */
    private byte[] advertisement() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.writeBytes(new byte[]{2, 0x01, 0x06, 17, 0x07});
        UUID uuid = Vehicle.SERVICE_ID;
        bytes.writeBytes(ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits()).array());
        byte[] name = getLocalName().getBytes(StandardCharsets.UTF_8);
        bytes.write(name.length + 1);
        bytes.write(0x09);
        bytes.writeBytes(name);
        return bytes.toByteArray();
    }

    /** A central (the app) connects: offer the service, or fail as an absent device does. */
    private void connect(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadowGatt = Shadow.extract(gatt);
        BluetoothGattCallback central = shadowGatt.getGattCallback();
        if (!inRange) {
            central.onConnectionStateChange(gatt, GATT_ERROR, BluetoothGatt.STATE_DISCONNECTED);
            return;
        }
        BluetoothGattService service = new BluetoothGattService(Vehicle.SERVICE_ID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(VehicleAction.GET_DETAILS.getCharacteristicUuid(),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_WRITE | BluetoothGattCharacteristic.PERMISSION_READ));
        service.addCharacteristic(new BluetoothGattCharacteristic(VehicleAction.BOARD.getCharacteristicUuid(),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowGatt.addDiscoverableService(service);
        shadowGatt.setGattCallback(new Peripheral(central));
        shadowGatt.notifyConnection(address);
    }

    /** The vehicle's side of the connection: takes each write before the app hears of it. */
    private final class Peripheral extends BluetoothGattCallback {
        private final BluetoothGattCallback central;

        Peripheral(BluetoothGattCallback central) {
            this.central = central;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            central.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            central.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            String written = new String(characteristic.getValue(), StandardCharsets.UTF_8);
            if (characteristic.getUuid().equals(VehicleAction.GET_DETAILS.getCharacteristicUuid())) {
                detailsRequests.add(written);
                characteristic.setValue(details().getBytes(StandardCharsets.UTF_8));
            } else {
                commands.add(written);
            }
            central.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            central.onCharacteristicRead(gatt, characteristic, status);
        }
    }

    /** The details as the vehicle tells them now. */
    private String details() {
        try {
            long now = SystemClock.elapsedRealtime();
            JSONArray stops = new JSONArray();
            int next = nextStopIndex();
            long arrival = departure + (next + 1) * legMillis;
            if (!offCourse) {
                for (int index = next; index < stopNames.length; index++) {
                    long seconds = (departure + (index + 1) * legMillis - now) / 1000;
                    if (seconds >= 0) {
                        stops.put(new JSONObject().put("stopID", String.valueOf(index + 1)).put("name", stopNames[index]).put("time", seconds));
                    }
                }
            }
            return new JSONObject()
                    .put("line", lineNumber)
                    .put("direction", direction)
                    .put("destination", destination)
                    .put("off-course", offCourse)
                    .put("stops", stops)
                    .put("nextChangeTime", Math.max(0, (arrival - now) / 1000))
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static BluetoothAdapter adapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }
}
