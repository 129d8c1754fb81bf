/*
 * Serves as the application object and keeps a static reference to itself, so other code can reach
 * it and its Context without one being passed in. It supplies the library base class with this
 * app's id, activity class names and an intent for the system app-details screen. A two-second
 * timer detects when the app has left the foreground: startActivityTransitionTimer arms it and
 * stopActivityTransitionTimer cancels it. If it fires, it flags the app as backgrounded and may
 * pause scanning.
 */
package ch.sytavia.intros_oev_radar.app.android.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import ch.sytavia.intros_oev_radar.detector.android.util.IntrosService;
import ch.sytavia.intros_oev_radar.detector.android.util.IntrosSettings;
import ch.sytavia.intros_oev_radar.detector.android.util.LibraryInstance;

import java.util.Timer;
import java.util.TimerTask;

/* Singleton — instantiated once when the app starts
   this class can be used to store global variables or to handle
   functions, that are not related any specific component (activity, fragment, etc.) */
public class ApplicationInstance extends LibraryInstance {
  /**
   * Assigned in onCreate; getInstance and getContext return null before that.
   */
  private static ApplicationInstance applicationInstance;

  /**
   * Starts true so the first launch counts as coming from the background; the timer task sets it
   * true again.
   */
  public boolean wasInBackground = true;

  // app switching detection via timer
  private static final long MAX_ACTIVITY_TRANSITION_TIME_MS = 2000;
  private Timer mActivityTransitionTimer;
  private TimerTask mActivityTransitionTimerTask;


  @Override
  public void onCreate() {
    super.onCreate();

    applicationInstance = this;
  }

  @Override
  public Intent getAppInfoIntent() {
    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
    // Builds a package URI naming this app, so the settings screen opens on this app's details.
    Uri uri = Uri.fromParts("package", getContext().getPackageName(), null);
    intent.setData(uri);

    return intent;
  }

  public static ApplicationInstance getInstance() {
    return applicationInstance;
  }

  public static Context getContext() {
    return applicationInstance;
  }

  /**
   * Each call creates a new Timer whose task fires once after 2000 ms unless
   * stopActivityTransitionTimer runs first.
   */
  public void startActivityTransitionTimer() {
    this.mActivityTransitionTimer = new Timer();
    this.mActivityTransitionTimerTask = new TimerTask() {
      @Override
      public void run() {
        ((ApplicationInstance) ApplicationInstance.this.getApplicationContext()).wasInBackground = true;

        // Scanning is paused when background scanning is off or background location permission is
        // missing; otherwise it keeps running.
        if  (!IntrosSettings.getInstance().getBackgroundScanEnabled()
          ||  !IntrosService.isBackgroundLocationPermissionGranted()) {
          IntrosService.pauseScan();
        }
      }
    };

    this.mActivityTransitionTimer.schedule(mActivityTransitionTimerTask, MAX_ACTIVITY_TRANSITION_TIME_MS);
  }

  public void stopActivityTransitionTimer() {
    // The null checks cover a stop call made before any start.
    if (this.mActivityTransitionTimerTask != null) {
      this.mActivityTransitionTimerTask.cancel();
    }

    if (this.mActivityTransitionTimer != null) {
      this.mActivityTransitionTimer.cancel();
    }
  }

  @Override
  public String getApplicationId() {
    return "ch.sytavia.intros_oev_radar.app.android";
  }

  @Override
  public String getVehicleDetailsActivityClassName() {
    return "ch.sytavia.intros_oev_radar.app.android.ui.activity.VehicleDetailsActivity";
  }

  @Override
  public String getVehicleDetectorActivityClassName() {
    return "ch.sytavia.intros_oev_radar.app.android.ui.activity.MainActivity";
  }
}
