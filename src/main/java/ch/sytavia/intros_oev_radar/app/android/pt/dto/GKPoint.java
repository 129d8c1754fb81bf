/*
 * Mutable pair of doubles named right and up, with a constructor that takes both.
 */
package ch.sytavia.intros_oev_radar.app.android.pt.dto;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class GKPoint {
    private double right, up;
}
