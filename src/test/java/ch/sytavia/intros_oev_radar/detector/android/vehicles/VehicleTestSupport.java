/*
 * Prepares each Robolectric vehicle test and lets it observe what the app did. phone() clears the
 * app's static singletons and the local broadcast manager by reflection, records the service's
 * broadcasts in a shared list, and sets up permissions, Bluetooth, GPS and media playback. Only
 * after all of that does it start the services, and the other helpers read the state it sets up.
 * pass(), until() and system() then drive the main looper and the services' queued work.
 * broadcasts(), notification(), notificationTexts() and spoken() read what the app produced.
 */
package ch.sytavia.intros_oev_radar.detector.android.vehicles;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ch.sytavia.intros_oev_radar.app.android.host.AndroidServices;
import ch.sytavia.intros_oev_radar.detector.android.util.IntrosService;
import ch.sytavia.intros_oev_radar.detector.android.util.IntrosSettings;
import ch.sytavia.intros_oev_radar.detector.android.util.TTSWrapper;
import ch.sytavia.intros_oev_radar.detector.android.util.service.BusLineStore;
import ch.sytavia.intros_oev_radar.detector.android.util.service.CheckInManager;
import ch.sytavia.intros_oev_radar.detector.android.util.service.FoundVehicleCache;
import ch.sytavia.intros_oev_radar.detector.android.util.service.SpamFilterManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * A phone as the app expects it (permissions granted, Bluetooth and location on), the detector
 * restarted for each test, and the system running between the app's calls. The test classes have
 * the app's packages instrumented, so that their System.currentTimeMillis follows Robolectric's
 * clock, which pass() moves on.
 */
final class VehicleTestSupport {

    /**
     * Filled by the receiver that phone() registers for the three service actions. phone() clears
     * it, so each test sees only the intents sent since its own start.
     */
    private static final List<Intent> broadcasts = new ArrayList<>();

    private VehicleTestSupport() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A fresh start of the app on a phone that allows everything; the user accepted the disclosure. */
    static void phone() throws ReflectiveOperationException {
        // Each entry names a static singleton field as a class path below the util package, then a
        // dot, then the field name. Setting the field to null leaves no instance from an earlier
        // test in it.
        for (String singleton : new String[]{"IntrosSettings.introsSettingsInstance", "service.SpamFilterManager.spamFilterManagerInstance",
                "service.FoundVehicleCache.foundVehicleCacheInstance", "service.CheckInManager.checkInManagerInstance",
                "service.BusLineStore.busLineStoreInstance", "TTSWrapper.ttsWrapperInstance"}) {
            int dot = singleton.lastIndexOf('.');
            // For example, "service.BusLineStore.busLineStoreInstance" splits at its last dot into
            // the class ch.sytavia.intros_oev_radar.detector.android.util.service.BusLineStore and
            // the field busLineStoreInstance.
            Field field = Class.forName("ch.sytavia.intros_oev_radar.detector.android.util." + singleton.substring(0, dot)).getDeclaredField(singleton.substring(dot + 1));
            field.setAccessible(true);
            field.set(null, null);
        }
        // The local broadcast manager is a singleton too. Dropping it discards the receivers that
        // earlier tests registered, and getInstance below builds a new one for this test.
        Field localBroadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        localBroadcasts.setAccessible(true);
        localBroadcasts.set(null, null);
        broadcasts.clear();
        IntentFilter filter = new IntentFilter(IntrosService.ACTION_VEHICLE_SCANNER_EVENT);
        filter.addAction(IntrosService.ACTION_VEHICLE_COMMUNICATION_RESPONSE);
        filter.addAction(IntrosService.ACTION_SPAM_FILTER_WARNING_OR_ERROR);
        // Registered before the services start, so broadcasts sent while they start are recorded
        // as well.
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        shadowOf(app()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.ACTIVITY_RECOGNITION);
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = ((BluetoothManager) app().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Set before AndroidServices.start, so the services start with the disclosure already
        // accepted.
        IntrosSettings.getInstance().setProminentDisclosureDialogAccepted(true);
        // the phone plays the app's short tones
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(300, 0));
        AndroidServices.start();
    }

    static IntrosService service() {
        return AndroidServices.service(IntrosService.class);
    }

    /** What the system runs next, until nothing is left. */
    static void system() {
        AndroidServices.run();
    }

    /** Lets the given seconds pass on the phone's clock, second by second. */
    static void pass(int seconds) {
        // One-second steps, each followed by system(), let work released by a timer run before the
        // next timer is due. For example, pass(3) idles and runs the system three times.
        for (int second = 0; second < seconds; second++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            system();
        }
    }

    /** Vehicle requests run on the service's own thread: let the system run until the condition holds. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        system();
        // Polls every 20 ms. After 1500 sleeps, about 30 seconds, with the condition still false,
        // it fails the test.
        for (int wait = 0; !condition.getAsBoolean(); wait++) {
            if (wait == 1500) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            system();
        }
    }

    /** The service's broadcasts to the screens with that action, oldest first. */
    static List<Intent> broadcasts(String action) {
        List<Intent> result = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Every recorded intent passed the filter set up in phone(), so its action is one of
            // the three registered ones and never null.
            if (intent.getAction().equals(action)) {
                result.add(intent);
            }
        }
        return result;
    }

    static Notification notification(int id) {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    static List<String> spoken() {
        // Only the most recently created TextToSpeech is read, so speech from an earlier engine
        // instance is not listed.
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
    }

    static List<String> notificationTexts() {
        List<String> texts = new ArrayList<>();
        for (Notification notification : shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            CharSequence text = notification.extras.getCharSequence(Notification.EXTRA_TEXT);
            // A notification without body text is listed by its title instead.
            texts.add(text != null ? text.toString() : notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        }
        return texts;
    }
}
