package ch.sytavia.intros_oev_radar.detector.android.data.user;

import ch.sytavia.intros_oev_radar.detector.android.R;
import ch.sytavia.intros_oev_radar.detector.android.util.LibraryInstance;

/**
 * Three check-out choices, each holding a display label. The labels are read from string resources
 * once, when the enum class is initialized, so a later change of language does not update them.
 * toString returns that label.
 */
public enum CheckOutOption {
	AFTER_FIVE_MINUTES(
			LibraryInstance.getStringResource(R.string.checkOutOptionAfterFiveMinutes)),
	AFTER_TEN_MINUTES(LibraryInstance.getStringResource(R.string.checkOutOptionAfterTenMinutes)),
	DIFFERENT_LOCATION(
			LibraryInstance.getStringResource(R.string.checkOutOptionDifferentLocation));

	CheckOutOption(String label) {
		this.label = label;
	}

	public String toString() {
		return this.label;
	}

	private String label;
}
