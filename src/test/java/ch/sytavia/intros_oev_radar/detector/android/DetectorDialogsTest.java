/*
 * Shows each of the detector library's dialog fragments on a plain AppCompatActivity and checks
 * their views and what they write to IntrosSettings. The show and click helpers both drain the
 * main looper, so the dialog is created and button handlers have finished before anything is
 * asserted. setUp restarts the detector before fetching the settings, so each test reads the
 * settings as the restart leaves them.
 */
package ch.sytavia.intros_oev_radar.detector.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;

import ch.sytavia.intros_oev_radar.detector.android.data.user.CheckOutOption;
import ch.sytavia.intros_oev_radar.detector.android.data.user.UserProfile;
import ch.sytavia.intros_oev_radar.detector.android.ui.dialog.ProminentDisclosureDialog;
import ch.sytavia.intros_oev_radar.detector.android.ui.dialog.SelectCheckOutOptionDialog;
import ch.sytavia.intros_oev_radar.detector.android.ui.dialog.UserProfileDialog;
import ch.sytavia.intros_oev_radar.detector.android.util.IntrosSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The library's dialogs open on their layouts and store what the user sets.
 */
@RunWith(RobolectricTestRunner.class)
public class DetectorDialogsTest {

    private AppCompatActivity activity;
    private IntrosSettings settings;

    @Before
    public void setUp() throws ReflectiveOperationException {
        DetectorTestSupport.restartDetector();
        settings = IntrosSettings.getInstance();
        // A bare AppCompatActivity, fully set up, is enough as host: the dialogs only use its
        // fragment manager.
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    private AlertDialog show(DialogFragment dialogFragment) {
        // Fragment transactions commit asynchronously, so the dialog exists only after the looper
        // runs; without idle, getDialog could still be null.
        dialogFragment.show(activity.getSupportFragmentManager(), "dialog");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) dialogFragment.getDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static void click(AlertDialog dialog, int button) {
        // The button is one of the Dialog.BUTTON_ constants; idle afterwards lets the dismiss and
        // the handler finish.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void prominentDisclosureIsAcceptedOnlyWithYes() {
        AlertDialog dialog = show(ProminentDisclosureDialog.newInstance());
        TextView backgroundLocation = dialog.findViewById(R.id.messageProminentDisclosure4);
        assertEquals(activity.getString(R.string.messageProminentDisclosure4), backgroundLocation.getText().toString());
        assertEquals(View.VISIBLE, backgroundLocation.getVisibility());
        // No dismisses the dialog and leaves the disclosure not accepted.
        click(dialog, Dialog.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
        assertFalse(settings.getProminentDisclosureDialogAccepted());

        // A new instance is shown because the first one was dismissed.
        dialog = show(ProminentDisclosureDialog.newInstance());
        click(dialog, Dialog.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());
        assertTrue(settings.getProminentDisclosureDialogAccepted());
    }

    @Test
    public void userProfileShowsTheStoredProfileAndStoresItOnOk() {
        AlertDialog dialog = show(UserProfileDialog.newInstance());
        SwitchCompat assistance = dialog.findViewById(R.id.switchUserRequirementAssistance);
        SwitchCompat announcement = dialog.findViewById(R.id.switchUserRequirementLineNumberAndDoorSignal);
        // Both switches start checked, which is the profile stored after the restart.
        assertTrue(assistance.isChecked());
        assertTrue(announcement.isChecked());

        // cancel keeps the stored profile
        assistance.setChecked(false);
        click(dialog, Dialog.BUTTON_NEGATIVE);
        assertTrue(settings.getUserProfile().requiresAssistanceFromDriver());

        // Only OK stores the profile; the announcement switch is left alone here, so it must still
        // be true afterwards.
        dialog = show(UserProfileDialog.newInstance());
        ((SwitchCompat) dialog.findViewById(R.id.switchUserRequirementAssistance)).setChecked(false);
        click(dialog, Dialog.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());
        UserProfile stored = settings.getUserProfile();
        assertFalse(stored.requiresAssistanceFromDriver());
        assertTrue(stored.requiresAnnounceLineNumberAndPlayDoorSignal());
    }

    @Test
    public void checkOutOptionListChecksTheStoredOptionAndStoresTheChoice() {
        settings.setCheckOutOption(CheckOutOption.DIFFERENT_LOCATION);
        AlertDialog dialog = show(SelectCheckOutOptionDialog.newInstance());
        ListView list = dialog.getListView();
        // One row per enum value, and the checked row is the stored option's ordinal.
        assertEquals(CheckOutOption.values().length, list.getCount());
        assertEquals(CheckOutOption.DIFFERENT_LOCATION.ordinal(), list.getCheckedItemPosition());
        CheckedTextView row = (CheckedTextView) list.getChildAt(CheckOutOption.AFTER_FIVE_MINUTES.ordinal());
        // The row text is the enum's toString.
        assertEquals(CheckOutOption.AFTER_FIVE_MINUTES.toString(), row.getText().toString());

        // Tapping a row stores the choice and closes the dialog with no OK button.
        list.performItemClick(row, CheckOutOption.AFTER_FIVE_MINUTES.ordinal(), 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(CheckOutOption.AFTER_FIVE_MINUTES, settings.getCheckOutOption());
    }
}
