/*
 * Lets the user switch on background scanning and step counting, which each depend on a runtime
 * permission. Switch changes arrive through onSharedPreferenceChanged. It writes them to
 * IntrosSettings when the permission is already held, or otherwise launches a permission request
 * whose callback sets both the switch and IntrosSettings to the outcome. onResume registers the
 * listener and then rebuilds each switch from the permission state and the stored setting, and
 * onPause unregisters it, so changes are handled only while the screen is in front.
 */
package ch.sytavia.intros_oev_radar.app.android.ui.fragment;

import android.Manifest;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import ch.sytavia.intros_oev_radar.app.android.R;
import ch.sytavia.intros_oev_radar.app.android.util.ApplicationInstance;
import ch.sytavia.intros_oev_radar.detector.android.util.IntrosService;
import ch.sytavia.intros_oev_radar.detector.android.util.IntrosSettings;

/**
 * Fragment to configure used permissions.
 */

@SuppressWarnings({"FieldCanBeLocal", "unused"})
public class PermissionsSettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    // These keys must match the keys in permissions_preferences. They are used both to find the
    // preferences and to tell changes apart in onSharedPreferenceChanged.
    private final static String KEY_CATEGORY_PERMISSIONS = "categoryPermissions";
    private final static String KEY_SWITCH_ENABLE_BACKGROUND_SCAN = "switchEnableBackgroundScan";
    private final static String KEY_SWITCH_STEP_COUNTER = "switchStepCounter";

    // Set in onCreatePreferences, which runs before onResume registers the listener and therefore
    // before any launcher callback can run.
    private IntrosSettings introsSettingsInstance;

    // Registered as a field initializer because the Activity Result API requires registration
    // before the fragment is created. The callback copies the grant result into the switch and
    // into IntrosSettings. While the listener is registered, setting the switch can re-enter
    // onSharedPreferenceChanged, which then finds the same value.
    private final ActivityResultLauncher<String> requestBackgroundLocationPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), new ActivityResultCallback<Boolean>() {
                @Override
                public void onActivityResult(Boolean isGranted) {
                    setCheckedStateOfSwitchPreference(KEY_SWITCH_ENABLE_BACKGROUND_SCAN, isGranted);
                    introsSettingsInstance.setBackgroundScanEnabled(isGranted);

                    // A denial with no rationale to show is the case in which the platform will
                    // not show the permission dialog again, so the user is told with a long toast
                    // instead.
                    if (!isGranted && !ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.messageBackgroundLocationPermissionNotGranted), Toast.LENGTH_LONG).show();
                    }
                }
            });

    // Same flow as the background location launcher, applied to the activity recognition
    // permission and the step counter setting.
    private final ActivityResultLauncher<String> requestStepCounterPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), new ActivityResultCallback<Boolean>() {
                @Override
                public void onActivityResult(Boolean isGranted) {
                    setCheckedStateOfSwitchPreference(KEY_SWITCH_STEP_COUNTER, isGranted);
                    introsSettingsInstance.setUseStepCounter(isGranted);

                    if (!isGranted && !ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), Manifest.permission.ACTIVITY_RECOGNITION)) {
                        Toast.makeText(requireContext(), getResources().getString(R.string.messageStepCounterPermissionNotGranted), Toast.LENGTH_LONG).show();
                    }
                }
            });

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.permissions_preferences, rootKey);

        introsSettingsInstance = IntrosSettings.getInstance();

        // findPreference returns null if the key is missing from the XML, and the next call would
        // then throw, so this key must stay in permissions_preferences.
        Preference buttonOpenAppInfo = findPreference("buttonOpenAppInfo");

        buttonOpenAppInfo.setOnPreferenceClickListener(preference -> {
            startActivity(ApplicationInstance.getInstance().getAppInfoIntent());
            return true;
        });
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        boolean value;

        // Only the two switch keys are handled; any other key leaves everything unchanged.
        switch (key) {
            case KEY_SWITCH_ENABLE_BACKGROUND_SCAN:
                value = sharedPreferences.getBoolean(key, false);

                // With the permission already held, the new value is stored directly, whether on
                // or off. Without it, only switching on at API level 29 (Q) or later starts a
                // request, since both permissions are runtime permissions from that level.
                // Switching off, or any change below Q, leaves IntrosSettings untouched, and the
                // next onResume shows the switch as off.
                if (IntrosService.isBackgroundLocationPermissionGranted()) {
                    introsSettingsInstance.setBackgroundScanEnabled(value);
                } else if (value && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Permission for background location access is not granted yet, trigger request.
                    requestBackgroundLocationPermissionLauncher.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                }

                break;
            case KEY_SWITCH_STEP_COUNTER:
                value = sharedPreferences.getBoolean(key, false);

                // Same rule as the background scan case, for the activity recognition permission
                // and the step counter setting.
                if (IntrosService.isActivityRecognitionPermissionGranted()) {
                    introsSettingsInstance.setUseStepCounter(value);
                } else if (value && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Permission for step detection is not granted yet, trigger request.
                    requestStepCounterPermissionLauncher.launch(Manifest.permission.ACTIVITY_RECOGNITION);
                }

                break;
        }
    }

    // The null check covers keys that are not in the hierarchy, such as the step counter switch
    // after onResume has removed it.
    private void setCheckedStateOfSwitchPreference(String key, boolean value) {
        SwitchPreference switchPreference = findPreference(key);

        if (switchPreference != null) {
            switchPreference.setChecked(value);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        SharedPreferences sharedPreferences = getPreferenceManager().getSharedPreferences();

        // Paired with the registration in onResume, so the listener is not kept while the screen
        // is paused.
        if (sharedPreferences != null) {
            // Stop listening for preference changes while paused.
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        SharedPreferences sharedPreferences = getPreferenceManager().getSharedPreferences();

        if (sharedPreferences != null) {
            // Listen for preference changes while resumed.
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }

        // A switch shows as on only when the permission is granted and the stored setting is on.
        // For example, a setting that is on but whose permission was revoked in system settings
        // shows as off. The listener is already registered, so setChecked can feed the value back
        // through onSharedPreferenceChanged.
        setCheckedStateOfSwitchPreference(KEY_SWITCH_ENABLE_BACKGROUND_SCAN, IntrosService.isBackgroundLocationPermissionGranted() && introsSettingsInstance.getBackgroundScanEnabled());
        setCheckedStateOfSwitchPreference(KEY_SWITCH_STEP_COUNTER, IntrosService.isActivityRecognitionPermissionGranted() && introsSettingsInstance.getUseStepCounter());

        PreferenceCategory preferenceCategory = findPreference(KEY_CATEGORY_PERMISSIONS);
        SwitchPreference stepCounterSwitchPreference = findPreference(KEY_SWITCH_STEP_COUNTER);

        // On devices without a step detector sensor, the step counter switch is removed. On later
        // resumes findPreference then returns null for it, and the null checks make the repeated
        // removal attempt a no-op.
        if (!IntrosService.hasStepDetectorSensor() && preferenceCategory != null && stepCounterSwitchPreference != null) {
            preferenceCategory.removePreference(stepCounterSwitchPreference);
        }
    }

}
