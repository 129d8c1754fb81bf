// Stand-in for de.schildbach.pte.dto.Stop of public-transport-enabler (not served here).
package de.schildbach.pte.dto;

import java.util.Date;

import javax.annotation.Nullable;

/**
 * A call of a vehicle at a location; the first stop of a run has no arrival, the last no departure.
 */
public final class Stop {
    public final Location location;
    @Nullable
    public final Date plannedArrivalTime, predictedArrivalTime, plannedDepartureTime, predictedDepartureTime;

    public Stop(final Location location, @Nullable final Date plannedArrivalTime, @Nullable final Date predictedArrivalTime,
            @Nullable final Date plannedDepartureTime, @Nullable final Date predictedDepartureTime) {
        this.location = location;
        this.plannedArrivalTime = plannedArrivalTime;
        this.predictedArrivalTime = predictedArrivalTime;
        this.plannedDepartureTime = plannedDepartureTime;
        this.predictedDepartureTime = predictedDepartureTime;
    }
}
