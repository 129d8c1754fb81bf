/*
 * Holds two string constants used as timetable keys.
 */
package ch.sytavia.intros_oev_radar.detector.android.data.timetable;

public class Timetable {
	public static final String KLA = "kla";

	public static final String KIEL = "kiel";

}
