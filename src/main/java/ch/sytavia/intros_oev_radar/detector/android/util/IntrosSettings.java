/*
 * Keeps the app's user settings in one private SharedPreferences file, reached through a lazily
 * created singleton. Plain flags and the timetable are written directly with put and apply.
 * UserProfile, CheckOutOption, the boarding request list and the line destination cache are turned
 * into JSON with Gson and written through toSettings. Each JSON getter parses the stored string
 * again on every call and falls back to a default when the key is missing; the profile, list and
 * map come back as new objects. Callers therefore change them by reading, modifying the copy and
 * passing it to the matching setter, and the boarding request and cache helpers follow that same
 * read-modify-write pattern on the whole list or map.
 */
package ch.sytavia.intros_oev_radar.detector.android.util;

import android.content.Context;
import android.content.SharedPreferences;

import ch.sytavia.intros_oev_radar.detector.android.BuildConfig;
import ch.sytavia.intros_oev_radar.detector.android.data.user.BoardingRequest;
import ch.sytavia.intros_oev_radar.detector.android.data.user.CheckOutOption;
import ch.sytavia.intros_oev_radar.detector.android.data.user.UserProfile;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class IntrosSettings {

    private static volatile IntrosSettings introsSettingsInstance = null;

    /**
     * Preference keys: renaming one makes its stored value unreachable, and the getter then
     * returns its default.
     */
    private static final String KEY_SELECTED_TIMETABLE = "selectedTimetable";
    private static final String KEY_USE_SPEECH_FEEDBACK = "useSpeechFeedback";
    private static final String KEY_USE_SOUND_EFFECTS = "useSoundEffects";
    private static final String KEY_USE_VIBRATION_FEEDBACK = "useVibrationFeedback";
    private static final String KEY_PROMINENT_DISCLOSURE_DIALOG_ACCEPTED = "prominentDisclosureDialogAccepted";
    private static final String KEY_BACKGROUND_SCAN_ENABLED = "backgroundScanEnabled";
    private static final String KEY_ALREADY_ASKED_FOR_BACKGROUND_LOCATION_PERMISSION = "alreadyAskedForBackgroundLocationPermission";
    private static final String KEY_USE_STEP_COUNTER = "useStepCounter";
    private static final String KEY_ALREADY_ASKED_FOR_USE_STEP_COUNTER_PERMISSION = "alreadyAskedForUseStepCounterPermission";
    private static final String KEY_DISABLE_SPAM_FILTER = "disableSpamFilter";
    private static final String KEY_USER_PROFILE = "userProfile";
    private static final String KEY_LINE_DESTINATION_CACHE = "lineDestinationCache";
    private static final String KEY_CHECK_OUT_OPTION = "checkOutOption";
    private static final String KEY_EXCLUDE_LOCATION_CONDITION_FROM_BOARDING_REQUEST_MATCHING = "excludeLocationConditionFromBoardingRequestMatching";

    /**
     * @return die Sprache, in der viele Elemente der UI (Texte etc.) dargestellt werden sollen
     */
    public static String getUserLanguage() {
        // Uses the default locale's language when it appears in BuildConfig.LANGUAGE_CODE_LIST and
        // otherwise BuildConfig.DEFAULT_LANGUAGE_CODE. For example, language "de" is returned only
        // if the list contains "de"; if it does not, the default code is returned.
        return Arrays.asList(BuildConfig.LANGUAGE_CODE_LIST).contains(Locale.getDefault().getLanguage()) ? Locale.getDefault().getLanguage() : BuildConfig.DEFAULT_LANGUAGE_CODE;
    }

    public static IntrosSettings getInstance() {
        // Double-checked lazy init: the unsynchronised read skips the lock once the instance
        // exists. The field is volatile, so that read never sees a partly built instance.
        return (introsSettingsInstance != null) ? introsSettingsInstance : getInstanceSynchronized();
    }
    /**
     * Checks again under the class lock, so two threads that both pass the unlocked null check
     * still create only one instance.
     */
    private static synchronized IntrosSettings getInstanceSynchronized() {
        if(introsSettingsInstance == null) {
            introsSettingsInstance = new IntrosSettings();
        }
        return introsSettingsInstance;
    }

    private SharedPreferences settings;

    /**
     * Requires LibraryInstance.onCreate to have run first, because getLibraryContext returns the
     * static set there, which is null before that point.
     */
    private IntrosSettings() {
        // erstelle Settings
        settings = LibraryInstance.getLibraryContext().getSharedPreferences("IntrosSettings", Context.MODE_PRIVATE);
    }

    public void setSelectedTimetable(String selectedTimetable) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // getter called right afterwards already sees the new value.
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(KEY_SELECTED_TIMETABLE, selectedTimetable);
        editor.apply();
    }

    public String getSelectedTimetable() {
        // Null when no timetable has been stored.
        return settings.getString(KEY_SELECTED_TIMETABLE, null);
    }

    public boolean useSpeechFeedback() {
        // default: true
        return settings.getBoolean(KEY_USE_SPEECH_FEEDBACK, true);
    }

    public void setUseSpeechFeedback(boolean useSpeechFeedback) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(KEY_USE_SPEECH_FEEDBACK, useSpeechFeedback);
        editor.apply();
    }

    public boolean useSoundEffects() {
        // default: true
        return settings.getBoolean(KEY_USE_SOUND_EFFECTS, true);
    }

    public void setUseSoundEffects(boolean useSoundEffects) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(KEY_USE_SOUND_EFFECTS, useSoundEffects);
        editor.apply();
    }

    public boolean useVibrationFeedback() {
        // default: true
        return settings.getBoolean(KEY_USE_VIBRATION_FEEDBACK, true);
    }

    public void setUseVibrationFeedback(boolean useVibrationFeedback) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(KEY_USE_VIBRATION_FEEDBACK, useVibrationFeedback);
        editor.apply();
    }

    /**
     * Liest aus, ob der Benutzer den Prominent-Disclosure-Dialog bereits akzeptiert hat.
     * @return true, wenn der Dialog akzeptiert wurde, sonst false
     */
    public boolean getProminentDisclosureDialogAccepted() {
        // Defaults to false, so the disclosure counts as not accepted until
        // ProminentDisclosureDialog stores true.
        return settings.getBoolean(KEY_PROMINENT_DISCLOSURE_DIALOG_ACCEPTED, false);
    }

    /**
     * Speichert, ob der Benutzer den Prominent-Disclosure-Dialog akzeptiert hat.
     * @param accepted true, wenn der Benutzer den entsprechenden Dialog akzeptiert hat, sonst false
     */
    public void setProminentDisclosureDialogAccepted(boolean accepted) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(KEY_PROMINENT_DISCLOSURE_DIALOG_ACCEPTED, accepted);
        editor.apply();
    }

    /**
     * Until a value is stored, the default is worked out on each call from the current permission
     * state, so the result follows the permission; once a value is set, it wins whatever the
     * permission is.
     */
    public boolean getBackgroundScanEnabled() {
        // bestimme Null-Wert anhand der Berechtigung
        return settings.getBoolean(KEY_BACKGROUND_SCAN_ENABLED, IntrosService.isBackgroundLocationPermissionGranted());
    }

    public void setBackgroundScanEnabled(boolean backgroundScanEnabled) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(KEY_BACKGROUND_SCAN_ENABLED, backgroundScanEnabled);
        editor.apply();
    }

    public boolean getAlreadyAskedForBackgroundLocationPermission() {
        return settings.getBoolean(KEY_ALREADY_ASKED_FOR_BACKGROUND_LOCATION_PERMISSION, false);
    }

    public void setAlreadyAskedForBackgroundLocationPermission(boolean alreadyAsked) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(KEY_ALREADY_ASKED_FOR_BACKGROUND_LOCATION_PERMISSION, alreadyAsked);
        editor.apply();
    }

    /**
     * Same pattern as getBackgroundScanEnabled, with the activity recognition permission supplying
     * the default.
     */
    public boolean getUseStepCounter() {
        // bestimme Null-Wert anhand der Berechtigung
        return settings.getBoolean(KEY_USE_STEP_COUNTER, IntrosService.isActivityRecognitionPermissionGranted());
    }

    public void setUseStepCounter(boolean useStepCounter) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(KEY_USE_STEP_COUNTER, useStepCounter);
        editor.apply();
    }

    public boolean getAlreadyAskedForUseStepCounterPermission() {
        return settings.getBoolean(KEY_ALREADY_ASKED_FOR_USE_STEP_COUNTER_PERMISSION, false);
    }

    public void setAlreadyAskedForUseStepCounterPermission(boolean alreadyAsked) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(KEY_ALREADY_ASKED_FOR_USE_STEP_COUNTER_PERMISSION, alreadyAsked);
        editor.apply();
    }

    public boolean getDisableSpamFilter() {
        return settings.getBoolean(KEY_DISABLE_SPAM_FILTER, false);
    }

    public void setDisableSpamFilter(boolean disableSpamFilter) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(KEY_DISABLE_SPAM_FILTER, disableSpamFilter);
        editor.apply();
    }

    public UserProfile getUserProfile() {
        Gson gson = new Gson();
        // A missing key gives "", which Gson parses to null, so a new default UserProfile is
        // returned; the object is a copy, and changes persist only through setUserProfile.
        UserProfile userProfile = gson.fromJson(settings.getString(KEY_USER_PROFILE, ""), UserProfile.class);
        if(userProfile == null) {
            userProfile = new UserProfile();
        }
        return userProfile;
    }

    public void setUserProfile(UserProfile userProfile) {
        Gson gson = new Gson();
        String jsonEncoded = gson.toJson(userProfile);
        toSettings(KEY_USER_PROFILE, jsonEncoded);
    }

    public CheckOutOption getCheckOutOption() {
        Gson gson = new Gson();
        CheckOutOption checkOutOption = gson.fromJson(settings.getString(KEY_CHECK_OUT_OPTION, ""), CheckOutOption.class);
        if(checkOutOption == null) {
            // Used when nothing is stored, because the empty default string parses to null.
            checkOutOption = CheckOutOption.AFTER_TEN_MINUTES;
        }
        return checkOutOption;
    }

    public void setCheckOutOption(CheckOutOption checkOutOption) {
        Gson gson = new Gson();
        String jsonEncoded = gson.toJson(checkOutOption);
        toSettings(KEY_CHECK_OUT_OPTION, jsonEncoded);
    }

    public boolean getExcludeLocationConditionFromBoardingRequestMatching() {
        // default: false
        return settings.getBoolean(KEY_EXCLUDE_LOCATION_CONDITION_FROM_BOARDING_REQUEST_MATCHING, false);
    }

    public void setExcludeLocationConditionFromBoardingRequestMatching(boolean excludeLocationConditionFromBoardingRequestMatching) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(KEY_EXCLUDE_LOCATION_CONDITION_FROM_BOARDING_REQUEST_MATCHING, excludeLocationConditionFromBoardingRequestMatching);
        editor.apply();
    }

    //--- BoardingRequest Manager ---//

    private static final String KEY_BOARDING_REQUEST_LIST = "boardingRequestList";

    public ArrayList<BoardingRequest> getBoardingRequestList() {
        Gson gson = new Gson();
        // Gson builds an ArrayList for a List type, which is why the result can be assigned to
        // ArrayList; a missing value yields a new empty list.
        ArrayList<BoardingRequest> boardingRequestArrayList = gson.fromJson(settings.getString(KEY_BOARDING_REQUEST_LIST, ""), new TypeToken<List<BoardingRequest>>(){}.getType());
        if(boardingRequestArrayList == null) {
            boardingRequestArrayList = new ArrayList<>();
        }
        return boardingRequestArrayList;
    }

    public void setBoardingRequestList(ArrayList<BoardingRequest> boardingRequestArrayList) {
        // Liste sortieren
        Collections.sort(boardingRequestArrayList);
        Gson gson = new Gson();
        String jsonEncoded = gson.toJson(boardingRequestArrayList, new TypeToken<List<BoardingRequest>>(){}.getType());
        toSettings(KEY_BOARDING_REQUEST_LIST, jsonEncoded);
    }

    public boolean containsAlreadyActiveBoardingRequest(BoardingRequest boardingRequest) {
        if(boardingRequest != null) {
            ArrayList<BoardingRequest> boardingRequestList = getBoardingRequestList();
            // finde Index des gleichen Elements
            int index = boardingRequestList.indexOf(boardingRequest);
            if(index > -1) {
                // Element vorhanden, kontrolliere Aktiv-Status
                return boardingRequestList.get(index).isActive();
            }
        }
        return false;
    }

    /**
     * Ersetzt einen gleichen Anmeldeauftrag in der Liste oder fügt den Anmeldeauftrag hinzu.
     */
    public void addOrReplaceBoardingRequest(BoardingRequest boardingRequest) {
        if(boardingRequest != null) {
            // Entferne zuerst einen bestehenden gleichen Eintrag
            removeBoardingRequest(boardingRequest);
            // aktuelle Liste holen
            ArrayList<BoardingRequest> boardingRequestList = getBoardingRequestList();
            boardingRequestList.add(boardingRequest);
            setBoardingRequestList(boardingRequestList);
        }
    }

    /**
     * Only the first equal entry is removed, and nothing is written when there is no match.
     */
    public void removeBoardingRequest(BoardingRequest boardingRequest) {
        if(boardingRequest != null) {
            ArrayList<BoardingRequest> boardingRequestList = getBoardingRequestList();
            if(boardingRequestList.contains(boardingRequest)) {
                boardingRequestList.remove(boardingRequest);
                setBoardingRequestList(boardingRequestList);
            }
        }
    }

    //--- BoardingRequest Manager ---//

    //--- LineDestinationCache ---//

    /**
     * Kompiliert die Zeichenkette, die als Key eines Cache-Feldes erwartet wird.
     * @return Key für den Cache
     */
    public static String createLineDestinationCacheKey(String transportSystemId, String lineNumber, String lineDirection, String shortLineDestination) {
        // Joins the four parts in order with semicolons, e.g. "A", "12", "1", "B" gives
        // "A;12;1;B"; a null part becomes the text "null".
        return String.format("%1$s;%2$s;%3$s;%4$s", transportSystemId, lineNumber, lineDirection, shortLineDestination);
    }

    /**
     * Lese aus dem Cache einen vollen Ortsnamen oder null, falls noch keiner vorhanden
     * @param cacheKey der Cache-Key
     * @return den Ortsnamen oder null, falls noch nicht vorhanden
     */
    public String getFullLineDestinationFromCache(String cacheKey) {
        // Null when the key has never been cached; every lookup parses the whole stored map.
        return getLineDestinationCache().get(cacheKey);
    }

    public void addFullLineDestinationToCache(String cacheKey, String fullLineDestination) {
        // Reads, changes and rewrites the whole map; a put under an existing key overwrites the
        // earlier destination.
        HashMap<String, String> lineDestinationMap = getLineDestinationCache();
        lineDestinationMap.put(cacheKey, fullLineDestination);
        setLineDestinationCache(lineDestinationMap);
    }

    private HashMap<String, String> getLineDestinationCache() {
        Gson gson = new Gson();
        // A missing key gives "", which Gson parses to null, and that is replaced by an empty map.
        HashMap<String, String> cachedDestinationMap = gson.fromJson(settings.getString(KEY_LINE_DESTINATION_CACHE, ""), new TypeToken<HashMap<String, String>>(){}.getType());
        if(cachedDestinationMap == null) {
            cachedDestinationMap = new HashMap<>();
        }
        return cachedDestinationMap;
    }

    private void setLineDestinationCache(HashMap<String, String> lineDestinationMap) {
        Gson gson = new Gson();
        String jsonEncoded = gson.toJson(lineDestinationMap, new TypeToken<HashMap<String, String>>(){}.getType());
        toSettings(KEY_LINE_DESTINATION_CACHE, jsonEncoded);
    }

    //--- LineDestinationCache ---//

    private void toSettings(String key, String jsonEncoded) {
        // A null string removes the key when it is present; when the key is absent, the editor is
        // applied with no change.
        SharedPreferences.Editor editor = settings.edit();
        // Entferne einen Key ggf. und sonst speichern
        if(jsonEncoded != null) {
            editor.putString(key, jsonEncoded);
        } else if(settings.contains(key)) {
            editor.remove(key);
        }
        editor.apply();
    }

}
