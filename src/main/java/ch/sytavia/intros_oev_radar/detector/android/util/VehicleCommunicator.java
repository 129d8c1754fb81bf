package ch.sytavia.intros_oev_radar.detector.android.util;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import ch.sytavia.intros_oev_radar.detector.android.data.vehicle.Vehicle;
import ch.sytavia.intros_oev_radar.detector.android.data.vehicle.VehicleAction;
import ch.sytavia.intros_oev_radar.detector.android.data.vehicle.details.Line;
import ch.sytavia.intros_oev_radar.detector.android.data.vehicle.details.NextStop;
import ch.sytavia.intros_oev_radar.detector.android.data.vehicle.details.NextStopContainer;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class VehicleCommunicator {

    /**
     * the timeout for the whole procedure
     */
    private static final int CONNECTION_TIMEOUT_IN_MILLISECONDS = 20000;

    /**
     * the maximum number of bluetooth connection tries
     */
    private static final int MAX_NUMBER_OF_TRIES = 3;

    private VehicleCommunicationListener listener;

    private Vehicle vehicle;
    private VehicleAction vehicleAction;

    private BluetoothGatt globalGatt;

    private int numberOfTries = 0;

    private volatile boolean finished = false;


    /**
     * The constructor of the Vehicle Communicator, each thread contacting a vehicle must have its own instance of
     * this class
     *
     * @param listener      the listener to notify, when the the communication is finished, no listener will be
     *                      notified when this paramater is null
     * @param vehicle       the vehicle to communicate with
     * @param vehicleAction the vehicle action to apply
     */
    public VehicleCommunicator(VehicleCommunicationListener listener, Vehicle vehicle,
                               VehicleAction vehicleAction) {
        this.listener = listener;
        this.vehicle = vehicle;
        this.vehicleAction = vehicleAction;
    }

    /**
     * Starts the communication procedure, that is connecting to the vehicle, performing the vehicle action and
     * waiting until it has finished or timed out.
     */
    public void execute() {
        // Missing input or an unusable Bluetooth state fails at once, and the listener is still
        // notified.
        if (vehicle == null || vehicleAction == null || !IntrosService.isBluetoothModuleEnabled() ||
                !IntrosService.isBluetoothPermissionGranted()) {
            finish(false);
            return;
        }

        // Attempts to connect to the device
        globalGatt = connectToDevice(vehicle.getMacAddress());

        // if the connectToDevice fails immediately
        if (globalGatt == null) {
            finish(false);
            return;
        }

        long startTime = System.currentTimeMillis();
        // Busy-waits in 100 ms steps until a callback calls finish. The thread must not be the
        // one that delivers the gatt callbacks, or finished is never set. finished is volatile, so
        // the callback thread's write is seen here.
        while (!finished) {
            try {
                // check all 100 ms if the communication has been finished
                Thread.sleep(100);
            } catch (InterruptedException ignored) {
            }
            // after the maximum time passed
            if ((System.currentTimeMillis() - startTime) > CONNECTION_TIMEOUT_IN_MILLISECONDS) {
                Timber.d("timeout failsafe activated: %1$s", globalGatt);
                // disconnect
                if (globalGatt != null) {
                    globalGatt.disconnect();
                    // wait a bit so the disconnection has been done
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ignored) {
                    }
                    // and close the connection
                    globalGatt.close();
                }
                // the communication is abandoned now, reflect this and release the current thread
                finish(false);
                break;
            }
        }

        // Runs on both the normal and the timeout path, giving the disconnect callback time to
        // close the gatt before the caller goes on.
        try {
            // wait a bit so the disconnection callback will be executed
            Thread.sleep(500);
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * Tries to connect to the device, returns null if the MAC address is invalid
     */
    private BluetoothGatt connectToDevice(String macAddress) {
        BluetoothGatt newGatt = null;
        try {
            // autoConnect is false, so a failed attempt is reported quickly through
            // onConnectionStateChange rather than waited on. getRemoteDevice throws
            // IllegalArgumentException for a malformed address, and this method then returns null.
            newGatt = LibraryInstance.getBluetoothAdapter().getRemoteDevice(macAddress).connectGatt(LibraryInstance.getLibraryContext(), false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        } catch (IllegalArgumentException ignored) {
        } // catch the exception and ignore it
        return newGatt;
    }

    /**
     * Notifies the listener if the communication with the vehicle has been finished. This method should be called only
     * if the communication with the vehicle is no longer active.
     *
     * @param success true if the vehicle action succeeded, false otherwise
     */
    private void finish(boolean success) {
        Timber.d("finish: %1$s", success);
        if (!success && vehicle != null && vehicleAction != null) {
            switch (vehicleAction) {
                case BOARD:
                    vehicle.setBoardingSuccessful(false);
                    break;
                case EXIT:
                    vehicle.setExitSuccessful(false);
                    break;
                case GET_DETAILS:
                    vehicle.setNextStopContainer(null);
                    break;
            }
        }

        if (listener != null) {
            listener.vehicleCommunicationFinished(vehicle, vehicleAction, success);
        }
        finished = true;
    }

    /**
     * Class for notifying listeners about the communication with the vehicle
     */
    public interface VehicleCommunicationListener {

        /**
         * Notifies the listener if the communication with the vehicle has been finished.
         *
         * @param vehicle           the vehicle
         * @param performedTask     the performed task (e.g. GET_DETAILS)
         * @param taskPerformedWell true if the task was done, false otherwise
         */
        void vehicleCommunicationFinished(Vehicle vehicle, VehicleAction performedTask, boolean taskPerformedWell);
    }

    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
            Timber.d("onConnectionStateChange: status: %1$d, newState: %2$d, numberOfTries: %3$d", status, newState, numberOfTries);

            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    Timber.d("Connected successfully");
                    // The callback's gatt is stored so the timeout path and the posted discovery
                    // use the live connection.
                    globalGatt = gatt;

                    // wait a bit before discovering the services
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException ignored) {
                    }

                    // Service discovery runs on the main looper rather than on the binder thread
                    // that delivers this callback. globalGatt is read only when the runnable runs.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Timber.d("discover in main looper");
                            globalGatt.discoverServices();
                        }
                    });
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    Timber.d("Disconnected successfully");
                    // Closing only on disconnect releases the client after the remote side or
                    // gatt.disconnect() has ended the link.
                    gatt.close();
                }
            } else {
                gatt.close();
                // Counts failed connection attempts across retries. At most MAX_NUMBER_OF_TRIES
                // connects are made in total, with a 1 second pause between them. The new gatt
                // replaces globalGatt so the timeout in execute() disconnects the current one.
                if (++numberOfTries < MAX_NUMBER_OF_TRIES) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ignored) {
                    }

                    // try again
                    Timber.d("next try: %1$d", numberOfTries);
                    globalGatt = connectToDevice(vehicle.getMacAddress());
                    if (globalGatt == null) {
                        finish(false);
                    }
                } else {
                    finish(false);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Timber.d("onServicesDiscovered, status: %1$d", status);

            if (status == BluetoothGatt.GATT_SUCCESS) {
                IntrosSettings introsSettings = IntrosSettings.getInstance();

                // For GET_DETAILS the request payload is the user language, and for BOARD and EXIT
                // it is the profile's request string. The string is encoded with the platform
                // default charset.
                String message = "";
                switch (vehicleAction) {
                    case GET_DETAILS:
                        message = IntrosSettings.getUserLanguage();
                        break;
                    case BOARD:
                        message = introsSettings.getUserProfile().getBoardVehicleRequest();
                        break;
                    case EXIT:
                        message = introsSettings.getUserProfile().getExitVehicleRequest();
                        break;
                }

                BluetoothGattService mainGattService = gatt.getService(Vehicle.SERVICE_ID);
                BluetoothGattCharacteristic mainCharacteristic = mainGattService != null
                        ? mainGattService.getCharacteristic(vehicleAction.getCharacteristicUuid()) : null;

                if (mainCharacteristic != null) {
                    mainCharacteristic.setValue(message.getBytes());
                    gatt.writeCharacteristic(mainCharacteristic);
                } else {
                    Timber.e("characteristic not available");
                    gatt.disconnect();
                    finish(false);
                }
            } else {
                gatt.disconnect();
                finish(false);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Timber.d("onCharacteristicWrite, status: %1$d", status);

            if (status == BluetoothGatt.GATT_SUCCESS) {
                switch (vehicleAction) {
                    case BOARD:
                    case EXIT:
                        if (vehicleAction == VehicleAction.BOARD) {
                            vehicle.setBoardingSuccessful(true);
                        } else {
                            vehicle.setExitSuccessful(true);
                        }
                        vehicle.setLastScanned(System.currentTimeMillis());
                        gatt.disconnect();
                        finish(true);
                        break;
                    case GET_DETAILS:
                        // Details take two steps. The written language selects the reply, which is
                        // then read back from the same characteristic in onCharacteristicRead.
                        gatt.readCharacteristic(characteristic);
                        break;
                }
            } else {
                gatt.disconnect();
                finish(false);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Timber.d("onCharacteristicRead, status: %1$d", status);

            // check if success, action is getting the details
            if (status != BluetoothGatt.GATT_SUCCESS || vehicleAction != VehicleAction.GET_DETAILS) {
                // The listener is notified before the disconnect is issued. The STATE_DISCONNECTED
                // callback then closes the gatt.
                finish(false);
                gatt.disconnect();
                return;
            }

            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(new String(characteristic.getValue()));
            } catch (JSONException ignored) {
            }

            // parse the line details from the JSON
            Line newLine = null;
            if (jsonObject != null) {
                try {
                    newLine = new Line(jsonObject.getString("line"),
                            jsonObject.getString("direction"),
                            jsonObject.getString("destination"));
                } catch (JSONException ignored) {
                }
            }

            // check if we have a full line destination cache being worked on
            if (newLine != null) {
                // Only a stored destination ending in an ellipsis is treated as shortened. The
                // cache key is built from the old line fields with the ellipsis stripped, and the
                // value is the full destination just read. Example: "Bern Bahnh…" is keyed as
                // "Bern Bahnh".
                if (vehicle.getLine().getDestination().endsWith(IntrosService.SHORT_LINE_DESTINATION_INDICATOR)) {
                    String destinationWithEllipsis = vehicle.getLine().getDestination();
                    String lineDestinationCacheKey = IntrosSettings.createLineDestinationCacheKey(
                            vehicle.getTransportSystemId(), vehicle.getLine().getNumber(),
                            vehicle.getLine().getDirection(), destinationWithEllipsis.substring(0, destinationWithEllipsis.length() - 1));
                    // only if we have a full destination available
                    IntrosSettings.getInstance().addFullLineDestinationToCache(lineDestinationCacheKey, newLine.getDestination());
                }
            }

            // parse the next stops details from the JSON
            ArrayList<NextStop> nextStops = null;
            if (jsonObject != null && !jsonObject.isNull("stops")) {
                // an off course vehicle keeps an empty list of next stops
                nextStops = new ArrayList<>();
                boolean vehicleOffCourse = jsonObject.optBoolean("off-course", false);
                // An off-course vehicle keeps the empty list, which still counts as a successful
                // parse. A missing or null "stops" key leaves the list null, which counts as a
                // failure.
                if (!vehicleOffCourse) {
                    // vehicle is on course
                    try {
                        JSONArray stopArray = jsonObject.getJSONArray("stops");
                        for (int count = 0; count < stopArray.length(); count++) {
                            JSONObject stopObject = stopArray.getJSONObject(count);
                            Date departure;
                            if (!stopObject.isNull("time")) {
                                // "time" counts seconds from now and "date" is absolute epoch
                                // seconds. The 1000L literal makes the product a long, so large
                                // values cannot wrap an int. Example: time 120 gives now plus
                                // 120000 ms.
                                departure = new Date((stopObject.getInt("time") * 1000L) + System.currentTimeMillis());
                            } else if (!stopObject.isNull("date")) {
                                departure = new Date((stopObject.getLong("date") * 1000L));
                            } else {
                                departure = null;
                            }
                            nextStops.add(new NextStop(departure, stopObject.getString("stopID"),
                                    stopObject.getString("name")));
                        }
                    } catch (JSONException ignored) {
                        // A single malformed stop drops the whole list, and the read is then
                        // reported as failed further below.
                        nextStops = null;
                    }
                }
            }

            // set the default update interval
            int nextUpdateInSeconds = 30;
            if (jsonObject != null) {
                try {
                    if (!jsonObject.isNull("nextChangeTime")) {
                        nextUpdateInSeconds = jsonObject.getInt("nextChangeTime");
                        // Zero or negative values fall back to the 30 second default.
                        if (nextUpdateInSeconds <= 0) {
                            nextUpdateInSeconds = 30;
                        } else {
                            Timber.d("nextUpdateInSeconds from nextChangeTime: %1$d", nextUpdateInSeconds);
                        }
                    } else if (!jsonObject.isNull("nextChangeDate")) {
                        long nextChangeDateInMillis = jsonObject.getLong(
                                "nextChangeDate") * 1000L;
                        if (nextChangeDateInMillis > System.currentTimeMillis()) {
                            // The cast applies after the division, so a gap of many days still
                            // fits the int. Example: 90000 ms becomes 90000 / 1000 = 90 seconds. A
                            // date in the past keeps the 30 second default.
                            nextUpdateInSeconds = (int) ((nextChangeDateInMillis - System.currentTimeMillis()) / 1000);
                            Timber.d("nextUpdateInSeconds from nextChangeDate: %1$d", nextUpdateInSeconds);
                        }
                    }
                } catch (JSONException ignored) {
                }
            }

            // Both the line and the stop list must parse for the vehicle to be updated. Otherwise
            // the next stop container is cleared through finish(false).
            if (newLine != null && nextStops != null) {
                vehicle.setLastScanned(System.currentTimeMillis());
                vehicle.setLine(newLine);
                vehicle.setNextStopContainer(new NextStopContainer(nextStops, nextUpdateInSeconds));

                finish(true);
            } else {
                Timber.e("json parsing failed");
                finish(false);
            }

            gatt.disconnect();
        }
    };
}
