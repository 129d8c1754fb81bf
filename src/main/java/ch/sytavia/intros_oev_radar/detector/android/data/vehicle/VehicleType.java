/*
 * Enumerates the vehicle types, each with a one-letter code and a localized display name that
 * toString returns. A static map from code to member, filled once at class initialization, backs
 * case-insensitive lookup by code. Display names are read from LibraryInstance when the class is
 * initialized, so the library must be ready first.
 */
package ch.sytavia.intros_oev_radar.detector.android.data.vehicle;

import ch.sytavia.intros_oev_radar.detector.android.R;
import ch.sytavia.intros_oev_radar.detector.android.util.LibraryInstance;

import java.util.HashMap;
import java.util.Map;

public enum VehicleType {

	/*
	 * Enumeration members
	 */

    HIGH_SPEED_TRAIN('I', LibraryInstance.getStringResource(R.string.vehicleTypeHighSpeedTrain)),
    REGIONAL_TRAIN('R', LibraryInstance.getStringResource(R.string.vehicleTypeRegionalTrain)),
    SUBURBAN_TRAIN('S', LibraryInstance.getStringResource(R.string.vehicleTypeSuburbanTrain)),
    SUBWAY('U', LibraryInstance.getStringResource(R.string.vehicleTypeSubway)),
    TRAM('T', LibraryInstance.getStringResource(R.string.vehicleTypeTram)),
    BUS('B', LibraryInstance.getStringResource(R.string.vehicleTypeBus)),
    FERRY('F', LibraryInstance.getStringResource(R.string.vehicleTypeFerry)),
    CABLECAR('C', LibraryInstance.getStringResource(R.string.vehicleTypeCableCar)),
    ON_DEMAND('P', LibraryInstance.getStringResource(R.string.vehicleTypeOnDemand));

    /*
	 * Fields
	 */

    private final char code;
    private final String name;

    /*
	 * Lookup table
	 */

    private static final Map<Character, VehicleType> valuesById = new HashMap<>();

    static {
        // Enum constants are created before this static block runs, so values() already holds
        // every member here. Codes must stay unique, since a repeated code would leave only the
        // later member in the map.
        for (final VehicleType type : VehicleType.values())
            valuesById.put(type.getCode(), type);
    }

    public static VehicleType lookUpById(final char id) {
        // Upper-cases the input before lookup, so 'b' and 'B' both give BUS; a code with no
        // member, such as 'X', gives null.
        return valuesById.get(Character.toUpperCase(id));
    }

	/*
	 * Constructors
	 */

    private VehicleType(char code, String name) {
        this.code = code;
        this.name = name;
    }

	/*
	 * Getters
	 */

    public char getCode() {
        return code;
    }

    /*
	 * View formatting methods
	 */

    @Override
    public String toString() {
        return name;
    }

}
