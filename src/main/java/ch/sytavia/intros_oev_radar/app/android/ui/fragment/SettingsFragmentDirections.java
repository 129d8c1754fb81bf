/*
 * Builds the navigation directions for the two actions that leave the settings screen. Each method
 * wraps a navigation action ID without arguments, and the private constructor leaves only the
 * static methods.
 */
package ch.sytavia.intros_oev_radar.app.android.ui.fragment;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import ch.sytavia.intros_oev_radar.app.android.R;

public class SettingsFragmentDirections {
    private SettingsFragmentDirections() {
    }

    @NonNull
    public static NavDirections actionViewVehicleSettings() {
        return new ActionOnlyNavDirections(R.id.actionViewVehicleSettings);
    }

    @NonNull
    public static NavDirections actionViewPermissionsSettings() {
        return new ActionOnlyNavDirections(R.id.actionViewPermissionsSettings);
    }
}
