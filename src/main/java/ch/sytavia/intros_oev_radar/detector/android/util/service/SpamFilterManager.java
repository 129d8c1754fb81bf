package ch.sytavia.intros_oev_radar.detector.android.util.service;

import android.content.Context;
import android.content.SharedPreferences;

import ch.sytavia.intros_oev_radar.detector.android.R;
import ch.sytavia.intros_oev_radar.detector.android.data.vehicle.Vehicle;
import ch.sytavia.intros_oev_radar.detector.android.data.vehicle.VehicleAction;
import ch.sytavia.intros_oev_radar.detector.android.util.LibraryInstance;

import java.util.LinkedList;

import timber.log.Timber;

/**
 * Keeps BOARD and EXIT requests from being sent too often. A request with 3 or more others in the
 * 60 seconds before it (the 4th, and any further one, within 60 seconds) is a strike: it is allowed
 * with a warning, and the strike stands for 10 minutes. A strike while a strike stands bans all
 * requests for 1 hour. Strike and ban are stored, so they outlast a restart.
 */
public class SpamFilterManager {

    /**
     * With these values the 4th request within 60 s is a strike, and a second strike within 10
     * minutes of it brings a 1 hour ban.
     */
    private static final long REQUEST_INTERVAL = 60 * 1000L;
    private static final int MAX_REQUESTS_WITHIN_INTERVAL = 3;
    private static final long STRIKE_DURATION = 10 * 60 * 1000L;
    private static final long BAN_DURATION = 60 * 60 * 1000L;

    private static SpamFilterManager spamFilterManagerInstance = null;

    public static SpamFilterManager getInstance() {
        if (spamFilterManagerInstance == null) {
            spamFilterManagerInstance = getInstanceSynchronized();
        }
        return spamFilterManagerInstance;
    }

    private synchronized static SpamFilterManager getInstanceSynchronized() {
        if (spamFilterManagerInstance == null) {
            spamFilterManagerInstance = new SpamFilterManager();
        }
        return spamFilterManagerInstance;
    }

    private final SharedPreferences settings;
    private final String keyStrikeUntil;
    private final String keyBannedUntil;
    /**
     * Timestamps of the requests within the last REQUEST_INTERVAL, oldest first.
     */
    private final LinkedList<Long> requestTimestampList = new LinkedList<>();

    private SpamFilterManager() {
        Context libraryContext = LibraryInstance.getLibraryContext();
        // The strike and ban end times are kept in preferences, but the request timestamps are
        // only in memory, so after a restart counting starts afresh while a stored strike or ban
        // still holds.
        settings = libraryContext.getSharedPreferences("SpamFilter", Context.MODE_PRIVATE);
        keyStrikeUntil = libraryContext.getString(R.string.keySpamFilterStrikeUntil);
        keyBannedUntil = libraryContext.getString(R.string.keySpamFilterBannedUntil);
    }

    /**
     * Validates a BOARD or EXIT request and records it unless the user is banned.
     */
    public synchronized SpamResult validateRequest(Vehicle vehicle, VehicleAction action) {
        final long now = System.currentTimeMillis();

        // 0 when no ban was ever stored, so any current time passes.
        final long bannedUntil = settings.getLong(keyBannedUntil, 0L);
        // A banned request is neither recorded nor counted, so requests during a ban do not
        // lengthen it.
        if (now < bannedUntil) {
            return new SpamResultBanned(bannedUntil);
        }

        // Drops timestamps older than REQUEST_INTERVAL. One exactly 60 000 ms old is kept and
        // still counts.
        while (!requestTimestampList.isEmpty() && now - requestTimestampList.getFirst() > REQUEST_INTERVAL) {
            requestTimestampList.removeFirst();
        }
        // The new request counts itself. With requests at 0 s, 10 s and 20 s, one at 30 s makes
        // the size 4, which is over 3 and a strike.
        requestTimestampList.add(now);
        if (requestTimestampList.size() <= MAX_REQUESTS_WITHIN_INTERVAL) {
            return new SpamResultAllow();
        }

        // strike: a second one while the first still stands means a ban
        if (now < settings.getLong(keyStrikeUntil, 0L)) {
            final long newBannedUntil = now + BAN_DURATION;
            Timber.w("spam filter: %1$s %2$s banned until %3$d", action, vehicle, newBannedUntil);
            // The preferences are updated in memory at once, so the next call already sees the ban
            // even though the write to storage finishes later.
            settings.edit().putLong(keyBannedUntil, newBannedUntil).apply();
            return new SpamResultBanned(newBannedUntil);
        }
        Timber.w("spam filter: %1$s %2$s strike", action, vehicle);
        // After a strike the list still holds 4 or more entries, so another request within the
        // minute is a second strike and a ban. For example, a strike at 30 s and a request at 35 s
        // ban until 35 s plus 1 hour.
        settings.edit().putLong(keyStrikeUntil, now + STRIKE_DURATION).apply();
        return new SpamResultAllowWithWarning();
    }

    /**
     * Tells the user how long the ban still lasts, e.g. "1 Stunde" or "1 Stunde und 5 Minuten".
     */
    public static String getBanMessage(long bannedUntilMillis) {
        // A ban already over counts as 0 ms and not as a negative time.
        final long remainingMillis = Math.max(0L, bannedUntilMillis - System.currentTimeMillis());
        // rounded up, so the last seconds of a ban still read as one minute
        final int remainingMinutes = (int) Math.ceil(remainingMillis / 60000.0);
        final int hours = remainingMinutes / 60;
        final int minutes = remainingMinutes % 60;
        if (hours > 0 && minutes > 0) {
            return String.format(LibraryInstance.getStringResource(R.string.spamFilterResultBannedLong),
                    LibraryInstance.getPluralResource(R.plurals.hourLong, hours),
                    LibraryInstance.getPluralResource(R.plurals.minuteLong, minutes));
        }
        // Whole hours name only the hours, and under an hour names only the minutes. A ban already
        // over reads as 0 minutes.
        return String.format(LibraryInstance.getStringResource(R.string.spamFilterResultBannedShort),
                hours > 0 ? LibraryInstance.getPluralResource(R.plurals.hourLong, hours)
                        : LibraryInstance.getPluralResource(R.plurals.minuteLong, minutes));
    }

    public static abstract class SpamResult {
    }

    public static class SpamResultAllow extends SpamResult {
        public SpamResultAllow() {
        }
    }

    public static class SpamResultAllowWithWarning extends SpamResult {
    }

    /**
     * Carries the end of the ban, which getBanMessage turns into text.
     */
    public static class SpamResultBanned extends SpamResult {
        private final long bannedUntilMillis;

        public SpamResultBanned(long bannedUntilMillis) {
            this.bannedUntilMillis = bannedUntilMillis;
        }

        public long getBannedUntilMillis() {
            return bannedUntilMillis;
        }
    }
}
