// Stand-in for de.schildbach.pte.dto.SuggestedLocation of public-transport-enabler (not served here).
package de.schildbach.pte.dto;

/**
 * One answer of a name search; the priority orders the answers, highest first.
 */
public final class SuggestedLocation {
    public final Location location;
    public final int priority;

    public SuggestedLocation(final Location location, final int priority) {
        this.location = location;
        this.priority = priority;
    }
}
