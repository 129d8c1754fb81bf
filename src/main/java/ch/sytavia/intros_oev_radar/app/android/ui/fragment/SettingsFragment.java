/*
 * Main settings screen that maps preference switches onto the shared IntrosSettings object and
 * links to further dialogs and screens. onCreatePreferences loads main_preferences, wires four
 * buttons to two selection dialogs and two navigation actions, and makes the debug and beta
 * category visible. While resumed, the fragment listens for preference changes and copies each
 * known switch into IntrosSettings. On each resume it first registers the listener and then sets
 * the switches from IntrosSettings, which supplies the values shown.
 */
package ch.sytavia.intros_oev_radar.app.android.ui.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.navigation.fragment.NavHostFragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import ch.sytavia.intros_oev_radar.app.android.R;
import ch.sytavia.intros_oev_radar.app.android.ui.dialog.SelectNetworkProviderDialog;
import ch.sytavia.intros_oev_radar.detector.android.ui.dialog.SelectCheckOutOptionDialog;
import ch.sytavia.intros_oev_radar.detector.android.util.IntrosSettings;

import java.util.Objects;

/**
 * Main settings fragment.
 */

@SuppressWarnings({"FieldCanBeLocal", "unused"})
public class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    // Keys must match the switch keys in main_preferences. They select the IntrosSettings setter
    // in onSharedPreferenceChanged and the getter used in onResume.
    private final static String KEY_SWITCH_SPEECH_FEEDBACK = "switchSpeechFeedback";
    private final static String KEY_SWITCH_SOUND_EFFECTS = "switchSoundEffects";
    private final static String KEY_SWITCH_VIBRATION_FEEDBACK = "switchVibrationFeedback";
    private final static String KEY_SWITCH_DISABLE_SPAM_FILTER = "switchDisableSpamFilter";
    private final static String KEY_SWITCH_EXCLUDE_LOCATION_CONDITION_FROM_BOARDING_REQUEST_MATCHING = "switchExcludeLocationConditionFromBoardingRequestMatching";

    // Assigned in onCreatePreferences, which runs before onResume and so before any change can
    // reach the listener.
    private IntrosSettings introsSettingsInstance;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.main_preferences, rootKey);

        introsSettingsInstance = IntrosSettings.getInstance();

        // None of these findPreference results is checked for null, so every key used here must
        // exist in main_preferences.
        Preference buttonSelectProvider = findPreference("buttonNetworkProvider");
        Preference buttonAutoCheckOut = findPreference("buttonAutoCheckOut");
        Preference buttonOpenVehicleSettings = findPreference("buttonOpenVehicleSettings");
        Preference buttonOpenPermissionsSettings = findPreference("buttonOpenPermissions");

        buttonSelectProvider.setOnPreferenceClickListener(preference -> {
            // Dialogs are shown on the parent fragment manager; the second argument is only the
            // tag under which each dialog is added.
            SelectNetworkProviderDialog.newInstance().show(getParentFragmentManager(), "select network provider");
            return true;
        });

        buttonAutoCheckOut.setOnPreferenceClickListener(preference -> {
            SelectCheckOutOptionDialog.newInstance().show(getParentFragmentManager(), "SelectCheckOutOptionDialog");
            return true;
        });

        buttonOpenVehicleSettings.setOnPreferenceClickListener(preference -> {
            // Navigation uses the action IDs from SettingsFragmentDirections. The action must be
            // defined from this destination in the navigation graph, or navigate throws.
            NavHostFragment.findNavController(this).navigate(SettingsFragmentDirections.actionViewVehicleSettings());
            return true;
        });

        buttonOpenPermissionsSettings.setOnPreferenceClickListener(preference -> {
            NavHostFragment.findNavController(this).navigate(SettingsFragmentDirections.actionViewPermissionsSettings());
            return true;
        });

        Preference preferenceCategoryDebugAndBeta = findPreference("categoryDebugAndBetaPreferences");
        SwitchPreference switchPreferenceDisableSpamFilter = findPreference(KEY_SWITCH_DISABLE_SPAM_FILTER);
        SwitchPreference switchPreferenceExcludeLocationCondition = findPreference(KEY_SWITCH_EXCLUDE_LOCATION_CONDITION_FROM_BOARDING_REQUEST_MATCHING);

        // The debug and beta category and its two switches are made visible unconditionally,
        // whatever visibility the XML sets.
        preferenceCategoryDebugAndBeta.setVisible(true);
        switchPreferenceDisableSpamFilter.setVisible(true);
        switchPreferenceExcludeLocationCondition.setVisible(true);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        boolean value;

        // Objects.equals lets a null key match no branch instead of throwing.
        if (Objects.equals(key, KEY_SWITCH_SPEECH_FEEDBACK)) {
            // Each branch reads the stored boolean, falling back to false if absent, and passes it
            // to the matching IntrosSettings setter; keys not listed are ignored.
            value = sharedPreferences.getBoolean(key, false);

            introsSettingsInstance.setUseSpeechFeedback(value);
        } else if (Objects.equals(key, KEY_SWITCH_SOUND_EFFECTS)) {
            value = sharedPreferences.getBoolean(key, false);

            introsSettingsInstance.setUseSoundEffects(value);
        } else if (Objects.equals(key, KEY_SWITCH_VIBRATION_FEEDBACK)) {
            value = sharedPreferences.getBoolean(key, false);

            introsSettingsInstance.setUseVibrationFeedback(value);
        } else if (Objects.equals(key, KEY_SWITCH_DISABLE_SPAM_FILTER)) {
            value = sharedPreferences.getBoolean(key, false);

            introsSettingsInstance.setDisableSpamFilter(value);
        } else if (Objects.equals(key, KEY_SWITCH_EXCLUDE_LOCATION_CONDITION_FROM_BOARDING_REQUEST_MATCHING)) {
            value = sharedPreferences.getBoolean(key, false);

            introsSettingsInstance.setExcludeLocationConditionFromBoardingRequestMatching(value);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        SharedPreferences sharedPreferences = getPreferenceManager().getSharedPreferences();

        // Balances the registration in onResume.
        if (sharedPreferences != null) {
            // Stop listening for preference changes while paused.
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        SharedPreferences sharedPreferences = getPreferenceManager().getSharedPreferences();

        // Registered before the switches are set below. A switch whose stored value differs from
        // IntrosSettings therefore fires the listener, which writes back the same value
        // IntrosSettings already holds.
        if (sharedPreferences != null) {
            // Listen for preference changes while resumed.
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }

        // Feedback switches read the use... getters and debug switches the get... getters, so each
        // switch shows IntrosSettings' value rather than only what the preference file holds.
        setCheckedStateOfSwitchPreference(KEY_SWITCH_SPEECH_FEEDBACK, introsSettingsInstance.useSpeechFeedback());
        setCheckedStateOfSwitchPreference(KEY_SWITCH_SOUND_EFFECTS, introsSettingsInstance.useSoundEffects());
        setCheckedStateOfSwitchPreference(KEY_SWITCH_VIBRATION_FEEDBACK, introsSettingsInstance.useVibrationFeedback());

        setCheckedStateOfSwitchPreference(KEY_SWITCH_DISABLE_SPAM_FILTER, introsSettingsInstance.getDisableSpamFilter());
        setCheckedStateOfSwitchPreference(KEY_SWITCH_EXCLUDE_LOCATION_CONDITION_FROM_BOARDING_REQUEST_MATCHING, introsSettingsInstance.getExcludeLocationConditionFromBoardingRequestMatching());
    }

    // Missing keys are skipped, so one switch absent from the XML does not stop the others from
    // being set.
    private void setCheckedStateOfSwitchPreference(String key, boolean value) {
        SwitchPreference switchPreference = findPreference(key);

        if (switchPreference != null) {
            switchPreference.setChecked(value);
        }
    }

}
