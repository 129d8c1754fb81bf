package ch.sytavia.intros_oev_radar.app.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import ch.sytavia.intros_oev_radar.app.android.R;
import ch.sytavia.intros_oev_radar.app.android.host.AndroidServices;
import ch.sytavia.intros_oev_radar.app.android.ui.activity.InfoActivity;
import ch.sytavia.intros_oev_radar.app.android.ui.activity.MainActivity;
import ch.sytavia.intros_oev_radar.app.android.ui.fragment.InfoTimetableFragment;
import ch.sytavia.intros_oev_radar.app.android.ui.fragment.PermissionsSettingsFragment;
import ch.sytavia.intros_oev_radar.app.android.ui.fragment.SettingsFragment;
import ch.sytavia.intros_oev_radar.app.android.ui.fragment.VehicleSettingsFragment;
import ch.sytavia.intros_oev_radar.detector.android.data.user.CheckOutOption;
import ch.sytavia.intros_oev_radar.detector.android.util.IntrosSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.function.BooleanSupplier;

/**
 * The settings reached from the options menu (each switch, auto check-out, vehicle and permission
 * settings) and the info screens.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndInfoTest {
    private MainActivity activity;

    @Before
    public void startApp() throws Exception {
        App.device();
        activity = App.<MainActivity>launch().get();
    }

    @After
    public void closeApp() {
        App.close();
    }

    @Test
    public void eachSettingsSwitchStoresItsSetting() throws Exception {
        SettingsFragment settings = openSettings();
        IntrosSettings introsSettings = IntrosSettings.getInstance();

        assertToggles(settings, "switchSpeechFeedback", introsSettings::useSpeechFeedback);
        assertToggles(settings, "switchSoundEffects", introsSettings::useSoundEffects);
        assertToggles(settings, "switchVibrationFeedback", introsSettings::useVibrationFeedback);
        assertToggles(settings, "switchDisableSpamFilter", introsSettings::getDisableSpamFilter);
        assertToggles(settings, "switchExcludeLocationConditionFromBoardingRequestMatching", introsSettings::getExcludeLocationConditionFromBoardingRequestMatching);
    }

    @Test
    public void autoCheckOutDialogStoresTheChosenOption() throws Exception {
        IntrosSettings.getInstance().setCheckOutOption(CheckOutOption.AFTER_FIVE_MINUTES);
        SettingsFragment settings = openSettings();

        click(settings, "buttonAutoCheckOut");
        AlertDialog dialog = (AlertDialog) ((DialogFragment) settings.getParentFragmentManager().findFragmentByTag("SelectCheckOutOptionDialog")).getDialog();
        int differentLocation = CheckOutOption.DIFFERENT_LOCATION.ordinal();
        dialog.getListView().performItemClick(null, differentLocation, differentLocation);

        assertEquals(CheckOutOption.DIFFERENT_LOCATION, IntrosSettings.getInstance().getCheckOutOption());
    }

    @Test
    public void vehicleSettingsStoreTheUserProfileAndUpReturnsToTheSettings() throws Exception {
        click(openSettings(), "buttonOpenVehicleSettings");
        VehicleSettingsFragment vehicleSettings = (VehicleSettingsFragment) currentFragment();
        boolean assistance = IntrosSettings.getInstance().getUserProfile().requiresAssistanceFromDriver();

        click(vehicleSettings, "switchUserRequirementAssistance");
        assertEquals(!assistance, IntrosSettings.getInstance().getUserProfile().requiresAssistanceFromDriver());

        activity.onSupportNavigateUp();
        AndroidServices.run();
        assertTrue(currentFragment() instanceof SettingsFragment);
    }

    @Test
    public void backgroundScanSwitchAsksForThePermissionAndFollowsTheAnswer() throws Exception {
        IntrosSettings.getInstance().setBackgroundScanEnabled(false);
        click(openSettings(), "buttonOpenPermissions");
        PermissionsSettingsFragment permissions = (PermissionsSettingsFragment) currentFragment();

        click(permissions, "switchEnableBackgroundScan");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_BACKGROUND_LOCATION, request.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        AndroidServices.run();

        assertTrue(IntrosSettings.getInstance().getBackgroundScanEnabled());
        assertTrue(((SwitchPreference) permissions.findPreference("switchEnableBackgroundScan")).isChecked());
    }

    @Test
    public void infoLeadsToTheTimetableSourcesAndTheirLinks() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.menuItemInfo);
        InfoActivity info = App.open(InfoActivity.class);
        assertEquals(info.getString(R.string.titleInfo), info.getSupportActionBar().getTitle().toString());

        info.findViewById(R.id.infoTimetableSources).performClick();
        AndroidServices.run();
        NavHostFragment navHost = (NavHostFragment) info.getSupportFragmentManager().findFragmentById(R.id.infoContainer);
        assertTrue(navHost.getChildFragmentManager().getPrimaryNavigationFragment() instanceof InfoTimetableFragment);

        info.findViewById(R.id.infoProviderLinkSBBWrapper).performClick();
        Intent link = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(((TextView) info.findViewById(R.id.infoProviderLinkSBB)).getText().toString(), link.getDataString());
    }

    private SettingsFragment openSettings() {
        shadowOf(activity).clickMenuItem(R.id.menuItemSettings);
        AndroidServices.run();
        return (SettingsFragment) currentFragment();
    }

    private Fragment currentFragment() {
        NavHostFragment navHost = (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.navHostFragment);
        return navHost.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    private static void click(PreferenceFragmentCompat screen, String key) {
        Preference preference = screen.findPreference(key);
        preference.performClick();
        AndroidServices.run();
    }

    private static void assertToggles(PreferenceFragmentCompat screen, String key, BooleanSupplier setting) {
        boolean before = setting.getAsBoolean();
        click(screen, key);
        assertEquals(key, !before, setting.getAsBoolean());
        click(screen, key);
        assertEquals(key, before, setting.getAsBoolean());
    }
}
