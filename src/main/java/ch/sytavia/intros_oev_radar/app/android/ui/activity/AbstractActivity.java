/*
 * Ties each subclass activity into shared app state: onCreate caches the application object and
 * settings singleton, which onPause and onResume then use. Pausing starts the application's
 * transition timer and resuming stops it; when the application's wasInBackground flag is set,
 * resume clears it, turns off first start and restarts scanning.
 */
package ch.sytavia.intros_oev_radar.app.android.ui.activity;

import android.os.Bundle;

import ch.sytavia.intros_oev_radar.app.android.util.ApplicationInstance;
import ch.sytavia.intros_oev_radar.app.android.util.SettingsManager;
import ch.sytavia.intros_oev_radar.detector.android.ui.activity.AcquireScanPermissionsActivity;
import ch.sytavia.intros_oev_radar.detector.android.util.IntrosService;

public abstract class AbstractActivity extends AcquireScanPermissionsActivity {
    /** Intros application instance to eg. store if app was in background */
    public ApplicationInstance applicationInstance;

    public SettingsManager settingsManagerInstance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast throws ClassCastException unless the application context is an
        // ApplicationInstance.
        applicationInstance = (ApplicationInstance) getApplicationContext();
        settingsManagerInstance = SettingsManager.getInstance();
    }

    @Override
    public void onPause() {
        super.onPause();

        applicationInstance.startActivityTransitionTimer();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Stops the timer a previous onPause started, since all activities share one application
        // instance.
        applicationInstance.stopActivityTransitionTimer();

        if (applicationInstance.wasInBackground) {
            // Cleared first so this block runs once per return.
            applicationInstance.wasInBackground = false;

            // Set first start to default value
            if (settingsManagerInstance.getFirstStart())
                settingsManagerInstance.setFirstStart(false);

            // Refresh permissions and start service if all permissions are granted
            IntrosService.startScan(false);
        }


    }

}
