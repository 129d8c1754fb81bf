// Stand-in for de.schildbach.pte.dto.SuggestLocationsResult of public-transport-enabler (not served here).
package de.schildbach.pte.dto;

import java.util.List;

public final class SuggestLocationsResult {
    public enum Status {
        OK, SERVICE_DOWN
    }

    public final Status status;
    public final List<SuggestedLocation> suggestedLocations;

    public SuggestLocationsResult(final List<SuggestedLocation> suggestedLocations) {
        this.status = Status.OK;
        this.suggestedLocations = suggestedLocations;
    }

    public SuggestLocationsResult(final Status status) {
        this.status = status;
        this.suggestedLocations = null;
    }
}
