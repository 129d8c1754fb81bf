package ch.sytavia.intros_oev_radar.app.android.pt.gtfs.db;

import android.app.Application;

import ch.sytavia.intros_oev_radar.app.android.pt.gtfs.GtfsStop;
import ch.sytavia.intros_oev_radar.app.android.pt.gtfs.GtfsStopTime;
import ch.sytavia.intros_oev_radar.app.android.pt.gtfs.GtfsTrip;
import ch.sytavia.intros_oev_radar.app.android.pt.gtfs.GtfsTripWithStops;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;

/**
 * Entry point for the GTFS tables. Inserts are queued on the shared write pool, and reads are
 * returned as Rx Singles.
 */
public class GtfsRepository {

    private final StopDao mStopDao;
    private final TripDao mTripDao;

    public GtfsRepository(Application application) {
        GtfsDatabase db = GtfsDatabase.getDatabase(application);
        mStopDao = db.stopDao();
        mTripDao = db.tripDao();
    }

    public void insertStop(GtfsStop stop) {
        // Inserts return immediately and are fire-and-forget; the single write thread runs them in
        // the order they were queued.
        GtfsDatabase.databaseWriteExecutor.execute(() -> {
            mStopDao.insertStop(stop);
        });
    }

    public void insertStopTime(GtfsStopTime stopTime) {
        GtfsDatabase.databaseWriteExecutor.execute(() -> {
            // The stop and trip a stop time refers to must already be stored, or the foreign key
            // check fails on that worker thread.
            mStopDao.insertStopTime(stopTime);
        });
    }

    public void insertTrip(GtfsTrip trip) {
        GtfsDatabase.databaseWriteExecutor.execute(() -> {
            mTripDao.insertTrip(trip);
        });
    }

    public Single<List<GtfsStop>> getAllStops() {
        // The query runs when the Single is subscribed, not when this method is called, on the
        // write thread after the writes queued before.
        return mStopDao.getAllStops().subscribeOn(Schedulers.from(GtfsDatabase.databaseWriteExecutor));
    }

    public Single<List<GtfsTripWithStops>> getTripsWithStopTimes() {
        return mTripDao.getTripsWithStopTimes().subscribeOn(Schedulers.from(GtfsDatabase.databaseWriteExecutor));
    }
}
