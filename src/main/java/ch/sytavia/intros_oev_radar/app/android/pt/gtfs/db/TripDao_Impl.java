/*
 * Stores GTFS trips in trip_gtfs and loads every trip together with its stop times and the stops
 * those stop times refer to. The read runs inside one transaction and scans the trip cursor twice.
 * The first pass puts each trip_id as a key into two LongSparseArray maps. Two helper methods then
 * fill those maps, using one IN query each. The second pass builds GtfsTripWithStops objects whose
 * lists come from the maps. The helpers must run between the two passes, because the second pass
 * only looks up lists that they have filled. Inserts use a single INSERT OR REPLACE adapter, with
 * one transaction per trip.
 */
package ch.sytavia.intros_oev_radar.app.android.pt.gtfs.db;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.collection.LongSparseArray;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.rxjava3.RxRoom;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.RelationUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import ch.sytavia.intros_oev_radar.app.android.pt.gtfs.GtfsStop;
import ch.sytavia.intros_oev_radar.app.android.pt.gtfs.GtfsStopTime;
import ch.sytavia.intros_oev_radar.app.android.pt.gtfs.GtfsTrip;
import ch.sytavia.intros_oev_radar.app.android.pt.gtfs.GtfsTripWithStops;

import io.reactivex.rxjava3.core.Single;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;

@SuppressWarnings({"unchecked", "deprecation"})
public final class TripDao_Impl implements TripDao {
  private final RoomDatabase __db;

  // Holds the INSERT OR REPLACE statement for trip_gtfs and rebinds it for each insertTrip call.
  private final EntityInsertionAdapter<GtfsTrip> __insertionAdapterOfGtfsTrip;

  public TripDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfGtfsTrip = new EntityInsertionAdapter<GtfsTrip>(__db) {
      @Override
      protected void bind(final SupportSQLiteStatement statement, final GtfsTrip entity) {
        // Positions 1–9 must match the column list in createQuery. Text fields bind NULL when
        // absent, and the int fields are always bound directly.
        if (entity.getRoute_id() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getRoute_id());
        }
        if (entity.getService_id() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getService_id());
        }
        statement.bindLong(3, entity.getTrip_id());
        if (entity.getTrip_headsign() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getTrip_headsign());
        }
        if (entity.getTrip_short_name() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getTrip_short_name());
        }
        statement.bindLong(6, entity.getDirection_id());
        statement.bindLong(7, entity.getBlock_id());
        statement.bindLong(8, entity.getShape_id());
        statement.bindLong(9, entity.getWheelchair_accessible());
      }

      @Override
      protected String createQuery() {
        // A trip inserted again with an existing key overwrites the stored row rather than
        // failing.
        return "INSERT OR REPLACE INTO `trip_gtfs` (`route_id`,`service_id`,`trip_id`,`trip_headsign`,`trip_short_name`,`direction_id`,`block_id`,`shape_id`,`wheelchair_accessible`) VALUES (?,?,?,?,?,?,?,?,?)";
      }
    };
  }

  @Override
  public void insertTrip(final GtfsTrip trip) {
    __db.assertNotSuspendingTransaction();
    // An exception in insert skips setTransactionSuccessful, so endTransaction rolls the row back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfGtfsTrip.insert(trip);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Single<List<GtfsTripWithStops>> getTripsWithStopTimes() {
    final String _sql = "SELECT * FROM trip_gtfs";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Nothing runs until subscription, and each subscription reruns both passes and both relation
    // queries.
    return RxRoom.createSingle(new Callable<List<GtfsTripWithStops>>() {
      @Override
      public List<GtfsTripWithStops> call() throws Exception {
        // Keeps the trip query and both relation queries in one transaction, so the trips, stop
        // times and stops are read from the same state.
        __db.beginTransaction();
        try {
          // The true argument lets DBUtil copy the rows into an in-memory cursor when it sees fit;
          // the two passes below then read from that cursor.
          final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
          try {
            final int _cursorIndexOfRouteId = CursorUtil.getColumnIndexOrThrow(_cursor, "route_id");
            final int _cursorIndexOfServiceId = CursorUtil.getColumnIndexOrThrow(_cursor, "service_id");
            final int _cursorIndexOfTripId = CursorUtil.getColumnIndexOrThrow(_cursor, "trip_id");
            final int _cursorIndexOfTripHeadsign = CursorUtil.getColumnIndexOrThrow(_cursor, "trip_headsign");
            final int _cursorIndexOfTripShortName = CursorUtil.getColumnIndexOrThrow(_cursor, "trip_short_name");
            final int _cursorIndexOfDirectionId = CursorUtil.getColumnIndexOrThrow(_cursor, "direction_id");
            final int _cursorIndexOfBlockId = CursorUtil.getColumnIndexOrThrow(_cursor, "block_id");
            final int _cursorIndexOfShapeId = CursorUtil.getColumnIndexOrThrow(_cursor, "shape_id");
            final int _cursorIndexOfWheelchairAccessible = CursorUtil.getColumnIndexOrThrow(_cursor, "wheelchair_accessible");
            // Both maps are keyed by trip_id, and each trip gets an empty list that a fetch helper
            // fills. LongSparseArray keeps its keys sorted, so keyAt later returns them in
            // ascending order.
            final LongSparseArray<ArrayList<ch.sytavia.intros_oev_radar.app.android.pt.gtfs.GtfsStopTime>> _collectionStopTimes = new LongSparseArray<ArrayList<ch.sytavia.intros_oev_radar.app.android.pt.gtfs.GtfsStopTime>>();
            final LongSparseArray<ArrayList<ch.sytavia.intros_oev_radar.app.android.pt.gtfs.GtfsStop>> _collectionStops = new LongSparseArray<ArrayList<ch.sytavia.intros_oev_radar.app.android.pt.gtfs.GtfsStop>>();
            while (_cursor.moveToNext()) {
              final Long _tmpKey;
              // A NULL trip_id produces no key, so such a row never reaches either relation query.
              if (_cursor.isNull(_cursorIndexOfTripId)) {
                _tmpKey = null;
              } else {
                _tmpKey = _cursor.getLong(_cursorIndexOfTripId);
              }
              if (_tmpKey != null) {
                // The containsKey check keeps one list per trip. For example, if trip 7 appears on
                // two rows, both rows later receive the same list object.
                if(!_collectionStopTimes.containsKey(_tmpKey)) {
                  _collectionStopTimes.put(_tmpKey, new ArrayList<ch.sytavia.intros_oev_radar.app.android.pt.gtfs.GtfsStopTime>());
                }
              }
              final Long _tmpKey_1;
              if (_cursor.isNull(_cursorIndexOfTripId)) {
                _tmpKey_1 = null;
              } else {
                _tmpKey_1 = _cursor.getLong(_cursorIndexOfTripId);
              }
              if (_tmpKey_1 != null) {
                if(!_collectionStops.containsKey(_tmpKey_1)) {
                  _collectionStops.put(_tmpKey_1, new ArrayList<ch.sytavia.intros_oev_radar.app.android.pt.gtfs.GtfsStop>());
                }
              }
            }
            // Rewinds to before the first row; without this, the second loop's moveToNext would
            // return false at once and the result would be empty.
            _cursor.moveToPosition(-1);
            // Appends every stop time of the collected trips to the lists already stored in
            // _collectionStopTimes; it must run before the second pass reads them.
            __fetchRelationshipstopTimeGtfsAschSytaviaIntrosOevRadarAppAndroidPtGtfsGtfsStopTime(_collectionStopTimes);
            // Fills _collectionStops the same way, with stops reached through each trip's stop
            // times.
            __fetchRelationshipstopGtfsAschSytaviaIntrosOevRadarAppAndroidPtGtfsGtfsStop(_collectionStops);
            final List<GtfsTripWithStops> _result = new ArrayList<GtfsTripWithStops>(_cursor.getCount());
            while (_cursor.moveToNext()) {
              final GtfsTripWithStops _item;
              final GtfsTrip _tmpTrip;
              // A GtfsTrip is built unless all nine columns are NULL; in that case trip stays
              // null, but the two lists are still attached.
              if (!(_cursor.isNull(_cursorIndexOfRouteId) && _cursor.isNull(_cursorIndexOfServiceId) && _cursor.isNull(_cursorIndexOfTripId) && _cursor.isNull(_cursorIndexOfTripHeadsign) && _cursor.isNull(_cursorIndexOfTripShortName) && _cursor.isNull(_cursorIndexOfDirectionId) && _cursor.isNull(_cursorIndexOfBlockId) && _cursor.isNull(_cursorIndexOfShapeId) && _cursor.isNull(_cursorIndexOfWheelchairAccessible))) {
                final String _tmpRoute_id;
                if (_cursor.isNull(_cursorIndexOfRouteId)) {
                  _tmpRoute_id = null;
                } else {
                  _tmpRoute_id = _cursor.getString(_cursorIndexOfRouteId);
                }
                final String _tmpService_id;
                if (_cursor.isNull(_cursorIndexOfServiceId)) {
                  _tmpService_id = null;
                } else {
                  _tmpService_id = _cursor.getString(_cursorIndexOfServiceId);
                }
                final int _tmpTrip_id;
                // trip_id is read as an int for the entity, while the map lookups below read the
                // same column as a long.
                _tmpTrip_id = _cursor.getInt(_cursorIndexOfTripId);
                final String _tmpTrip_headsign;
                if (_cursor.isNull(_cursorIndexOfTripHeadsign)) {
                  _tmpTrip_headsign = null;
                } else {
                  _tmpTrip_headsign = _cursor.getString(_cursorIndexOfTripHeadsign);
                }
                final String _tmpTrip_short_name;
                if (_cursor.isNull(_cursorIndexOfTripShortName)) {
                  _tmpTrip_short_name = null;
                } else {
                  _tmpTrip_short_name = _cursor.getString(_cursorIndexOfTripShortName);
                }
                final int _tmpDirection_id;
                _tmpDirection_id = _cursor.getInt(_cursorIndexOfDirectionId);
                final int _tmpBlock_id;
                _tmpBlock_id = _cursor.getInt(_cursorIndexOfBlockId);
                final int _tmpShape_id;
                _tmpShape_id = _cursor.getInt(_cursorIndexOfShapeId);
                final int _tmpWheelchair_accessible;
                _tmpWheelchair_accessible = _cursor.getInt(_cursorIndexOfWheelchairAccessible);
                _tmpTrip = new GtfsTrip(_tmpRoute_id,_tmpService_id,_tmpTrip_id,_tmpTrip_headsign,_tmpTrip_short_name,_tmpDirection_id,_tmpBlock_id,_tmpShape_id,_tmpWheelchair_accessible);
              } else {
                _tmpTrip = null;
              }
              final ArrayList<GtfsStopTime> _tmpStopTimesCollection;
              // Re-reads trip_id for the lookup. Since the first pass registered every non-NULL
              // key, get returns that trip's filled list, shared by every row with the same
              // trip_id.
              final Long _tmpKey_2;
              if (_cursor.isNull(_cursorIndexOfTripId)) {
                _tmpKey_2 = null;
              } else {
                _tmpKey_2 = _cursor.getLong(_cursorIndexOfTripId);
              }
              if (_tmpKey_2 != null) {
                _tmpStopTimesCollection = _collectionStopTimes.get(_tmpKey_2);
              } else {
                // A NULL trip_id gets a fresh empty list rather than null, so stopTimes is never
                // null.
                _tmpStopTimesCollection = new ArrayList<ch.sytavia.intros_oev_radar.app.android.pt.gtfs.GtfsStopTime>();
              }
              final ArrayList<GtfsStop> _tmpStopsCollection;
              final Long _tmpKey_3;
              if (_cursor.isNull(_cursorIndexOfTripId)) {
                _tmpKey_3 = null;
              } else {
                _tmpKey_3 = _cursor.getLong(_cursorIndexOfTripId);
              }
              if (_tmpKey_3 != null) {
                // Uses the same lookup as for stop times, so stops is likewise never null.
                _tmpStopsCollection = _collectionStops.get(_tmpKey_3);
              } else {
                _tmpStopsCollection = new ArrayList<ch.sytavia.intros_oev_radar.app.android.pt.gtfs.GtfsStop>();
              }
              // The wrapper's trip, stopTimes and stops are set as public fields after
              // construction.
              _item = new GtfsTripWithStops();
              _item.trip = _tmpTrip;
              _item.stopTimes = _tmpStopTimesCollection;
              _item.stops = _tmpStopsCollection;
              _result.add(_item);
            }
            // The transaction is marked successful only after every row is built. Any exception
            // before this point makes endTransaction roll back, and the Single fails with that
            // exception.
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            // This inner finally closes the cursor before the outer one ends the transaction.
            _cursor.close();
          }
        } finally {
          __db.endTransaction();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Returns an empty list because every column maps straight to a String or int.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  // Loads the stopTime_gtfs rows for every trip_id key in _map and appends each row to its trip's
  // list; it returns nothing and works only by adding to the lists held in the map.
  private void __fetchRelationshipstopTimeGtfsAschSytaviaIntrosOevRadarAppAndroidPtGtfsGtfsStopTime(
      @NonNull final LongSparseArray<ArrayList<GtfsStopTime>> _map) {
    // With no trips there is nothing to fetch, so no query with an empty IN list is built.
    if (_map.isEmpty()) {
      return;
    }
    // SQLite caps the number of bound parameters per statement. Larger maps are split by
    // RelationUtil into chunks within that cap, and this method runs once per chunk. The chunks
    // hold the same list objects, so the results still land in the caller's map.
    if (_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
      RelationUtil.recursiveFetchLongSparseArray(_map, true, (map) -> {
        __fetchRelationshipstopTimeGtfsAschSytaviaIntrosOevRadarAppAndroidPtGtfsGtfsStopTime(map);
        return Unit.INSTANCE;
      });
      return;
    }
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT `trip_id`,`arrival_time`,`departure_time`,`stop_id`,`stop_sequence`,`stop_headsign`,`pickup_type`,`drop_off_type` FROM `stopTime_gtfs` WHERE `trip_id` IN (");
    final int _inputSize = _map.size();
    // Adds one placeholder per key; for example, three trips give IN (?,?,?) and an argument count
    // of 3.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Binding indexes start at 1 and follow keyAt order, which pairs each placeholder with exactly
    // one key.
    for (int i = 0; i < _map.size(); i++) {
      final long _item = _map.keyAt(i);
      _stmt.bindLong(_argIndex, _item);
      _argIndex++;
    }
    final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
    try {
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "trip_id");
      // If the result has no trip_id column, the method returns with every list unchanged; the
      // finally block still closes the cursor.
      if (_itemKeyIndex == -1) {
        return;
      }
      // These fixed indexes mirror the order of the explicit SELECT column list, so reordering
      // that list means renumbering them.
      final int _cursorIndexOfTripId = 0;
      final int _cursorIndexOfArrivalTime = 1;
      final int _cursorIndexOfDepartureTime = 2;
      final int _cursorIndexOfStopId = 3;
      final int _cursorIndexOfStopSequence = 4;
      final int _cursorIndexOfStopHeadsign = 5;
      final int _cursorIndexOfPickupType = 6;
      final int _cursorIndexOfDropOffType = 7;
      while (_cursor.moveToNext()) {
        final long _tmpKey;
        _tmpKey = _cursor.getLong(_itemKeyIndex);
        final ArrayList<GtfsStopTime> _tmpRelation = _map.get(_tmpKey);
        // A row whose trip_id has no list in the map is skipped.
        if (_tmpRelation != null) {
          final GtfsStopTime _item_1;
          final int _tmpTrip_id;
          _tmpTrip_id = _cursor.getInt(_cursorIndexOfTripId);
          final String _tmpArrival_time;
          if (_cursor.isNull(_cursorIndexOfArrivalTime)) {
            _tmpArrival_time = null;
          } else {
            _tmpArrival_time = _cursor.getString(_cursorIndexOfArrivalTime);
          }
          final String _tmpDeparture_time;
          if (_cursor.isNull(_cursorIndexOfDepartureTime)) {
            _tmpDeparture_time = null;
          } else {
            _tmpDeparture_time = _cursor.getString(_cursorIndexOfDepartureTime);
          }
          final int _tmpStop_id;
          _tmpStop_id = _cursor.getInt(_cursorIndexOfStopId);
          final int _tmpStop_sequence;
          _tmpStop_sequence = _cursor.getInt(_cursorIndexOfStopSequence);
          final String _tmpStop_headsign;
          if (_cursor.isNull(_cursorIndexOfStopHeadsign)) {
            _tmpStop_headsign = null;
          } else {
            _tmpStop_headsign = _cursor.getString(_cursorIndexOfStopHeadsign);
          }
          final int _tmpPickup_type;
          _tmpPickup_type = _cursor.getInt(_cursorIndexOfPickupType);
          final int _tmpDrop_off_type;
          _tmpDrop_off_type = _cursor.getInt(_cursorIndexOfDropOffType);
          _item_1 = new GtfsStopTime(_tmpTrip_id,_tmpArrival_time,_tmpDeparture_time,_tmpStop_id,_tmpStop_sequence,_tmpStop_headsign,_tmpPickup_type,_tmpDrop_off_type);
          // Rows are appended in the order SQLite returns them; the query has no ORDER BY, so this
          // code does not sort by stop_sequence.
          _tmpRelation.add(_item_1);
        }
      }
    } finally {
      _cursor.close();
    }
  }

  // Loads the stops for each trip by joining stopTime_gtfs, used as a junction filtered on
  // trip_id, with stop_gtfs on stop_id, then appends each stop to its trip's list.
  private void __fetchRelationshipstopGtfsAschSytaviaIntrosOevRadarAppAndroidPtGtfsGtfsStop(
      @NonNull final LongSparseArray<ArrayList<GtfsStop>> _map) {
    if (_map.isEmpty()) {
      return;
    }
    // Handles the empty map and the parameter cap the same way as the stop-time helper.
    if (_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
      RelationUtil.recursiveFetchLongSparseArray(_map, true, (map) -> {
        __fetchRelationshipstopGtfsAschSytaviaIntrosOevRadarAppAndroidPtGtfsGtfsStop(map);
        return Unit.INSTANCE;
      });
      return;
    }
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // The inner join yields one row per stop time. A trip that stops twice at the same stop gets
    // that stop twice, and a stop time whose stop_id matches no stop adds nothing.
    _stringBuilder.append("SELECT `stop_gtfs`.`stop_id` AS `stop_id`,`stop_gtfs`.`stop_name` AS `stop_name`,`stop_gtfs`.`stop_lat` AS `stop_lat`,`stop_gtfs`.`stop_lon` AS `stop_lon`,`stop_gtfs`.`stop_desc` AS `stop_desc`,`stop_gtfs`.`zone_id` AS `zone_id`,`stop_gtfs`.`stop_url` AS `stop_url`,`stop_gtfs`.`location_type` AS `location_type`,`stop_gtfs`.`wheelchair_boarding` AS `wheelchair_boarding`,_junction.`trip_id` FROM `stopTime_gtfs` AS _junction INNER JOIN `stop_gtfs` ON (_junction.`stop_id` = `stop_gtfs`.`stop_id`) WHERE _junction.`trip_id` IN (");
    final int _inputSize = _map.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (int i = 0; i < _map.size(); i++) {
      final long _item = _map.keyAt(i);
      _stmt.bindLong(_argIndex, _item);
      _argIndex++;
    }
    final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
    try {
      // the junction's trip_id is the last selected column
      final int _itemKeyIndex = 9;
      // Indexes 0–8 follow the aliased stop_gtfs columns in the order of the SELECT list.
      final int _cursorIndexOfStopId = 0;
      final int _cursorIndexOfStopName = 1;
      final int _cursorIndexOfStopLat = 2;
      final int _cursorIndexOfStopLon = 3;
      final int _cursorIndexOfStopDesc = 4;
      final int _cursorIndexOfZoneId = 5;
      final int _cursorIndexOfStopUrl = 6;
      final int _cursorIndexOfLocationType = 7;
      final int _cursorIndexOfWheelchairBoarding = 8;
      while (_cursor.moveToNext()) {
        final long _tmpKey;
        _tmpKey = _cursor.getLong(_itemKeyIndex);
        // The key comes from the junction rather than the stop, so one stop row can be appended to
        // several trips' lists, each time as a separate GtfsStop object.
        final ArrayList<GtfsStop> _tmpRelation = _map.get(_tmpKey);
        if (_tmpRelation != null) {
          final GtfsStop _item_1;
          final int _tmpStop_id;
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
          _item_1 = new GtfsStop(_tmpStop_id,_tmpStop_name,_tmpStop_lat,_tmpStop_lon,_tmpStop_desc,_tmpZone_id,_tmpStop_url,_tmpLocation_type,_tmpWheelchair_boarding);
          _tmpRelation.add(_item_1);
        }
      }
    } finally {
      // Closing in finally covers exceptions thrown while a row is being mapped.
      _cursor.close();
    }
  }
}
