package ch.sytavia.intros_oev_radar.app.android.pt.gtfs.db;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Room database holding the GTFS stop, stop-time and trip tables, opened once per process.
 */
public abstract class GtfsDatabase extends RoomDatabase {
    // One thread, so rows are written in the order they are queued (stop times after their stop and
    // trip) and reads queued after them see them.
    private static final int NUMBER_OF_THREADS = 1;
    static final ExecutorService databaseWriteExecutor = Executors.newFixedThreadPool(NUMBER_OF_THREADS);
    private static volatile GtfsDatabase INSTANCE;
    public abstract StopDao stopDao();
    public abstract TripDao tripDao();

    static GtfsDatabase getDatabase(final Context context) {
        if (INSTANCE == null) {
            synchronized (GtfsDatabase.class) {
                if (INSTANCE == null) {
                    // Double-checked locking on a volatile field, so concurrent first calls build
                    // only one instance; the application context avoids holding an activity.
                    INSTANCE = Room.databaseBuilder(context.getApplicationContext(), GtfsDatabase.class, "gtfs_database")
                            .fallbackToDestructiveMigration()
                            .build();
                }
            }
        }
        return INSTANCE;
    }

}
