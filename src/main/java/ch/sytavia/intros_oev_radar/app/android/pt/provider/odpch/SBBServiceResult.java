/*
 * Defines the JSON response shapes of a timetable web service as nested classes of one abstract
 * base, with Gson field names given by SerializedName. StationsResult, StationBoardResult and
 * ConnectionsResult hold lists of the lower-level types. Several of those types convert themselves
 * into the app's dto objects. SBBJourney.toDeparture takes its time from its SBBStop and its
 * destination from the last SBBStop of its pass list, turning that stop's SBBStation into a
 * Station. SBBStop parses its time strings into Date values for getDepartureDate and toStop.
 */
package ch.sytavia.intros_oev_radar.app.android.pt.provider.odpch;

import ch.sytavia.intros_oev_radar.app.android.pt.dto.Departure;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.Line;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.Point;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.Station;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.Stop;

import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@SuppressWarnings({"WeakerAccess", "unused"})
public abstract class SBBServiceResult {
    // The private constructor means only the classes nested here can extend the base type.
    private SBBServiceResult() {
    }

    // The base has no fields, so equality and hash codes come only from each subclass's own
    // fields.
    @EqualsAndHashCode(callSuper = true)
    @RequiredArgsConstructor
    @Getter
    @Setter
    @ToString
    public static final class StationsResult extends SBBServiceResult {
        @SerializedName("stations")
        private List<SBBStation> stations;
    }

    @EqualsAndHashCode(callSuper = true)
    @RequiredArgsConstructor
    @Getter
    @Setter
    @ToString
    public static final class SBBStation extends SBBServiceResult {
        @SerializedName("id")
        private String id;

        @SerializedName("name")
        private String name;

        @SerializedName("score")
        private Double score;

        @SerializedName("coordinate")
        private Coordinate coordinate;

        @SerializedName("distance")
        private int distance;

        @SerializedName("icon")
        @Nullable
        private String icon;

        /**
         * coordinate must be non-null before this is called, or reading its x throws.
         */
        public Station toStation() {
            Point position;
            // Both axes are needed for a position; if x is present but y is null, the Station is
            // built with a null position.
            if (coordinate.x != null && coordinate.y != null) {
                position = new Point(coordinate.x, coordinate.y);
            } else {
                position = null;
            }
            return new Station(id, name, position);
        }
    }

    @EqualsAndHashCode(callSuper = true)
    @RequiredArgsConstructor
    @Getter
    @Setter
    @ToString
    public static final class Coordinate extends SBBServiceResult {
        @SerializedName("type")
        private String type;

        @SerializedName("x")
        @Nullable
        private Double x;

        @SerializedName("y")
        @Nullable
        private Double y;
    }

    @EqualsAndHashCode(callSuper = true)
    @RequiredArgsConstructor
    @Getter
    @Setter
    @ToString
    public static final class StationBoardResult extends SBBServiceResult {
        /**
         * The board's own station, with its journeys under the JSON name stationboard.
         */
        @SerializedName("station")
        private SBBStation station;

        @SerializedName("stationboard")
        private List<SBBJourney> journeys;
    }

    @EqualsAndHashCode(callSuper = true)
    @RequiredArgsConstructor
    @Getter
    @Setter
    @ToString
    public static final class SBBJourney extends SBBServiceResult {
        @SerializedName("stop")
        private SBBStop stop;

        @SerializedName("name")
        private String name;

        @SerializedName("category")
        private String category;

        @SerializedName("number")
        @Nullable
        private String number;

        // TODO: can this be null?
        @SerializedName("operator")
        private String operator;


        @SerializedName("to")
        private String to;

        @SerializedName("passList")
        private List<SBBStop> passList;

        public Departure toDeparture() {
            final Station destination;
            // The destination is the last stop of passList; with three stops it is index 2.
            // passList must be non-null, and an empty list gives a null destination.
            if (!passList.isEmpty())
                destination = passList.get(passList.size() - 1).getStation().toStation();
            else
                destination = null;

            String lineNumber;
            // A missing number becomes an empty string, so Line always gets a non-null line
            // number.
            if (number == null)
                lineNumber = "";
            else
                lineNumber = number;
            final Line line = new Line(lineNumber, category, operator);
            // category serves both as Line's second constructor argument and as the vehicle label.
            line.setVehicleLabel(category);
            // stop must be non-null, but the departure time passed on may be null if the string
            // was missing or could not be parsed.
            return new Departure(stop.getDepartureDate(), line, destination);
        }
    }

    @EqualsAndHashCode(callSuper = true)
    @RequiredArgsConstructor
    @Getter
    @Setter
    @ToString
    public static final class SBBStop extends SBBServiceResult {
        @SerializedName("station")
        private SBBStation station;

        @SerializedName("departure")
        @Nullable
        private String departureTimeString;

        @SerializedName("arrival")
        @Nullable
        private String arrivalTimeString;

        @Nullable
        private Date getTimeStringAsDate(@Nullable final String timeString) {
            Date result;
            try {
                // A new formatter is built per call because SimpleDateFormat keeps internal state
                // and is not thread-safe. The pattern has no zone, so times are read in the
                // default time zone. Because parse reads only a prefix, text after the seconds is
                // ignored.
                final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.GERMAN);
                if (timeString != null) {
                    result = sdf.parse(timeString);
                } else {
                    result = null;
                }
            } catch (final ParseException e) {
                result = null;
            }
            return result;
        }

        @Nullable
        public Date getDepartureDate() {
            return getTimeStringAsDate(departureTimeString);
        }

        public Stop toStop() {
            // FIXME: should we verify the result of our date parses? can it possibly be illformed?
            final Stop result = new Stop(station.toStation());
            // station must be non-null. Departure and arrival are parsed independently, so either
            // may be null on the resulting Stop.
            result.setDepartureTime(getTimeStringAsDate(departureTimeString));
            result.setArrivalTime(getTimeStringAsDate(arrivalTimeString));
            return result;
        }
    }

    @EqualsAndHashCode(callSuper = true)
    @RequiredArgsConstructor
    @Getter
    @Setter
    @ToString
    public static final class ConnectionsResult extends SBBServiceResult {
        @SerializedName("connections")
        private List<Connection> connections;
    }

    @EqualsAndHashCode(callSuper = true)
    @RequiredArgsConstructor
    @Getter
    @Setter
    @ToString
    public static final class Connection extends SBBServiceResult {
        /**
         * Duration stays the raw service string. Nothing in this class parses it.
         */
        @SerializedName("duration")
        private String duration;

        @SerializedName("transfers")
        private int transfers;

        @SerializedName("sections")
        private List<Section> sections;
    }

    @EqualsAndHashCode(callSuper = true)
    @RequiredArgsConstructor
    @Getter
    @Setter
    @ToString
    public static final class Section extends SBBServiceResult {
        @SerializedName("journey")
        private SBBJourney journey;

        @SerializedName("departure")
        private SBBStop departure;

        @SerializedName("arrival")
        private SBBStop arrival;
    }
}
