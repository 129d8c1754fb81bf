/*
 * Lists the stop and stop-time operations GtfsRepository calls: two inserts that return nothing,
 * and getAllStops, which hands back every stop as a Single.
 */
package ch.sytavia.intros_oev_radar.app.android.pt.gtfs.db;

import ch.sytavia.intros_oev_radar.app.android.pt.gtfs.GtfsStop;
import ch.sytavia.intros_oev_radar.app.android.pt.gtfs.GtfsStopTime;

import io.reactivex.rxjava3.core.Single;

import java.util.List;

public interface StopDao {

    void insertStop(GtfsStop stop);

    Single<List<GtfsStop>> getAllStops();

    void insertStopTime(GtfsStopTime stopTime);
}
