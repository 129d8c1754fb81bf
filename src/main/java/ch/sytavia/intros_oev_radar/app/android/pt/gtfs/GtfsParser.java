package ch.sytavia.intros_oev_radar.app.android.pt.gtfs;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import ch.sytavia.intros_oev_radar.app.android.R;
import ch.sytavia.intros_oev_radar.app.android.pt.gtfs.db.GtfsRepository;
import ch.sytavia.intros_oev_radar.app.android.util.ApplicationInstance;

import io.reactivex.rxjava3.core.SingleObserver;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import timber.log.Timber;

/**
 * GTFS data format parser.
 * <p>
 * The GtfsParser is used to parse GTFS data. It reads the data and writes it to the database.
 * It also keeps an internal list of trips/stations loaded from the database and serves that to
 * clients.
 */
public class GtfsParser {
    private static final String TAG = "GTFSParser";
    private static final String DATA_IS_STORED_FLAG = "GtfsDataIsStoredFlag";

    private final GtfsRepository mRepository;

    private final List<GtfsStop> mStops = new CopyOnWriteArrayList<>();
    private final List<GtfsTripWithStops> mTrips = new CopyOnWriteArrayList<>();

    /**
     * Creates a new GtfsParser for an Android application.
     *
     * @param application the Android application
     */
    public GtfsParser(final Application application) {
        mRepository = new GtfsRepository(application);
    }

    /**
     * Returns the list of all stops.
     *
     * @return The list
     */
    public List<GtfsStop> getAllStops() {
        // The returned list is the live internal list, filled from a background thread by
        // observeData, so callers see it change and may see it empty before loading finishes; it
        // is copied on write, so a reader never sees a half-filled list or fails while iterating.
        return mStops;
    }

    /**
     * Returns the list of all trips.
     *
     * @return The list
     */
    public List<GtfsTripWithStops> getAllTrips() {
        return mTrips;
    }

    /**
     * Loads GTFS data from the database and writes it to the internal lists.
     */
    private void observeData() {
        // observe and save stops from db
        mRepository
                .getAllStops()
                .subscribeOn(Schedulers.io())
                .subscribe(new SingleObserver<List<GtfsStop>>() {
                    @Override
                    public void onSubscribe(final Disposable d) {}

                    @Override
                    public void onSuccess(final List<GtfsStop> gtfsStops) {
                        // Clear then add runs on the database thread; each is one atomic step of
                        // the copy-on-write list.
                        mStops.clear();
                        mStops.addAll(gtfsStops);
                    }

                    @Override
                    public void onError(final Throwable throwable) {
                        // On error the list keeps its previous contents, which is empty on first
                        // load; nothing is rethrown.
                        Timber.tag(TAG).e(throwable);
                    }
                });

        // observe and save trips from db
        mRepository.getTripsWithStopTimes()
                .subscribeOn(Schedulers.io())
                .subscribe(new SingleObserver<List<GtfsTripWithStops>>() {
                    @Override
                    public void onSubscribe(final Disposable d) {}

                    @Override
                    public void onSuccess(final List<GtfsTripWithStops> gtfsTripWithStops) {
                        // Same as for stops: replaced from the database thread.
                        mTrips.clear();
                        mTrips.addAll(gtfsTripWithStops);
                    }

                    @Override
                    public void onError(final Throwable throwable) {
                        Timber.tag(TAG).e(throwable);
                    }
                });
    }

    /**
     * Loads GTFS data from the raw resources, parses it and writes it to the database, unless
     * this was already done before. Afterwards the internal lists are loaded from the database.
     *
     * @throws IOException if any of the GTFS files cannot be read
     */
    public void prepareData() throws IOException {
        final Context context = ApplicationInstance.getContext();
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // check if the data is stored
        if (!preferences.getBoolean(DATA_IS_STORED_FLAG, false)) {
            // load all data from resources, parse it and save it to db
            for (final GtfsStop stop : readStopsFromResources(
                    context.getResources().openRawResource(R.raw.stops))) {
                // Stops are inserted before trips and stop times, the order in which the files are
                // read.
                mRepository.insertStop(stop);
            }
            for (final GtfsTrip trip : readTripsFromResources(
                    context.getResources().openRawResource(R.raw.trips))) {
                mRepository.insertTrip(trip);
            }
            for (final GtfsStopTime stopTime : readStopTimesFromResources(
                    context.getResources().openRawResource(R.raw.stop_times))) {
                mRepository.insertStopTime(stopTime);
            }
            // apply writes asynchronously; the flag stays true for later calls even though the
            // commit is not awaited.
            preferences.edit().putBoolean(DATA_IS_STORED_FLAG, true).apply();
        }

        // Runs whether or not data was just inserted; the lists are filled later, asynchronously,
        // not when this method returns.
        observeData();
    }

    /**
     * Reads the given stop times file and parses it to the internal GTFS format.
     *
     * @param stopTimesFile the {@link InputStream} of the file
     *
     * @return the parsed list of stop times
     *
     * @throws IOException if the file cannot be read
     */
    private List<GtfsStopTime> readStopTimesFromResources(final InputStream stopTimesFile)
            throws IOException {
        final List<GtfsStopTime> stopTimes = new ArrayList<>();
        try (final BufferedReader reader = new BufferedReader(new InputStreamReader(stopTimesFile))) {
            // The first line is taken as the CSV header and skipped.
            boolean first = true;
            String line;
            while ((line = reader.readLine()) != null) {
                if (!first) {
                    // Plain comma split: quoted fields containing commas are not supported, and
                    // trailing empty fields are dropped, so a short row throws
                    // ArrayIndexOutOfBoundsException and a non-numeric field throws
                    // NumberFormatException.
                    final String[] parts = line.split(",");
                    // Columns are positional: trip_id, arrival, departure, stop_id, sequence,
                    // headsign, pickup, drop-off; reordering the file breaks parsing.
                    stopTimes.add(
                            new GtfsStopTime(Integer.parseInt(parts[0]), parts[1], parts[2],
                                    Integer.parseInt(parts[3]), Integer.parseInt(parts[4]),
                                    parts[5], Integer.parseInt(parts[6]),
                                    Integer.parseInt(parts[7])));
                } else {
                    first = false;
                }
            }
        }
        return stopTimes;
    }

    /**
     * Reads the given stops file and parses it to the internal GTFS format.
     *
     * @param stopsFile the {@link InputStream} of the file
     *
     * @return the parsed list of stops
     *
     * @throws IOException if the file cannot be read
     */
    private List<GtfsStop> readStopsFromResources(final InputStream stopsFile) throws IOException {
        final List<GtfsStop> stops = new ArrayList<>();
        try (final BufferedReader reader = new BufferedReader(new InputStreamReader(stopsFile))) {
            boolean first = true;
            String line;
            while ((line = reader.readLine()) != null) {
                if (!first) {
                    final String[] parts = line.split(",");
                    // An empty zone column becomes 0, so 0 cannot be told apart from a missing zone.
                    final int zoneId = parts[5].isEmpty() ? 0 : Integer.parseInt(parts[5]);
                    stops.add(new GtfsStop(Integer.parseInt(parts[0]), parts[1],
                            Double.parseDouble(parts[2]), Double.parseDouble(parts[3]), parts[4], zoneId,
                            parts[6], Integer.parseInt(parts[7]), Integer.parseInt(parts[8])));
                } else {
                    first = false;
                }
            }
        }
        Timber.tag(TAG).d("Read %d stops from text file.", stops.size());
        return stops;
    }

    /**
     * Reads the given trips file and parses it to the internal GTFS format.
     *
     * @param tripsFile the {@link InputStream} of the file
     *
     * @return the parsed list of trips
     *
     * @throws IOException if the file cannot be read
     */
    private List<GtfsTrip> readTripsFromResources(final InputStream tripsFile) throws IOException {
        final List<GtfsTrip> trips = new ArrayList<>();
        try (final BufferedReader reader = new BufferedReader(new InputStreamReader(tripsFile))) {
            boolean first = true;
            String line;
            while ((line = reader.readLine()) != null) {
                if (!first) {
                    final String[] parts = line.split(",");
                    // Columns are positional and must match the GtfsTrip field order; headsign and
                    // short name stay strings.
                    trips.add(
                            new GtfsTrip(parts[0], parts[1], Integer.parseInt(parts[2]), parts[3],
                                    parts[4], Integer.parseInt(parts[5]), Integer.parseInt(parts[6]),
                                    Integer.parseInt(parts[7]), Integer.parseInt(parts[8])));
                } else {
                    first = false;
                }
            }
        }
        return trips;
    }
}
