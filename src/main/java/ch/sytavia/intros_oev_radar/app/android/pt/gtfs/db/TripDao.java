/*
 * Declares trip persistence: insertTrip replaces a trip on key conflict, and getTripsWithStopTimes
 * loads every trip with its stop times and stops.
 */
package ch.sytavia.intros_oev_radar.app.android.pt.gtfs.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Transaction;

import ch.sytavia.intros_oev_radar.app.android.pt.gtfs.GtfsTrip;
import ch.sytavia.intros_oev_radar.app.android.pt.gtfs.GtfsTripWithStops;

import io.reactivex.rxjava3.core.Single;

import java.util.List;

@Dao
public interface TripDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertTrip(GtfsTrip trip);

    @Transaction
    @Query("SELECT * FROM trip_gtfs")
    Single<List<GtfsTripWithStops>> getTripsWithStopTimes();

}
