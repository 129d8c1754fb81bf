package ch.sytavia.intros_oev_radar.detector.android.util.service.matching;

import android.location.Location;
import android.text.TextUtils;

import ch.sytavia.intros_oev_radar.detector.android.data.user.BoardingRequest;
import ch.sytavia.intros_oev_radar.detector.android.data.vehicle.Vehicle;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Matches the boarding request for a vehicle (Kla specific implementation).
 */
public class KlaBoardingRequestMatcher extends BoardingRequestMatcher {

    /**
     * Iterates over all active boarding requests and returns the first one whose station is
     * near the user.
     *
     * @param vehicle vehicle to compare the boarding requests with
     * @param location the current location of the user (can be null)
     * @return the matching boarding request or null
     */
    @Override
    public BoardingRequest getMatchingActiveBoardingRequest(Vehicle vehicle, Location location) {
        if (vehicle == null) {
            return null;
        }

        // The vehicle line number only has to be non-empty; it is never compared with the request.
        String vehicleLineNumber = normalizeLineInformation(vehicle.getLine().getNumber());
        // A vehicle without a line number never matches, even when a request station is close by.
        if (TextUtils.isEmpty(vehicleLineNumber)) {
            return null;
        }

        List<BoardingRequest> matchingBoardingRequests = new ArrayList<>();
        for (BoardingRequest br : introsSettingsInstance.getBoardingRequestList()) {
            if (!br.isActive()) {
                continue;
            }
            // Check if the location of the user matches (unless the location is explicitly excluded from the matching)
            Timber.d("match location: %1$s, %2$s, %3$s", introsSettingsInstance.getExcludeLocationConditionFromBoardingRequestMatching(), location == null, location != null && location.distanceTo(br.getStationLocation()) < PT_STATION_NEARBY_DISTANCE_THRESHOLD_IN_METERS);
            // When the location is excluded or unknown, every active request passes this check.
            if (introsSettingsInstance.getExcludeLocationConditionFromBoardingRequestMatching() || location == null || location.distanceTo(br.getStationLocation()) < PT_STATION_NEARBY_DISTANCE_THRESHOLD_IN_METERS) {
                matchingBoardingRequests.add(br);
            }
        }

        Timber.d("matching: %1$s", TextUtils.join("; ", matchingBoardingRequests));
        // Use the first matching boarding request
        if (!matchingBoardingRequests.isEmpty()) {
            // Unlike the other matchers, several matches do not give null. The earliest request in
            // the settings list wins, so the list order decides.
            return matchingBoardingRequests.get(0);
        }

        return null;
    }
}
