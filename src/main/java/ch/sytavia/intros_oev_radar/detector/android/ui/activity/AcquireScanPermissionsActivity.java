/*
 * Turns the failure reasons that IntrosService broadcasts when a scan cannot start into
 * user-facing steps: runtime permission requests, requests to switch on Bluetooth or location,
 * explanatory dialogs and message boxes. The local receiver is registered while the activity is
 * resumed and unregistered in onPause, with a single flag keeping the two calls paired. Each
 * permission or settings request carries a distinct request code, and its result comes back
 * through onRequestPermissionsResult or onActivityResult. Those callbacks re-check the condition
 * through IntrosService and either call startScan(true) again or show a message via showMessage,
 * whose MessageDialogConfig picks the extra button behaviour.
 */
package ch.sytavia.intros_oev_radar.detector.android.ui.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ch.sytavia.intros_oev_radar.detector.android.R;
import ch.sytavia.intros_oev_radar.detector.android.ui.dialog.ProminentDisclosureDialog;
import ch.sytavia.intros_oev_radar.detector.android.util.IntrosService;
import ch.sytavia.intros_oev_radar.detector.android.util.IntrosSettings;
import ch.sytavia.intros_oev_radar.detector.android.util.LibraryInstance;

import timber.log.Timber;

/**
 * This class helps request the required permissions to enable the user to scan.<br>
 * <br>
 * Though the {@link IntrosService} checks if required permissions were granted, permissions must
 * be acquired by Activities. That's why Activities which launch a scan by calling
 * {@link IntrosService#startScan} need to extend this class.
 * </p>
 * A permission may be denied permanently. This is, if the popup asking for the permissions is
 * not shown anymore, when the permission is requested. In that case the user should be
 * informed about it in the app and he should be asked to allow these permissions in the system settings.
 */
public abstract class AcquireScanPermissionsActivity extends AppCompatActivity {

    /**
     * True while localIntentReceiver is registered with LocalBroadcastManager;
     * registerBroadcastReceiver and onPause check it so the receiver is never registered twice or
     * unregistered when it is not registered.
     */
    private boolean broadcastReceiverAlreadyRegistered;

    /**
     * Request codes for ActivityCompat.requestPermissions; each value is distinct so
     * onRequestPermissionsResult can tell which runtime request has returned.
     */
    private static final int PERMISSION_REQUEST_BLUETOOTH_DEVICE_SCAN_AND_CONNECT = 1;
    private static final int PERMISSION_REQUEST_FOREGROUND_LOCATION = 2;
    private static final int PERMISSION_REQUEST_POST_NOTIFICATIONS = 3;

    /**
     * Request codes for startActivityForResult; only these two are handled in onActivityResult.
     */
    private static final int PERMISSION_REQUEST_ENABLE_BLUETOOTH_MODULE = 4;
    private static final int PERMISSION_REQUEST_ENABLE_GPS_MODULE = 5;

    /**
     * Also runtime-permission request codes, but their results additionally write the outcome into
     * IntrosSettings.
     */
    private static final int PERMISSION_REQUEST_BACKGROUND_LOCATION = 6;
    private static final int PERMISSION_REQUEST_ACTIVITY_RECOGNITION = 7;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A new instance starts unregistered; onResume performs the first registration.
        broadcastReceiverAlreadyRegistered = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Failure broadcasts are only handled while the activity is in the foreground, where
        // dialogs and permission prompts can be shown.
        registerBroadcastReceiver();

    }

    @Override
    protected void onPause() {
        // Stops receiving once the activity leaves the foreground; the result callbacks below
        // register the receiver again before onResume runs.
        super.onPause();
        // unregister the receiver.
        if (broadcastReceiverAlreadyRegistered) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(this.localIntentReceiver);
            broadcastReceiverAlreadyRegistered = false;
        }
    }

    /**
     * Idempotent: a second call while the flag is set does nothing, so onResume, onActivityResult
     * and onRequestPermissionsResult can all call it. The filter accepts only
     * ACTION_START_SCAN_RESPONSE.
     */
    private void registerBroadcastReceiver() {
        // register the receiver.
        if (!broadcastReceiverAlreadyRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(IntrosService.ACTION_START_SCAN_RESPONSE);
            LocalBroadcastManager.getInstance(this).registerReceiver(localIntentReceiver, filter);
            broadcastReceiverAlreadyRegistered = true;
        }
    }

    /**
     * Maps each StartScanFailure carried by a scan-start response to the step that can remove that
     * failure. Several branches end in a call that later re-enters this activity through a result
     * callback, which then retries the scan.
     */
    private BroadcastReceiver localIntentReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Timber.d("onReceive: %1$s", intent.getAction());
            // The filter admits only this action, so the check guards against any other intent
            // reaching the receiver.
            if (intent.getAction().equals(IntrosService.ACTION_START_SCAN_RESPONSE)) {

                IntrosService.StartScanFailure startScanFailure = (IntrosService.StartScanFailure) intent
                        .getSerializableExtra(IntrosService.EXTRA_START_SCAN_FAILURE);

                // A response without a failure extra means the scan started, so there is nothing
                // to ask the user.
                if (startScanFailure == null) {
                    return;
                }

                // the user has denied a permission. give them the option to abort the scan
                // or retry by asking for permissions again (they might have allowed a permission
                // in the system settings after they denied it).
                switch (startScanFailure) {
                    // No request can cure missing BLE hardware, so only a plain message is shown
                    // and no retry is offered.
                    case NO_BLUETOOTH_LE_CAPABILITIES:
                        showMessage(
                                context.getResources().getString(R.string.messageNoBluetoothLECapabilities),
                                MessageDialogConfig.SIMPLE);
                        break;
                    case PROMINENT_DISCLOSURE_DIALOG:
                        ProminentDisclosureDialog.newInstance()
                                .show(getSupportFragmentManager(), "ProminentDisclosureDialog");
                        break;
                    // Both Bluetooth permissions are requested together under one code; the answer
                    // is handled in onRequestPermissionsResult.
                    case BLUETOOTH_PERMISSION_DENIED:
                        // request permissions in order to connect to and scan for BLE devices.
                        String[] bluetoothDeviceScanAndConnectPermissions = new String[]{
                                Manifest.permission.BLUETOOTH_SCAN,
                                Manifest.permission.BLUETOOTH_CONNECT};

                        ActivityCompat.requestPermissions(AcquireScanPermissionsActivity.this,
                                bluetoothDeviceScanAndConnectPermissions,
                                PERMISSION_REQUEST_BLUETOOTH_DEVICE_SCAN_AND_CONNECT);
                        break;
                    case FOREGROUND_LOCATION_PERMISSION_DENIED:
                        // request permissions again.
                        String[] foregroundLocationPermissions = new String[]{
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.ACCESS_FINE_LOCATION};

                        ActivityCompat.requestPermissions(AcquireScanPermissionsActivity.this,
                                foregroundLocationPermissions,
                                PERMISSION_REQUEST_FOREGROUND_LOCATION);
                        break;
                    case POST_NOTIFICATIONS_PERMISSION_DENIED:
                        // request permissions again.
                        String[] postNotificationsPermission = new String[]{
                                Manifest.permission.POST_NOTIFICATIONS};

                        ActivityCompat.requestPermissions(AcquireScanPermissionsActivity.this,
                                postNotificationsPermission,
                                PERMISSION_REQUEST_POST_NOTIFICATIONS);
                        break;
                    // Order matters here: enabling the adapter is only asked for once the scan and
                    // connect permissions are held.
                    case BLUETOOTH_MODULE_DISABLED:
                        // before requesting to enable the Bluetooth module, make sure we have
                        // the Bluetooth scan and connect permission.
                        if (!IntrosService.isBluetoothPermissionGranted()) {
                            // Instead of requesting directly, the missing-permission failure is
                            // re-broadcast, so this receiver handles it in the
                            // BLUETOOTH_PERMISSION_DENIED branch. Example: module off and
                            // permission missing gives request code 1; if it is granted,
                            // startScan(true) runs, and if the service then reports
                            // BLUETOOTH_MODULE_DISABLED, this branch sends the enable request with
                            // code 4.
                            IntrosService.sendStartScanResponseBroadcast(
                                    IntrosService.StartScanFailure.BLUETOOTH_PERMISSION_DENIED);

                        } else {
                            // request the user to enable the Bluetooth module.
                            Intent enableBluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            // The system's enable prompt returns through onActivityResult with
                            // code 4, where the adapter state is checked again.
                            startActivityForResult(enableBluetoothIntent, PERMISSION_REQUEST_ENABLE_BLUETOOTH_MODULE);
                        }
                        break;
                    // Same ordering as for Bluetooth: foreground location permission first, then
                    // the location module.
                    case LOCATION_MODULE_DISABLED:
                        // before requesting to enable the GPS module, make sure we have
                        // the foreground location permission.
                        if (!IntrosService.isForegroundLocationPermissionGranted()) {
                            // Re-broadcasting routes the user through the
                            // FOREGROUND_LOCATION_PERMISSION_DENIED branch before any settings
                            // screen is opened.
                            IntrosService.sendStartScanResponseBroadcast(
                                    IntrosService.StartScanFailure.FOREGROUND_LOCATION_PERMISSION_DENIED);

                        } else {
                            // tell the user why we need the GPS module.
                            AlertDialog alertDialog = new AlertDialog.Builder(AcquireScanPermissionsActivity.this)
                                    .setTitle(context.getResources().getString(R.string.enableLocationDialogTitle))
                                    .setMessage(context.getResources().getString(R.string.enableLocationDialogMessage))
                                    .setCancelable(false)
                                    .setPositiveButton(context.getResources().getString(R.string.dialogOK),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                                    // The settings screen's result code is not used;
                                                    // onActivityResult reads the location module state
                                                    // directly.
                                                    startActivityForResult(intent, PERMISSION_REQUEST_ENABLE_GPS_MODULE);
                                                }
                                            })
                                    .setNegativeButton(context.getResources().getString(R.string.dialogCancel),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    showMessage(
                                                            context.getResources().getString(R.string.messageLocationModuleDisabled),
                                                            MessageDialogConfig.SIMPLE);
                                                }
                                            })
                                    .create();
                            alertDialog.show();
                        }
                        break;
                    // Background location is explained in a dialog before the system prompt.
                    // Cancel shows a RESTART_SCAN message whose OK starts the scan again, so
                    // declining does not leave the scan stopped.
                    case BACKGROUND_LOCATION_PERMISSION_DENIED:
                        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(AcquireScanPermissionsActivity.this)
                                .setTitle(getResources().getString(R.string.requestBackgroundLocationPermissionDialogTitle))
                                .setMessage(getResources().getString(R.string.requestBackgroundLocationPermissionDialogMessage))
                                .setCancelable(false)
                                .setPositiveButton(getResources().getString(R.string.dialogOK),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                String[] backgroundLocationPermission = new String[]{
                                                        Manifest.permission.ACCESS_BACKGROUND_LOCATION};
                                                ActivityCompat.requestPermissions(AcquireScanPermissionsActivity.this,
                                                        backgroundLocationPermission,
                                                        PERMISSION_REQUEST_BACKGROUND_LOCATION);
                                            }
                                        })
                                .setNegativeButton(getResources().getString(R.string.dialogCancel),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                showMessage(
                                                        getResources().getString(R.string.messageBackgroundLocationPermissionDenied),
                                                        MessageDialogConfig.RESTART_SCAN);
                                            }
                                        });
                        AlertDialog backgroundLocationDialog = alertBuilder.create();
                        backgroundLocationDialog.show();
                        // The flag is stored as soon as the dialog is shown, before the user picks
                        // either button.
                        IntrosSettings.getInstance().setAlreadyAskedForBackgroundLocationPermission(true);
                        break;
                    // Requested directly, without an explanatory dialog.
                    case ACTIVITY_RECOGNITION_PERMISSION_DENIED:
                        String[] activityRecognitionPermission = new String[]{
                                Manifest.permission.ACTIVITY_RECOGNITION};
                        ActivityCompat.requestPermissions(AcquireScanPermissionsActivity.this,
                                activityRecognitionPermission,
                                PERMISSION_REQUEST_ACTIVITY_RECOGNITION);
                        // As with background location, this flag is set when the request is made,
                        // not when it is answered.
                        IntrosSettings.getInstance().setAlreadyAskedForUseStepCounterPermission(true);
                        break;
                }
            }
        }
    };

    /**
     * Handles the return from the Bluetooth enable prompt and the location settings screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Android delivers this result before onResume, so the receiver is registered here to
        // catch the response to the startScan call below; the later call from onResume then does
        // nothing.
        registerBroadcastReceiver();

        // resultCode and data are ignored; the outcome is read back from IntrosService. Any other
        // request code falls through with no action.
        switch (requestCode) {
            case PERMISSION_REQUEST_ENABLE_BLUETOOTH_MODULE:
                if (IntrosService.isBluetoothModuleEnabled()) {
                    IntrosService.startScan(true);
                } else {
                    showMessage(
                            getResources().getString(R.string.messageBluetoothModuleDisabled),
                            MessageDialogConfig.SIMPLE);
                }
                break;
            case PERMISSION_REQUEST_ENABLE_GPS_MODULE:
                if (IntrosService.isLocationModuleEnabled()) {
                    IntrosService.startScan(true);
                } else {
                    showMessage(
                            getResources().getString(R.string.messageLocationModuleDisabled),
                            MessageDialogConfig.SIMPLE);
                }
                break;
        }

    }

    /**
     * The grantResults array is not read; each branch asks IntrosService for the current state, so
     * an interrupted request with empty results is treated as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Registered again for the same reason as in onActivityResult: this callback runs before
        // onResume and may start a scan.
        registerBroadcastReceiver();

        switch (requestCode) {
            case PERMISSION_REQUEST_BLUETOOTH_DEVICE_SCAN_AND_CONNECT:
                if (IntrosService.isBluetoothPermissionGranted()) {
                    IntrosService.startScan(true);
                } else {
                    // A denial here may be permanent, in which case the system no longer shows a
                    // prompt; the App info button gives the user a way to grant the permission in
                    // the system settings.
                    showMessage(
                            getResources().getString(R.string.messageBluetoothScanAndConnectPermissionDenied),
                            MessageDialogConfig.WITH_APP_INFO_BUTTON);
                }
                break;
            case PERMISSION_REQUEST_FOREGROUND_LOCATION:
                if (IntrosService.isForegroundLocationPermissionGranted()) {
                    IntrosService.startScan(true);
                } else {
                    showMessage(
                            getResources().getString(R.string.messageForegroundLocationPermissionDenied),
                            MessageDialogConfig.WITH_APP_INFO_BUTTON);
                }
                break;
            case PERMISSION_REQUEST_POST_NOTIFICATIONS:
                if (IntrosService.isPostNotificationsPermissionGranted()) {
                    IntrosService.startScan(true);
                } else {
                    showMessage(
                            getResources().getString(R.string.messagePostNotificationsPermissionDenied),
                            MessageDialogConfig.WITH_APP_INFO_BUTTON);
                }
                break;
            case PERMISSION_REQUEST_BACKGROUND_LOCATION:
                // The stored setting follows the grant state, so a denial turns background
                // scanning off; the RESTART_SCAN message then lets the user start the scan again
                // under that setting.
                IntrosSettings.getInstance().setBackgroundScanEnabled(IntrosService.isBackgroundLocationPermissionGranted());
                if (IntrosService.isBackgroundLocationPermissionGranted()) {
                    IntrosService.startScan(true);
                } else {
                    showMessage(
                            getResources().getString(R.string.messageBackgroundLocationPermissionDenied),
                            MessageDialogConfig.RESTART_SCAN);
                }
                break;
            case PERMISSION_REQUEST_ACTIVITY_RECOGNITION:
                // Same pattern for the step counter: the setting mirrors the permission, and a
                // denial offers a restart on OK.
                IntrosSettings.getInstance().setUseStepCounter(IntrosService.isActivityRecognitionPermissionGranted());
                if (IntrosService.isActivityRecognitionPermissionGranted()) {
                    IntrosService.startScan(true);
                } else {
                    showMessage(
                            getResources().getString(R.string.messageActivityRecognitionPermissionDenied),
                            MessageDialogConfig.RESTART_SCAN);
                }
                break;
        }
    }

    /**
     * Builds and shows a dialog whose OK button always dismisses it. RESTART_SCAN additionally
     * calls startScan(true) before dismissing, and WITH_APP_INFO_BUTTON adds a neutral button that
     * opens the intent supplied by LibraryInstance.
     */
    private void showMessage(String message, MessageDialogConfig dialogConfig) {
        AlertDialog.Builder builder = new AlertDialog.Builder(AcquireScanPermissionsActivity.this)
                .setMessage(message)
                .setPositiveButton(getResources().getString(R.string.dialogOK),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only RESTART_SCAN retries; SIMPLE and WITH_APP_INFO_BUTTON leave
                                // the scan as it is.
                                if (dialogConfig == MessageDialogConfig.RESTART_SCAN) {
                                    IntrosService.startScan(true);
                                }
                                dialog.dismiss();
                            }
                        });

        // The neutral button is added only for failures the user can fix in the system settings.
        if (dialogConfig == MessageDialogConfig.WITH_APP_INFO_BUTTON) {
            builder.setNeutralButton(getResources().getString(R.string.dialogAppInfo),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(LibraryInstance.getLibraryInstance().getAppInfoIntent());
                            dialog.dismiss();
                        }
                    });

        }

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Chooses the extras in showMessage: SIMPLE is OK only, WITH_APP_INFO_BUTTON adds the App info
     * button, and RESTART_SCAN makes OK restart the scan.
     */
    private enum MessageDialogConfig {
        SIMPLE, WITH_APP_INFO_BUTTON, RESTART_SCAN
    }

}
