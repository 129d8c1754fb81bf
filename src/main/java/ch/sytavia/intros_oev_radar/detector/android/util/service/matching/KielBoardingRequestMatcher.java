package ch.sytavia.intros_oev_radar.detector.android.util.service.matching;

import android.location.Location;
import android.text.TextUtils;

import ch.sytavia.intros_oev_radar.detector.android.data.user.BoardingRequest;
import ch.sytavia.intros_oev_radar.detector.android.data.vehicle.Vehicle;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Matches the boarding request for a vehicle (Kiel specific implementation).
 */
public class KielBoardingRequestMatcher extends BoardingRequestMatcher {

    /**
     * Iterates over all active boarding requests and returns one that matches the given line
     * information.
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
        String vehicleLineNumber = normalizeLineInformation(vehicle.getLine().getNumber());
        String vehicleDestination = normalizeLineInformation(vehicle.getLine().getDestination());
        Timber.d("match number and destination: %1$s - %2$s", vehicleLineNumber, vehicleDestination);
        if (!TextUtils.isEmpty(vehicleLineNumber) && !TextUtils.isEmpty(vehicleDestination)) {
            List<BoardingRequest> matchingBoardingRequests = new ArrayList<>();
            for (BoardingRequest br : introsSettingsInstance.getBoardingRequestList()) {
                if (!br.isActive()) {
                    continue;
                }

                // Only the request line number loses its letters; the vehicle number keeps them.
                // Example: a request "N12" becomes "12" and matches a vehicle line "12" but not
                // one reported as "n12".
                String boardingRequestLineNumber = removeNightBusLetters(normalizeLineInformation(br.getLineNumber()));

                // Check if the Line matches
                Timber.d("match line numbers: %1$s - %2$s", vehicleLineNumber, boardingRequestLineNumber);
                // A request number made only of letters becomes empty here. It cannot match,
                // because the vehicle number was checked to be non-empty.
                if (!vehicleLineNumber.equals(boardingRequestLineNumber)) {
                    continue;
                }

                // Check if the destination matches (the shorter string is split into its words, then it is checked if each word is contained in the longer string)
                String boardingRequestLineDestination = normalizeLineInformation(br.getLineDestination());
                String longerLineDestinationString;
                String shorterLineDestinationString;
                // This is the same word-in-longer-string destination rule as in the default
                // matcher.
                if (vehicleDestination.length() < boardingRequestLineDestination.length()) {
                    longerLineDestinationString = boardingRequestLineDestination;
                    shorterLineDestinationString = vehicleDestination;
                } else {
                    longerLineDestinationString = vehicleDestination;
                    shorterLineDestinationString = boardingRequestLineDestination;
                }

                boolean destinationMatches = true;
                Timber.d("match line destination: %1$s - %2$s", shorterLineDestinationString, longerLineDestinationString);

                // A word only has to appear somewhere in the longer string, so "kiel" matches a
                // destination such as "kiel hbf" in either direction.
                for (String destinationWord : shorterLineDestinationString.split(" ")) {
                    if (!longerLineDestinationString.contains(destinationWord)) {
                        Timber.d("boardingRequestLineDestination %1$s does not contain %2$s", longerLineDestinationString, destinationWord);
                        destinationMatches = false;
                        break;
                    }
                }
                if (!destinationMatches) {
                    continue;
                }

                // Check if the location of the user matches (unless the location is explicitly excluded from the matching)
                Timber.d("match location: %1$s, %2$s, %3$s", introsSettingsInstance.getExcludeLocationConditionFromBoardingRequestMatching(), location == null, location != null && location.distanceTo(br.getStationLocation()) < PT_STATION_NEARBY_DISTANCE_THRESHOLD_IN_METERS);
                // With the location condition excluded or no location known, every request that
                // passes the line and destination checks is kept.
                if (introsSettingsInstance.getExcludeLocationConditionFromBoardingRequestMatching() || location == null || location.distanceTo(br.getStationLocation()) < PT_STATION_NEARBY_DISTANCE_THRESHOLD_IN_METERS) {
                    matchingBoardingRequests.add(br);
                }
            }

            Timber.d("matching: %1$s", TextUtils.join("; ", matchingBoardingRequests));
            // Only use the boarding request if there is exactly one matching
            if (matchingBoardingRequests.size() == 1) {
                // Any ambiguity between requests gives null, even when they differ only in their
                // night bus letters.
                return matchingBoardingRequests.get(0);
            }
        }
        return null;
    }

    /**
     * Removes all non-digit characters (e.g. the letters of night bus lines), so that only the plain line number remains.
     */
    private String removeNightBusLetters(String lineNumber) {
        return lineNumber.replaceAll("\\D+", "");
    }
}
