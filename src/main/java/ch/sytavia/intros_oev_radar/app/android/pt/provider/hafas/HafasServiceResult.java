/*
 * Maps JSON responses from a HAFAS-style transit service, read through Gson, into the app's
 * Station, Departure and Stop objects. A locations response yields stations, a departures response
 * yields departures, and a journey response yields the stops along a route. The Kiel variants read
 * a product under a different key, with the two category fields swapped. They convert by copying
 * into the ordinary departure and product types, so both variants share one conversion path. Dates
 * and times arrive as separate strings and are joined and parsed by one shared helper.
 */
package ch.sytavia.intros_oev_radar.app.android.pt.provider.hafas;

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

import lombok.Data;
import lombok.EqualsAndHashCode;

public abstract class HafasServiceResult {

	/**
	 * A private constructor means only the nested classes here can extend this type, which closes
	 * the hierarchy.
	 */
	private HafasServiceResult() {}

	/**
	 * Joins the two strings with a space and parses them as "yyyy-MM-dd HH:mm:ss" in the JVM's
	 * default time zone. A null part becomes the text "null" and fails to parse, so callers must
	 * catch ParseException.
	 */
	private static Date toDate(final String departureDate, final String departureTime) throws ParseException {
		final String dateTime = String.format("%s %s", departureDate, departureTime);
		// A new formatter is built on each call because SimpleDateFormat keeps mutable state and
		// must not be shared between threads.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMAN).parse(dateTime);
	}

	@Data
	@EqualsAndHashCode(callSuper = true)
	public static final class LocationsResult extends HafasServiceResult {

		/**
		 * Stays null when the response has no such key, so callers must check it before iterating.
		 */
		@SerializedName("stopLocationOrCoordLocation")
		@Nullable
		private List<StopLocationOrCoordLocation> locations;

	}

	@Data
	@EqualsAndHashCode(callSuper = true)
	public static final class StopLocationOrCoordLocation extends HafasServiceResult {

		/**
		 * Only the StopLocation member is mapped, so an entry that holds just a coordinate
		 * location ends up with a null stopLocation.
		 */
		@SerializedName("StopLocation")
		private HafasStopLocation stopLocation;

	}

	@Data
	@EqualsAndHashCode(callSuper = true)
	public static final class HafasStopLocation extends HafasServiceResult {

		@SerializedName("productAtStop")
		@Nullable
		private List<HafasStopLocationProduct> products;

		@SerializedName("extId")
		private String extId;

		@SerializedName("name")
		private String name;

		/**
		 * Latitude and longitude are primitives, so a missing value becomes 0.0 rather than null.
		 */
		@SerializedName("lon")
		private double longitude;

		@SerializedName("lat")
		private double latitude;

		public Station toStation() {
			return new Station(extId, name, new Point(latitude, longitude));
		}

	}

	@Data
	@EqualsAndHashCode(callSuper = true)
	public static final class HafasStopLocationProduct extends HafasServiceResult {

		@SerializedName("name")
		private String name;

	}

	@Data
	@EqualsAndHashCode(callSuper = true)
	public static final class DeparturesResult extends HafasServiceResult {

		@SerializedName("Departure")
		@Nullable
		private List<HafasDeparture> departures;

	}

	@Data
	@EqualsAndHashCode(callSuper = true)
	public static final class DeparturesResultKiel extends HafasServiceResult {

		@SerializedName("Departure")
		@Nullable
		private List<HafasDepartureKiel> departures;

	}

	@Data
	@EqualsAndHashCode(callSuper = true)
	public static final class HafasDeparture extends HafasServiceResult {

		@SerializedName("date")
		private String departureDate;

		@SerializedName("time")
		private String departureTime;

		@SerializedName("rtDate")
		@Nullable
		private String realDepartureDate;

		@SerializedName("rtTime")
		@Nullable
		private String realDepartureTime;

		@SerializedName("name")
		private String name;

		@SerializedName("stopid")
		private String stopId;

		@SerializedName("stopExtId")
		private String stopExtId;

		@SerializedName("direction")
		private String direction;

		@SerializedName("reachable")
		private boolean reachable;

		@SerializedName("ProductAtStop")
		private HafasDepartureProduct product;

		@SerializedName("JourneyDetailRef")
		private HafasDepartureJourneyRef journeyRef;

		/**
		 * Returns null when the scheduled date or time fails to parse. A present but unparsable
		 * real-time pair also discards the whole departure. The product, journeyRef and direction
		 * fields are dereferenced without checks, so they must be present.
		 */
		@Nullable
		public Departure toDeparture() {
			final Date departureTime;
			Date realTimeDepartureTime = null;
			try {
				departureTime = toDate(departureDate, this.departureTime);
				if (realDepartureDate != null && realDepartureTime != null) {
					realTimeDepartureTime = toDate(realDepartureDate, realDepartureTime);
				}
			} catch (final ParseException e) {
				return null;
			}


			final String lineNumber;
			// The explicit line name is preferred, and the train or line number is used only when
			// it is absent.
			if (product.line != null) {
				lineNumber = product.line;
			} else {
				lineNumber = product.num;
			}
			// The Line takes the long category (catOutL) as its type and the operator code as its
			// network, while the short category goes to the vehicle label.
			final Line line = new Line(lineNumber, product.type, product.networkCode);
			line.setVehicleLabel(product.label);
			line.setRef(journeyRef.ref);
			// Overwrites the field itself, so "X Kalman" becomes "X Kálmán." with a trailing
			// period. A second call then finds no "Kalman" and adds no extra period.
			if (direction.contains("Kalman")) {
				direction = direction.replace("Kalman", "Kálmán") + ".";
			}
			// Coordinates are left null because a departure carries only the stop's external id
			// and the direction text.
			final Station destination = new Station(stopExtId, direction, null);
			final Departure departure = new Departure(departureTime, line, destination);
			// The real-time departure is set only when both real-time strings were present and
			// parsed; otherwise the Departure keeps just the scheduled time.
			if (realTimeDepartureTime != null) {
				departure.setRealTimeDepartureTime(realTimeDepartureTime);
			}
			return departure;
		}

	}

	@Data
	@EqualsAndHashCode(callSuper = true)
	public static final class HafasDepartureProduct extends HafasServiceResult {

		@SerializedName("num")
		private String num;

		@SerializedName("line")
		@Nullable
		private String line;

		/**
		 * catOut feeds the label and catOutL feeds the type here; the Kiel product reads them the
		 * other way round.
		 */
		@SerializedName("catOut")
		private String label;

		@SerializedName("catOutL")
		private String type;

		@SerializedName("operator")
		private String network;

		@SerializedName("operatorCode")
		private String networkCode;

	}

	@Data
	@EqualsAndHashCode(callSuper = true)
	public static final class HafasDepartureJourneyRef extends HafasServiceResult {

		@SerializedName("ref")
		private String ref;

	}


	@Data
	@EqualsAndHashCode(callSuper = true)
	public static final class HafasDepartureKiel extends HafasServiceResult {

		@SerializedName("date")
		private String departureDate;

		@SerializedName("time")
		private String departureTime;

		@SerializedName("rtDate")
		@Nullable
		private String realDepartureDate;

		@SerializedName("rtTime")
		@Nullable
		private String realDepartureTime;

		@SerializedName("name")
		private String name;

		@SerializedName("stopid")
		private String stopId;

		@SerializedName("stopExtId")
		private String stopExtId;

		@SerializedName("direction")
		private String direction;

		@SerializedName("reachable")
		private boolean reachable;

		@SerializedName("Product")
		private HafasDepartureProductKiel product;

		@SerializedName("JourneyDetailRef")
		private HafasDepartureJourneyRef journeyRef;

		@Nullable
		public Departure toDeparture() {
			// Copies every field into a plain HafasDeparture so it can reuse that class's parsing
			// and line logic. The direction rewrite therefore changes the copy, not this object.
			final HafasDeparture departure = new HafasDeparture();
			departure.setDepartureDate(departureDate);
			departure.setDepartureTime(departureTime);
			departure.setRealDepartureDate(realDepartureDate);
			departure.setRealDepartureTime(realDepartureTime);
			departure.setName(name);
			departure.setStopId(stopId);
			departure.setStopExtId(stopExtId);
			departure.setDirection(direction);
			departure.setReachable(reachable);
			// The product must be non-null here, and its catOut value is trimmed during
			// conversion.
			departure.setProduct(product.toProduct());
			departure.setJourneyRef(journeyRef);
			return departure.toDeparture();
		}

	}

	@Data
	@EqualsAndHashCode(callSuper = true)
	public static final class HafasDepartureProductKiel extends HafasServiceResult {

		@SerializedName("num")
		private String num;

		@SerializedName("line")
		@Nullable
		private String line;

		/**
		 * Swapped compared with HafasDepartureProduct: in this feed catOutL is the label and
		 * catOut is the type.
		 */
		@SerializedName("catOutL")
		private String label;

		@SerializedName("catOut")
		private String type;

		@SerializedName("operator")
		private String network;

		@SerializedName("operatorCode")
		private String networkCode;

		public HafasDepartureProduct toProduct() {
			final HafasDepartureProduct product = new HafasDepartureProduct();
			product.setNum(num);
			product.setLine(line);
			// The type is trimmed before use, so it must be non-null or the call throws a
			// NullPointerException.
			product.setType(type.trim());
			product.setLabel(label);
			product.setNetwork(network);
			product.setNetworkCode(networkCode);
			return product;
		}

	}

	@Data
	@EqualsAndHashCode(callSuper = true)
	public static final class JourneyResult extends HafasServiceResult {

		@SerializedName("Stops")
		private HafasStopList resultStops;

	}

	@Data
	@EqualsAndHashCode(callSuper = true)
	public static final class HafasStopList extends HafasServiceResult {

		@SerializedName("Stop")
		private List<HafasStop> stops;

	}

	@Data
	@EqualsAndHashCode(callSuper = true)
	public static final class HafasStop extends HafasServiceResult {

		@SerializedName("name")
		private String name;

		@SerializedName("extId")
		private String extId;

		@SerializedName("lon")
		private double longitude;

		@SerializedName("lat")
		private double latitude;

		@SerializedName("routeIdx")
		private int routeIndex;

		@SerializedName("depDate")
		@Nullable
		private String departureDate;

		@SerializedName("depTime")
		@Nullable
		private String departureTime;

		@SerializedName("arrDate")
		@Nullable
		private String arrivalDate;

		@SerializedName("arrTime")
		@Nullable
		private String arrivalTime;

		/**
		 * Sets at most one time on the stop. The departure time wins when its date and time are
		 * both present; otherwise the arrival time is used. A parse failure leaves both times
		 * unset but still returns the stop.
		 */
		public Stop toStop() {
			final Station station = new Station(extId, name, new Point(latitude, longitude));
			final Stop stop = new Stop(station);
			try {
				if (departureDate != null && departureTime != null) {
					stop.setDepartureTime(toDate(departureDate, departureTime));
				} else if (arrivalDate != null && arrivalTime != null) {
					stop.setArrivalTime(toDate(arrivalDate, arrivalTime));
				}
			} catch (final ParseException e) {
				// Ignore
			}
			return stop;
		}

	}

}
