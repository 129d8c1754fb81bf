/*
 * One stop on a trip. The station is fixed at construction, while the arrival and departure times
 * are nullable and set afterwards, so a stop may have either time, both or neither.
 */
package ch.sytavia.intros_oev_radar.app.android.pt.dto;

import java.util.Date;

import javax.annotation.Nullable;

import lombok.Data;

@Data
public class Stop {
    private final Station station;
    @Nullable
    private Date departureTime, arrivalTime;

    public Stop(Station station) {
        this.station = station;
    }

    public void setArrivalTime(@Nullable Date arrivalTime) {
        this.arrivalTime = arrivalTime;
    }

    public void setDepartureTime(@Nullable Date departureTime) {
        this.departureTime = departureTime;
    }
}
