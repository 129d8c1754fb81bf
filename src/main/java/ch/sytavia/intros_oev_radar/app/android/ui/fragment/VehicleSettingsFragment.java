/*
 * Shows the vehicle preference screen and keeps its two switches in step with the user profile
 * held by IntrosSettings. onResume registers the change listener and copies the profile's flags
 * onto the switches. Each later switch change makes onSharedPreferenceChanged read both switch
 * keys and write them into the profile. onPause unregisters the listener, so edits sync only while
 * the screen is in the foreground.
 */
package ch.sytavia.intros_oev_radar.app.android.ui.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import ch.sytavia.intros_oev_radar.app.android.R;
import ch.sytavia.intros_oev_radar.detector.android.data.user.UserProfile;
import ch.sytavia.intros_oev_radar.detector.android.util.IntrosSettings;

public class VehicleSettingsFragment extends PreferenceFragmentCompat
  implements SharedPreferences.OnSharedPreferenceChangeListener {
  private static final String KEY_SWITCH_REQUIRE_ASSISTANCE = "switchUserRequirementAssistance";
  private static final String KEY_SWITCH_REQUIRE_DOOR_SIGNAL = "switchUserRequirementLineNumberAndDoorSignal";

  /**
   * Set in onCreatePreferences. The listener that uses it is registered only in onResume, which
   * comes after preferences are created.
   */
  private IntrosSettings introsSettingsInstance;

  @Override
  public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    setPreferencesFromResource(R.xml.vehicle_preferences, rootKey);
    introsSettingsInstance = IntrosSettings.getInstance();
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    // Both flags are re-read whichever key changed, defaulting to false when absent, so the
    // profile always receives the full pair.
    boolean requiresAssistance = sharedPreferences.getBoolean(KEY_SWITCH_REQUIRE_ASSISTANCE, false);
    boolean requiresDoorSignal = sharedPreferences.getBoolean(KEY_SWITCH_REQUIRE_DOOR_SIGNAL, false);

    UserProfile userProfile = introsSettingsInstance.getUserProfile();
    userProfile.setRequiresAssistanceFromDriver(requiresAssistance);
    userProfile.setRequiresAnnounceLineNumberAndPlayDoorSignal(requiresDoorSignal);
    // The changed profile is passed back through setUserProfile rather than left only as the
    // object the getter returned.
    introsSettingsInstance.setUserProfile(userProfile);
  }

  /**
   * Does nothing when the key is not present in the inflated preference XML.
   */
  private void setCheckedStateOfSwitchPreference(String key, boolean checked) {
    SwitchPreference pref = findPreference(key);
    if (pref != null) {
      pref.setChecked(checked);
    }
  }

  @Override
  public void onPause() {
    super.onPause();

    SharedPreferences sharedPreferences = getPreferenceManager().getSharedPreferences();
    if (sharedPreferences != null) {
      sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    SharedPreferences sharedPreferences = getPreferenceManager().getSharedPreferences();
    if (sharedPreferences != null) {
      sharedPreferences.registerOnSharedPreferenceChangeListener(this);
    }

    UserProfile userProfile = IntrosSettings.getInstance().getUserProfile();
    // Setting a switch to a new state may write to shared preferences and so trigger the listener
    // registered above, which copies the same values back into the profile.
    setCheckedStateOfSwitchPreference(KEY_SWITCH_REQUIRE_ASSISTANCE, userProfile.requiresAssistanceFromDriver());
    setCheckedStateOfSwitchPreference(KEY_SWITCH_REQUIRE_DOOR_SIGNAL, userProfile.requiresAnnounceLineNumberAndPlayDoorSignal());
  }
}
