package ch.sytavia.intros_oev_radar.detector.android.data.vehicle.details;

import android.location.Location;

import javax.annotation.Nullable;

/**
 * Stop information of a vehicle that knows where the device was when it was received.
 */
public interface StopContainer {

    /**
     * @return the device's location when the container was created, or null if none was known
     */
    @Nullable
    Location getLocation();
}
