/*
 * Stores GTFS stops and stop times in the Room tables stop_gtfs and stopTime_gtfs, and reads every
 * stop back as a list. The constructor builds two insertion adapters against the shared
 * RoomDatabase. Each adapter holds an INSERT OR REPLACE statement and copies one entity's fields
 * onto its placeholders. Each insert method wraps one adapter call in its own transaction. The
 * read path builds a fixed query up front and returns a Single; when subscribed, it runs the
 * query, maps each cursor row to a GtfsStop by column name, and closes the cursor before returning
 * the list.
 */
package ch.sytavia.intros_oev_radar.app.android.pt.gtfs.db;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.rxjava3.RxRoom;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import ch.sytavia.intros_oev_radar.app.android.pt.gtfs.GtfsStop;
import ch.sytavia.intros_oev_radar.app.android.pt.gtfs.GtfsStopTime;

import io.reactivex.rxjava3.core.Single;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class StopDao_Impl implements StopDao {
  // Shared by both adapters and the query; every transaction and cursor in this class goes through
  // it.
  private final RoomDatabase __db;

  // Reused by every insertStop call; it holds the prepared statement and rebinds values for each
  // stop.
  private final EntityInsertionAdapter<GtfsStop> __insertionAdapterOfGtfsStop;

  private final EntityInsertionAdapter<GtfsStopTime> __insertionAdapterOfGtfsStopTime;

  public StopDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfGtfsStop = new EntityInsertionAdapter<GtfsStop>(__db) {
      @Override
      protected void bind(final SupportSQLiteStatement statement, final GtfsStop entity) {
        // Placeholder positions 1–9 must follow the column order in createQuery. Moving a column
        // there without moving its bind here writes values into the wrong columns.
        statement.bindLong(1, entity.getStop_id());
        // Nullable text fields are bound as SQL NULL when absent, while int and double fields are
        // always bound directly as numbers.
        if (entity.getStop_name() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getStop_name());
        }
        statement.bindDouble(3, entity.getStop_lat());
        statement.bindDouble(4, entity.getStop_lon());
        if (entity.getStop_desc() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getStop_desc());
        }
        statement.bindLong(6, entity.getZone_id());
        if (entity.getStop_url() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getStop_url());
        }
        statement.bindLong(8, entity.getLocation_type());
        statement.bindLong(9, entity.getWheelchair_boarding());
      }

      @Override
      protected String createQuery() {
        // OR REPLACE means a stop that clashes on a unique or primary key replaces the stored row
        // instead of making the insert fail.
        return "INSERT OR REPLACE INTO `stop_gtfs` (`stop_id`,`stop_name`,`stop_lat`,`stop_lon`,`stop_desc`,`zone_id`,`stop_url`,`location_type`,`wheelchair_boarding`) VALUES (?,?,?,?,?,?,?,?,?)";
      }
    };
    this.__insertionAdapterOfGtfsStopTime = new EntityInsertionAdapter<GtfsStopTime>(__db) {
      @Override
      protected void bind(final SupportSQLiteStatement statement, final GtfsStopTime entity) {
        // Positions 1–8 follow the stopTime_gtfs column list below; the arrival, departure and
        // headsign texts may be NULL, and the rest are bound as numbers.
        statement.bindLong(1, entity.getTrip_id());
        if (entity.getArrival_time() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getArrival_time());
        }
        if (entity.getDeparture_time() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getDeparture_time());
        }
        statement.bindLong(4, entity.getStop_id());
        statement.bindLong(5, entity.getStop_sequence());
        if (entity.getStop_headsign() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getStop_headsign());
        }
        statement.bindLong(7, entity.getPickup_type());
        statement.bindLong(8, entity.getDrop_off_type());
      }

      @Override
      protected String createQuery() {
        // Replacing on conflict lets the same stop time be written again without an error; the
        // newer values win.
        return "INSERT OR REPLACE INTO `stopTime_gtfs` (`trip_id`,`arrival_time`,`departure_time`,`stop_id`,`stop_sequence`,`stop_headsign`,`pickup_type`,`drop_off_type`) VALUES (?,?,?,?,?,?,?,?)";
      }
    };
  }

  @Override
  public void insertStop(final GtfsStop stop) {
    __db.assertNotSuspendingTransaction();
    // If insert throws, setTransactionSuccessful is skipped, so endTransaction rolls the row back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfGtfsStop.insert(stop);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertStopTime(final GtfsStopTime stopTime) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Uses the same pattern as insertStop: one row and one transaction per call, so loading many
      // stop times this way opens one transaction each.
      __insertionAdapterOfGtfsStopTime.insert(stopTime);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Single<List<GtfsStop>> getAllStops() {
    // The query has no placeholders, which is why the argument count passed to acquire is 0.
    final String _sql = "SELECT * FROM stop_gtfs";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The callable runs only when the Single is subscribed, and again on each subscription, so
    // each subscriber gets a fresh snapshot of the table.
    return RxRoom.createSingle(new Callable<List<GtfsStop>>() {
      @Override
      public List<GtfsStop> call() throws Exception {
        // The false argument means the cursor is used as returned, without an in-memory copy and
        // without a cancellation signal.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Columns are looked up by name, so the table's column order does not matter; a missing
          // column makes getColumnIndexOrThrow throw an IllegalArgumentException, which fails the
          // Single.
          final int _cursorIndexOfStopId = CursorUtil.getColumnIndexOrThrow(_cursor, "stop_id");
          final int _cursorIndexOfStopName = CursorUtil.getColumnIndexOrThrow(_cursor, "stop_name");
          final int _cursorIndexOfStopLat = CursorUtil.getColumnIndexOrThrow(_cursor, "stop_lat");
          final int _cursorIndexOfStopLon = CursorUtil.getColumnIndexOrThrow(_cursor, "stop_lon");
          final int _cursorIndexOfStopDesc = CursorUtil.getColumnIndexOrThrow(_cursor, "stop_desc");
          final int _cursorIndexOfZoneId = CursorUtil.getColumnIndexOrThrow(_cursor, "zone_id");
          final int _cursorIndexOfStopUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "stop_url");
          final int _cursorIndexOfLocationType = CursorUtil.getColumnIndexOrThrow(_cursor, "location_type");
          final int _cursorIndexOfWheelchairBoarding = CursorUtil.getColumnIndexOrThrow(_cursor, "wheelchair_boarding");
          // getCount only presizes the list; an empty table yields an empty list, never null.
          final List<GtfsStop> _result = new ArrayList<GtfsStop>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final GtfsStop _item;
            final int _tmpStop_id;
            // Numeric columns are read without an isNull check; only the text columns distinguish
            // NULL.
            _tmpStop_id = _cursor.getInt(_cursorIndexOfStopId);
            final String _tmpStop_name;
            if (_cursor.isNull(_cursorIndexOfStopName)) {
              _tmpStop_name = null;
            } else {
              _tmpStop_name = _cursor.getString(_cursorIndexOfStopName);
            }
            final double _tmpStop_lat;
            _tmpStop_lat = _cursor.getDouble(_cursorIndexOfStopLat);
            final double _tmpStop_lon;
            _tmpStop_lon = _cursor.getDouble(_cursorIndexOfStopLon);
            final String _tmpStop_desc;
            if (_cursor.isNull(_cursorIndexOfStopDesc)) {
              _tmpStop_desc = null;
            } else {
              _tmpStop_desc = _cursor.getString(_cursorIndexOfStopDesc);
            }
            final int _tmpZone_id;
            _tmpZone_id = _cursor.getInt(_cursorIndexOfZoneId);
            final String _tmpStop_url;
            if (_cursor.isNull(_cursorIndexOfStopUrl)) {
              _tmpStop_url = null;
            } else {
              _tmpStop_url = _cursor.getString(_cursorIndexOfStopUrl);
            }
            final int _tmpLocation_type;
            _tmpLocation_type = _cursor.getInt(_cursorIndexOfLocationType);
            final int _tmpWheelchair_boarding;
            _tmpWheelchair_boarding = _cursor.getInt(_cursorIndexOfWheelchairBoarding);
            _item = new GtfsStop(_tmpStop_id,_tmpStop_name,_tmpStop_lat,_tmpStop_lon,_tmpStop_desc,_tmpZone_id,_tmpStop_url,_tmpLocation_type,_tmpWheelchair_boarding);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closing in finally releases the cursor even when a lookup or a read throws.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The pooled query is handed back only when this callable is garbage-collected, so the
        // same statement serves every subscription until then.
        _statement.release();
      }
    });
  }

  // Returns an empty list because every column maps straight to a String, int or double.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
