/*
 * Stores two user preferences and turns them into command strings for a vehicle. Both preferences
 * default to true. The boarding and exit methods collect VehicleCapability commands in a fixed
 * order and join them with semicolons, adding optional commands only when the matching flag is
 * set.
 */
package ch.sytavia.intros_oev_radar.detector.android.data.user;

import android.text.TextUtils;

import ch.sytavia.intros_oev_radar.detector.android.data.vehicle.VehicleCapability;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UserProfile implements Serializable {
	private static final long serialVersionUID = 1L;

	private boolean assistanceFromDriver;
	private boolean announceLineNumberAndPlayDoorSignal;

	/**
	 * Both flags start true, so a fresh profile asks for the most help.
	 */
	public UserProfile() {
		// per default each user requires assistance from driver and advices the driver with a sound signal
		this.assistanceFromDriver = true;
		this.announceLineNumberAndPlayDoorSignal = true;
	}

	public boolean requiresAssistanceFromDriver() {
		return this.assistanceFromDriver;
	}

	public void setRequiresAssistanceFromDriver(boolean assistanceFromDriver) {
		this.assistanceFromDriver = assistanceFromDriver;
	}

	public boolean requiresAnnounceLineNumberAndPlayDoorSignal() {
		return this.announceLineNumberAndPlayDoorSignal;
	}

	public void setRequiresAnnounceLineNumberAndPlayDoorSignal(boolean announceLineNumberAndPlayDoorSignal) {
		this.announceLineNumberAndPlayDoorSignal = announceLineNumberAndPlayDoorSignal;
	}

	/**
	 * Always starts with stop and open doors, then adds assistance, then line announcement and
	 * door signal. With the defaults this joins five commands.
	 */
	public String getBoardVehicleRequest() {
		List<String> requests = new ArrayList<>();
		requests.add(VehicleCapability.STOP.getCommand());
		requests.add(VehicleCapability.OPEN_DOORS.getCommand());
		if (requiresAssistanceFromDriver()) {
			requests.add(VehicleCapability.GET_ASSISTANCE.getCommand());
		}
		if (requiresAnnounceLineNumberAndPlayDoorSignal()) {
			requests.add(VehicleCapability.ANNOUNCE_LINE_NUMBER.getCommand());
			requests.add(VehicleCapability.PLAY_DOOR_SIGNAL.getCommand());
		}
		return TextUtils.join(";", requests);
	}

	/**
	 * Never includes the line announcement or door signal, so it yields two or three commands.
	 */
	public String getExitVehicleRequest() {
		List<String> requests = new ArrayList<>();
		requests.add(VehicleCapability.STOP.getCommand());
		requests.add(VehicleCapability.OPEN_DOORS.getCommand());
		if (requiresAssistanceFromDriver()) {
			requests.add(VehicleCapability.GET_ASSISTANCE.getCommand());
		}
		return TextUtils.join(";", requests);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Each flag adds 1 or 0. With both flags true: 31*1+1 = 32, then 31*32+1 = 993.
		result = prime * result + (assistanceFromDriver ? 1 : 0);
		result = prime * result + (announceLineNumberAndPlayDoorSignal ? 1 : 0);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof UserProfile)) {
			return false;
		}
		UserProfile other = (UserProfile) obj;
		if (this.assistanceFromDriver != other.requiresAssistanceFromDriver()) {
			return false;
		}
		if (this.announceLineNumberAndPlayDoorSignal != other.requiresAnnounceLineNumberAndPlayDoorSignal()) {
			return false;
		}
		return true;
	}

}
