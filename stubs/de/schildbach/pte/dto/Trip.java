// Stand-in for de.schildbach.pte.dto.Trip of public-transport-enabler (not served here).
package de.schildbach.pte.dto;

import java.util.List;

/**
 * A journey from one location to another, made of legs.
 */
public final class Trip {
    public final List<Leg> legs;

    public Trip(final List<Leg> legs) {
        this.legs = legs;
    }

    public abstract static class Leg {
        public final Location departure, arrival;

        protected Leg(final Location departure, final Location arrival) {
            this.departure = departure;
            this.arrival = arrival;
        }
    }

    /**
     * A ride on one line, from its departure stop over the intermediate stops to its arrival stop.
     */
    public static final class Public extends Leg {
        public final Line line;
        public final Location destination;
        public final Stop departureStop, arrivalStop;
        public final List<Stop> intermediateStops;

        public Public(final Line line, final Location destination, final Stop departureStop, final Stop arrivalStop,
                final List<Stop> intermediateStops) {
            super(departureStop.location, arrivalStop.location);
            this.line = line;
            this.destination = destination;
            this.departureStop = departureStop;
            this.arrivalStop = arrivalStop;
            this.intermediateStops = intermediateStops;
        }
    }
}
