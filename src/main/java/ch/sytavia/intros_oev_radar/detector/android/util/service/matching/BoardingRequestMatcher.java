package ch.sytavia.intros_oev_radar.detector.android.util.service.matching;

import android.location.Location;
import android.text.TextUtils;

import ch.sytavia.intros_oev_radar.detector.android.data.user.BoardingRequest;
import ch.sytavia.intros_oev_radar.detector.android.data.vehicle.Vehicle;
import ch.sytavia.intros_oev_radar.detector.android.util.IntrosSettings;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

/**
 * Matches the boarding request for a vehicle (default implementation).
 */
public class BoardingRequestMatcher {

    /**
     * The matchers read the boarding request list and the location-exclusion flag from this shared
     * settings object on every call.
     */
    protected IntrosSettings introsSettingsInstance = IntrosSettings.getInstance();

    /**
     * This is the max distance between the current location of the user and the
     * PT station of a {@link BoardingRequest} for the request to match.
     */
    protected static final int PT_STATION_NEARBY_DISTANCE_THRESHOLD_IN_METERS = 100;

    /**
     * Iterates over all active boarding requests and returns one that matches the given line
     * information.
     *
     * @param vehicle vehicle to compare the boarding requests with
     * @param location the current location of the user (can be null)
     * @return the matching boarding request or null
     */
    public BoardingRequest getMatchingActiveBoardingRequest(Vehicle vehicle, Location location) {
        if (vehicle == null) {
            return null;
        }
        // Only a null vehicle is guarded; a null line, number or destination fails inside
        // Normalizer.normalize.
        String vehicleLineNumber = normalizeLineInformation(vehicle.getLine().getNumber());
        String vehicleDestination = normalizeLineInformation(vehicle.getLine().getDestination());
        Timber.d("match number and destination: %1$s - %2$s", vehicleLineNumber, vehicleDestination);
        // Without both a number and a destination nothing can be compared, so the result is null.
        if (!TextUtils.isEmpty(vehicleLineNumber) && !TextUtils.isEmpty(vehicleDestination)) {
            List<BoardingRequest> matchingBoardingRequests = new ArrayList<>();
            for (BoardingRequest br : introsSettingsInstance.getBoardingRequestList()) {
                if (!br.isActive()) {
                    continue;
                }

                String boardingRequestLineNumber = normalizeLineInformation(br.getLineNumber());

                // Check if the Line matches
                Timber.d("match line numbers: %1$s - %2$s", vehicleLineNumber, boardingRequestLineNumber);
                if (!vehicleLineNumber.equals(boardingRequestLineNumber)) {
                    continue;
                }

                // Check if the destination matches (the shorter string is split into its words, then it is checked if each word is contained in the longer string)
                String boardingRequestLineDestination = normalizeLineInformation(br.getLineDestination());
                String longerLineDestinationString;
                String shorterLineDestinationString;
                // On equal length the vehicle destination counts as the longer one.
                if (vehicleDestination.length() < boardingRequestLineDestination.length()) {
                    longerLineDestinationString = boardingRequestLineDestination;
                    shorterLineDestinationString = vehicleDestination;
                } else {
                    longerLineDestinationString = vehicleDestination;
                    shorterLineDestinationString = boardingRequestLineDestination;
                }

                boolean destinationMatches = true;
                Timber.d("match line destination: %1$s - %2$s", shorterLineDestinationString, longerLineDestinationString);

                // Words are checked as substrings, so "bern" is found in "bernstrasse" and the
                // order of words is ignored. Two spaces in a row give an empty word, which every
                // string contains.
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
                // The location check is skipped when the setting excludes it or no location is
                // known, so only line and destination then decide.
                if (introsSettingsInstance.getExcludeLocationConditionFromBoardingRequestMatching() || location == null || location.distanceTo(br.getStationLocation()) < PT_STATION_NEARBY_DISTANCE_THRESHOLD_IN_METERS) {
                    matchingBoardingRequests.add(br);
                }
            }

            Timber.d("matching: %1$s", TextUtils.join("; ", matchingBoardingRequests));
            // Only use the boarding request if there is exactly one matching
            if (matchingBoardingRequests.size() == 1) {
                // Two or more matching requests give null rather than a guess between them.
                return matchingBoardingRequests.get(0);
            }
        }
        return null;
    }

    /**
     * Normalize the given string. This means:
     * - stick with latin characters: remove all accent of special characters like é -> e
     * - use ss instead of ß
     * - replace "str." at the end of a word by "strasse"
     * - replace everything that is not a Unicode letter, a number or a space by "" (e.g. brackets, dots, comma, etc.)
     * - use the default Locale for the conversion to lowercase letters
     *
     * @param lineInformation The raw line information.
     * @return Normalized line information string.
     */
    protected static String normalizeLineInformation(String lineInformation) {
        // NFD splits "é" into "e" plus a combining mark, which the third step then removes. The
        // "str." step runs before dots are removed, because "str" is left without its dot
        // afterwards. Example: "Zürich, Bahnhofstr." gives "zurich bahnhofstrasse".
        return Normalizer.normalize(lineInformation, Normalizer.Form.NFD).replace("ß", "ss").replaceAll("str\\.(?=( |$))", "strasse").replaceAll("[^\\p{L}\\d ]", "").toLowerCase(
                Locale.getDefault());
    }
}
