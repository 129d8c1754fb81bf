/*
 * Describes a line by its fixed number, vehicle and network strings. vehicleLabel, ref and
 * tripCode are optional extras set afterwards through explicit setters, and all six fields take
 * part in Lombok's equals and hashCode.
 */
package ch.sytavia.intros_oev_radar.app.android.pt.dto;

import java.io.Serializable;

import javax.annotation.Nullable;

import lombok.Data;

@Data
public class Line implements Serializable {
    private final String number, vehicle, network;
    @Nullable
    private String vehicleLabel, ref, tripCode;

    public Line(String number, String vehicle, String network) {
        this.number = number;
        this.vehicle = vehicle;
        this.network = network;
    }

    public void setRef(@Nullable String ref) {
        this.ref = ref;
    }

    public void setTripCode(@Nullable String tripCode) {
        this.tripCode = tripCode;
    }

    public void setVehicleLabel(@Nullable String vehicleLabel) {
        this.vehicleLabel = vehicleLabel;
    }
}
