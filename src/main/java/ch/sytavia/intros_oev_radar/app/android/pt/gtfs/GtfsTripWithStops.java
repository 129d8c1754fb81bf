package ch.sytavia.intros_oev_radar.app.android.pt.gtfs;

import ch.sytavia.intros_oev_radar.app.android.pt.dto.Departure;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.Line;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.Point;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.Station;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.Stop;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.Trip;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * GTFS-format (simplified) Trip object with its {@link GtfsStopTime} and corresponding
 * {@link GtfsStop} list.
 * <p>
 * This object is necessary only to group together these single GTFS objects and to be able to
 * convert them the proper standard format.
 *
 * @see GtfsTrip
 * @see GtfsStop
 * @see GtfsStopTime
 */
public class GtfsTripWithStops {
    public GtfsTrip trip;
    public List<GtfsStopTime> stopTimes;
    public List<GtfsStop> stops;
    /**
     * SimpleDateFormat is not thread-safe and this instance is shared by all objects; concurrent
     * calls can corrupt results.
     */
    private static final SimpleDateFormat dateFormatter = new SimpleDateFormat("HH:mm:ss",
            Locale.GERMAN);

    /**
     * Converts the GTFS-format trip to the {@link Departure} format.
     *
     * @return the converted {@link Departure} object
     */
    public Departure toDeparture() {
        // An empty stopTimes list, a parse failure and a null parse result all yield null.
        if (!stopTimes.isEmpty()) {
            // use the first stop in list
            try {
                final Date utilDateTime = dateFormatter.parse(
                        stopTimes.get(0).getDeparture_time());
                if (utilDateTime != null) {
                    // Only the clock time is kept and placed on today's date, e.g. "14:05:00"
                    // becomes today at 14:05; times of 24:00:00 or more are handled by lenient
                    // parsing and roll past midnight into a time of day.
                    final LocalTime time = utilDateTime.toInstant().atZone(ZoneId.systemDefault())
                            .toLocalTime();
                    final Date date = Date.from(
                            LocalDate.now().atTime(time).atZone(ZoneId.systemDefault()).toInstant());

                    // The transport type is always "Bus" here regardless of the route.
                    final Line line = new Line(trip.getRoute_id(), "Bus", trip.getService_id());
                    line.setTripCode(String.valueOf(trip.getTrip_id()));
                    // Throws if stops is empty while stopTimes is not.
                    final Station destination = stops.get(stops.size() - 1).toStation();
                    return new Departure(date, line, destination);
                }
            } catch (ParseException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Checks if this trip has the given stop as first stop and starts at the same time or later as
     * the given datetime.
     *
     * @param stationId the ID of the station (-> stop_id)
     * @param datetime  the datetime of the departure
     *
     * @return true if the trip matches
     */
    public boolean matchesDeparture(final String stationId, final Date datetime) {
        if (!stopTimes.isEmpty()) {
            // use the first stop in list and check if it matches
            final GtfsStopTime stopTime = stopTimes.get(0);
            try {
                final Date utilDateTime = dateFormatter.parse(
                        stopTime.getDeparture_time());
                if (utilDateTime != null) {
                    final LocalTime time = utilDateTime.toInstant().atZone(ZoneId.systemDefault())
                            .toLocalTime();
                    final LocalTime requestedTime = datetime.toInstant().atZone(ZoneId.systemDefault())
                            .toLocalTime();
                    // Compares time of day only, so the date part of datetime is ignored; an equal
                    // time counts as a match.
                    return String.valueOf(stopTime.getStop_id()).equals(stationId) &&
                            !time.isBefore(requestedTime);
                }
            } catch (ParseException e) {
                return false;
            }

        }
        return false;
    }

    /**
     * Converts the GTFS-format trip to the {@link Trip} format.
     *
     * @return the converted {@link Trip} object
     */
    public Trip toTrip() {
        final List<Stop> stops = new ArrayList<>();
        // Assumes stops and stopTimes are the same length and in the same order; extra stops throw
        // IndexOutOfBoundsException.
        for (int i = 0; i < this.stops.size(); i++) {
            final GtfsStop gtfsStop = this.stops.get(i);
            final GtfsStopTime gtfsStopTime = this.stopTimes.get(i);
            final Point location = new Point(gtfsStop.getStop_lat(), gtfsStop.getStop_lon());
            final Station station = new Station(String.valueOf(gtfsStop.getStop_id()),
                    gtfsStop.getStop_name(), location);
            final Stop stop = new Stop(station);
            // Each time may be null if unparsable, and is then stored as null.
            final Date departureTime = parseDate(gtfsStopTime.getDeparture_time());
            final Date arrivalTime = parseDate(gtfsStopTime.getArrival_time());
            // A single-stop trip takes the first branch and gets only a departure time.
            if (i == 0) {
                // first stop only needs a departure time
                stop.setDepartureTime(departureTime);
            } else if (i == this.stops.size() - 1) {
                // last stop only needs an arrival time
                stop.setArrivalTime(arrivalTime);
            } else {
                // each stop has exactly one arrival and departure time
                stop.setDepartureTime(departureTime);
                stop.setArrivalTime(arrivalTime);
            }
            stops.add(stop);
        }

        return new Trip(stops);
    }

    /**
     * Parses a GTFS times string to a Date object.
     *
     * @param gtfsTimeString the string
     *
     * @return the {@link Date}
     */
    private Date parseDate(final String gtfsTimeString) {
        final Date datetime;
        try {
            // Like toDeparture, anchors the parsed clock time to today in the system zone; returns
            // null on parse failure instead of throwing.
            final Date time = dateFormatter.parse(gtfsTimeString);
            if (time != null) {
                final LocalTime timeOfDay = time.toInstant().atZone(ZoneId.systemDefault())
                        .toLocalTime();
                datetime = Date.from(
                        LocalDate.now().atTime(timeOfDay).atZone(ZoneId.systemDefault()).toInstant());
            } else {
                return null;
            }
        } catch (ParseException e) {
            return null;
        }
        return datetime;
    }
}
