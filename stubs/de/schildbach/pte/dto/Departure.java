// Stand-in for de.schildbach.pte.dto.Departure of public-transport-enabler (not served here).
package de.schildbach.pte.dto;

import java.util.Date;

import javax.annotation.Nullable;

public final class Departure {
    @Nullable
    public final Date plannedTime;
    @Nullable
    public final Date predictedTime;
    public final Line line;
    @Nullable
    public final Location destination;

    /**
     * Unlike the library's Departure, this one has no position, capacity or message.
     */
    public Departure(@Nullable final Date plannedTime, @Nullable final Date predictedTime, final Line line,
            @Nullable final Location destination) {
        this.plannedTime = plannedTime;
        this.predictedTime = predictedTime;
        this.line = line;
        this.destination = destination;
    }
}
