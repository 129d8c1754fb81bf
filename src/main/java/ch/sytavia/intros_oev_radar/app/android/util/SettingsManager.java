/*
 * Reads and writes the app's own settings in the default shared preferences: the chosen timetable
 * provider, the first-start flag and two boolean options. A single instance is created lazily on
 * the first getInstance, using the application context, so it must not be requested before the
 * application object's onCreate has run. The timetable is stored as a network id name and resolved
 * by scanning PTHelper.timeTables. Setters save with apply, which writes asynchronously.
 */
package ch.sytavia.intros_oev_radar.app.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import ch.sytavia.intros_oev_radar.app.android.pt.PTHelper;
import ch.sytavia.intros_oev_radar.app.android.pt.provider.AbstractNetworkProvider;
import ch.sytavia.intros_oev_radar.app.android.pt.timetable.Timetable;

import javax.annotation.Nullable;

public class SettingsManager {
  private static SettingsManager managerInstance;

  private static final String KEY_NETWORK_PROVIDER_ID = "networkProviderId";
  private static final String KEY_FIRST_START = "firstStart";
  private static final String KEY_AUTO_REQUEST_LIST_OF_STATIONS = "autoRequestListOfStations";
  private static final String KEY_BOARDING_REQUESTS_ONLY_FOR_EQUIPPED_VEHICLES = "boardingRequestsOnlyForEquippedVehicles";

  private final SharedPreferences settings;

  /**
   * The fast path is unsynchronized; creation goes through the synchronized method, which checks
   * again so a second thread cannot create another instance.
   */
  public static SettingsManager getInstance() {
    if (managerInstance == null)
      managerInstance = getInstanceSynchronized();

    return managerInstance;
  }

  private synchronized static SettingsManager getInstanceSynchronized() {
    if (managerInstance == null)
      managerInstance = new SettingsManager();

    return managerInstance;
  }

  private SettingsManager() {
    // ApplicationInstance.getContext returns null before the application's onCreate, so the
    // constructor depends on that having run.
    Context context = ApplicationInstance.getContext();
    settings = PreferenceManager.getDefaultSharedPreferences(context);
  }

  public String getApplicationVersion() {
    Context context = ApplicationInstance.getContext();
    try {
      PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      return pInfo.versionName;
    } catch (PackageManager.NameNotFoundException e) {
      // An empty string signals that the package info could not be read.
      return "";
    }
  }

  @Nullable
  public Timetable getTimetable() {
    // The stored value is the enum name that setTimetable wrote with id.name().
    String providerName = settings.getString(KEY_NETWORK_PROVIDER_ID, null);
    if (providerName == null) {
      return null;
    }

    // Linear search where the first timetable whose provider id name matches wins. A stored name
    // that matches none yields null, the same as no selection.
    for (Timetable timetable : PTHelper.timeTables) {
      if (providerName.equals(timetable.getProvider().id().name()))
        return timetable;
    }

    return null;
  }

  public void setTimetable(AbstractNetworkProvider.NetworkId id) {
    SharedPreferences.Editor editor = settings.edit();
    // A null id clears the stored choice so getTimetable returns null; the remove is queued only
    // when the key exists.
    if (id != null)
      editor.putString(KEY_NETWORK_PROVIDER_ID, id.name());
    else if (settings.contains(KEY_NETWORK_PROVIDER_ID))
      editor.remove(KEY_NETWORK_PROVIDER_ID);
    editor.apply();
  }

  public boolean getFirstStart() {
    // Defaults to true, so a fresh install counts as a first start until setFirstStart(false) is
    // saved.
    return settings.getBoolean(KEY_FIRST_START, true);
  }

  public void setFirstStart(boolean newValue) {
    SharedPreferences.Editor editor = settings.edit();
    editor.putBoolean(KEY_FIRST_START, newValue);
    editor.apply();
  }

  public boolean getAutoRequestListOfStations() {
    // This option and the next one also default to true when never set.
    return settings.getBoolean(KEY_AUTO_REQUEST_LIST_OF_STATIONS, true);
  }

  public void setAutoRequestListOfStations(boolean newValue) {
    SharedPreferences.Editor editor = settings.edit();
    editor.putBoolean(KEY_AUTO_REQUEST_LIST_OF_STATIONS, newValue);
    editor.apply();
  }

  public boolean getBoardingRequestsOnlyForEquippedVehicles() {
    return settings.getBoolean(KEY_BOARDING_REQUESTS_ONLY_FOR_EQUIPPED_VEHICLES, true);
  }

  public void setBoardingRequestsOnlyForEquippedVehicles(boolean newValue) {
    SharedPreferences.Editor editor = settings.edit();
    editor.putBoolean(KEY_BOARDING_REQUESTS_ONLY_FOR_EQUIPPED_VEHICLES, newValue);
    editor.apply();
  }
}
