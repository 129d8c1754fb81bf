package ch.sytavia.intros_oev_radar.detector.android;

public final class BuildConfig {
	public static final boolean DEBUG = false;
	public static final String LIBRARY_PACKAGE_NAME = "ch.sytavia.intros_oev_radar.detector.android";
	public static final String BUILD_TYPE = "release";
	public static final String[] LANGUAGE_CODE_LIST = { "de","en","fr","it" };
	public static final String DEFAULT_LANGUAGE_CODE = "de";
}
