/*
 * Holds the Gson-mapped shapes of VRR service responses for three kinds of answer: a station
 * search, a departure monitor and a trip's stop sequence. Each nested class mirrors one JSON
 * object through @SerializedName, and Lombok @Data supplies its accessors. The container classes
 * StationFinderResult, DMResult and TripResult only hold lists of records. The record classes
 * convert themselves into the app's Station, Departure and Stop objects through their to* methods.
 */
package ch.sytavia.intros_oev_radar.app.android.pt.provider.vrr;

import ch.sytavia.intros_oev_radar.app.android.pt.dto.Departure;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.Line;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.Point;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.Station;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.Stop;

import com.google.gson.annotations.SerializedName;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import lombok.Data;
import lombok.EqualsAndHashCode;

@SuppressWarnings("WeakerAccess")
public abstract class VRRServiceResult {
    /**
     * The private constructor means only the classes nested in this file can extend the base.
     */
    private VRRServiceResult() {}

    @Data
    @EqualsAndHashCode(callSuper = true)
    public static final class StationFinderResult extends VRRServiceResult {
        @SerializedName("locations")
        private List<VRRStation> stationList;
    }

    @Data
    @EqualsAndHashCode(callSuper = true)
    public static final class VRRStation extends VRRServiceResult {
        @SerializedName("id")
        private String id;
        @SerializedName("name")
        private String name;
        @SerializedName("type")
        private String type;
        @SerializedName("coord")
        private List<Double> coords;

        public Station toStation() {
            // A Point is built only when the coord array has exactly two numbers, passed in array
            // order; any other length leaves the station without coordinates.
            final Point coord = coords.size() == 2 ? new Point(coords.get(0), coords.get(1)) : null;
            return new Station(id, name, coord);
        }
    }

    @Data
    @EqualsAndHashCode(callSuper = true)
    public static final class DMResult extends VRRServiceResult {
        @SerializedName("departureList")
        private List<VRRDeparture> departureList;
    }

    @Data
    @EqualsAndHashCode(callSuper = true)
    public static final class VRRDeparture extends VRRServiceResult {
        @SerializedName("dateTime")
        private VRRDepartureDate departureDate;
        @SerializedName("servingLine")
        private VRRServingLine line;

        public Departure toDeparture() {
            // Every date part arrives as a string and is parsed with Integer.parseInt, so a
            // non-numeric part throws NumberFormatException. The month is reduced by one because
            // GregorianCalendar months count from zero, so month "3" becomes index 2, which is
            // March. Seconds stay zero, and the default time zone applies.
            final Date departureTime = new GregorianCalendar(
                    Integer.parseInt(departureDate.year),
                    Integer.parseInt(departureDate.month) - 1,
                    Integer.parseInt(departureDate.day),
                    Integer.parseInt(departureDate.hour),
                    Integer.parseInt(departureDate.minute)
            ).getTime();

            // The nested liErgRiProj object supplies the network. The JSON "name" field, held as
            // vehicle, is the second argument.
            final Line line = new Line(this.line.symbol, this.line.vehicle, this.line.ref.network);
            // The "stateless" value becomes the line's ref, and "key" becomes its trip code.
            line.setRef(this.line.lineId);
            line.setTripCode(this.line.key);

            // The destination is known only by its destID and direction text, so it has no
            // coordinates.
            final Station destination = new Station(this.line.destinationId, this.line.direction, null);

            return new Departure(departureTime, line, destination);
        }
    }

    @Data
    @EqualsAndHashCode(callSuper = true)
    public static final class VRRDepartureDate extends VRRServiceResult {
        @SerializedName("year")
        private String year;
        @SerializedName("month")
        private String month;
        @SerializedName("day")
        private String day;
        @SerializedName("hour")
        private String hour;
        @SerializedName("minute")
        private String minute;
    }

    @Data
    @EqualsAndHashCode(callSuper = true)
    public static final class VRRServingLine extends VRRServiceResult {
        @SerializedName("key")
        private String key;
        @SerializedName("name")
        private String vehicle;
        @SerializedName("symbol")
        private String symbol;
        @SerializedName("direction")
        private String direction;
        @SerializedName("destID")
        private String destinationId;
        @SerializedName("stateless")
        private String lineId;
        @SerializedName("liErgRiProj")
        private VRRServingLineRef ref;
    }

    @Data
    @EqualsAndHashCode(callSuper = true)
    public static final class VRRServingLineRef extends VRRServiceResult {
        @SerializedName("network")
        private String network;
    }

    @Data
    @EqualsAndHashCode(callSuper = true)
    public static final class TripResult extends VRRServiceResult {
        @SerializedName("stopSeq")
        private List<VRRTripStop> tripStopList;
    }

    @Data
    @EqualsAndHashCode(callSuper = true)
    public static final class VRRTripStop extends VRRServiceResult {
        @SerializedName("name")
        private String name;
        @SerializedName("ref")
        private VRRTripStopRef ref;

        public Stop toStop() {
            // The coords string is comma-separated, and its second part becomes the first Point
            // argument, the reverse of the list order used for VRRStation. For example, "a,b"
            // gives Point(b, a). A string without a comma throws ArrayIndexOutOfBoundsException.
            final String[] coordsSplit = ref.coordinates.split(",");
            final Point coords = new Point(
                    Double.parseDouble(coordsSplit[1]),
                    Double.parseDouble(coordsSplit[0])
            );
            final Station station = new Station(ref.stopStationId, name, coords);

            final Stop stop = new Stop(station);
            // Both parses share one try block, so a bad departure string also skips the arrival
            // parse. A bad arrival string keeps the departure time already set. In either case the
            // stop is still returned.
            try {
                // The expected text is an eight-digit date, a space, then hours and minutes.
                final DateFormat format = new SimpleDateFormat("yyyyMMdd HH:mm", Locale.GERMAN);
                // A missing time leaves that field of the Stop unset instead of failing.
                if (ref.departureDateString != null) {
                    stop.setDepartureTime(format.parse(ref.departureDateString));
                }
                if (ref.arrivalDateString != null) {
                    stop.setArrivalTime(format.parse(ref.arrivalDateString));
                }
            } catch (final ParseException ignored) {
                // Fail silently
            }

            return stop;
        }
    }

    @Data
    @EqualsAndHashCode(callSuper = true)
    public static final class VRRTripStopRef extends VRRServiceResult {
        @SerializedName("id")
        private String stopStationId;
        /**
         * Either time may be absent from the JSON, which toStop handles by checking for null.
         */
        @SerializedName("depDateTime")
        @Nullable
        private String departureDateString;
        @SerializedName("arrDateTime")
        @Nullable
        private String arrivalDateString;
        @SerializedName("coords")
        private String coordinates;
    }
}
