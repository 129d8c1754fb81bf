package ch.sytavia.intros_oev_radar.detector.android;

public final class R {
private R() {
}

public static final class color {

	private color() {

	}

	public static final int divider = 2131034201;

	public static final int heading = 2131034207;

	public static final int text = 2131034884;
}

public static final class dimen {

	private dimen() {

	}

	public static final int activityMargin = 2131099730;

	public static final int dialogMargin = 2131099793;

	public static final int globalTextSize = 2131099801;

	public static final int headingTextSize = 2131099802;

	public static final int listDividerHeight = 2131099814;

	public static final int minHeight = 2131100233;

	public static final int minWidth = 2131100234;

	public static final int paddingSmall = 2131100447;

	public static final int smallTextSize = 2131100456;
}

public static final class drawable {

	private drawable() {

	}

	public static final int ic_launcher_notification = 2131165341;

	public static final int image_check_in = 2131165360;

	public static final int image_check_out_after_some_time = 2131165361;

	public static final int image_check_out_different_location = 2131165362;

	public static final int image_check_out_manually = 2131165363;

	public static final int notification_board_vehicle = 2131165431;

	public static final int notification_exit_vehicle = 2131165432;

	public static final int notification_stop_scan = 2131165435;
}

public static final class id {

	private id() {

	}

	public static final int messageProminentDisclosure2 = 2131231045;

	public static final int messageProminentDisclosure3 = 2131231046;

	public static final int messageProminentDisclosure4 = 2131231047;

	public static final int switchUserRequirementAssistance = 2131231230;

	public static final int switchUserRequirementLineNumberAndDoorSignal = 2131231231;

	public static final int text1 = 2131231248;
}

public static final class layout {

	private layout() {

	}

	public static final int dialog_prominent_disclosure = 2131427376;

	public static final int dialog_user_profile = 2131427378;

	public static final int layout_single_text_view_checkbox = 2131427396;
}

public static final class plurals {

	private plurals() {

	}

	public static final int hourLong = 2131689473;

	public static final int minuteLong = 2131689476;

	public static final int vehicle = 2131689482;
}

public static final class raw {

	private raw() {

	}

	public static final int bus_lines_kiel = 2131755008;

	public static final int bus_lines_saarbruecken = 2131755009;

	public static final int sound_boarding_request_successful = 2131755010;

	public static final int sound_vehicle_found = 2131755011;
}

public static final class string {

	private string() {

	}

	public static final int boardingRequestToString = 2131820575;

	public static final int btScanModeBalanced = 2131820582;

	public static final int btScanModeLowLatency = 2131820583;

	public static final int btScanModeLowPower = 2131820584;

	public static final int checkIn = 2131820605;

	public static final int checkOut = 2131820606;

	public static final int checkOutOptionAfterFiveMinutes = 2131820607;

	public static final int checkOutOptionAfterTenMinutes = 2131820608;

	public static final int checkOutOptionDifferentLocation = 2131820609;

	public static final int checkedOutNotificationTitle = 2131820610;

	public static final int defaultNotificationChannelName = 2131820620;

	public static final int dialogAppInfo = 2131820626;

	public static final int dialogCancel = 2131820627;

	public static final int dialogNo = 2131820629;

	public static final int dialogOK = 2131820630;

	public static final int dialogYes = 2131820631;

	public static final int enableLocationDialogMessage = 2131820632;

	public static final int enableLocationDialogTitle = 2131820633;

	public static final int introsServiceStatePaused = 2131820660;

	public static final int introsServiceStateRunning = 2131820661;

	public static final int introsServiceStateStopped = 2131820662;

	public static final int keySpamFilterBannedUntil = 2131820664;

	public static final int keySpamFilterStrikeUntil = 2131820665;

	public static final int lineToString = 2131820699;

	public static final int locationBasedCheckOutContextDescription = 2131820700;

	public static final int locationBasedCheckOutText = 2131820701;

	public static final int messageActivityRecognitionPermissionDenied = 2131820750;

	public static final int messageBackgroundLocationPermissionDenied = 2131820752;

	public static final int messageBluetoothModuleDisabled = 2131820754;

	public static final int messageBluetoothScanAndConnectPermissionDenied = 2131820755;

	public static final int messageForegroundLocationPermissionDenied = 2131820758;

	public static final int messageLocationModuleDisabled = 2131820760;

	public static final int messageNoBluetoothLECapabilities = 2131820765;

	public static final int messagePostNotificationsPermissionDenied = 2131820773;

	public static final int messageProminentDisclosure1 = 2131820774;

	public static final int messageProminentDisclosure2 = 2131820775;

	public static final int messageProminentDisclosure3 = 2131820776;

	public static final int messageProminentDisclosure4 = 2131820777;

	public static final int messageProminentDisclosure5 = 2131820778;

	public static final int notificationButtonBoardVehicle = 2131820853;

	public static final int notificationButtonExitVehicle = 2131820854;

	public static final int notificationButtonStopScan = 2131820855;

	public static final int prominentDisclosureDialogTitle = 2131820881;

	public static final int requestBackgroundLocationPermissionDialogMessage = 2131820892;

	public static final int requestBackgroundLocationPermissionDialogTitle = 2131820893;

	public static final int requestFailed = 2131820894;

	public static final int requestSuccessful = 2131820895;

	public static final int scannedVehiclesNotificationChannelDescription = 2131820896;

	public static final int scannedVehiclesNotificationChannelName = 2131820897;

	public static final int selectCheckOutOptionDialogTitle = 2131820902;

	public static final int serviceNotificationTitle = 2131820904;

	public static final int shortMessageBackgroundLocationPermissionDenied = 2131820906;

	public static final int shortMessageBluetoothModuleDisabled = 2131820907;

	public static final int shortMessageBluetoothScanAndConnectPermissionDenied = 2131820908;

	public static final int shortMessageForegroundLocationPermissionDenied = 2131820909;

	public static final int shortMessageLocationModuleDisabled = 2131820910;

	public static final int shortMessageNoBluetoothLECapabilities = 2131820911;

	public static final int spamFilterResultBannedLong = 2131820914;

	public static final int spamFilterResultBannedShort = 2131820915;

	public static final int spamFilterResultWarning = 2131820916;

	public static final int timeBasedCheckOutContextDescription = 2131820936;

	public static final int userProfileDialogTitle = 2131820938;

	public static final int userRequirementAssistance = 2131820939;

	public static final int userRequirementAssistanceDescription = 2131820940;

	public static final int userRequirementLineNumberAndDoorSignal = 2131820941;

	public static final int userRequirementLineNumberAndDoorSignalDescription = 2131820942;

	public static final int vehicleActionBoard = 2131820945;

	public static final int vehicleActionExit = 2131820946;

	public static final int vehicleActionGetDetails = 2131820947;

	public static final int vehicleIsAccessible = 2131820949;

	public static final int vehicleScannerServiceNotificationChannelDescription = 2131820950;

	public static final int vehicleScannerServiceNotificationChannelName = 2131820951;

	public static final int vehicleTypeAndLine = 2131820952;

	public static final int vehicleTypeBus = 2131820953;

	public static final int vehicleTypeCableCar = 2131820954;

	public static final int vehicleTypeFerry = 2131820955;

	public static final int vehicleTypeHighSpeedTrain = 2131820956;

	public static final int vehicleTypeOnDemand = 2131820957;

	public static final int vehicleTypeRegionalTrain = 2131820958;

	public static final int vehicleTypeSuburbanTrain = 2131820959;

	public static final int vehicleTypeSubway = 2131820960;

	public static final int vehicleTypeTram = 2131820961;
}

public static final class style {

	private style() {

	}

	public static final int AppTheme = 2131886091;

	public static final int NoAllCapsButton = 2131886395;
}
}
