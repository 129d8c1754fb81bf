/*
 * Shows every CheckOutOption in a single-choice list, each row labelled by the adapter with the
 * option's toString. A picked option is stored in IntrosSettings before the dialog closes.
 */
package ch.sytavia.intros_oev_radar.detector.android.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import androidx.fragment.app.DialogFragment;

import ch.sytavia.intros_oev_radar.detector.android.R;
import ch.sytavia.intros_oev_radar.detector.android.data.user.CheckOutOption;
import ch.sytavia.intros_oev_radar.detector.android.util.IntrosSettings;

import java.util.Arrays;

/**
 * Lets the user choose how the automatic check-out happens; the stored option is checked, and a
 * choice is stored at once.
 */
public class SelectCheckOutOptionDialog extends DialogFragment {

    public static SelectCheckOutOptionDialog newInstance() {
        return new SelectCheckOutOptionDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final IntrosSettings introsSettingsInstance = IntrosSettings.getInstance();
        // This array sets the order of the list and, through indexOf, the row checked at first; a
        // stored option not found in it gives -1, so no row is checked.
        final CheckOutOption[] checkOutOptions = CheckOutOption.values();

        // Liste der Optionen
        ArrayAdapter<CheckOutOption> adapter = new ArrayAdapter<>(getActivity(),
                R.layout.layout_single_text_view_checkbox, R.id.text1, checkOutOptions);

        // baue Dialog
        return new AlertDialog.Builder(getActivity())
                .setTitle(getResources().getString(R.string.selectCheckOutOptionDialogTitle))
                .setSingleChoiceItems(adapter,
                        Arrays.asList(checkOutOptions).indexOf(introsSettingsInstance.getCheckOutOption()),
                        (dialog, which) -> {
                            // Auswahl speichern und schliessen
                            introsSettingsInstance.setCheckOutOption(checkOutOptions[which]);
                            // The choice is already saved when dismiss() closes the dialog;
                            // cancelling leaves the setting as it was.
                            dismiss();
                        })
                .setNegativeButton(getResources().getString(R.string.dialogCancel), null)
                .create();
    }
}
