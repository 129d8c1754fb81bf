package ch.sytavia.intros_oev_radar.app.android.pt.timetable;

import java.util.List;

import lombok.Data;
import lombok.RequiredArgsConstructor;

/**
 * This class represents an optional operator.
 * This class is used to append an operator to a Timetable object ({@link Timetable}).
 *
 */
@RequiredArgsConstructor
@Data
public class Operator {

    /**
     * Operator code (network).
     */
    private final String operatorCode;

    /**
     * Optional line numbers of the Timtable.
     */
    private final List<String> lineNumbers;

}
