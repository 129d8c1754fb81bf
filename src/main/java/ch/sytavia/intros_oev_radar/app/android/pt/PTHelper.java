package ch.sytavia.intros_oev_radar.app.android.pt;

import android.content.Context;
import android.location.Location;

import ch.sytavia.intros_oev_radar.app.android.R;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.Departure;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.Line;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.Point;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.Station;
import ch.sytavia.intros_oev_radar.app.android.pt.timetable.Timetable;
import ch.sytavia.intros_oev_radar.app.android.pt.timetable.TimetableXmlParser;
import ch.sytavia.intros_oev_radar.detector.android.data.user.BoardingRequest;

import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import timber.log.Timber;

/**
 * Helpers shared by the public transport screens: the known timetables, the return codes of the
 * request managers with their messages, boarding requests built from departures, distances and
 * departure time texts.
 */
public class PTHelper {

    /**
     * Return codes the managers ({@link StationManager}, {@link DepartureManager},
     * {@link TripManager}) answer on failure.
     */
    public static final int RETURN_CODE_NETWORK_ERROR = 1001;
    /**
     * The codes must stay distinct. The switch in getErrorMessageForReturnCode maps each one to a
     * single message, and a duplicate value would not compile there.
     */
    public static final int RETURN_CODE_NO_NETWORK_PROVIDER = 1002;
    public static final int RETURN_CODE_SERVICE_DOWN = 1003;
    public static final int RETURN_CODE_INVALID_STATION = 1004;
    public static final int RETURN_CODE_UNKNOWN_FROM = 1005;
    public static final int RETURN_CODE_UNKNOWN_TO = 1006;
    public static final int RETURN_CODE_NO_TRIPS = 1007;

    /**
     * All timetables of 'res/xml/public_transport_timetables.xml', read once when this class is
     * first used; empty if the file cannot be read.
     */
    public static final List<Timetable> timeTables = readTimetables();

    /**
     * Country of a timetable, as the country attribute of the timetables XML names it.
     */
    public enum Country {
        DE,
        AT,
        CH
    }

    /**
     * A read or parse failure is logged and gives an empty list, so loading PTHelper does not fail
     * because of a bad timetables file.
     */
    private static List<Timetable> readTimetables() {
        try {
            return new TimetableXmlParser().parseTimetablesFromResources();
        } catch (XmlPullParserException | IOException e) {
            Timber.e(e, "reading the timetables failed");
            return new ArrayList<>();
        }
    }

    /**
     * Returns the message to show for a return code of a request manager.
     */
    public static String getErrorMessageForReturnCode(Context context, int returnCode) {
        switch (returnCode) {
            case RETURN_CODE_NETWORK_ERROR:
                return context.getString(R.string.errorNetwork);
            case RETURN_CODE_NO_NETWORK_PROVIDER:
                return context.getString(R.string.errorNoNetworkProvider);
            case RETURN_CODE_SERVICE_DOWN:
                return context.getString(R.string.errorServiceDown);
            case RETURN_CODE_INVALID_STATION:
                return context.getString(R.string.errorInvalidStation);
            case RETURN_CODE_UNKNOWN_FROM:
                return context.getString(R.string.errorUnknownFrom);
            case RETURN_CODE_UNKNOWN_TO:
                return context.getString(R.string.errorUnknownTo);
            case RETURN_CODE_NO_TRIPS:
                return context.getString(R.string.errorNoTrips);
            default:
                // An unknown code shows the generic message with the number filled in.
                return context.getString(R.string.errorUnknown, returnCode);
        }
    }

    /**
     * Builds the boarding request for a departure at a station, or null when the station (or its
     * position), the departure or its line is missing.
     */
    @Nullable
    public static BoardingRequest createBoardingRequest(@Nullable Station station, @Nullable Departure departure) {
        if (station == null || station.getCoord() == null || departure == null || departure.getLine() == null)
            return null;

        Line line = departure.getLine();

        // The line number goes out without leading zeros, so "04" becomes "4".
        return new BoardingRequest(removeLeadingZeros(line.getNumber()),
                departure.getDestination().getName(),
                station.getName(),
                station.getCoord().getLatitude(),
                station.getCoord().getLongitude());
    }

    /**
     * Distance between two points in whole metres, or null when a point is missing.
     */
    @Nullable
    public static Integer distanceBetweenTwoPoints(@Nullable Point from, @Nullable Point to) {
        if (from == null || to == null)
            return null;

        // The distance is written into results[0]. One element is enough because no bearings are
        // wanted.
        float[] results = new float[1];
        Location.distanceBetween(from.getLatitude(), from.getLongitude(), to.getLatitude(), to.getLongitude(), results);

        // The distance is rounded to whole metres: 1499.6 m gives 1500.
        return Math.round(results[0]);
    }

    /**
     * Removes the leading zeros of a line number ("007" gives "7"); a number of zeros only keeps
     * its last one.
     */
    public static String removeLeadingZeros(String number) {
        if (number == null)
            return null;

        // The lookahead needs one character after the zeros. So "0" stays "0", "0A" becomes "A",
        // and an empty string stays empty.
        return number.replaceFirst("^0+(?=.)", "");
    }

    /**
     * Minutes until the departure, e.g. "5 Min."; the content description is spoken ("in 5
     * Minuten"). Seconds are cut from now, so the count goes by whole clock minutes; a departure
     * just passed gives 0. A null time gives an empty text.
     */
    public static String formatRelativeDepartureTime(Context context, @Nullable Date departureTime, boolean contentDescription) {
        if (departureTime == null)
            return "";

        // Worked example: at 14:03:40, now is cut to 14:03:00. A departure at 14:08:30 is then 330
        // s away, and the integer division gives 5. A departure at 14:02:50 comes out negative and
        // is clamped to 0.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        int minutes = (int) Math.max(0, (departureTime.getTime() - calendar.getTimeInMillis()) / 60000L);

        // minutes is passed twice: once to choose the plural form and once as the format argument.
        return context.getResources().getQuantityString(contentDescription ? R.plurals.departureInMinutesLong : R.plurals.departureInMinutesShort, minutes, minutes);
    }

    /**
     * Clock time of the departure, e.g. "14:05"; the content description is spoken ("um 14:05
     * Uhr"). A null time gives an empty text.
     */
    public static String formatAbsoluteDepartureTime(Context context, @Nullable Date departureTime, boolean contentDescription) {
        if (departureTime == null)
            return "";

        // A new formatter is made on every call because SimpleDateFormat is not thread-safe. The
        // device's locale and time zone decide the text.
        String time = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(departureTime);

        return contentDescription ? context.getString(R.string.departureAtTimeLong, time) : time;
    }
}
