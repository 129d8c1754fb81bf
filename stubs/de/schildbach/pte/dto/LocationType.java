// Stand-in for de.schildbach.pte.dto.LocationType of public-transport-enabler (not served here).
package de.schildbach.pte.dto;

/**
 * The library also has ANY, POI and ADDRESS.
 */
public enum LocationType {
    STATION,
    COORD
}
