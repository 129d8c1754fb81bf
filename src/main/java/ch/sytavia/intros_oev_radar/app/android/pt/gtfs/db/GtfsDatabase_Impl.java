/*
 * Creates, drops and checks the SQLite schema behind GtfsDatabase: three tables for stops, stop
 * times and trips, where each stop time is keyed by trip, stop and sequence and points at the
 * other two tables through foreign keys. createOpenHelper hands RoomOpenHelper a delegate that
 * builds or drops the tables, turns on foreign keys at each open, and compares each table's live
 * columns, keys and indices with the expected ones. The DAO accessors lazily build one
 * StopDao_Impl and one TripDao_Impl, which share this database object. clearAllTables empties all
 * three tables in one transaction, then checkpoints the log and vacuums.
 */
package ch.sytavia.intros_oev_radar.app.android.pt.gtfs.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class GtfsDatabase_Impl extends GtfsDatabase {
  // Cached DAO, volatile so that the unlocked null check in stopDao() sees an instance another
  // thread has fully published.
  private volatile StopDao _stopDao;

  private volatile TripDao _tripDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // The delegate carries schema version 1, and the two hash strings passed after it are what
    // RoomOpenHelper checks the stored identity against.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Only the TEXT columns may be null, so every numeric field of a stop needs a value when
        // it is stored.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `stop_gtfs` (`stop_id` INTEGER NOT NULL, `stop_name` TEXT, `stop_lat` REAL NOT NULL, `stop_lon` REAL NOT NULL, `stop_desc` TEXT, `zone_id` INTEGER NOT NULL, `stop_url` TEXT, `location_type` INTEGER NOT NULL, `wheelchair_boarding` INTEGER NOT NULL, PRIMARY KEY(`stop_id`))");
        // With a composite key, one trip can pass the same stop twice at different sequence
        // numbers, so (7, 12, 1) and (7, 12, 9) both fit. Inserting a stop time fails unless its
        // stop and trip rows already exist.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `stopTime_gtfs` (`trip_id` INTEGER NOT NULL, `arrival_time` TEXT, `departure_time` TEXT, `stop_id` INTEGER NOT NULL, `stop_sequence` INTEGER NOT NULL, `stop_headsign` TEXT, `pickup_type` INTEGER NOT NULL, `drop_off_type` INTEGER NOT NULL, PRIMARY KEY(`trip_id`, `stop_id`, `stop_sequence`), FOREIGN KEY(`stop_id`) REFERENCES `stop_gtfs`(`stop_id`) ON UPDATE NO ACTION ON DELETE NO ACTION , FOREIGN KEY(`trip_id`) REFERENCES `trip_gtfs`(`trip_id`) ON UPDATE NO ACTION ON DELETE NO ACTION )");
        // Lets stop times be found by stop_id without a full scan. The next index does the same
        // for lookups by trip_id.
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_stopTime_stop` ON `stopTime_gtfs` (`stop_id`)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_stopTime_trip` ON `stopTime_gtfs` (`trip_id`)");
        // trip_gtfs is created after stopTime_gtfs refers to it. SQLite resolves foreign key
        // targets only when rows are written, so the order of these CREATE statements does not
        // matter.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `trip_gtfs` (`route_id` TEXT, `service_id` TEXT, `trip_id` INTEGER NOT NULL, `trip_headsign` TEXT, `trip_short_name` TEXT, `direction_id` INTEGER NOT NULL, `block_id` INTEGER NOT NULL, `shape_id` INTEGER NOT NULL, `wheelchair_accessible` INTEGER NOT NULL, PRIMARY KEY(`trip_id`))");
        // Holds a single row with id 42 that stores the schema identity hash. INSERT OR REPLACE
        // keeps it at one row when the tables are recreated.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'd37d8decd86eab436fb62f4893ad4bf9')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `stop_gtfs`");
        _db.execSQL("DROP TABLE IF EXISTS `stopTime_gtfs`");
        _db.execSQL("DROP TABLE IF EXISTS `trip_gtfs`");
        // mCallbacks is null when no callbacks were added to the builder, so each callback loop
        // checks for null first.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        mDatabase = _db;
        // SQLite turns foreign key enforcement off for every new connection, so it has to be
        // switched on at each open for the stopTime_gtfs references to be checked.
        _db.execSQL("PRAGMA foreign_keys = ON");
        // Starts change tracking for the tables listed in createInvalidationTracker before the
        // registered callbacks run.
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Removes full-text-search sync triggers before a migration. None of these three tables is
        // a full-text table.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // The fourth argument is the column's position in the primary key, with 0 meaning it is
        // not part of it, so here only stop_id has 1.
        final HashMap<String, TableInfo.Column> _columnsStopGtfs = new HashMap<String, TableInfo.Column>(9);
        _columnsStopGtfs.put("stop_id", new TableInfo.Column("stop_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStopGtfs.put("stop_name", new TableInfo.Column("stop_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStopGtfs.put("stop_lat", new TableInfo.Column("stop_lat", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStopGtfs.put("stop_lon", new TableInfo.Column("stop_lon", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStopGtfs.put("stop_desc", new TableInfo.Column("stop_desc", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStopGtfs.put("zone_id", new TableInfo.Column("zone_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStopGtfs.put("stop_url", new TableInfo.Column("stop_url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStopGtfs.put("location_type", new TableInfo.Column("location_type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStopGtfs.put("wheelchair_boarding", new TableInfo.Column("wheelchair_boarding", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysStopGtfs = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesStopGtfs = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoStopGtfs = new TableInfo("stop_gtfs", _columnsStopGtfs, _foreignKeysStopGtfs, _indicesStopGtfs);
        final TableInfo _existingStopGtfs = TableInfo.read(_db, "stop_gtfs");
        // TableInfo.equals compares columns, foreign keys and indices. The first table that does
        // not match ends the check, and its expected and found layouts go into the error message.
        if (!_infoStopGtfs.equals(_existingStopGtfs)) {
          return new RoomOpenHelper.ValidationResult(false, "stop_gtfs(ch.sytavia.intros_oev_radar.app.android.pt.gtfs.GtfsStop).\n"
                  + " Expected:\n" + _infoStopGtfs + "\n"
                  + " Found:\n" + _existingStopGtfs);
        }
        // Key positions 1, 2 and 3 give the order trip_id, stop_id, stop_sequence, which matches
        // the PRIMARY KEY clause in createAllTables.
        final HashMap<String, TableInfo.Column> _columnsStopTimeGtfs = new HashMap<String, TableInfo.Column>(8);
        _columnsStopTimeGtfs.put("trip_id", new TableInfo.Column("trip_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStopTimeGtfs.put("arrival_time", new TableInfo.Column("arrival_time", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStopTimeGtfs.put("departure_time", new TableInfo.Column("departure_time", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStopTimeGtfs.put("stop_id", new TableInfo.Column("stop_id", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStopTimeGtfs.put("stop_sequence", new TableInfo.Column("stop_sequence", "INTEGER", true, 3, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStopTimeGtfs.put("stop_headsign", new TableInfo.Column("stop_headsign", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStopTimeGtfs.put("pickup_type", new TableInfo.Column("pickup_type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStopTimeGtfs.put("drop_off_type", new TableInfo.Column("drop_off_type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The expected foreign keys and indices must equal those declared in createAllTables
        // exactly, including NO ACTION on update and delete and ascending index order.
        final HashSet<TableInfo.ForeignKey> _foreignKeysStopTimeGtfs = new HashSet<TableInfo.ForeignKey>(2);
        _foreignKeysStopTimeGtfs.add(new TableInfo.ForeignKey("stop_gtfs", "NO ACTION", "NO ACTION", Arrays.asList("stop_id"), Arrays.asList("stop_id")));
        _foreignKeysStopTimeGtfs.add(new TableInfo.ForeignKey("trip_gtfs", "NO ACTION", "NO ACTION", Arrays.asList("trip_id"), Arrays.asList("trip_id")));
        final HashSet<TableInfo.Index> _indicesStopTimeGtfs = new HashSet<TableInfo.Index>(2);
        _indicesStopTimeGtfs.add(new TableInfo.Index("index_stopTime_stop", false, Arrays.asList("stop_id"), Arrays.asList("ASC")));
        _indicesStopTimeGtfs.add(new TableInfo.Index("index_stopTime_trip", false, Arrays.asList("trip_id"), Arrays.asList("ASC")));
        final TableInfo _infoStopTimeGtfs = new TableInfo("stopTime_gtfs", _columnsStopTimeGtfs, _foreignKeysStopTimeGtfs, _indicesStopTimeGtfs);
        final TableInfo _existingStopTimeGtfs = TableInfo.read(_db, "stopTime_gtfs");
        if (!_infoStopTimeGtfs.equals(_existingStopTimeGtfs)) {
          return new RoomOpenHelper.ValidationResult(false, "stopTime_gtfs(ch.sytavia.intros_oev_radar.app.android.pt.gtfs.GtfsStopTime).\n"
                  + " Expected:\n" + _infoStopTimeGtfs + "\n"
                  + " Found:\n" + _existingStopTimeGtfs);
        }
        final HashMap<String, TableInfo.Column> _columnsTripGtfs = new HashMap<String, TableInfo.Column>(9);
        _columnsTripGtfs.put("route_id", new TableInfo.Column("route_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTripGtfs.put("service_id", new TableInfo.Column("service_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTripGtfs.put("trip_id", new TableInfo.Column("trip_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTripGtfs.put("trip_headsign", new TableInfo.Column("trip_headsign", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTripGtfs.put("trip_short_name", new TableInfo.Column("trip_short_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTripGtfs.put("direction_id", new TableInfo.Column("direction_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTripGtfs.put("block_id", new TableInfo.Column("block_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTripGtfs.put("shape_id", new TableInfo.Column("shape_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTripGtfs.put("wheelchair_accessible", new TableInfo.Column("wheelchair_accessible", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTripGtfs = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTripGtfs = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTripGtfs = new TableInfo("trip_gtfs", _columnsTripGtfs, _foreignKeysTripGtfs, _indicesTripGtfs);
        final TableInfo _existingTripGtfs = TableInfo.read(_db, "trip_gtfs");
        if (!_infoTripGtfs.equals(_existingTripGtfs)) {
          return new RoomOpenHelper.ValidationResult(false, "trip_gtfs(ch.sytavia.intros_oev_radar.app.android.pt.gtfs.GtfsTrip).\n"
                  + " Expected:\n" + _infoTripGtfs + "\n"
                  + " Found:\n" + _existingTripGtfs);
        }
        // All three tables matched their expected layout.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "d37d8decd86eab436fb62f4893ad4bf9", "4564bb47b70931244da1036ad65466f8");
    // The factory opens the database file named in config and routes its lifecycle events through
    // the callback built above.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // There are no full-text shadow tables and no views, so both maps are empty.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // These are the observed tables, and queries that read them can be rerun when a write touches
    // one of them.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "stop_gtfs","stopTime_gtfs","trip_gtfs");
  }

  @Override
  public void clearAllTables() {
    // Refuses to run on the main thread unless main-thread queries were allowed on the builder.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      // Deferring foreign key checks to commit lets the tables be emptied in any order. Stop times
      // are deleted first anyway, so no stop time is left pointing at a deleted stop or trip.
      _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      _db.execSQL("DELETE FROM `stopTime_gtfs`");
      _db.execSQL("DELETE FROM `stop_gtfs`");
      _db.execSQL("DELETE FROM `trip_gtfs`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The checkpoint moves write-ahead log contents into the main file. VACUUM runs only when no
      // outer transaction is open, because SQLite rejects VACUUM inside a transaction.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps each DAO interface to the type converters its implementation needs.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(StopDao.class, StopDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(TripDao.class, TripDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // There are no auto-migration specs, so the set is empty.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Migration> getAutoMigrations(
      Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // Returns an empty list, so no auto-migrations are registered for a version change.
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public StopDao stopDao() {
    // Double-checked lazy creation. Once the field is set, callers skip the lock, and the second
    // check inside it ensures that threads racing here all get the same instance.
    if (_stopDao != null) {
      return _stopDao;
    } else {
      synchronized(this) {
        if(_stopDao == null) {
          _stopDao = new StopDao_Impl(this);
        }
        return _stopDao;
      }
    }
  }

  @Override
  public TripDao tripDao() {
    // Same lazy, locked creation as stopDao, for the trip DAO.
    if (_tripDao != null) {
      return _tripDao;
    } else {
      synchronized(this) {
        if(_tripDao == null) {
          _tripDao = new TripDao_Impl(this);
        }
        return _tripDao;
      }
    }
  }
}
