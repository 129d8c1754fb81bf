package ch.sytavia.intros_oev_radar.detector.android.util;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.Vibrator;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ch.sytavia.intros_oev_radar.detector.android.BuildConfig;
import ch.sytavia.intros_oev_radar.detector.android.R;
import ch.sytavia.intros_oev_radar.detector.android.data.user.BoardingRequest;
import ch.sytavia.intros_oev_radar.detector.android.data.timetable.Timetable;
import ch.sytavia.intros_oev_radar.detector.android.data.user.CheckOutOption;
import ch.sytavia.intros_oev_radar.detector.android.data.vehicle.Vehicle;
import ch.sytavia.intros_oev_radar.detector.android.data.vehicle.VehicleAction;
import ch.sytavia.intros_oev_radar.detector.android.data.vehicle.VehicleType;
import ch.sytavia.intros_oev_radar.detector.android.data.vehicle.details.Line;
import ch.sytavia.intros_oev_radar.detector.android.data.vehicle.details.StopContainer;
import ch.sytavia.intros_oev_radar.detector.android.util.service.BusLineStore;
import ch.sytavia.intros_oev_radar.detector.android.util.service.CheckInManager;
import ch.sytavia.intros_oev_radar.detector.android.util.service.FoundVehicleCache;
import ch.sytavia.intros_oev_radar.detector.android.util.service.SpamFilterManager;
import ch.sytavia.intros_oev_radar.detector.android.util.service.matching.BoardingRequestMatcher;
import ch.sytavia.intros_oev_radar.detector.android.util.service.matching.KielBoardingRequestMatcher;
import ch.sytavia.intros_oev_radar.detector.android.util.service.matching.KlaBoardingRequestMatcher;

import java.io.IOException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import timber.log.Timber;

/**
 * This is the Vehicle Scanner Service of the Intros App. It scans for vehicles
 * and matches boarding requests.
 * <p>
 * The location is acquired via {@link android.location.LocationManager}.
 * <p>
 * The service can be in different states during runtime
 * - OFF:             service not started yet or explicitly stopped
 * - PAUSED:          service was started but is currently paused due to failed preconditions
 * - LOW_POWER:       service is scanning with the Bluetooth LE low power scan mode
 * - BALANCED:        service is scanning with the Bluetooth LE balanced scan mode
 * - LOW_LATENCY:     service is scanning with the Bluetooth LE low latency scan mode
 */
public class IntrosService extends Service implements Runnable, SensorEventListener, VehicleCommunicator.VehicleCommunicationListener, LocationListener {

    /**
     * The main notification ID of this service.
     */
    public static final int VEHICLE_SCANNER_SERVICE_NOTIFICATION_ID = 2931;
    /**
     * The ID of the summary notification we show if one or multiple vehicles are within range.
     * Each vehicle has its own notification.
     */
    public static final int SCANNED_VEHICLES_SUMMARY_NOTIFICATION_ID = 2932;
    /**
     * The ID of the notification we show after the user was checked out.
     */
    public static final int CHECKED_OUT_NOTIFICATION_ID = 2930;
    /**
     * Minimum time between location updates.
     */
    private static final long LOCATION_UPDATE_TIME_INTERVAL = 10000L;
    /**
     * Minimum distance in meters between location updates.
     */
    private static final int LOCATION_UPDATE_DISTANCE_INTERVAL = 50;
    /**
     * If the last location update is older than 2 minutes, we assume that it's
     * no longer representative.
     */
    public static final long LOCATION_OUTDATED_AFTER_MS = 2 * 60000L;
    /**
     * Number of steps within {@link #STEP_DETECTOR_INTERVAL} needed to switch
     * from LOW_POWER to BALANCED.
     */
    public static final int NUMBER_OF_STEPS_REQUIRED_FOR_SCAN_MODE_BALANCED = 500;
    /**
     * Time without a scanned vehicle after which BALANCED drops to LOW_POWER.
     */
    public static final int TIME_THRESHOLD_FOR_SCAN_MODE_BALANCED = 20 * 60000;
    /**
     * BALANCED only drops to LOW_POWER if fewer steps than this were detected
     * within {@link #STEP_DETECTOR_INTERVAL}.
     */
    public static final int NUMBER_OF_STEPS_REQUIRED_FOR_SCAN_MODE_LOW_POWER = 200;
    /**
     * Time without a scanned vehicle after which LOW_LATENCY drops to BALANCED.
     */
    public static final int TIME_THRESHOLD_FOR_SCAN_MODE_LOW_LATENCY = 5 * 60000;
    public static final int PT_STATION_NEARBY_DISTANCE_THRESHOLD_IN_METERS = 100;
    /**
     * Detected steps older than this are discarded.
     */
    public static final int STEP_DETECTOR_INTERVAL = 10 * 60000;
    /**
     * The pattern to play as vibration when at least one vehicle was found.
     */
    public static final long[] VIBRATION_PATTERN_VEHICLE_FOUND = {
            0L, 100L, 100L, 100L
    };
    /**
     * Vibration patterns alternate off and on durations in ms, starting with the initial delay.
     * {0, 100} is one 100 ms pulse, and {0, 100, 100, 100} is two 100 ms pulses 100 ms apart.
     */
    public static final long[] VIBRATION_PATTERN_NEXT_STOP = {
            0L, 100L
    };
    /**
     * The pattern to play whenever boarding or exiting a vehicle is successful.
     */
    public static final long[] VIBRATION_PATTERN_BOARD_OR_EXIT_VEHICLE_SUCCESSFUL = {
            0L, 100L, 100L, 100L, 100L, 100L
    };
    /**
     * The pattern to play when something indicating an error occurred during
     * boarding or exiting of a vehicle.
     */
    public static final long[] VIBRATION_PATTERN_ERROR = {0L, 500L};

    /*
     * Intent actions that can be passed to the service
     */
    public static final String ACTION_START_SCAN = String.format("%1$s.action.startScan", BuildConfig.LIBRARY_PACKAGE_NAME);
    /**
     * Every action string has the form "<package>.action.<name>". This one is
     * "ch.sytavia.intros_oev_radar.detector.android.action.pauseScan".
     */
    public static final String ACTION_PAUSE_SCAN = String.format("%1$s.action.pauseScan", BuildConfig.LIBRARY_PACKAGE_NAME);
    public static final String ACTION_STOP_SCAN = String.format("%1$s.action.stopScan", BuildConfig.LIBRARY_PACKAGE_NAME);
    public static final String ACTION_VEHICLE_COMMUNICATION_REQUEST = String.format("%1$s.action.vehicleCommunicationRequest", BuildConfig.LIBRARY_PACKAGE_NAME);
    public static final String ACTION_START_BOARDING_REQUEST_MATCHING = String.format("%1$s.action.startBoardingRequestMatching", BuildConfig.LIBRARY_PACKAGE_NAME);
    /**
     * Private, but the service notification's buttons send these actions through PendingIntents.
     */
    private static final String ACTION_CHECK_IN = String.format("%1$s.action.checkIn", BuildConfig.LIBRARY_PACKAGE_NAME);
    private static final String ACTION_CHECK_OUT = String.format("%1$s.action.checkOut", BuildConfig.LIBRARY_PACKAGE_NAME);
    /*
     * Intent actions that will be broadcasted by the service
     */
    public static final String ACTION_SERVICE_RUNNING_STATE_CHANGED = String.format("%1$s.action.serviceRunningStateChanged", BuildConfig.LIBRARY_PACKAGE_NAME);
    public static final String ACTION_START_SCAN_RESPONSE = String.format("%1$s.action.startScanResponse", BuildConfig.LIBRARY_PACKAGE_NAME);
    public static final String ACTION_VEHICLE_SCANNER_EVENT = String.format("%1$s.action.vehicleScannerEvent", BuildConfig.LIBRARY_PACKAGE_NAME);
    public static final String ACTION_VEHICLE_COMMUNICATION_RESPONSE = String.format("%1$s.action.vehicleCommunicationResponse", BuildConfig.LIBRARY_PACKAGE_NAME);
    public static final String ACTION_BOARDING_REQUEST_LIST_CHANGED = String.format("%1$s.action.boardingRequestListChanged", BuildConfig.LIBRARY_PACKAGE_NAME);
    public static final String ACTION_VEHICLE_LIST_CHANGED = String.format("%1$s.action.vehicleListChanged", BuildConfig.LIBRARY_PACKAGE_NAME);
    public static final String ACTION_SPAM_FILTER_WARNING_OR_ERROR = String.format("%1$s.action.spamFilterWarningOrError", BuildConfig.LIBRARY_PACKAGE_NAME);
    /*
     * Extras that can be attached to the intents
     */
    // actions that can be passed to the service
    private static final String EXTRA_SHOW_CHECK_OUT_NOTIFICATION = "showCheckOutNotification";
    private static final String EXTRA_CHECK_OUT_OPTION = "checkOutOption";
    // actions that will be broadcasted by the service
    public static final String EXTRA_IS_RUNNING = "isRunning";
    public static final String EXTRA_START_SCAN_FAILURE = "startScanFailure";
    public static final String EXTRA_VEHICLE = "vehicle";
    public static final String EXTRA_VEHICLE_ACTION = "vehicleAction";
    public static final String EXTRA_SUCCESS = "success";
    public static final String EXTRA_EVENT_TYPE = "eventType";
    public static final String EXTRA_SPAM_FILTER_MESSAGE = "spamFilterMessage";

    /*
     * Notification channels
     */
    public static final String DEFAULT_NOTIFICATION_CHANNEL_ID = String.format("%1$s.channel.default", LibraryInstance.getLibraryInstance().getApplicationId());
    /**
     * These IDs are computed when the class is initialised, so LibraryInstance must be set up
     * before IntrosService is first referenced.
     */
    public static final String VEHICLE_SCANNER_SERVICE_NOTIFICATION_CHANNEL_ID = String.format("%1$s.channel.vehicle_scanner_service", LibraryInstance.getLibraryInstance().getApplicationId());
    public static final String SCANNED_VEHICLES_NOTIFICATION_CHANNEL_ID = String.format("%1$s.channel.scanned_vehicles", LibraryInstance.getLibraryInstance().getApplicationId());
    public static final String SCANNED_VEHICLES_NOTIFICATION_CHANNEL_GROUP_ID = String.format("%1$s.channel.group.scanned_vehicles", LibraryInstance.getLibraryInstance().getApplicationId());

    private SensorManager sensorManager;
    private State state;

    /**
     * Used in {@link IntrosService#run()} to schedule the next execution of
     * the service.
     */
    private Handler refreshServiceHandler;

    // Information needed for taking action when a specific event occurs
    private long lastVehicleScannedTimestamp;
    /**
     * Timestamps in ms of detected steps, oldest first. run() removes entries older than
     * STEP_DETECTOR_INTERVAL (600000 ms), so the size is the number of steps in the last 10
     * minutes.
     */
    private LinkedList<Long> stepTimestampList;

    private BluetoothAdapter bluetoothAdapter;
    private BroadcastReceiver sensorIntentReceiver;
    private BroadcastReceiver localBroadcastReceiver;

    // Instances to static methods we want to avoid to call over and over again
    private IntrosSettings introsSettingsInstance = null;
    private BusLineStore busLineStoreInstance = null;
    private CheckInManager checkInManagerInstance = null;
    /**
     * Package-private, unlike the other instances.
     */
    FoundVehicleCache foundVehicleCache = null;
    private TTSWrapper ttsWrapperInstance = null;
    private NotificationManager notificationManagerInstance = null;
    private Vibrator vibratorInstance = null;
    private MediaPlayer mediaPlayer = null;
    private ThreadPoolExecutor vehicleRequestThreadPoolExecutor;

    /**
     * Only the callbacks are built here. Singletons and system services are fetched in onCreate.
     */
    public IntrosService() {
        introsSettingsInstance = null;
        busLineStoreInstance = null;
        checkInManagerInstance = null;
        ttsWrapperInstance = null;
        bluetoothAdapter = null;
        sensorManager = null;
        sensorIntentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                Timber.d("Sensor action: %1$s", intent.getAction());

                // Either module turned off pauses the scan, which does nothing when already
                // paused. Both on go through startScan(false), which sends no failure broadcast.
                // In a running state that start request moves the scan to LOW_LATENCY.
                if (intent.getAction().equals(LocationManager.PROVIDERS_CHANGED_ACTION) || intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    // pause is a no operation if already paused
                    if (!isBluetoothModuleEnabled() || !isLocationModuleEnabled()) {
                        pauseScan();
                    } else {
                        // Bluetooth and location are enabled
                        startScan(false);
                    }
                }
            }
        };
        localBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if (intent.getAction().equals(CheckInManager.ACTION_CHECK_IN_STATE_CHANGED)) {

                    // The service notification carries a check-in or check-out action depending on
                    // the check-in state, so it is rebuilt here, but only while scanning.
                    switch (state) {
                        case LOW_POWER:
                        case BALANCED:
                        case LOW_LATENCY:
                            notificationManagerInstance.notify(VEHICLE_SCANNER_SERVICE_NOTIFICATION_ID, getVehicleScannerServiceNotification());
                            break;
                        default:
                            break;
                    }
                }
            }
        };
        lastVehicleScannedTimestamp = 0;
        leScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {

                super.onScanResult(callbackType, result);
                // ignore changes if service is already stopped (new results may
                // arrive in a slight delay)
                if (!isRunning() || !isBluetoothPermissionGranted()) {
                    return;
                }

                if (result == null || result.getDevice() == null || TextUtils.isEmpty(result.getDevice().getAddress()) || result.getScanRecord() == null || TextUtils.isEmpty(result.getScanRecord().getDeviceName())) {
                    return;
                }

                String localName = result.getScanRecord().getDeviceName();
                // The local name must split into exactly seven ';'-separated parts: type char,
                // transport system ID, vehicle ID, line number, line direction, station sequence
                // ID and short line destination. String.split drops trailing empty strings, so
                // "a;b;c;d;e;f;" yields six parts and is rejected here rather than by the
                // empty-destination check.
                String[] localNameParts = localName.split(";");
                if (localNameParts.length != 7) {
                    Timber.e("Invalid local name " + localName + ": Wrong number of parts");
                    return;
                }

                // Retrieve type from local name
                final char typeChar = localNameParts[0].isEmpty() ? 0 : localNameParts[0].charAt(0);
                // Only the first character of part 0 is looked up (an empty part gives 0, which no
                // type has). Its case is also the accessibility flag: an uppercase type char marks
                // an accessible vehicle.
                final VehicleType type = VehicleType.lookUpById(typeChar);
                if (type == null) {
                    Timber.e("Invalid local name " + localName + ": type is empty or invalid");
                    return;
                }

                // Retrieve accessibility from local name
                final boolean accessible = Character.isUpperCase(typeChar);

                // Retrieve transport system ID from local name
                final String transportSystemId = localNameParts[1];
                if (TextUtils.isEmpty(transportSystemId)) {
                    Timber.e("Invalid local name " + localName + ": transportSystemId is empty");
                    return;
                }

                // Retrieve vehicle ID from local name
                final String vehicleId = localNameParts[2];
                if (TextUtils.isEmpty(vehicleId)) {
                    Timber.e("Invalid local name " + localName + ": vehicleId is empty");
                    return;
                }

                // Retrieve Bluetooth address from Bluetooth device
                final String bluetoothAddress = result.getDevice().getAddress();

                // Retrieve station sequence ID from local name
                final String stationSequenceId = localNameParts[5];
                if (TextUtils.isEmpty(stationSequenceId)) {
                    Timber.e("Invalid local name " + localName + ": stationSequenceId is empty");
                    return;
                }

                // Retrieve all line information from local name
                final String lineNumber = localNameParts[3];
                if (TextUtils.isEmpty(lineNumber)) {
                    Timber.e("Invalid local name " + localName + ": lineNumber is empty");
                    return;
                }

                final String lineDirection = localNameParts[4];
                if (TextUtils.isEmpty(lineDirection)) {
                    Timber.e("Invalid local name " + localName + ": lineDirection is empty");
                    return;
                }

                // Retrieve the short line destination from local name
                final String shortLineDestination = localNameParts[6];
                if (TextUtils.isEmpty(shortLineDestination)) {
                    Timber.e("Invalid local name " + localName + ": shortLineDestination is empty");
                    return;
                }

                // true if the full line destination is unknown and has to be requested from the vehicle
                boolean fullLineDestinationUnknown = false;
                // Can't get full line information from local name, try
                // to get it from cache
                final String cacheKey = IntrosSettings.createLineDestinationCacheKey(transportSystemId, lineNumber, lineDirection, shortLineDestination);
                // Destination lookup order is the per-line cache in the settings, then the bus
                // line store of the selected timetable, then the short destination plus the
                // ellipsis, with fullLineDestinationUnknown set. For example, short destination
                // "Center" with no hit becomes "Center…".
                String fullLineDestinationString = introsSettingsInstance.getFullLineDestinationFromCache(cacheKey);
                if (fullLineDestinationString == null) {
                    final String selectedTimetable = introsSettingsInstance.getSelectedTimetable();
                    fullLineDestinationString = busLineStoreInstance.getFullDestination(lineNumber, shortLineDestination, selectedTimetable);
                    // Can't get full line from the bus line store either, use the
                    // short line destination and append an ellipsis (will be
                    // replaced when the vehicle details were requested)
                    if (fullLineDestinationString == null) {
                        fullLineDestinationString = String.format("%1$s%2$s", shortLineDestination, SHORT_LINE_DESTINATION_INDICATOR);
                        fullLineDestinationUnknown = true;
                    }
                }
                Line vehicleLine = new Line(lineNumber, lineDirection, fullLineDestinationString);
                Vehicle vehicleScanned = new Vehicle(transportSystemId, vehicleId, bluetoothAddress, type, accessible, vehicleLine, stationSequenceId);

                // Null means the vehicle is new. Otherwise this scan is only processed when its
                // last-scanned time is more than 1000 ms after the cached one. For example, 10500
                // against 9400 (1100 ms) updates the cache, while 10400 against 9500 (900 ms) is
                // ignored and leaves the cached entry as it was. The scan-mode upgrade and the
                // timestamp update below run in both cases.
                Vehicle vehicleFound = foundVehicleCache.getCached(vehicleScanned, true);
                if (vehicleFound == null) {

                    Timber.d("new!: %1$s", vehicleScanned.toString());
                    foundVehicleCache.addOrUpdate(vehicleScanned);
                    if (fullLineDestinationUnknown) {
                        // A vehicle with an unknown destination is neither announced nor broadcast
                        // as FOUND here. vehicleCommunicationFinished does both once GET_DETAILS
                        // returns, recognising the case by the ellipsis suffix. The third argument
                        // bypasses the spam filter, which only checks BOARD and EXIT anyway.
                        executeVehicleCommunicationRequest(vehicleScanned, VehicleAction.GET_DETAILS, true);
                    } else {
                        // Announcement, notifications and boarding request matching only happen
                        // while checked in. The FOUND broadcast is sent either way.
                        if (checkInManagerInstance.isCheckedIn()) {
                            announceNewVehicleAndStartBoardingRequestMatching(vehicleScanned);
                        }
                        sendVehicleScannerEventBroadcast(EventType.FOUND, vehicleScanned);
                    }
                } else {

                    // Vehicle was found before, only handle it again if it was
                    // last scanned more than a second ago
                    if (vehicleScanned.getLastScanned() - vehicleFound.getLastScanned() > 1000) {

                        // Keep the original created timestamp
                        vehicleScanned.setCreated(vehicleFound.getCreated());
                        // Keep the cached line if the line didn't change
                        if (vehicleFound.getLine().equals(vehicleScanned.getLine())) {

                            // Reuses the cached Line instance when it equals the scanned one.
                            vehicleScanned.setLine(vehicleFound.getLine());
                        }
                        // Only keep boarding status and next stop container
                        // if station sequence ID is the same
                        if (vehicleFound.getStationSequenceId().equals(vehicleScanned.getStationSequenceId())) {

                            // Boarding and exit results and the next stop container belong to one
                            // station. On a new station sequence ID the freshly built Vehicle
                            // starts without them.
                            vehicleScanned.setBoardingSuccessful(vehicleFound.getBoardingSuccessful());
                            vehicleScanned.setExitSuccessful(vehicleFound.getExitSuccessful());
                            vehicleScanned.setNextStopContainer(vehicleFound.getNextStopContainer());
                        }
                        // Save the vehicle in the vehicle cache AFTER
                        // attributes have been copied
                        foundVehicleCache.addOrUpdate(vehicleScanned);

                        if (!vehicleFound.getStationSequenceId().equals(vehicleScanned.getStationSequenceId())) {

                            // Station changed, notify user
                            sendVehicleScannerEventBroadcast(EventType.NEXT_STOP, vehicleScanned);
                            // Re-posted under the same ID with setOnlyAlertOnce, so the
                            // notification updates without alerting again.
                            if (checkInManagerInstance.isCheckedIn()) {
                                notificationManagerInstance.notify(vehicleScanned.hashCode(), getScannedVehicleNotification(vehicleScanned));
                            }
                        }
                    }
                }

                // Check if current scan mode needs to be upgraded
                boolean upgradeToLowLatencyMode = false;
                // LOW_POWER always jumps straight to LOW_LATENCY, skipping BALANCED. BALANCED only
                // upgrades when the user is probably not inside a vehicle, because run() drops
                // LOW_LATENCY to BALANCED while inside one, and without this check the two modes
                // would alternate on every scan. LOW_LATENCY stays as it is.
                switch (state) {
                    case LOW_POWER:
                        // Always level up detail interval if a vehicle
                        // was scanned
                        upgradeToLowLatencyMode = true;
                        break;
                    case BALANCED:
                        // Only level up detailed interval if a vehicle was
                        // scanned and the user isn't probably in a
                        // vehicle
                        if (!foundVehicleCache.isProbablyInsideVehicle()) {
                            upgradeToLowLatencyMode = true;
                            Timber.d("level up, we are not in a vehicle");
                        }
                        break;
                    default:
                        break;
                }

                if (upgradeToLowLatencyMode) {
                    // Restarts the scan from inside its own callback. startGPS does nothing when
                    // updates are already running. When it does start them, they stop again after
                    // a minute unless the user is checked in.
                    changeScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
                    state = State.LOW_LATENCY;
                    notificationManagerInstance.notify(VEHICLE_SCANNER_SERVICE_NOTIFICATION_ID, getVehicleScannerServiceNotification());

                    startGPS(true);
                }

                // Set for every valid result, including those skipped by the one-second rule.
                // run() measures both downgrade thresholds from this value.
                lastVehicleScannedTimestamp = System.currentTimeMillis();
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {

                super.onBatchScanResults(results);
            }

            @Override
            public void onScanFailed(int errorCode) {

                super.onScanFailed(errorCode);
                Timber.e("Discovery onScanFailed: %1$s", errorCode);
            }
        };
        locationManager = null;
        currentLocation = null;
    }

    /**
     * Appended to the short line destination if the full line destination is
     * not known yet.
     */
    static final String SHORT_LINE_DESTINATION_INDICATOR = "\u2026";
    /**
     * Starts the service if all preconditions are met, otherwise optionally
     * broadcasts the reason why the scan could not be started.
     */
    public static boolean startScan(boolean sendResponse) {

        // Checks run in this order and only the first failure is reported. Background location and
        // activity recognition only block while the user was never asked for them. Once asked,
        // scanning starts without them.
        StartScanFailure startScanFailure = null;

        if (!isBluetoothLeHardwareAvailable()) {
            startScanFailure = StartScanFailure.NO_BLUETOOTH_LE_CAPABILITIES;
        }
        if (startScanFailure == null) {
            IntrosSettings introsSettingsInstance = IntrosSettings.getInstance();
            if (!introsSettingsInstance.getProminentDisclosureDialogAccepted()) {
                startScanFailure = StartScanFailure.PROMINENT_DISCLOSURE_DIALOG;
            }
        }
        if (startScanFailure == null) {
            if (!isBluetoothPermissionGranted()) {
                startScanFailure = StartScanFailure.BLUETOOTH_PERMISSION_DENIED;
            }
        }
        if (startScanFailure == null) {
            if (!isForegroundLocationPermissionGranted()) {
                startScanFailure = StartScanFailure.FOREGROUND_LOCATION_PERMISSION_DENIED;
            }
        }
        if (startScanFailure == null) {
            if (!isPostNotificationsPermissionGranted()) {
                startScanFailure = StartScanFailure.POST_NOTIFICATIONS_PERMISSION_DENIED;
            }
        }
        if (startScanFailure == null) {
            if (!isBluetoothModuleEnabled()) {
                startScanFailure = StartScanFailure.BLUETOOTH_MODULE_DISABLED;
            }
        }
        if (startScanFailure == null) {
            if (!isLocationModuleEnabled()) {
                startScanFailure = StartScanFailure.LOCATION_MODULE_DISABLED;
            }
        }
        if (startScanFailure == null) {
            IntrosSettings introsSettingsInstance = IntrosSettings.getInstance();
            if (!isBackgroundLocationPermissionGranted() && !introsSettingsInstance.getAlreadyAskedForBackgroundLocationPermission()) {
                startScanFailure = StartScanFailure.BACKGROUND_LOCATION_PERMISSION_DENIED;
            }
        }
        if (startScanFailure == null) {
            IntrosSettings introsSettingsInstance = IntrosSettings.getInstance();
            if (!isActivityRecognitionPermissionGranted() && !introsSettingsInstance.getAlreadyAskedForUseStepCounterPermission()) {
                startScanFailure = StartScanFailure.ACTIVITY_RECOGNITION_PERMISSION_DENIED;
            }
        }

        Timber.d("startScan: %1$s", sendResponse);
        if (startScanFailure == null) {
            Intent startScanIntent = createServiceRequestIntent(ACTION_START_SCAN);
            // onStartCommand calls startForeground for this action once its post-notification
            // check passes.
            ContextCompat.startForegroundService(LibraryInstance.getLibraryContext(), startScanIntent);
            // we only need the response in case there was a failure
            return true;
        } else {
            if (sendResponse) {
                // Callers such as sensorIntentReceiver pass false to start silently.
                sendStartScanResponseBroadcast(startScanFailure);
            }
            return false;
        }
    }

    /**
     * Pauses the service, this stops the Bluetooth scan and location updates.
     * Pausing the service is a no operation if the service is already paused.
     */
    public static void pauseScan() {

        Intent pauseScanIntent = createServiceRequestIntent(ACTION_PAUSE_SCAN);
        LibraryInstance.getLibraryContext().startService(pauseScanIntent);
    }

    /**
     * Stops the service. All registered objects (Bluetooth callback, Handlers,
     * etc.) will be unregistered and all resources simultaneously cleaned up.
     * Stopping the service is a no operation if the service is already
     * stopped.
     */
    public static void stopScan() {

        Intent stopScanIntent = createServiceRequestIntent(ACTION_STOP_SCAN);
        LibraryInstance.getLibraryContext().startService(stopScanIntent);
    }

    /**
     * Executes a vehicle communication request.
     * @param vehicle The vehicle the request should be sent to
     * @param action The action we want to perform (e.g. board or exit vehicle, or see vehicle details)
     */
    public static void executeVehicleCommunicationRequest(Vehicle vehicle, VehicleAction action) {

        // Takes the bypass flag from the spam filter setting in IntrosSettings.
        executeVehicleCommunicationRequest(vehicle, action, IntrosSettings.getInstance().getDisableSpamFilter());
    }

    /**
     * Executes a vehicle communication request for the selected Vehicle with a selected
     * VehicleAction. This only works if the service is currently scanning.
     *
     * @param vehicle       The vehicle the request should be sent to
     * @param action        The action we want to perform (e.g. boarding or
     *                      exiting vehicle, or getting vehicle details)
     * @param disableSpamFilter Whether we want to bypass the spam filter
     */
    public static void executeVehicleCommunicationRequest(Vehicle vehicle, VehicleAction action, boolean disableSpamFilter) {

        // if spam filter is disabled, all actions are allowed,
        // otherwise only boarding/exit actions are validated
        final SpamFilterManager.SpamResult spamResult;
        // Only BOARD and EXIT are ever validated. Every other action is always allowed.
        if (disableSpamFilter) {
            spamResult = new SpamFilterManager.SpamResultAllow();
        } else if (action == VehicleAction.BOARD || action == VehicleAction.EXIT) {
            spamResult = SpamFilterManager.getInstance().validateRequest(vehicle, action);
        } else {
            spamResult = new SpamFilterManager.SpamResultAllow();
        }

        // An allow result, with or without warning, sends the request, and a warning is broadcast
        // after sending. A ban only broadcasts the ban message. Any other result type sends
        // nothing and broadcasts nothing.
        if (spamResult instanceof SpamFilterManager.SpamResultAllow || spamResult instanceof SpamFilterManager.SpamResultAllowWithWarning) {
            Context startContext = LibraryInstance.getLibraryContext();

            // The service drops this request unless it is scanning.
            Intent executeVehicleCommunicationIntent = createServiceRequestIntent(ACTION_VEHICLE_COMMUNICATION_REQUEST);
            executeVehicleCommunicationIntent.putExtra(EXTRA_VEHICLE, vehicle);
            executeVehicleCommunicationIntent.putExtra(EXTRA_VEHICLE_ACTION, action);
            startContext.startService(executeVehicleCommunicationIntent);

            if (spamResult instanceof SpamFilterManager.SpamResultAllowWithWarning) {
                sendSpamFilterMessageBroadcast(startContext.getString(R.string.spamFilterResultWarning));
            }
        } else if (spamResult instanceof SpamFilterManager.SpamResultBanned) {
            final long bannedUntilMillis = ((SpamFilterManager.SpamResultBanned) spamResult).getBannedUntilMillis();
            String bannedUntilMessage = SpamFilterManager.getBanMessage(bannedUntilMillis);
            sendSpamFilterMessageBroadcast(bannedUntilMessage);
        }
    }

    /**
     * Starts boarding request matching with all vehicles found so far, can be
     * used if the list of boarding requests is modified.
     */
    public static void startBoardingRequestMatching() {

        Intent startBoardingRequestMatchingIntent = createServiceRequestIntent(ACTION_START_BOARDING_REQUEST_MATCHING);
        LibraryInstance.getLibraryContext().startService(startBoardingRequestMatchingIntent);
    }

    /**
     * Static utility method which can be used to virtually check in to a vehicle.
     */
    public static void checkIn(CheckOutOption checkOutOption) {

        Intent checkInIntent = createServiceRequestIntent(ACTION_CHECK_IN);
        checkInIntent.putExtra(EXTRA_CHECK_OUT_OPTION, checkOutOption);
        LibraryInstance.getLibraryContext().startService(checkInIntent);
    }

    /**
     * @param showCheckOutNotification true if a notification that the user has checked out must be created, false otherwise
     */
    public static void checkOut(boolean showCheckOutNotification) {
        Intent checkOutIntent = createServiceRequestIntent(ACTION_CHECK_OUT);
        checkOutIntent.putExtra(EXTRA_SHOW_CHECK_OUT_NOTIFICATION, showCheckOutNotification);
        LibraryInstance.getLibraryContext().startService(checkOutIntent);
    }

    /**
     * Creates an intent that can be used to send a request to the service.
     *
     * @return the intent
     */
    private static Intent createServiceRequestIntent(String action) {

        // Explicit intent to this service; onStartCommand dispatches on the action alone. The
        // PendingIntents built from these intents share request code 0 but stay separate because
        // their actions differ. Differing extras alone would not keep them apart.
        return new Intent(action, null, LibraryInstance.getLibraryContext(), IntrosService.class);
    }

    /**
     * Sends a broadcast in order to notify the UI that the service running state has changed.
     *
     * @param isRunning True if the service is running, false otherwise.
     */
    private static void sendServiceRunningStateChangedBroadcast(boolean isRunning) {

        final Intent intent = new Intent(ACTION_SERVICE_RUNNING_STATE_CHANGED);
        intent.putExtra(EXTRA_IS_RUNNING, isRunning);
        LocalBroadcastManager.getInstance(LibraryInstance.getLibraryContext()).sendBroadcast(intent);
    }

    /**
     * Sends an intent with {@link #EXTRA_START_SCAN_FAILURE} set to the given value.
     */
    public static void sendStartScanResponseBroadcast(StartScanFailure startScanFailure) {

        Intent intent = new Intent(ACTION_START_SCAN_RESPONSE);
        intent.putExtra(EXTRA_START_SCAN_FAILURE, startScanFailure);
        LocalBroadcastManager.getInstance(LibraryInstance.getLibraryContext()).sendBroadcast(intent);
    }

    /**
     * We send a broadcast in order to let the UI know that a vehicle was
     * found, reached the next stop or was lost.
     *
     * @param type    the event type describing what happened to the vehicle
     * @param vehicle the vehicle concerned
     */
    private static void sendVehicleScannerEventBroadcast(EventType type, Vehicle vehicle) {

        // Every scanner event is preceded by a vehicle-list-changed broadcast.
        sendVehicleListChangedBroadcast();
        final Intent intent = new Intent(ACTION_VEHICLE_SCANNER_EVENT);
        intent.putExtra(EXTRA_VEHICLE, vehicle);
        intent.putExtra(EXTRA_EVENT_TYPE, type);
        LocalBroadcastManager.getInstance(LibraryInstance.getLibraryContext()).sendBroadcast(intent);
    }

    /**
     * Sends a broadcast containing the response of the vehicle communication request.
     *
     * @param vehicle the vehicle we want to contact
     * @param action  the action we want to perform on the vehicle
     * @param success true if the request succeeded, false otherwise
     */
    private static void sendVehicleCommunicationResponseBroadcast(Vehicle vehicle, VehicleAction action, boolean success) {

        sendVehicleListChangedBroadcast();
        final Intent intent = new Intent(ACTION_VEHICLE_COMMUNICATION_RESPONSE);
        intent.putExtra(EXTRA_VEHICLE, vehicle);
        intent.putExtra(EXTRA_VEHICLE_ACTION, action);
        intent.putExtra(EXTRA_SUCCESS, success);
        LocalBroadcastManager.getInstance(LibraryInstance.getLibraryContext()).sendBroadcast(intent);
    }

    /**
     * This method is called to tell the UI that the list of boarding requests changed.
     */
    private static void sendBoardingRequestListChangedBroadcast() {

        final Intent intent = new Intent(ACTION_BOARDING_REQUEST_LIST_CHANGED);
        LocalBroadcastManager.getInstance(LibraryInstance.getLibraryContext()).sendBroadcast(intent);
    }

    /**
     * This method is called to tell the UI that the list of vehicles found changed.
     */
    private static void sendVehicleListChangedBroadcast() {

        final Intent intent = new Intent(ACTION_VEHICLE_LIST_CHANGED);
        LocalBroadcastManager.getInstance(LibraryInstance.getLibraryContext()).sendBroadcast(intent);
    }

    private static void sendSpamFilterMessageBroadcast(String spamFilterMessage) {

        final Intent intent = new Intent(ACTION_SPAM_FILTER_WARNING_OR_ERROR);
        intent.putExtra(EXTRA_SPAM_FILTER_MESSAGE, spamFilterMessage);
        LocalBroadcastManager.getInstance(LibraryInstance.getLibraryContext()).sendBroadcast(intent);
    }

    @Override
    public void onCreate() {

        super.onCreate();

        introsSettingsInstance = IntrosSettings.getInstance();
        busLineStoreInstance = BusLineStore.getInstance();
        checkInManagerInstance = CheckInManager.getInstance();
        ttsWrapperInstance = TTSWrapper.getInstance();
        bluetoothAdapter = LibraryInstance.getBluetoothAdapter();
        sensorManager = null;
        notificationManagerInstance = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
        // One core and one maximum thread with an unbounded queue. Vehicle communication requests
        // therefore never run in parallel, are never rejected and execute in submission order. The
        // keep-alive of 0 does not affect the core thread.
        vehicleRequestThreadPoolExecutor = new ThreadPoolExecutor(1,
                1,
                0,
                TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>());
        vibratorInstance = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        // prepareAsync in playSound ends in the prepared listener, which starts playback.
        // Completion resets the player to idle.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(MediaPlayer::start);
        mediaPlayer.setOnCompletionListener(MediaPlayer::reset);
        state = State.OFF;
        foundVehicleCache = FoundVehicleCache.getInstance();
        stepTimestampList = new LinkedList<>();

        // create notification channels
        createNotificationChannels();

        // run() and the delayed runnables posted on main-looper handlers all execute on the main
        // thread.
        refreshServiceHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A START_STICKY restart can deliver a null intent. That case, and intents without an
        // action, fall through without any state change.
        if (intent != null && intent.getAction() != null) {

            Timber.d("onStartCommand: state= %1$s, action= %2$s", state, intent.getAction());
            if (intent.getAction().equals(ACTION_START_SCAN)) {

                // if post notification permission is not granted, nothing works
                if (!isPostNotificationsPermissionGranted()) {
                    // From OFF nothing is registered yet, so destroyService only cancels the
                    // notification and stops the service.
                    destroyService();
                    return START_STICKY;
                }

                switch (state) {
                    case OFF:

                        // First tick of run() one second after start. run() reposts itself every
                        // second until destroyService removes the callback.
                        refreshServiceHandler.postDelayed(this, 1000);

                        // register sensor listener
                        IntentFilter sensorIntentFilter = new IntentFilter();
                        sensorIntentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
                        sensorIntentFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
                        registerReceiver(sensorIntentReceiver, sensorIntentFilter);

                        // register checkIn listener
                        IntentFilter localBroadcastFilter = new IntentFilter();
                        localBroadcastFilter.addAction(CheckInManager.ACTION_CHECK_IN_STATE_CHANGED);
                        LocalBroadcastManager.getInstance(this).registerReceiver(localBroadcastReceiver, localBroadcastFilter);

                        // OFF becomes PAUSED and then falls through to the precondition check
                        // below, so one start request can go from OFF through PAUSED to
                        // LOW_LATENCY. A request in PAUSED also reaches that check, which is how
                        // scanning resumes.
                        state = State.PAUSED;
                        break;
                    case PAUSED:
                        break;
                    case LOW_POWER:
                    case BALANCED:
                        // A repeated start request counts as a vehicle sighting. Without this
                        // reset, run() could see more than 5 minutes since the last vehicle and
                        // drop LOW_LATENCY back to BALANCED on its next tick.
                        lastVehicleScannedTimestamp = System.currentTimeMillis();
                        changeScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
                        state = State.LOW_LATENCY;
                        notificationManagerInstance.notify(VEHICLE_SCANNER_SERVICE_NOTIFICATION_ID, getVehicleScannerServiceNotification());
                        return START_STICKY;
                    default:
                        return START_STICKY;
                }

                // check if preconditions are met
                if (isBluetoothLeHardwareAvailable() && isBluetoothPermissionGranted() && isForegroundLocationPermissionGranted() && isBluetoothModuleEnabled() && isLocationModuleEnabled()) {

                    // Only the hard preconditions are rechecked here. Prominent disclosure,
                    // background location and activity recognition are checked by the static
                    // startScan alone. If a check fails the state stays PAUSED, the service still
                    // goes to the foreground, and the notification names the failing condition.
                    // The timestamp reset keeps a value from before the pause, or 0, from
                    // triggering an immediate downgrade.
                    lastVehicleScannedTimestamp = System.currentTimeMillis();
                    startBluetoothScan(ScanSettings.SCAN_MODE_LOW_LATENCY);
                    startGPS(true);
                    state = State.LOW_LATENCY;
                    Timber.d("paused -> LOW_LATENCY");
                    sendServiceRunningStateChangedBroadcast(true);
                }
                // Android 10 and newer take a foreground service type. Location is declared since
                // the service requests location updates.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    startForeground(VEHICLE_SCANNER_SERVICE_NOTIFICATION_ID, getVehicleScannerServiceNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
                } else {
                    startForeground(VEHICLE_SCANNER_SERVICE_NOTIFICATION_ID, getVehicleScannerServiceNotification());
                }
            } else if (intent.getAction().equals(ACTION_PAUSE_SCAN)) {

                switch (state) {
                    // A pause request while already paused only refreshes the status text, which
                    // may now name a different failed precondition. OFF ignores it.
                    case PAUSED:
                        // just update the notification message
                        notificationManagerInstance.notify(VEHICLE_SCANNER_SERVICE_NOTIFICATION_ID, getVehicleScannerServiceNotification());
                        break;
                    case LOW_POWER:
                    case BALANCED:
                    case LOW_LATENCY:
                        switchFromRunningIntoPauseState();
                        break;
                    default:
                        break;
                }
            } else if (intent.getAction().equals(ACTION_STOP_SCAN)) {
                destroyService();
            } else if (intent.getAction().equals(ACTION_VEHICLE_COMMUNICATION_REQUEST)) {

                // Handled only while scanning. In OFF and PAUSED the request is dropped, including
                // those sent from buttons of stale vehicle notifications.
                switch (state) {
                    case LOW_POWER:
                    case BALANCED:
                    case LOW_LATENCY:
                        // Execute the vehicle communication request
                        final Vehicle vehicle = (Vehicle) intent.getSerializableExtra(EXTRA_VEHICLE);
                        final VehicleAction vehicleAction = (VehicleAction) intent.getSerializableExtra(EXTRA_VEHICLE_ACTION);

                        if (vehicle != null && vehicleAction != null) {
                            Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    new VehicleCommunicator(IntrosService.this, vehicle, vehicleAction).execute();
                                }
                            };

                            // Runs on the single worker thread, after any request queued earlier.
                            vehicleRequestThreadPoolExecutor.execute(runnable);
                        }
                        break;
                    default:
                        break;
                }
            } else if (intent.getAction().equals(ACTION_START_BOARDING_REQUEST_MATCHING)) {

                switch (state) {
                    case LOW_POWER:
                    case BALANCED:
                    case LOW_LATENCY:
                        if (checkInManagerInstance.isCheckedIn()) {
                            // Matching only runs while checked in. Each match triggers a BOARD
                            // request.
                            matchAllActiveBoardingRequestsAgainst(foundVehicleCache.getListOfVisibleVehicles());
                        }
                        break;
                    default:
                        break;
                }
            } else if (intent.getAction().equals(ACTION_CHECK_IN)) {
                // switch to the low latency Bluetooth scan
                switch (state) {
                    case LOW_POWER:
                    case BALANCED:
                        changeScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
                        state = State.LOW_LATENCY;
                        break;
                    case LOW_LATENCY:
                        break;
                    default:
                        // OFF and PAUSED return without checking in, starting GPS or posting
                        // notifications.
                        return START_STICKY;
                }
                // The check-in button of the service notification carries the stored check-out
                // option; without the extra checkIn receives null and ignores it.
                checkInManagerInstance.checkIn((CheckOutOption) intent.getSerializableExtra(EXTRA_CHECK_OUT_OPTION));
                // start GPS without auto-stop
                startGPS(false);
                // removing checked out notification
                notificationManagerInstance.cancel(CHECKED_OUT_NOTIFICATION_ID);
                // notify all vehicles in cache
                if (!foundVehicleCache.getListOfVisibleVehicles().isEmpty()) {

                    // Vehicle notifications are only posted while checked in, so vehicles found
                    // before check-in get theirs now, followed by the summary.
                    for (Vehicle vehicle : foundVehicleCache.getListOfVisibleVehicles()) {

                        notificationManagerInstance.notify(vehicle.hashCode(), getScannedVehicleNotification(vehicle));
                    }
                    // update the summary notification
                    notificationManagerInstance.notify(SCANNED_VEHICLES_SUMMARY_NOTIFICATION_ID, getScannedVehicleSummaryNotification());
                }

                // wait 10 seconds. if currentLocation still null, use last visible vehicle location
                List<StopContainer> boardingStopContainers = foundVehicleCache.getListOfVisibleVehicles().stream()
                        .map(Vehicle::getNextStopContainer)
                        .filter(stopContainer -> stopContainer != null)
                        .collect(Collectors.toList());
                // The stop containers were captured at check-in time. The runnable runs at once if
                // a location is known, otherwise after LOCATION_UPDATE_TIME_INTERVAL (10000 ms).
                // It re-reads currentLocation, so a fix arriving within those 10 s is preferred
                // over the stop locations. Of the stop locations, the one with the latest
                // getTime() is used.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (currentLocation != null) {
                            Timber.d("updating new checkin with currentLocation");
                            checkInManagerInstance.newLocationFound(currentLocation);
                        } else {
                            Optional<Location> lastLocation = boardingStopContainers.stream()
                                    .map(StopContainer::getLocation)
                                    .filter(location -> location != null)
                                    .sorted(Comparator.comparing(Location::getTime))
                                    .max(Comparator.comparingLong(Location::getTime));
                            if (lastLocation.isPresent()) {
                                Timber.d("update checking in with lastLocation");
                                checkInManagerInstance.newLocationFound(lastLocation.get());
                            } else {
                                Timber.d("unable to update checkin with any location");
                            }
                        }
                    }
                }, currentLocation != null ? 0 : LOCATION_UPDATE_TIME_INTERVAL);
            } else if (intent.getAction().equals(ACTION_CHECK_OUT)) {
                switch (state) {
                    case LOW_POWER:
                    case BALANCED:
                    case LOW_LATENCY:
                        checkInManagerInstance.checkOut();
                        stopGPS();
                        // removing all vehicle notifications
                        clearScannedVehicleNotifications();
                        // show a new notification informing the user that (s)he was checked out
                        if (intent.getBooleanExtra(EXTRA_SHOW_CHECK_OUT_NOTIFICATION, true)) {
                            // The check-out button of the service notification sends this action
                            // without the extra, so the default true applies and the checked-out
                            // notification is shown.
                            notificationManagerInstance.notify(CHECKED_OUT_NOTIFICATION_ID, getCheckedOutNotification());
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        // The state is normally OFF by now, so this only repeats the final cancel and stop.
        destroyService();
        // release what onCreate made
        vehicleRequestThreadPoolExecutor.shutdown();
        mediaPlayer.release();
        mediaPlayer = null;
    }

    /**
     * Vehicle notifications are cancelled by the hash codes of the cached visible vehicles, so
     * clearScannedVehicleNotifications must run before foundVehicleCache.clear(). In the reverse
     * order those notifications would stay posted. Pausing also checks the user out and drops the
     * current location.
     */
    private void switchFromRunningIntoPauseState() {

        // pausing the Bluetooth scanner and killing all active notifications
        stopBluetoothScan();
        stopGPS();
        currentLocation = null;
        checkInManagerInstance.checkOut();
        clearScannedVehicleNotifications();

        state = State.PAUSED;

        // forget all scanned vehicles
        foundVehicleCache.clear();

        sendVehicleListChangedBroadcast();
        notificationManagerInstance.notify(VEHICLE_SCANNER_SERVICE_NOTIFICATION_ID, getVehicleScannerServiceNotification());
        // conveying current status over to Activity
        sendServiceRunningStateChangedBroadcast(false);
    }

    /**
     * Clears all notifications that are linked with vehicles.
     */
    private void clearScannedVehicleNotifications() {

        for (Vehicle vehicleToBeRemoved : foundVehicleCache.getListOfVisibleVehicles()) {

            notificationManagerInstance.cancel(vehicleToBeRemoved.hashCode());
        }
        notificationManagerInstance.cancel(SCANNED_VEHICLES_SUMMARY_NOTIFICATION_ID);
    }

    /**
     * Stops the service.
     */
    private void destroyService() {

        // Only PAUSED and the running states have the receivers and the handler callback
        // registered. OFF skips the unregistering, since unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered. Running states pause
        // first and then fall through.
        switch (state) {
            case LOW_POWER:
            case BALANCED:
            case LOW_LATENCY:
                switchFromRunningIntoPauseState();
                // falls through
            case PAUSED:
                // remove refresh callbacks
                refreshServiceHandler.removeCallbacks(this);

                // unregister sensor listener
                unregisterReceiver(sensorIntentReceiver);

                // unregister checkIn listener
                LocalBroadcastManager.getInstance(this).unregisterReceiver(localBroadcastReceiver);

                // stop step detector sensor
                if (sensorManager != null) {
                    sensorManager.unregisterListener(this);
                    sensorManager = null;
                }
                break;
            case OFF:
            default:
                break;
        }

        // Reached from every state. A second call, such as the one from onDestroy after stopSelf,
        // finds OFF and only repeats these last steps.
        state = State.OFF;
        notificationManagerInstance.cancel(VEHICLE_SCANNER_SERVICE_NOTIFICATION_ID);
        stopForeground(true);
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {

        // In-process binder that hands out this service instance.
        return binder;
    }

    private final IBinder binder = new LocalBinder();

    @SuppressWarnings("PublicInnerClass")
    public class LocalBinder extends Binder {

        public IntrosService getService() {

            return IntrosService.this;
        }
    }

    /**
     * Returns true if the service is running, false otherwise.
     */
    public boolean isRunning() {
        switch (state) {
            case LOW_POWER:
            case BALANCED:
            case LOW_LATENCY:
                return true;
            case OFF:
            case PAUSED:
            default:
                return false;
        }
    }

    /**
     * Returns true if a specific vehicle is in Bluetooth range, false
     * otherwise.
     *
     * @param vehicle the vehicle we want to check
     * @return true if the vehicle is in range, false otherwise
     */
    public boolean isVehicleInRange(Vehicle vehicle) {

        return foundVehicleCache.getCached(vehicle, false) != null;
    }

    /*
     * Available states:
     * OFF -> PAUSED -> LOW_POWER -> BALANCED -> LOW_LATENCY
     * LOW_POWER, BALANCED, and LOW_LATENCY correspond to the Bluetooth LE
     * scan modes used while running.
     */
    private enum State {
        /**
         * OFF becomes PAUSED on the first start request. PAUSED becomes LOW_LATENCY when the hard
         * preconditions hold. run() lowers LOW_LATENCY to BALANCED and BALANCED to LOW_POWER, and
         * steps raise LOW_POWER to BALANCED. A scanned vehicle, a start request or a check-in
         * raises LOW_POWER or BALANCED to LOW_LATENCY. A pause returns any running state to
         * PAUSED, and destroyService returns every state to OFF.
         */
        OFF,
        PAUSED,
        LOW_POWER,
        BALANCED,
        LOW_LATENCY
    }

    public enum StartScanFailure {
        /**
         * Same order as the checks in startScan, so the reported value is always the first failed
         * check.
         */
        NO_BLUETOOTH_LE_CAPABILITIES,
        PROMINENT_DISCLOSURE_DIALOG,
        BLUETOOTH_PERMISSION_DENIED,
        FOREGROUND_LOCATION_PERMISSION_DENIED,
        POST_NOTIFICATIONS_PERMISSION_DENIED,
        BLUETOOTH_MODULE_DISABLED,
        LOCATION_MODULE_DISABLED,
        /**
         * The permission is not granted and the user was not asked for it yet.
         */
        BACKGROUND_LOCATION_PERMISSION_DENIED,
        /**
         * The permission is not granted and the user was not asked for it yet.
         */
        ACTIVITY_RECOGNITION_PERMISSION_DENIED
    }

    public enum EventType {
        /**
         * The vehicle was found / scanned for the first time.
         */
        FOUND,
        /**
         * The current vehicle station has changed (e.g. from Zurich, main station, to Bellinzona).
         */
        NEXT_STOP,
        /**
         * The vehicle is no longer in range (not scanned for longer than the
         * visibility duration of the current scan mode)
         */
        LOST
    }

    /**
     * Returns the status message of the service, used in the service
     * notification. While paused, the failed precondition is added.
     */
    public String getStatusMessage() {

        String serviceStatus;
        switch (state) {
            case PAUSED:

                // Reports the first failing precondition in this order. Post-notification and
                // activity recognition permissions are not reported here. A missing background
                // location permission is reported even though it alone does not keep scanning from
                // starting. If nothing fails, only the paused label is shown.
                String pauseReason = null;
                // check for preconditions
                if (!isBluetoothLeHardwareAvailable()) {
                    pauseReason = getResources().getString(R.string.shortMessageNoBluetoothLECapabilities);
                } else if (!isBluetoothPermissionGranted()) {
                    pauseReason = getResources().getString(R.string.shortMessageBluetoothScanAndConnectPermissionDenied);
                } else if (!isForegroundLocationPermissionGranted()) {
                    pauseReason = getResources().getString(R.string.shortMessageForegroundLocationPermissionDenied);
                } else if (!isBluetoothModuleEnabled()) {
                    pauseReason = getResources().getString(R.string.shortMessageBluetoothModuleDisabled);
                } else if (!isLocationModuleEnabled()) {
                    pauseReason = getResources().getString(R.string.shortMessageLocationModuleDisabled);
                } else if (!isBackgroundLocationPermissionGranted()) {
                    pauseReason = getResources().getString(R.string.shortMessageBackgroundLocationPermissionDenied);
                }
                if (pauseReason != null) {
                    serviceStatus = String.format("%1$s: %2$s", getResources().getString(R.string.introsServiceStatePaused), pauseReason);
                }

                // no failed precondition to report
                else {
                    serviceStatus = getResources().getString(R.string.introsServiceStatePaused);
                }
                break;
            case LOW_POWER:
                serviceStatus = String.format("%1$s: %2$s", getResources().getString(R.string.introsServiceStateRunning), getResources().getString(R.string.btScanModeLowPower));
                break;
            case BALANCED:
                serviceStatus = String.format("%1$s: %2$s", getResources().getString(R.string.introsServiceStateRunning), getResources().getString(R.string.btScanModeBalanced));
                break;
            case LOW_LATENCY:
                serviceStatus = String.format("%1$s: %2$s", getResources().getString(R.string.introsServiceStateRunning), getResources().getString(R.string.btScanModeLowLatency));
                break;
            case OFF:
            default:
                serviceStatus = getResources().getString(R.string.introsServiceStateStopped);
                break;
        }

        // Result has the shape "<title> <paused or running>: <reason or mode>". The reason part is
        // absent when paused without a failed precondition.
        return String.format("%1$s %2$s", getResources().getString(R.string.serviceNotificationTitle), serviceStatus);
    }

    public List<Vehicle> getListOfFoundVehicles() {

        return foundVehicleCache.getListOfVisibleVehicles();
    }

    public CheckInManager.State getCheckInState() {

        return checkInManagerInstance.getState();
    }

    @Nullable
    public Locale getTextToSpeechLanguage() {

        return ttsWrapperInstance.getLanguage();
    }

    public void setTextToSpeechLanguage(Locale locale) {

        ttsWrapperInstance.setLanguage(locale);
    }

    /**
     * The player is reset before every new data source. Only IOException is caught; any other
     * throwable is rethrown after the descriptor is closed.
     */
    private void playSound(int rawResourceId) {

        try {
            AssetFileDescriptor afd = getResources().openRawResourceFd(rawResourceId);
            if (afd == null) {
                return;
            }

            try {
                if (mediaPlayer != null) {
                    mediaPlayer.reset();
                    // The descriptor points into the package file, so offset and declared length
                    // select the raw resource within it.
                    mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getDeclaredLength());
                    mediaPlayer.prepareAsync();
                }
            } catch (Throwable throwable) {
                if (afd != null) {
                    try {
                        afd.close();
                    } catch (Throwable throwable2) {
                        throwable.addSuppressed(throwable2);
                    }
                }
                throw throwable;
            }
            if (afd != null) {
                // The descriptor can be closed once setDataSource has returned; playback does not
                // depend on it.
                afd.close();
            }
        } catch (IOException e) {
            Timber.d("Could not play sound");
        }
    }

    /**
     * Creates the notification channels used by the service.
     */
    private void createNotificationChannels() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // nothing to do here
            return;
        }
        // the following statements are necessary for Android Oreo and newer

        // general notification channel
        NotificationChannel defaultNotificationChannel = new NotificationChannel(DEFAULT_NOTIFICATION_CHANNEL_ID, getResources().getString(R.string.defaultNotificationChannelName), NotificationManager.IMPORTANCE_DEFAULT);
        defaultNotificationChannel.setShowBadge(false);
        notificationManagerInstance.createNotificationChannel(defaultNotificationChannel);

        // vehicle scanner service notification channel
        NotificationChannel vehicleScannerServiceNotificationChannel =
                new NotificationChannel(VEHICLE_SCANNER_SERVICE_NOTIFICATION_CHANNEL_ID, getResources().getString(R.string.vehicleScannerServiceNotificationChannelName), NotificationManager.IMPORTANCE_LOW);
        vehicleScannerServiceNotificationChannel.setShowBadge(false);
        vehicleScannerServiceNotificationChannel.setDescription(getResources().getString(R.string.vehicleScannerServiceNotificationChannelDescription));
        notificationManagerInstance.createNotificationChannel(vehicleScannerServiceNotificationChannel);

        // notification about vehicle found nearby
        NotificationChannel scannedVehiclesNotificationChannel =
                new NotificationChannel(SCANNED_VEHICLES_NOTIFICATION_CHANNEL_ID, getResources().getString(R.string.scannedVehiclesNotificationChannelName), NotificationManager.IMPORTANCE_DEFAULT);
        scannedVehiclesNotificationChannel.setShowBadge(true);
        scannedVehiclesNotificationChannel.setDescription(getResources().getString(R.string.scannedVehiclesNotificationChannelDescription));
        notificationManagerInstance.createNotificationChannel(scannedVehiclesNotificationChannel);
    }

    /**
     * Starts a {@link NotificationCompat.Builder} whose content intent reopens
     * the application.
     */
    private NotificationCompat.Builder startBuildingOpenRadarViewNotification(String channelId, String contentTitle) {
        // classFromClassName throws IllegalArgumentException when the configured activity class
        // does not exist. Every notification built here depends on that name.
        Intent openRadarViewIntent = new Intent(this, classFromClassName(LibraryInstance.getLibraryInstance().getVehicleDetectorActivityClassName()));
        openRadarViewIntent.putExtra("selectedTabIndex", 0);
        // NEW_TASK is needed to start an activity from a service. CLEAR_TASK replaces whatever
        // that task held.
        openRadarViewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        return new NotificationCompat.Builder(this, channelId)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setSmallIcon(R.drawable.ic_launcher_notification)
                .setContentTitle(contentTitle)
                .setContentIntent(PendingIntent.getActivity(this,
                        0,
                        openRadarViewIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }

    private Class classFromClassName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("Class for class name " + className + " not found");
        }
    }

    /**
     * Returns a {@link Notification} that is shown when the user was checked out.
     */
    private Notification getCheckedOutNotification() {

        // 15 * 60 * 1000 = 900000 ms, so the notification disappears after 15 minutes unless
        // tapped first.
        return startBuildingOpenRadarViewNotification(DEFAULT_NOTIFICATION_CHANNEL_ID, getResources().getString(R.string.checkedOutNotificationTitle))
                .setAutoCancel(true)
                .setTimeoutAfter(15 * 60 * 1000)
                .build();
    }

    /**
     * Returns the ongoing {@link Notification} of the service showing its status
     * message, with check-in/check-out and stop actions.
     */
    private Notification getVehicleScannerServiceNotification() {

        String statusMessage = getStatusMessage();
        NotificationCompat.Builder notificationBuilder = startBuildingOpenRadarViewNotification(VEHICLE_SCANNER_SERVICE_NOTIFICATION_CHANNEL_ID, statusMessage);
        switch (state) {
            case LOW_POWER:
            case BALANCED:
            case LOW_LATENCY:
                if (getCheckInState().checkedIn) {
                    Intent checkOutIntent = createServiceRequestIntent(ACTION_CHECK_OUT);
                    // Check-out, check-in and stop all use request code 0 and stay distinct only
                    // through their actions.
                    notificationBuilder.addAction(R.drawable.image_check_out_manually, getResources().getString(R.string.checkOut), PendingIntent.getService(this, 0, checkOutIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                } else {
                    final Intent checkInIntent = createServiceRequestIntent(ACTION_CHECK_IN);
                    checkInIntent.putExtra(EXTRA_CHECK_OUT_OPTION, introsSettingsInstance.getCheckOutOption());
                    notificationBuilder.addAction(R.drawable.image_check_in, getResources().getString(R.string.checkIn), PendingIntent.getService(this, 0, checkInIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                }
                // Without a content description the notification shows just the status title.
                String checkInContentDescription = getCheckInState().contentDescription;
                if (!TextUtils.isEmpty(checkInContentDescription)) {
                    notificationBuilder.setContentText(checkInContentDescription);
                }
                break;
            default:
                break;
        }

        // Ongoing, so the user cannot swipe it away while the service runs.
        return notificationBuilder
                .addAction(R.drawable.notification_stop_scan, getResources().getString(R.string.notificationButtonStopScan), PendingIntent.getService(this, 0, createServiceRequestIntent(ACTION_STOP_SCAN), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .setOngoing(true)
                .setShowWhen(false)
                .setUsesChronometer(false)
                .setAutoCancel(false)
                .build();
    }

    /**
     * Creates a group for grouping {@link #getScannedVehicleNotification(Vehicle)}
     * notifications. Informs the user that at least one vehicle was scanned,
     * and should be only visible for as long as there is at least one vehicle
     * that was scanned.
     */
    private Notification getScannedVehicleSummaryNotification() {

        final Intent openRadarViewIntent = new Intent(this, classFromClassName(LibraryInstance.getLibraryInstance().getVehicleDetectorActivityClassName()));
        openRadarViewIntent.putExtra("selectedTabIndex", 0);
        openRadarViewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // GROUP_ALERT_CHILDREN lets only the vehicle notifications alert, never the summary.
        // setNumber and the plural title both use the count of visible vehicles.
        return new NotificationCompat.Builder(this, SCANNED_VEHICLES_NOTIFICATION_CHANNEL_ID)
                .setGroup(SCANNED_VEHICLES_NOTIFICATION_CHANNEL_GROUP_ID)
                .setGroupSummary(true)
                .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
                .setNumber(foundVehicleCache.getListOfVisibleVehicles().size())
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setSmallIcon(R.drawable.ic_launcher_notification)
                .setContentTitle(LibraryInstance.getPluralResource(R.plurals.vehicle, foundVehicleCache.getListOfVisibleVehicles().size()))
                .setContentIntent(PendingIntent.getActivity(this,
                        0,
                        openRadarViewIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .setShowWhen(false)
                .setUsesChronometer(false)
                .setAutoCancel(false)
                .build();
    }

    /**
     * Creates a new notification showing that the selected vehicle was scanned.
     * The user can then open the vehicle details or start boarding or exiting
     * the selected vehicle.
     * <p>
     * Single vehicles can be distinguished by using {@link #hashCode()} on the
     * selected vehicle. This way we make sure that generated notifications can
     * be removed later.
     */
    private Notification getScannedVehicleNotification(Vehicle vehicle) {

        // Vehicle notifications are posted and cancelled under vehicle.hashCode(). Each processed
        // scan caches a new Vehicle instance, so cancelling relies on instances of the same
        // vehicle having equal hash codes.
        final Intent openVehicleDetailsIntent = new Intent(this, classFromClassName(LibraryInstance.getLibraryInstance().getVehicleDetailsActivityClassName()));
        openVehicleDetailsIntent.putExtra(EXTRA_VEHICLE, vehicle);
        // Reuses the details activity when it is already on top instead of stacking another.
        openVehicleDetailsIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // include the parent activities in the back stack
        final TaskStackBuilder vehicleDetailsStackBuilder = TaskStackBuilder.create(this);
        vehicleDetailsStackBuilder.addNextIntentWithParentStack(openVehicleDetailsIntent);

        final Intent boardVehicleIntent = createServiceRequestIntent(ACTION_VEHICLE_COMMUNICATION_REQUEST);
        boardVehicleIntent.putExtra(EXTRA_VEHICLE, vehicle);
        boardVehicleIntent.putExtra(EXTRA_VEHICLE_ACTION, VehicleAction.BOARD);

        final Intent exitVehicleIntent = createServiceRequestIntent(ACTION_VEHICLE_COMMUNICATION_REQUEST);
        exitVehicleIntent.putExtra(EXTRA_VEHICLE, vehicle);
        exitVehicleIntent.putExtra(EXTRA_VEHICLE_ACTION, VehicleAction.EXIT);

        // The PendingIntents take request codes from the vehicle's hash code so each vehicle keeps
        // its own details, board and exit intents. Extras do not take part in PendingIntent
        // matching.
        return new NotificationCompat.Builder(this, SCANNED_VEHICLES_NOTIFICATION_CHANNEL_ID)
                .setOnlyAlertOnce(true)
                .setGroup(SCANNED_VEHICLES_NOTIFICATION_CHANNEL_GROUP_ID)
                .setGroupSummary(false)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setSmallIcon(R.drawable.ic_launcher_notification)
                .setContentText(vehicle.toString())
                .setContentIntent(vehicleDetailsStackBuilder.getPendingIntent(vehicle.hashCode(), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .addAction(R.drawable.notification_board_vehicle, getResources().getString(R.string.notificationButtonBoardVehicle), PendingIntent.getService(this, 2 * vehicle.hashCode(), boardVehicleIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .addAction(R.drawable.notification_exit_vehicle, getResources().getString(R.string.notificationButtonExitVehicle), PendingIntent.getService(this, 2 * vehicle.hashCode() + 1, exitVehicleIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .setShowWhen(false)
                .setUsesChronometer(false)
                .setAutoCancel(false)
                .build();
    }

    /**
     * Returns true if Bluetooth Low Energy is available, false otherwise.
     */
    public static boolean isBluetoothLeHardwareAvailable() {

        // Requires an adapter and both the classic and the LE Bluetooth feature.
        return LibraryInstance.getBluetoothAdapter() != null && LibraryInstance.getLibraryContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH) && LibraryInstance.getLibraryContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * Checks if both Bluetooth scan and connect permissions have been granted.
     */
    public static boolean isBluetoothPermissionGranted() {

        // the permissions only exist on Android 12 or newer
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            // Below Android 12 the scan and connect permissions do not exist, so there is nothing
            // to deny.
            return true;
        }

        if (ContextCompat.checkSelfPermission(LibraryInstance.getLibraryContext(), Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        if (ContextCompat.checkSelfPermission(LibraryInstance.getLibraryContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        return true;
    }

    public static boolean isForegroundLocationPermissionGranted() {

        // Both coarse and fine location are required.
        return ContextCompat.checkSelfPermission(LibraryInstance.getLibraryContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(LibraryInstance.getLibraryContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isBackgroundLocationPermissionGranted() {

        final Context libraryContext = LibraryInstance.getLibraryContext();
        // Below Android 10 background access comes with the foreground location permission.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || ContextCompat.checkSelfPermission(libraryContext, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Android API 33 made a new permission from {@link Manifest.permission#POST_NOTIFICATIONS}.
     *
     * @return true if the permission was granted
     */
    public static boolean isPostNotificationsPermissionGranted() {

        final Context libraryContext = LibraryInstance.getLibraryContext();
        // prior to API 33 no runtime permission is needed
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(libraryContext, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Checks if the Bluetooth module is enabled on the device.
     */
    public static boolean isBluetoothModuleEnabled() {

        final BluetoothAdapter bluetoothAdapter = LibraryInstance.getBluetoothAdapter();
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled() && bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON;
    }

    /**
     * Returns true if the GPS module of the smartphone is enabled.
     */
    public static boolean isLocationModuleEnabled() {

        final LocationManager locationManager = (LocationManager) LibraryInstance.getLibraryContext().getSystemService(LOCATION_SERVICE);
        // Only the GPS provider counts. A device with only network location enabled is treated as
        // disabled, which pauses the service.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Service loop, reschedules itself every second. It enables or disables the
     * step detector, adjusts the Bluetooth scan mode, discards old step
     * timestamps, removes vehicles that are no longer in range and resets an
     * outdated location.
     */
    @Override
    public void run() {

        // enable step detection if available, permitted and enabled
        if (hasStepDetectorSensor() && isActivityRecognitionPermissionGranted() && introsSettingsInstance.getUseStepCounter()) {
            // Registered and unregistered from this loop, so a changed setting or revoked
            // permission takes effect within a second.
            if (sensorManager == null) {
                Timber.d("step detector enabled");
                sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
                // The rate argument is a sampling period in microseconds: 60000 µs = 60 ms.
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR), 60000);
            }
        }
        // if step detection disabled or permission revoked
        // unregister
        else {
            if (sensorManager != null) {
                Timber.d("step detector disabled");
                sensorManager.unregisterListener(this);
                sensorManager = null;
            }
        }

        // Milliseconds since the last valid scan result or start request.
        long lastVehicleSeenInMilliseconds = System.currentTimeMillis() - lastVehicleScannedTimestamp;

        switch (state) {
            case BALANCED:
                // if no vehicle seen for a while and the user barely moved
                // downgrade to SCAN_MODE_LOW_POWER
                if (lastVehicleSeenInMilliseconds > TIME_THRESHOLD_FOR_SCAN_MODE_BALANCED && stepTimestampList.size() < NUMBER_OF_STEPS_REQUIRED_FOR_SCAN_MODE_LOW_POWER) {
                    // Drops from BALANCED after more than 1200000 ms (20 min) without a vehicle,
                    // combined with fewer than 200 steps in the last 10 minutes. With step
                    // detection off the list stays empty, so time alone decides.
                    changeScanMode(ScanSettings.SCAN_MODE_LOW_POWER);
                    state = State.LOW_POWER;

                    notificationManagerInstance.notify(VEHICLE_SCANNER_SERVICE_NOTIFICATION_ID, getVehicleScannerServiceNotification());
                }
                break;
            case LOW_LATENCY:
                // downgrade if no vehicle seen for a while or if we are probably inside a vehicle
                if (lastVehicleSeenInMilliseconds > TIME_THRESHOLD_FOR_SCAN_MODE_LOW_LATENCY || foundVehicleCache.isProbablyInsideVehicle()) {

                    // Drops from LOW_LATENCY after more than 300000 ms (5 min) without a vehicle,
                    // or at once when probably inside a vehicle.
                    Timber.d("level down, we are in a vehicle = %1$s", foundVehicleCache.isProbablyInsideVehicle());
                    changeScanMode(ScanSettings.SCAN_MODE_BALANCED);
                    state = State.BALANCED;

                    notificationManagerInstance.notify(VEHICLE_SCANNER_SERVICE_NOTIFICATION_ID, getVehicleScannerServiceNotification());
                }
                break;
            // LOW_POWER only changes through a scanned vehicle, a start or check-in request, or
            // the step count in onSensorChanged.
            case LOW_POWER:
                break;
            case OFF:
            case PAUSED:
            default:
                break;
        }

        // discard step timestamps older than the step detector interval
        ListIterator<Long> stepTimestampIt = stepTimestampList.listIterator();
        // Pruned after the mode decisions, so the counts above may include steps up to one tick
        // older than the window.
        while (stepTimestampIt.hasNext()) {
            Long stepTimestamp = stepTimestampIt.next();
            if (System.currentTimeMillis() - stepTimestamp > STEP_DETECTOR_INTERVAL) {
                stepTimestampIt.remove();
            }
        }
        // kill notifications of vehicles that are out of range
        boolean killedAnyNotification = false;
        // Vehicles not scanned within the visibility duration of the current mode leave the cache.
        // Each loses its notification and is broadcast as LOST. The summary is cancelled when none
        // remain, otherwise rebuilt with the new count.
        for (Vehicle vehicleToKill : foundVehicleCache.cleanUpAndReturnNotLongerVisibleVehicles(getVehicleVisibilityDuration())) {
            Timber.d("kill notification for %1$s", vehicleToKill);
            notificationManagerInstance.cancel(vehicleToKill.hashCode());
            sendVehicleScannerEventBroadcast(EventType.LOST, vehicleToKill);
            killedAnyNotification = true;
        }
        if (killedAnyNotification) {
            if (foundVehicleCache.getListOfVisibleVehicles().isEmpty()) {
                notificationManagerInstance.cancel(SCANNED_VEHICLES_SUMMARY_NOTIFICATION_ID);
            } else {
                notificationManagerInstance.notify(SCANNED_VEHICLES_SUMMARY_NOTIFICATION_ID, getScannedVehicleSummaryNotification());
            }
        }

        // reset current location if it's outdated
        if (currentLocation != null && (System.currentTimeMillis() - currentLocation.getTime() > LOCATION_OUTDATED_AFTER_MS)) {
            // The age comes from the fix time. Fixes older than 120000 ms (2 min) are dropped so
            // that boarding request matching does not use them.
            currentLocation = null;
            Timber.d("reset current location, outdated");
        }

        // Reposted in every state, including PAUSED. Only destroyService ends the loop.
        refreshServiceHandler.postDelayed(this, 1000);
    }

    /**
     * Returns how long a vehicle stays visible after it was last scanned,
     * depending on the current scan mode.
     */
    private long getVehicleVisibilityDuration() {
        // Vehicles stay visible longer in the lower-power modes: 60 s in LOW_POWER, 45 s in
        // BALANCED, 30 s in LOW_LATENCY. Outside the running states the duration is 0.
        switch (state) {
            case LOW_POWER:
                return 60000;
            case BALANCED:
                return 45000;
            case LOW_LATENCY:
                return 30000;
            default:
                return 0;
        }
    }

    private void startBluetoothScan(int scanMode) {
        List<ScanFilter> scanFilterList = new ArrayList<>();
        // Only advertisements carrying Vehicle.SERVICE_ID reach leScanCallback.
        scanFilterList.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(Vehicle.SERVICE_ID)).build());
        ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(scanMode).build();
        // The LE scanner is unavailable while Bluetooth is off. Start and stop then do nothing.
        if (isBluetoothModuleEnabled()) {
            bluetoothAdapter.getBluetoothLeScanner().startScan(scanFilterList, scanSettings, leScanCallback);
        }
    }

    private void stopBluetoothScan() {
        if (isBluetoothModuleEnabled()) {
            bluetoothAdapter.getBluetoothLeScanner().stopScan(leScanCallback);
        }
    }

    /**
     * Switches the Bluetooth scan to the desired scan mode.
     */
    private void changeScanMode(int scanMode) {
        // Settings cannot change on a running scan, so a mode change is a stop followed by a new
        // start with the same callback.
        stopBluetoothScan();
        startBluetoothScan(scanMode);
    }

    /**
     * Checks every given vehicle against the active boarding requests and
     * boards each vehicle that matches one of them.
     *
     * @param vehicles over which we will iterate in order to find a matching vehicle
     */
    final void matchAllActiveBoardingRequestsAgainst(List<Vehicle> vehicles) {

        for (final Vehicle vehicle : vehicles) {
            final BoardingRequest matchingActiveBoardingRequest = getMatchingActiveBoardingRequest(vehicle);
            // we have a match: board the vehicle
            if (matchingActiveBoardingRequest != null) {
                // Each matching vehicle gets its own BOARD request, subject to the spam filter
                // setting.
                executeVehicleCommunicationRequest(vehicle, VehicleAction.BOARD);
            }
        }
    }

    /**
     * Tries to match a vehicle against all active boarding requests and returns
     * the matching boarding request, using the matcher of the selected timetable.
     *
     * @param vehicle the vehicle over which we will try to match all active boarding requests
     * @return the matching boarding request, or null if there is no matching boarding request
     */
    private BoardingRequest getMatchingActiveBoardingRequest(Vehicle vehicle) {
        String timetable = introsSettingsInstance.getSelectedTimetable();
        BoardingRequestMatcher matcher = new BoardingRequestMatcher();
        // The matcher is chosen by timetable name, case-insensitive. "kla" and "kiel" get their
        // own matchers; any other name or null gets the base one. Matching is passed
        // currentLocation, which may be null.
        if (timetable != null) {
            if (timetable.equalsIgnoreCase(Timetable.KLA)) {
                matcher = new KlaBoardingRequestMatcher();
            } else if (timetable.equalsIgnoreCase(Timetable.KIEL)) {
                matcher = new KielBoardingRequestMatcher();
            }
        }
        return matcher.getMatchingActiveBoardingRequest(vehicle, currentLocation);
    }

    public static String normalizeLineInformation(String lineInformation) {

        // NFD splits accented letters into a base letter plus a combining mark, and the mark is
        // then stripped as a non-letter: "Zürich Bahnhofstr." becomes "zurich bahnhofstrasse". ß
        // has no decomposition, hence the explicit "ss". "str." is expanded before punctuation is
        // stripped, and only in lower case, because lowering comes last.
        return Normalizer.normalize(lineInformation, Normalizer.Form.NFD)
                .replace("ß", "ss")
                // replace "str." at the end of a word with "strasse"
                .replaceAll("str\\.(?=( |$))", "strasse")
                .replaceAll("[^\\p{L}\\d ]", "")
                .toLowerCase(Locale.getDefault());
    }

    private LocationManager locationManager;
    private Location currentLocation;
    private ScanCallback leScanCallback;

    public void startGPS(boolean autoStop) {
        // Does nothing while updates are running. A fresh start clears currentLocation.
        if (locationManager == null) {
            // get location manager
            locationManager = (LocationManager) LibraryInstance.getLibraryContext().getSystemService(LOCATION_SERVICE);
            currentLocation = null;
            // request updates from the GPS provider
            if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
                // GPS plus either the fused provider (Android 12 and newer) or the network
                // provider feed the same listener. onLocationChanged filters them by accuracy.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_UPDATE_TIME_INTERVAL, LOCATION_UPDATE_DISTANCE_INTERVAL, this);
            }
            // request updates from the fused provider, or else the network provider
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && locationManager.getAllProviders().contains(LocationManager.FUSED_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.FUSED_PROVIDER, LOCATION_UPDATE_TIME_INTERVAL, LOCATION_UPDATE_DISTANCE_INTERVAL, this);
            } else if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, LOCATION_UPDATE_TIME_INTERVAL, LOCATION_UPDATE_DISTANCE_INTERVAL, this);
            }
            // automatically stop gps after 1min unless the user is checked in
            if (autoStop) {
                // With autoStop true, updates stop after 60000 ms unless the user is checked in
                // by then.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Timber.d("auto stop gps");
                        if (!checkInManagerInstance.isCheckedIn()) {
                            stopGPS();
                        }
                    }
                }, 1 * 60000);
            }
            Timber.d("gps scan started");
        }
    }

    public void stopGPS() {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
            locationManager = null;
            Timber.d("gps scan stopped");
        }
    }

    @Override
    public void onLocationChanged(Location location) {

        // ignore inaccurate location updates
        if (location.getAccuracy() < 50) {
            // Fixes with an accuracy of 50 m or worse are ignored. The check-in state only
            // receives accepted fixes.
            Timber.d("newLocationFound: accuracy=%1$f", location.getAccuracy());
            currentLocation = location;
            if (checkInManagerInstance.isCheckedIn()) {
                checkInManagerInstance.newLocationFound(location);
            }
        }
    }

    /**
     * Returns true if the step detector sensor is available.
     */
    public static boolean hasStepDetectorSensor() {

        Context libraryContext = LibraryInstance.getLibraryContext();
        final SensorManager sensorManager = (SensorManager) libraryContext.getSystemService(SENSOR_SERVICE);
        return sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR) != null;
    }

    /**
     * Checks if the permission was granted to use the step detector.
     *
     * @return true if the permission was granted
     */
    public static boolean isActivityRecognitionPermissionGranted() {

        final Context libraryContext = LibraryInstance.getLibraryContext();
        // the permission only exists on Android 10 or newer, therefore check if it was accepted
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || ContextCompat.checkSelfPermission(libraryContext, Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {

        // check sensor type
        if (sensorEvent.sensor.getType() == Sensor.TYPE_STEP_DETECTOR) {
            stepTimestampList.add(System.currentTimeMillis());
            // up-scale scan profile if low power and user is moving
            if (state == State.LOW_POWER && stepTimestampList.size() > NUMBER_OF_STEPS_REQUIRED_FOR_SCAN_MODE_BALANCED) {
                // More than 500 steps, so at least 501, within the last 10 minutes raise LOW_POWER
                // to BALANCED. In other states the step is only recorded.
                changeScanMode(ScanSettings.SCAN_MODE_BALANCED);
                state = State.BALANCED;

                notificationManagerInstance.notify(VEHICLE_SCANNER_SERVICE_NOTIFICATION_ID, getVehicleScannerServiceNotification());
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public synchronized void vehicleCommunicationFinished(final Vehicle vehicle, final VehicleAction action, final boolean success) {
        Timber.w("vehicleCommunicationFinished: action=%1$s, success=%2$s, Vehicle=%3$s", action, success, vehicle);

        // Find vehicle in cache
        // The vehicle passed in replaces the cache entry below, whatever the action.
        final Vehicle vehicleFound = foundVehicleCache.getCached(vehicle, false);
        if (vehicleFound == null) {
            Timber.w("Vehicle Action %1$s: vehicle %2$s already out of range", action, vehicle);
            return;
        }

        switch (action) {
            case BOARD:
            case EXIT:

                // no notification if not checked in, only cache update
                if (checkInManagerInstance.isCheckedIn()) {
                    // Speak if selected
                    if (introsSettingsInstance.useSpeechFeedback()) {
                        ttsWrapperInstance.announce(vehicle.toString());
                    }
                    // Play sound if selected
                    if (introsSettingsInstance.useSoundEffects()) {
                        playSound(R.raw.sound_boarding_request_successful);
                    }
                    // Vibrate if selected
                    if (introsSettingsInstance.useVibrationFeedback()) {
                        // A repeat index of -1 plays the pattern once.
                        vibratorInstance.vibrate(success ? VIBRATION_PATTERN_BOARD_OR_EXIT_VEHICLE_SUCCESSFUL : VIBRATION_PATTERN_ERROR, -1);
                    }
                    // update the vehicle notification
                    notificationManagerInstance.notify(vehicle.hashCode(), getScannedVehicleNotification(vehicle));
                }
                break;
            // The cached vehicle is read before addOrUpdate replaces it. Its destination still
            // ends with the ellipsis only when it was unknown at scan time, so FOUND is sent once
            // per vehicle.
            case GET_DETAILS:
                // the vehicle was not announced yet while its full destination was unknown
                if (vehicleFound.getLine().getDestination().endsWith(SHORT_LINE_DESTINATION_INDICATOR)) {
                    // no notification if not checked in, only cache update
                    if (checkInManagerInstance.isCheckedIn()) {
                        announceNewVehicleAndStartBoardingRequestMatching(vehicle);
                    }
                    sendVehicleScannerEventBroadcast(EventType.FOUND, vehicle);
                }
                break;
            default:
                break;
        }

        // Update vehicle in cache
        foundVehicleCache.addOrUpdate(vehicle);
        sendVehicleCommunicationResponseBroadcast(vehicle, action, success);
    }

    private void announceNewVehicleAndStartBoardingRequestMatching(Vehicle vehicle) {
        // Speak if selected
        if (introsSettingsInstance.useSpeechFeedback()) {
            ttsWrapperInstance.announce(vehicle.toString());
        }
        // Play sound if selected
        if (introsSettingsInstance.useSoundEffects()) {
            playSound(R.raw.sound_vehicle_found);
        }
        // Vibrate if selected
        if (introsSettingsInstance.useVibrationFeedback()) {
            vibratorInstance.vibrate(VIBRATION_PATTERN_VEHICLE_FOUND, -1);
        }
        // vehicle notification + update summary
        notificationManagerInstance.notify(vehicle.hashCode(), getScannedVehicleNotification(vehicle));
        notificationManagerInstance.notify(SCANNED_VEHICLES_SUMMARY_NOTIFICATION_ID,
                getScannedVehicleSummaryNotification());

        // Matching runs after the feedback, so an automatic BOARD request follows the
        // vehicle-found announcement. It goes through the spam filter according to the settings.
        final BoardingRequest matchingActiveBoardingRequest = getMatchingActiveBoardingRequest(vehicle);
        // we have a match: board the vehicle
        if (matchingActiveBoardingRequest != null) {
            executeVehicleCommunicationRequest(vehicle, VehicleAction.BOARD);
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
