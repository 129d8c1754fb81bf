package ch.sytavia.intros_oev_radar.app.android.pt.dto;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * WGS84 position, latitude first; Serializable because Station holds one and travels in Bundles.
 */
@Data
@AllArgsConstructor
public class Point implements Serializable {
    private double latitude, longitude;
}
