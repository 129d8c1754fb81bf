package ch.sytavia.intros_oev_radar.app.android.ui.activity;

import androidx.annotation.NonNull;
import androidx.navigation.NavDirections;

import ch.sytavia.intros_oev_radar.app.android.NavMainDirections;

/**
 * Delegates to the global navigation directions.
 */
public class SettingsActivityDirections {

    /**
     * Only static factory methods are offered, so instances are not needed.
     */
    private SettingsActivityDirections() {
        // This constructor is private.
    }

    /**
     * Navigation to settings fragment for main settings.
     * @return Navigation direction.
     */
    @NonNull
    public static NavDirections actionOpenSettings() {
        // Delegates to the global action so settings opens the same way from here as from anywhere
        // else.
        return NavMainDirections.actionOpenSettings();
    }
}
