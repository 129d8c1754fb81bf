package ch.sytavia.intros_oev_radar.detector.android;

import ch.sytavia.intros_oev_radar.detector.android.data.user.BoardingRequest;
import ch.sytavia.intros_oev_radar.detector.android.data.vehicle.Vehicle;
import ch.sytavia.intros_oev_radar.detector.android.data.vehicle.VehicleType;
import ch.sytavia.intros_oev_radar.detector.android.data.vehicle.details.Line;
import ch.sytavia.intros_oev_radar.detector.android.util.IntrosSettings;
import ch.sytavia.intros_oev_radar.detector.android.util.service.BusLineStore;
import ch.sytavia.intros_oev_radar.detector.android.util.service.CheckInManager;
import ch.sytavia.intros_oev_radar.detector.android.util.service.FoundVehicleCache;
import ch.sytavia.intros_oev_radar.detector.android.util.service.SpamFilterManager;

import java.lang.reflect.Field;

/**
 * Robolectric gives every test a new application, but the detector's singletons are static and
 * would keep the previous test's state (and preferences): drop them as a restart of the app does.
 */
final class DetectorTestSupport {

    /**
     * Static helpers only; never instantiated.
     */
    private DetectorTestSupport() {
    }

    /**
     * Each singleton field is set to null. If a field is renamed, getDeclaredField throws
     * NoSuchFieldException, so the test fails instead of keeping the previous test's state.
     */
    static void restartDetector() throws ReflectiveOperationException {
        drop(IntrosSettings.class, "introsSettingsInstance");
        drop(SpamFilterManager.class, "spamFilterManagerInstance");
        drop(FoundVehicleCache.class, "foundVehicleCacheInstance");
        drop(CheckInManager.class, "checkInManagerInstance");
        drop(BusLineStore.class, "busLineStoreInstance");
    }

    /**
     * Only for static fields: set(null, null) on an instance field throws NullPointerException.
     */
    private static void drop(Class<?> singletonClass, String fieldName) throws ReflectiveOperationException {
        Field field = singletonClass.getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(null, null);
    }

    static Vehicle vehicle(String vehicleId, String lineNumber, String destination) {
        // The MAC address ends in the vehicle id, so "05" gives "00:11:22:33:44:05". Only a
        // two-character id gives a well-formed address.
        return new Vehicle("sb", vehicleId, "00:11:22:33:44:" + vehicleId, VehicleType.BUS, false,
                new Line(lineNumber, "1", destination), "7");
    }

    /** A boarding request at a station at the given latitude (longitude 7.0). */
    static BoardingRequest request(String lineNumber, String destination, double latitude) {
        // The station name carries the latitude, so 47.0 gives "Halt 47.0".
        return new BoardingRequest(lineNumber, destination, "Halt " + latitude, latitude, 7.0);
    }
}
