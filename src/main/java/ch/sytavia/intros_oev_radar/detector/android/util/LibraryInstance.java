/*
 * Acts as the application base class, publishing itself through a static field in onCreate. Code
 * without a Context of its own, such as IntrosSettings, uses it for preferences, resources and
 * system services. Subclasses supply the application ID, activity class names and an app info
 * intent.
 */
package ch.sytavia.intros_oev_radar.detector.android.util;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;

import ch.sytavia.intros_oev_radar.detector.android.BuildConfig;

public abstract class LibraryInstance extends Application {

    public static final String LIBRARY_BASE_NAME = BuildConfig.LIBRARY_PACKAGE_NAME;

    /**
     * Null until onCreate runs, and every static accessor below reads it, so none of them may be
     * called before the application is created.
     */
    private static LibraryInstance libraryInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        libraryInstance = this;
    }

    public static Context getLibraryContext() {
        return libraryInstance;
    }

    public static LibraryInstance getLibraryInstance() {
        return libraryInstance;
    }

    public static String getStringResource(int resourceID) {
        return getLibraryContext().getResources().getString(resourceID);
    }

    public static String getPluralResource(int resourceID, int quantity) {
        // quantity is passed both to pick the plural form and as the format argument, so 3 selects
        // the form for 3 and fills its placeholder with 3.
        return getLibraryContext().getResources().getQuantityString(resourceID, quantity, quantity);
    }

    public static BluetoothAdapter getBluetoothAdapter() {
        final BluetoothManager bluetoothManager = (BluetoothManager) libraryInstance.getSystemService(Context.BLUETOOTH_SERVICE);
        // Returns null when the system gives no BluetoothManager; getAdapter can itself return
        // null on a device without Bluetooth.
        return (bluetoothManager != null) ? bluetoothManager.getAdapter() : null;
    }

    /**
     * @return die Application-ID
     */
    public abstract String getApplicationId();
    /**
     * @return den voll qualifizierten Klassennamen der Vehicle-Detector-Activity
     */
    public abstract String getVehicleDetectorActivityClassName();
    /**
     * @return den voll qualifizierten Klassennamen der Vehicle-Details-Activity
     */
    public abstract String getVehicleDetailsActivityClassName();

    /**
     * @return ein Intent für die App-Info
     */
    public abstract Intent getAppInfoIntent();

}
