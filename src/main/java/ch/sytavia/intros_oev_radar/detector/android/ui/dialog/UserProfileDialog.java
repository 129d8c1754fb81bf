/*
 * Lets the user edit two boolean requirements of the stored UserProfile through switches. onAttach
 * fetches the IntrosSettings singleton and onCreateDialog inflates the layout and binds the
 * switches. onStart then fills the switches from the stored profile and replaces the button
 * handlers. Only the OK button writes back: it reads the current profile, sets the two flags from
 * the switches and stores the profile again, while Cancel closes the dialog without saving.
 */
package ch.sytavia.intros_oev_radar.detector.android.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;

import ch.sytavia.intros_oev_radar.detector.android.R;
import ch.sytavia.intros_oev_radar.detector.android.data.user.UserProfile;
import ch.sytavia.intros_oev_radar.detector.android.util.IntrosSettings;

public class UserProfileDialog extends DialogFragment {

    /**
     * Set in onAttach, which runs before onCreateDialog and onStart, so later code uses it without
     * a null check.
     */
    private IntrosSettings introsSettingsInstance = null;

    /**
     * Bound in onCreateDialog and read in onStart and in the OK handler; both point into the
     * current dialog's content view.
     */
    private SwitchCompat switchUserRequirementAssistance = null;
    private SwitchCompat switchUserRequirementLineNumberAndDoorSignal = null;

    public static UserProfileDialog newInstance() {
        return new UserProfileDialog();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        introsSettingsInstance = IntrosSettings.getInstance();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Container holen
        View contentView = getActivity().getLayoutInflater()
                .inflate(R.layout.dialog_user_profile, null);

        // Referenzen binden
        switchUserRequirementAssistance = contentView.findViewById(R.id.switchUserRequirementAssistance);
        switchUserRequirementLineNumberAndDoorSignal = contentView.findViewById(R.id.switchUserRequirementLineNumberAndDoorSignal);

        // baue Dialog
        return new AlertDialog.Builder(getActivity())
                .setTitle(getResources().getString(R.string.userProfileDialogTitle))
                .setView(contentView)
                .setPositiveButton(getResources().getString(R.string.dialogOK),
                        new DialogInterface.OnClickListener() {
                            // These empty builder listeners only make the builder create both
                            // buttons. AlertDialog closes itself after a builder listener runs, so
                            // onStart puts View listeners in their place, and then the dialog
                            // closes only when a handler calls dismiss.
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // nichts tun
                            }
                        }
                )
                .setNegativeButton(getResources().getString(R.string.dialogCancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // nichts tun
                            }
                        }
                )
                .create();
    }

    @Override
    public void onStart() {
        // super.onStart shows the dialog, and getButton returns the buttons only once the dialog
        // has been shown, which is why the handlers are installed here and not in onCreateDialog.
        super.onStart();
        // Buttons holen und eigene Listener setzen
        AlertDialog dialog = (AlertDialog)getDialog();
        if(dialog != null) {
            Button okButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // alle Einstellungen sammeln
                    UserProfile userProfile = introsSettingsInstance.getUserProfile();
                    // The profile is read again from settings so that any of its fields other than
                    // these two keep their stored values when it is written back.
                    userProfile.setRequiresAssistanceFromDriver(switchUserRequirementAssistance.isChecked());
                    userProfile.setRequiresAnnounceLineNumberAndPlayDoorSignal(switchUserRequirementLineNumberAndDoorSignal.isChecked());
                    // Profil speichern
                    introsSettingsInstance.setUserProfile(userProfile);
                    // dann schliessen
                    dialog.dismiss();
                }
            });

            Button cancelButton = dialog.getButton(Dialog.BUTTON_NEGATIVE);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // dialog verstecken
                    dialog.dismiss();
                }
            });
        }

        // Initialisierung
        UserProfile userProfile = introsSettingsInstance.getUserProfile();
        // This runs on every onStart, so the switches always show the saved profile; toggles not
        // confirmed with OK are replaced when the fragment starts again.
        switchUserRequirementAssistance.setChecked(userProfile.requiresAssistanceFromDriver());
        switchUserRequirementLineNumberAndDoorSignal.setChecked(userProfile.requiresAnnounceLineNumberAndPlayDoorSignal());
    }

}
