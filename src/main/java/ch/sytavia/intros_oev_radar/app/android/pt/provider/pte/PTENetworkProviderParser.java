/*
 * Converts the public-transport-enabler result objects into the app's own DTOs: station lists,
 * departure lists, trips, lines and localized vehicle names. The entry methods toStationsResult,
 * toDeparturesResult and toTripResult walk the source collections and hand each element to
 * toStation, toDeparture or toStop. Those methods in turn share toStation and toLine, so one
 * naming and timing rule applies everywhere. All methods are static and keep no state; only
 * toVehicleName reads from outside its arguments, through ApplicationInstance string resources.
 */
package ch.sytavia.intros_oev_radar.app.android.pt.provider.pte;

import android.text.TextUtils;

import ch.sytavia.intros_oev_radar.app.android.R;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.DeparturesResult;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.Line;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.Point;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.Station;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.StationsResult;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.Trip;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.TripResult;
import ch.sytavia.intros_oev_radar.app.android.util.ApplicationInstance;

import de.schildbach.pte.dto.Location;
import de.schildbach.pte.dto.NearbyLocationsResult;
import de.schildbach.pte.dto.Product;
import de.schildbach.pte.dto.QueryDeparturesResult;
import de.schildbach.pte.dto.StationDepartures;
import de.schildbach.pte.dto.Stop;
import de.schildbach.pte.dto.SuggestLocationsResult;
import de.schildbach.pte.dto.SuggestedLocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * PTE Network Provider parser class.
 * Contains all logic-based transformations.
 */
public class PTENetworkProviderParser {

    /**
     * Keeps the source order of the nearby locations; an empty list yields an empty
     * StationsResult.
     */
    public static StationsResult toStationsResult(final NearbyLocationsResult nearbyLocationsResult) {
        final List<Station> stations = new ArrayList<>();
        for (final Location location : nearbyLocationsResult.locations) {
            stations.add(toStation(location));
        }

        return new StationsResult(stations);
    }

    /**
     * Unwraps each suggestion to its Location, dropping any suggestion-level data, and keeps the
     * suggestion order.
     */
    public static StationsResult toStationsResult(final SuggestLocationsResult suggestLocationsResult) {
        final List<Station> stations = new ArrayList<>();
        for (final SuggestedLocation location : suggestLocationsResult.suggestedLocations) {
            stations.add(toStation(location.location));
        }

        return new StationsResult(stations);
    }

    /**
     * Flattens the departures of all stations into one list, so a query covering two stations
     * returns both sets merged and reordered by time.
     */
    public static DeparturesResult toDeparturesResult(final QueryDeparturesResult queryDeparturesResult) {
        final List<ch.sytavia.intros_oev_radar.app.android.pt.dto.Departure> departures = new ArrayList<>();
        for (final StationDepartures stationDepartures : queryDeparturesResult.stationDepartures) {
            for (final de.schildbach.pte.dto.Departure departure : stationDepartures.departures) {
                departures.add(toDeparture(departure));
            }
        }

        // sort resulting departures ascending (by departure time)
        Collections.sort(departures, (o1, o2) -> o1.getDepartureTime().compareTo(o2.getDepartureTime()));

        return new DeparturesResult(departures);
    }

    /**
     * Maps stops one to one in the given order and wraps them as the single trip of the result.
     */
    public static TripResult toTripResult(final List<Stop> stops) {
        List<ch.sytavia.intros_oev_radar.app.android.pt.dto.Stop> tripStops = new ArrayList<>();
        for (final Stop stop : stops) {
            tripStops.add(toStop(stop));
        }

        return new TripResult(new Trip(tripStops));
    }

    /**
     * Each time uses the predicted value when present and falls back to the planned one; when both
     * are absent the setter is not called, so the Stop keeps the default its constructor gives.
     */
    public static ch.sytavia.intros_oev_radar.app.android.pt.dto.Stop toStop(final Stop stop) {
        final Station station = toStation(stop.location);
        final ch.sytavia.intros_oev_radar.app.android.pt.dto.Stop result = new ch.sytavia.intros_oev_radar.app.android.pt.dto.Stop(station);

        if (stop.predictedDepartureTime != null) {
            result.setDepartureTime(stop.predictedDepartureTime);
        } else if (stop.plannedDepartureTime != null) {
            result.setDepartureTime(stop.plannedDepartureTime);
        }

        if (stop.predictedArrivalTime != null) {
            result.setArrivalTime(stop.predictedArrivalTime);
        } else if (stop.plannedArrivalTime != null) {
            result.setArrivalTime(stop.plannedArrivalTime);
        }

        return result;
    }

    /**
     * The resulting departure may carry a null time when neither predicted nor planned time is
     * set, and a null destination when the source has none; the line is always converted, so
     * departure.line must be non-null.
     */
    public static ch.sytavia.intros_oev_radar.app.android.pt.dto.Departure toDeparture(final de.schildbach.pte.dto.Departure departure) {
        // parse departure time (prefer predicted over planned)
        Date departureTime = null;
        if (departure.predictedTime != null) {
            departureTime = departure.predictedTime;
        } else if (departure.plannedTime != null) {
            departureTime = departure.plannedTime;
        }

        // parse line info
        final Line line = toLine(departure.line);

        // parse final destination
        Station destination = null;
        if (departure.destination != null) {
            destination = toStation(departure.destination);
        }

        return new ch.sytavia.intros_oev_radar.app.android.pt.dto.Departure(departureTime, line, destination);
    }

    /**
     * vehicleType is the localized product name and the vehicle label is the one-character product
     * code; when the line has no product, both stay empty strings.
     */
    public static Line toLine(final de.schildbach.pte.dto.Line sourceLine) {
        // parse vehicle name
        final String vehicleType = toVehicleName(sourceLine.product);

        // parse vehicle label
        String vehicleLabel = "";
        if (sourceLine.product != null) {
            vehicleLabel = Character.toString(sourceLine.productCode());
        }

        final Line result = new Line(sourceLine.label, vehicleType, sourceLine.network);
        result.setVehicleLabel(vehicleLabel);

        return result;
    }

    public static Station toStation(final Location location) {
        // parse ID
        final String id = location.id;

        // parse name
        String name = "";
        // Joins name and place only when both are non-empty and differ. For example, name
        // Hauptbahnhof and place Bern give "Hauptbahnhof, Bern". Equal values or an empty place
        // fall through to the name alone, and an empty name falls through to the place; with
        // neither, the name stays empty.
        if (TextUtils.isEmpty(location.name) == false && TextUtils.isEmpty(location.place) == false && location.name != null && location.name.equals(location.place) == false) {
            name = String.format("%1$s, %2$s", location.name, location.place);
        } else if (TextUtils.isEmpty(location.name) == false) {
            name = location.name;
        } else if (TextUtils.isEmpty(location.place) == false) {
            name = location.place;
        }

        // parse coordinates
        Point coords = null;
        // Locations without coordinates produce a Station with null coords, so consumers must
        // handle a missing point.
        if (location.hasCoord()) {
            coords = new Point(location.getLatAsDouble(), location.getLonAsDouble());
        }

        return new Station(id, name, coords);
    }

    /**
     * Only a single-character abbreviation is looked up; for example, a two-letter string returns
     * null without calling Product.fromCode, and a null argument throws on length().
     */
    public static Product toProduct(final String productAbbr) {
        if (productAbbr.length() != 1) {
            return null;
        }

        return Product.fromCode(productAbbr.charAt(0));
    }

    /**
     * Returns an empty string for a null product; the comparisons use the code character, so the
     * first matching known product picks its localized string resource.
     */
    public static String toVehicleName(final Product product) {
        String name = "";
        if (product == null) {
            return name;
        }

        if (product.code == Product.HIGH_SPEED_TRAIN.code) {
            name = ApplicationInstance.getStringResource(R.string.productHighSpeedTrain);
        } else if (product.code == Product.REGIONAL_TRAIN.code) {
            name = ApplicationInstance.getStringResource(R.string.productRegionalTrain);
        } else if (product.code == Product.SUBURBAN_TRAIN.code) {
            name = ApplicationInstance.getStringResource(R.string.productSuburbanTrain);
        } else if (product.code == Product.SUBWAY.code) {
            name = ApplicationInstance.getStringResource(R.string.productSubway);
        } else if (product.code == Product.TRAM.code) {
            name = ApplicationInstance.getStringResource(R.string.productTram);
        } else if (product.code == Product.BUS.code) {
            name = ApplicationInstance.getStringResource(R.string.productBus);
        } else if (product.code == Product.FERRY.code) {
            name = ApplicationInstance.getStringResource(R.string.productFerry);
        } else if (product.code == Product.CABLECAR.code) {
            name = ApplicationInstance.getStringResource(R.string.productCableCar);
        } else if (product.code == Product.ON_DEMAND.code) {
            name = ApplicationInstance.getStringResource(R.string.productOnDemand);
        } else {
            // product has a value that is unknown to the application
            // transform the upper-case product name to a formatted product name
            name = product.name().substring(0, 1).toUpperCase() + product.name().substring(1).toLowerCase();
        }

        return name;
    }
}
