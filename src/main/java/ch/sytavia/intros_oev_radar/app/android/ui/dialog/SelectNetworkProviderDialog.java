/*
 * Builds a single-choice dialog listing every timetable in PTHelper.timeTables, with the currently
 * stored one checked. Picking an entry saves the provider id in SettingsManager and saves its
 * detector key, from getTimetableKey, in IntrosSettings. It then sends ACTION_NEW_NETWORK_PROVIDER
 * through LocalBroadcastManager and closes the dialog; cancel changes nothing.
 */
package ch.sytavia.intros_oev_radar.app.android.ui.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ch.sytavia.intros_oev_radar.app.android.R;
import ch.sytavia.intros_oev_radar.app.android.pt.PTHelper;
import ch.sytavia.intros_oev_radar.app.android.pt.provider.AbstractNetworkProvider;
import ch.sytavia.intros_oev_radar.app.android.pt.timetable.Timetable;
import ch.sytavia.intros_oev_radar.app.android.util.SettingsManager;
import ch.sytavia.intros_oev_radar.detector.android.util.IntrosSettings;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.Locale;

/**
 * Lets the user choose the public transport network; the choice is stored for the app and for the
 * detector, and announced to the departure board.
 */
public class SelectNetworkProviderDialog extends DialogFragment {

    /**
     * Action of the local broadcast sent after each choice; the intent carries no extras.
     */
    public static final String ACTION_NEW_NETWORK_PROVIDER = "ch.sytavia.intros_oev_radar.app.android.intent.new_network_provider";

    public static SelectNetworkProviderDialog newInstance() {
        return new SelectNetworkProviderDialog();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        SettingsManager settingsManager = SettingsManager.getInstance();
        Timetable selectedTimetable = settingsManager.getTimetable();

        String[] items = new String[PTHelper.timeTables.size()];
        // Stays -1 when the stored timetable is not in the list, so no entry is shown checked.
        int checkedItem = -1;
        for (int i = 0; i < items.length; i++) {
            Timetable timetable = PTHelper.timeTables.get(i);
            // Each label is built from the provider id and the country name, with a separate
            // string resource for beta timetables.
            items[i] = getString(timetable.isBeta() ? R.string.networkProviderEntryBeta : R.string.networkProviderEntry,
                    timetable.getProvider().id().toString(), timetable.getCountry().name());
            // Timetables are compared by identity, so the stored one must be the very instance
            // held in PTHelper.timeTables.
            if (timetable == selectedTimetable) {
                checkedItem = i;
            }
        }

        return new MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.selectNetworkProviderDialogTitle)
                .setSingleChoiceItems(items, checkedItem, (dialog, which) -> {
                    // which is the clicked index into the same list the labels were built from.
                    AbstractNetworkProvider.NetworkId id = PTHelper.timeTables.get(which).getProvider().id();

                    settingsManager.setTimetable(id);
                    IntrosSettings.getInstance().setSelectedTimetable(getTimetableKey(id));

                    // The broadcast goes out after both settings are written, so receivers can
                    // read the new choice.
                    LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(new Intent(ACTION_NEW_NETWORK_PROVIDER));
                    dialog.dismiss();
                })
                .setNegativeButton(R.string.dialogCancel, (dialog, which) -> dialog.cancel())
                .create();
    }

    /**
     * The detector's name of a network (BusLineStore and the boarding-request matchers read it).
     */
    static String getTimetableKey(AbstractNetworkProvider.NetworkId id) {
        // KLA and KIEL use the detector's own constants. Every other network becomes its enum name
        // in lower case, so VRR gives "vrr", and Locale.ROOT keeps that lowercasing independent of
        // the device language.
        switch (id) {
            case KLA:
                return ch.sytavia.intros_oev_radar.detector.android.data.timetable.Timetable.KLA;
            case KIEL:
                return ch.sytavia.intros_oev_radar.detector.android.data.timetable.Timetable.KIEL;
            default:
                return id.name().toLowerCase(Locale.ROOT);
        }
    }
}
