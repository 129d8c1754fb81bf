/*
 * Immutable station with an id, a name and a coordinate. Lombok supplies getters, equals and
 * hashCode over all three fields.
 */
package ch.sytavia.intros_oev_radar.app.android.pt.dto;

import java.io.Serializable;

import lombok.Data;

@Data
public class Station implements Serializable {
    private final String id, name;
    private final Point coord;

    public Station(String id, String name, Point coord) {
        this.id = id;
        this.name = name;
        this.coord = coord;
    }
}
