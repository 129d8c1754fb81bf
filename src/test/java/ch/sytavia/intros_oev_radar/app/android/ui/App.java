package ch.sytavia.intros_oev_radar.app.android.ui;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import ch.sytavia.intros_oev_radar.app.android.host.AndroidServices;
import ch.sytavia.intros_oev_radar.detector.android.util.IntrosService;
import ch.sytavia.intros_oev_radar.detector.android.util.IntrosSettings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Drives the app in Robolectric as a user and the device would: starts it from the launcher with
 * the stand-in for Android's services running.
 */
final class App {
    static final String[] SCAN_PERMISSIONS = {
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION,
            Manifest.permission.POST_NOTIFICATIONS};

    /**
     * The activities opened since the app was started, newest last.
     */
    private static final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    private App() {
    }

    /**
     * A phone with Bluetooth LE and GPS switched on; permissions are still to be granted.
     */
    static Application device() {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(((BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        shadowOf((LocationManager) application.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return application;
    }

    /**
     * A user who has already accepted the disclosure and granted every permission.
     */
    static void readyToScan() {
        shadowOf(device()).grantPermissions(SCAN_PERMISSIONS);
        IntrosSettings.getInstance().setProminentDisclosureDialogAccepted(true);
    }

    /**
     * Taps the app's icon: the launcher intent of the package starts the activity it names.
     */
    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> launch() throws ClassNotFoundException {
        AndroidServices.start();
        Application application = RuntimeEnvironment.getApplication();
        Intent intent = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        Class<T> activityClass = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        opened.add(controller);
        AndroidServices.run();
        return controller;
    }

    /**
     * Opens the activity that the app has just started (as the system would, on top of it).
     */
    static <T extends Activity> T open(Class<T> activityClass) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null || !activityClass.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("not started: " + activityClass.getSimpleName() + ", but " + intent);
        }
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        opened.add(controller);
        AndroidServices.run();
        return controller.get();
    }

    /**
     * Lets the app work (its requests run on other threads) until the condition holds.
     */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        AndroidServices.run();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
            AndroidServices.run();
        }
    }

    /**
     * The device's location provider reports a fix at that place.
     */
    static void moveTo(double latitude, double longitude) {
        AndroidServices.run();
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        AndroidServices.run();
    }

    /**
     * The user stops the radar and leaves the app; the app's state kept in singletons between
     * tests is then that of a closed app.
     */
    static void close() {
        IntrosService.stopScan();
        AndroidServices.run();
        for (int i = opened.size() - 1; i >= 0; i--) {
            opened.get(i).pause().stop().destroy();
        }
        opened.clear();
        AndroidServices.run();
    }
}
