/*
 * Lists the actions a user can send to a vehicle, each paired with a characteristic UUID and a
 * localized display name that toString returns. The names are fetched from LibraryInstance once,
 * when the enum class is initialized, so the library must be ready before any member is first used
 * and later resource changes are not picked up.
 */
package ch.sytavia.intros_oev_radar.detector.android.data.vehicle;

import ch.sytavia.intros_oev_radar.detector.android.R;
import ch.sytavia.intros_oev_radar.detector.android.util.LibraryInstance;

import java.util.UUID;

public enum VehicleAction {

	/*
	 * Enumeration members
	 */

    GET_DETAILS(UUID.fromString("e11e0201-cc40-41e0-9dab-f912076a6b32"), LibraryInstance.getStringResource(R.string.vehicleActionGetDetails)),
    BOARD(UUID.fromString("b2a5c93b-12be-49e3-bd3e-59e0b6b10d4d"), LibraryInstance.getStringResource(R.string.vehicleActionBoard)),
    /**
     * BOARD and EXIT carry the same UUID, so getCharacteristicUuid alone cannot tell them apart.
     */
    EXIT(UUID.fromString("b2a5c93b-12be-49e3-bd3e-59e0b6b10d4d"), LibraryInstance.getStringResource(R.string.vehicleActionExit));

	/*
	 * Fields
	 */

    private final UUID characteristicUuid;
    private final String name;

	/*
	 * Constructors
	 */

    private VehicleAction(UUID characteristicUuid, String name) {
        this.characteristicUuid = characteristicUuid;
        this.name = name;
    }


	/*
	 * Getters
	 */

    public UUID getCharacteristicUuid() {
        return characteristicUuid;
    }

	/*
	 * View formatting methods
	 */

    @Override
    public String toString() {
        return name;
    }

}
