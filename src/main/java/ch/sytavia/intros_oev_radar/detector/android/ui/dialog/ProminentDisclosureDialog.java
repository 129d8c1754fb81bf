/*
 * Shows a disclosure dialog with a bold custom title over an inflated layout, hiding two of its
 * messages according to the Android version. On API 29 and 30 only the fourth message is visible,
 * on API 31 and above both the third and fourth are, and below API 29 neither is. Accepting stores
 * the acceptance flag in IntrosSettings, starts a scan through IntrosService and closes the
 * dialog. Declining only closes it and leaves the flag unchanged.
 */
package ch.sytavia.intros_oev_radar.detector.android.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import ch.sytavia.intros_oev_radar.detector.android.R;
import ch.sytavia.intros_oev_radar.detector.android.util.IntrosService;
import ch.sytavia.intros_oev_radar.detector.android.util.IntrosSettings;

public class ProminentDisclosureDialog extends DialogFragment {

    public static ProminentDisclosureDialog newInstance() {
        return new ProminentDisclosureDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Back presses and taps outside cannot close the dialog, so the only ways out are the two
        // buttons, each an explicit yes or no.
        setCancelable(false);

        // bilde Dialog-Container
        View contentView = getActivity().getLayoutInflater()
                .inflate(R.layout.dialog_prominent_disclosure, null);

        // Titel
        TextView titleTextView = new TextView(getContext());
        titleTextView.setText(getResources().getString(R.string.prominentDisclosureDialogTitle));
        titleTextView.setTypeface(titleTextView.getTypeface(), Typeface.BOLD);
        // getDimension already returns pixels scaled for the display, so the size is given in PX
        // units; the default SP unit would scale it a second time.
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(R.dimen.headingTextSize));
        // The margin goes on the left, top and right only; the bottom is 0 so the title sits
        // directly above the content view.
        titleTextView.setPadding(getResources().getDimensionPixelOffset(R.dimen.dialogMargin),
                getResources().getDimensionPixelOffset(R.dimen.dialogMargin),
                getResources().getDimensionPixelOffset(R.dimen.dialogMargin),
                0
        );

        // Erklärung Android-31-Spezialfall
        contentView.findViewById(R.id.messageProminentDisclosure3).setVisibility(
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? View.VISIBLE : View.GONE);

        // Erklärung Android-Q-Spezialfall
        contentView.findViewById(R.id.messageProminentDisclosure4).setVisibility(
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ? View.VISIBLE : View.GONE);

        // bilde Dialog
        return new AlertDialog.Builder(getActivity())
                .setCustomTitle(titleTextView)
                .setView(contentView)
                .setPositiveButton(getResources().getString(R.string.dialogYes),
                        new DialogInterface.OnClickListener() {
                            // apply updates the in-memory preferences at once, so any read of the
                            // flag after this click returns true, even before the value reaches
                            // disk.
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Merke, dass der Benutzer den Dialog akzeptiert hat
                                IntrosSettings.getInstance().setProminentDisclosureDialogAccepted(
                                        true
                                );
                                // Starte den Scan
                                IntrosService.startScan(true);
                                // Dialog verstecken
                                ProminentDisclosureDialog.this.dismiss();
                            }
                        }
                )
                .setNegativeButton(getResources().getString(R.string.dialogNo),
                        new DialogInterface.OnClickListener() {
                            // Declining writes nothing, so getProminentDisclosureDialogAccepted
                            // keeps returning whatever was stored before, which is false when
                            // nothing was stored.
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Dialog verstecken
                                ProminentDisclosureDialog.this.dismiss();
                            }
                        }
                )
                .create();
    }

}
