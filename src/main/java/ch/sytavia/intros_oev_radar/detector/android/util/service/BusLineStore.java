/*
 * Loads two bundled JSON lists of bus lines, one for Saarbrücken and one for Kiel, once when the
 * single instance is first created, and groups each list by normalized line into a lookup table.
 * getFullDestination then uses the table for the chosen city to expand a possibly shortened
 * destination into the full destination stored for that line. Creating the instance reads raw
 * resources through the library context, so that context must be available at the first
 * getInstance call.
 */
package ch.sytavia.intros_oev_radar.detector.android.util.service;

import androidx.annotation.RawRes;

import ch.sytavia.intros_oev_radar.detector.android.R;
import ch.sytavia.intros_oev_radar.detector.android.data.timetable.Timetable;
import ch.sytavia.intros_oev_radar.detector.android.data.vehicle.BusLine;
import ch.sytavia.intros_oev_radar.detector.android.util.IntrosService;
import ch.sytavia.intros_oev_radar.detector.android.util.LibraryInstance;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import javax.annotation.Nullable;

import timber.log.Timber;

public class BusLineStore {

    /**
     * Stays null until the first getInstance call builds the store.
     */
    private static BusLineStore busLineStoreInstance = null;

    /**
     * Maps a normalized line to every bus line with that key, in the order they appear in the
     * JSON. The constructor fills it once and later code only reads it.
     */
    private final LinkedHashMap<String, ArrayList<BusLine>> lineMatchingSaar = new LinkedHashMap<>();
    private final LinkedHashMap<String, ArrayList<BusLine>> lineMatchingKiel = new LinkedHashMap<>();

    /**
     * Fast path without locking; only a null instance reaches the synchronized method, which
     * checks again so that only one store is built.
     */
    public static BusLineStore getInstance() {
        if (busLineStoreInstance == null) {
            busLineStoreInstance = getInstanceSynchronized();
        }
        return busLineStoreInstance;
    }

    private synchronized static BusLineStore getInstanceSynchronized() {
        if (busLineStoreInstance == null) {
            busLineStoreInstance = new BusLineStore();
        }
        return busLineStoreInstance;
    }

    /**
     * Entries whose lines normalize to the same string share one list, so three JSON entries for
     * the same line give one key with three entries.
     */
    private static void createLineMatchingTable(
            final List<BusLine> busLines,
            final LinkedHashMap<String, ArrayList<BusLine>> result
    ) {
        for (BusLine busLine : busLines) {
            String lineNormalized = IntrosService.normalizeLineInformation(busLine.getLine());
            ArrayList<BusLine> busLinesWithSameLineNumber = result.get(lineNormalized);
            if (busLinesWithSameLineNumber == null) {
                busLinesWithSameLineNumber = new ArrayList<BusLine>();
                result.put(lineNormalized, busLinesWithSameLineNumber);
            }
            busLinesWithSameLineNumber.add(busLine);
        }

        Timber.d("found %1$d lines", result.keySet().size());
    }

    /**
     * A resource that fails to read yields an empty list, so that city's table stays empty and
     * every lookup for it returns null.
     */
    private BusLineStore() {
        List<BusLine> busLinesSaarbrucken = readAllBusLinesFromJson(R.raw.bus_lines_saarbruecken);
        List<BusLine> busLinesKiel = readAllBusLinesFromJson(R.raw.bus_lines_kiel);

        createLineMatchingTable(busLinesSaarbrucken, lineMatchingSaar);
        createLineMatchingTable(busLinesKiel, lineMatchingKiel);
    }

    private static List<BusLine> readAllBusLinesFromJson(@RawRes int jsonFileResId) {
        List<BusLine> result = new ArrayList<>();
        try {
            InputStream inputStream = LibraryInstance.getLibraryContext().getResources().openRawResource(jsonFileResId);

            // The buffer is sized from available() and filled with a single read call.
            int size = inputStream.available();
            byte[] buffer = new byte[size];

            int bytesRead = inputStream.read(buffer);
            inputStream.close();

            // If nothing was read, the empty list created above is returned.
            if (bytesRead > 0) {
                String jsonString = new String(buffer, StandardCharsets.UTF_8);

                Gson gson = new Gson();
                // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
                // BusLine objects and not plain maps.
                Type collectionType = new TypeToken<List<BusLine>>(){}.getType();
                result = gson.fromJson(jsonString, collectionType);
            }

        } catch (IOException ex) {
            Timber.e(ex);
        }
        return result;
    }

    /**
     * Returns the stored, unnormalized destination only when exactly one destination of the line
     * starts with the normalized query. It returns null for an unknown line, for no match and for
     * two or more matches.
     */
    public @Nullable String getFullDestination(final String line, final String destination, final @Nullable String city) {
        String lineNormalized = IntrosService.normalizeLineInformation(line);
        String destinationNormalized = IntrosService.normalizeLineInformation(destination);

        LinkedHashMap<String, ArrayList<BusLine>> lineMatchingTable = lineMatchingSaar;

        // A null city or any name other than Kiel falls back to the Saarbrücken table.
        if (city != null && city.equalsIgnoreCase(Timetable.KIEL)) {
            lineMatchingTable = lineMatchingKiel;
        }

        if (!lineMatchingTable.containsKey(lineNormalized)) {
            return null;
        }

        String result = null;

        ArrayList<BusLine> busLinesWithSameLineNumber = lineMatchingTable.get(lineNormalized);
        if (busLinesWithSameLineNumber == null) {
            return null;
        }
        // The first match is kept; a second match clears the result and ends the loop, so an
        // ambiguous prefix gives null.
        for (BusLine candidateBusLine : busLinesWithSameLineNumber) {
            String candidateDestinationNormalized = IntrosService.normalizeLineInformation(candidateBusLine.getDestination());
            if (candidateDestinationNormalized.startsWith(destinationNormalized)) {
                if (result == null) {
                    result = candidateBusLine.getDestination();
                } else {
                    // ambiguous destination
                    result = null;
                    break;
                }
            }
        }
        return result;
    }
}
