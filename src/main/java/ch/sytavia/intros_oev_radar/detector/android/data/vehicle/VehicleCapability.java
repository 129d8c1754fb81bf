/*
 * Pairs each vehicle capability with the short lowercase command string returned by getCommand.
 */
package ch.sytavia.intros_oev_radar.detector.android.data.vehicle;

public enum VehicleCapability {

	/*
     * Enumeration members
	 */

    STOP("stop"),
    OPEN_DOORS("open"),
    GET_ASSISTANCE("service"),
    ANNOUNCE_LINE_NUMBER("announce"),
    PLAY_DOOR_SIGNAL("signal");

	/*
	 * Fields
	 */

    private final String command;

	/*
	 * Constructors
	 */

    private VehicleCapability(final String command) {
        this.command = command;
    }

	/*
	 * Getters
	 */

    public String getCommand() {
        return command;
    }

}
