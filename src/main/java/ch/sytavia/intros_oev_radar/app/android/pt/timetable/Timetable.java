package ch.sytavia.intros_oev_radar.app.android.pt.timetable;

import ch.sytavia.intros_oev_radar.app.android.pt.PTHelper;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.Line;
import ch.sytavia.intros_oev_radar.app.android.pt.provider.AbstractNetworkProvider;
import ch.sytavia.intros_oev_radar.app.android.util.SettingsManager;

import java.util.List;

import lombok.Data;
import lombok.RequiredArgsConstructor;

/**
 * This class represents a public transport network.
 * The Parsing ({@link TimetableXmlParser#parseTimetablesFromResources()}) is definied in 'app/res/xml/public_transport_timetables.xml'.
 *
 * Ths class contains provider ({@link ch.sytavia.intros_oev_radar.app.android.pt.provider.AbstractNetworkProvider} which respectivle supports this
 * Timetable and also a List of supported Operators.
 *
 */
@RequiredArgsConstructor
@Data
public class Timetable {

    /**
     * The corresponnding provider as object. (see {@link ch.sytavia.intros_oev_radar.app.android.pt.provider.AbstractNetworkProvider})
     */
    private final AbstractNetworkProvider provider;

    /**
     * A list of all supported operators with their lines which are provided by the provider.
     */
    private final List<Operator> supportedOperators;

    /**
     * The country of this timetable. Any enum from ({@link PTHelper.Country}.
     */
    private final PTHelper.Country country;

    /**
     * Returns true, if the timetable is only experimental supported.
     */
    private final boolean isBeta;

    /**
     * Returns true, if the specified line supports intros boarding request.
     * This can be caught with a list of supported lines ({@link Operator}).
     *
     * @param line Line with network code and line code.
     */
    public boolean isLineEquipped(Line line) {
        // Return false if line is null;
        if (line == null)
            return false;

        // Return true, if boarding request is set to all lines
        if (!SettingsManager.getInstance().getBoardingRequestsOnlyForEquippedVehicles())
            return true;

        // Check if line is equipped
        for (Operator equippedOperator: this.supportedOperators) {
            // Only the first operator whose code matches the line's network decides the result;
            // later entries with the same code are never checked.
            if (equippedOperator.getOperatorCode().equals(line.getNetwork())) {
                // All lines are supported
                if (equippedOperator.getLineNumbers().isEmpty())
                    return true;

                // True, if line is in the list of supported lines.
                return equippedOperator.getLineNumbers().contains(line.getNumber());
            }
        }

        // No operator matched the network, so the line counts as not equipped when the setting
        // limits requests to equipped vehicles.
        return false;
    }
}
