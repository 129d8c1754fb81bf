/*
 * Gson-mapped shapes of responses from the VVO service, and their conversion into the app's own
 * Station, Departure and Stop DTOs. The abstract base has a private constructor, so only the
 * nested classes can extend it; it holds two shared helpers. PointsResult splits pipe-delimited
 * point strings into stations and converts coordinates that do not look like WGS84 through
 * GaussKrueger. VVODeparture and VVOStop each prefer a real-time string over the scheduled one and
 * turn it into a Date through toDate.
 */
package ch.sytavia.intros_oev_radar.app.android.pt.provider.vvo;

import ch.sytavia.intros_oev_radar.app.android.pt.dto.Departure;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.Line;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.Point;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.Station;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.Stop;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import lombok.Data;
import lombok.EqualsAndHashCode;

public abstract class VVOServiceResult {

    private VVOServiceResult() {
    }

    /**
     * Takes only the first run of digits as milliseconds since the epoch, so
     * "/Date(1500000000000+0200)/" gives 1500000000000 and the "+0200" part is ignored. With no
     * digits at all, the current time is returned. A run longer than a long can hold makes
     * Long.parseLong throw NumberFormatException.
     */
    public static Date toDate(String toParse) {
        final Matcher matcher = Pattern.compile("\\d+").matcher(toParse);
        long time = -1;
        if (matcher.find()) {
            time = Long.parseLong(matcher.group());
        }
        // The pattern never matches a minus sign, so -1 here can only mean that no digits were
        // found.
        if (time == -1) {
            return new Date();
        }
        return new Date(time);
    }

    /**
     * Treats a pair as WGS84 when the integer part of each value, as Double.toString prints it,
     * has at most three characters. For example, 51.05 gives "51" and passes, while 5621000.0
     * gives "5621000" and fails. A leading minus sign counts as a character, so -100.5 fails.
     */
    private static boolean isWGS84(final double x, final double y) {
        final String xStrBeforeDecimal = String.valueOf(x).split("[.]")[0];
        final String yStrBeforeDecimal = String.valueOf(y).split("[.]")[0];
        return (xStrBeforeDecimal.length() <= 3 && yStrBeforeDecimal.length() <= 3);
    }

    // -------------------------------------------------------------------------------------------
    @Data
    @EqualsAndHashCode(callSuper = true)
    public static final class PointsResult extends VVOServiceResult {

        /**
         * Gson leaves this null when the key is absent, and toStationList handles that case.
         */
        @SerializedName("Points")
        @Nullable
        private List<String> points;

        /**
         * Each entry must have at least six '|'-separated fields: 0 is the id, 2 the place, 3 the
         * name, and 4 and 5 the coordinates, with field 1 unused. Fewer fields throw
         * ArrayIndexOutOfBoundsException, and non-numeric coordinates throw NumberFormatException.
         */
        public List<Station> toStationList() {
            final List<Station> result = new ArrayList<>();
            if (this.points != null) {
                return this.points.stream().map(p -> {
                    final String[] dataArray = p.split("\\|");
                    final String id = dataArray[0];
                    final String place = dataArray[2];
                    final String name = dataArray[3];
                    final String stationName;
                    // A blank place gives just the name; otherwise place "Dresden" and name "Hbf"
                    // give "Dresden, Hbf".
                    if (place.trim().isEmpty()) {
                        stationName = String.format("%s", name);
                    } else {
                        stationName = String.format("%s, %s", place, name);
                    }

                    double x = Double.parseDouble(dataArray[4]);
                    double y = Double.parseDouble(dataArray[5]);

                    // Values that pass are used as given, x first; all other values are converted
                    // from Gauss-Krueger.
                    if (isWGS84(x, y)) {
                        return new Station(id, stationName, new Point(x, y));
                    } else {
                        // need to change order of how x and y is
                        final Point position = GaussKrueger.gk2wgs(y, x);
                        return new Station(id, stationName, position);
                    }
                }).collect(java.util.stream.Collectors.toList());
            }
            // This empty list is reached only when points is null.
            return result;
        }
    }

    // -------------------------------------------------------------------------------------------
    @Data
    @EqualsAndHashCode(callSuper = true)
    public static final class DepartureMonitorResult extends VVOServiceResult {
        @SerializedName("Place")
        private String place;

        /**
         * May be null when the response has no departures.
         */
        @SerializedName("Departures")
        @Nullable
        private List<VVODeparture> departures;
    }

    // -------------------------------------------------------------------------------------------
    @Data
    @EqualsAndHashCode(callSuper = true)
    public static final class VVODeparture extends VVOServiceResult {
        @SerializedName("Id")
        private String id;

        @SerializedName("DlId")
        private String dlId;

        @SerializedName("LineName")
        private String lineName;

        @SerializedName("Mot")
        private String vehicle;

        @SerializedName("Direction")
        private String direction;

        @SerializedName("RealTime")
        private String realTime;

        @SerializedName("ScheduledTime")
        private String scheduledTime;

        @SerializedName("Diva")
        private VVODepartureNetwork network;

        @SerializedName("RouteChanges")
        private List<String> routeChanges;

        /**
         * The real-time string wins when present; otherwise the scheduled time is used. The chosen
         * raw string is also stored on the Departure beside its parsed Date.
         */
        public Departure toDeparture() {
            final Date departureTimeDate;
            final String departureTimeString;
            if (this.realTime != null) {
                departureTimeString = this.realTime;
            } else {
                departureTimeString = this.scheduledTime;
            }
            departureTimeDate = toDate(departureTimeString);
            // network comes from the "Diva" object and must be present, or reading networkName
            // throws NullPointerException.
            final Line line = new Line(this.lineName, this.vehicle, this.network.networkName);
            // The departure's destination is built from the departure id and direction, with no
            // coordinates.
            final Station destination = new Station(this.id, this.direction, null);
            final Departure departure = new Departure(departureTimeDate, line, destination);
            departure.setDepartureTimeStampString(departureTimeString);

            return departure;
        }
    }

    // -------------------------------------------------------------------------------------------
    @Data
    @EqualsAndHashCode(callSuper = true)
    public static final class VVODepartureNetwork extends VVOServiceResult {
        @SerializedName("Number")
        private String networkNumber;

        @SerializedName("Network")
        private String networkName;
    }

    // -------------------------------------------------------------------------------------------
    @Data
    @EqualsAndHashCode(callSuper = true)
    public static final class TripDetailsResult extends VVOServiceResult {
        @SerializedName("Stops")
        private List<VVOStop> stops;
    }

    // -------------------------------------------------------------------------------------------
    @Data
    @EqualsAndHashCode(callSuper = true)
    public static final class VVOStop extends VVOServiceResult {
        @SerializedName("Id")
        private String id;

        @SerializedName("DhId")
        private String dhId;

        @SerializedName("Name")
        private String name;

        @SerializedName("Longitude")
        private double lng;

        @SerializedName("Latitude")
        private double lat;

        @SerializedName("Time")
        private String time;

        @SerializedName("RealTime")
        @Nullable
        private String realTime;

        @SerializedName("State")
        @Nullable
        private String stopState;

        public Stop toStop() {
            // The Point receives latitude first and longitude second.
            final Station station = new Station(this.id, this.name, new Point(this.lat, this.lng));
            final Stop stop = new Stop(station);

            final String timeString;
            if (this.realTime != null) {
                timeString = this.realTime;
            } else {
                timeString = this.time;
            }
            // As in toDeparture, the real-time value takes precedence over the planned time.
            stop.setDepartureTime(toDate(timeString));
            return stop;
        }
    }
}
