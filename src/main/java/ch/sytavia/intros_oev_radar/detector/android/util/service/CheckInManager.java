/*
 * Keeps the current check-in as a single CheckOutFunction, where null means checked out. checkIn
 * first ends any active check-in, so its scheduled callbacks are removed, then installs a
 * time-based or location-based variant and sends ACTION_CHECK_IN_STATE_CHANGED as a local
 * broadcast. checkOut cancels the variant's pending callbacks, drops it and broadcasts. Both
 * variants post their callbacks on a main-looper Handler, and those callbacks end or replace the
 * check-in through IntrosService, not through this class. getState turns the current variant into
 * a State snapshot with icon, text and content description.
 */
package ch.sytavia.intros_oev_radar.detector.android.util.service;

import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.DrawableRes;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ch.sytavia.intros_oev_radar.detector.android.BuildConfig;
import ch.sytavia.intros_oev_radar.detector.android.R;
import ch.sytavia.intros_oev_radar.detector.android.data.user.CheckOutOption;
import ch.sytavia.intros_oev_radar.detector.android.util.IntrosService;
import ch.sytavia.intros_oev_radar.detector.android.util.LibraryInstance;

import timber.log.Timber;

public class CheckInManager {

    /**
     * Prefixed with the library package name. It is sent on every checkIn, on each check-out that
     * ends an active check-in, and once a minute while a time-based check-in runs.
     */
    public static final String ACTION_CHECK_IN_STATE_CHANGED = String.format("%1$s.action.checkInStateChanged", BuildConfig.LIBRARY_PACKAGE_NAME);

    private static CheckInManager checkInManagerInstance = null;

    /**
     * Set only by checkIn and cleared only by checkOut.
     */
    private CheckOutFunction checkOutFunction = null;

    private static void sendCheckInStateChangedBroadcast() {
        Intent broadcastIntent = new Intent(ACTION_CHECK_IN_STATE_CHANGED);
        LocalBroadcastManager.getInstance(LibraryInstance.getLibraryContext()).sendBroadcast(broadcastIntent);
    }


    /**
     * Same lazy creation as the other stores: an unlocked null check, then a synchronized second
     * check.
     */
    public static CheckInManager getInstance() {
        if (checkInManagerInstance == null) {
            checkInManagerInstance = getInstanceSynchronized();
        }
        return checkInManagerInstance;
    }

    private synchronized static CheckInManager getInstanceSynchronized() {
        if (checkInManagerInstance == null) {
            checkInManagerInstance = new CheckInManager();
        }
        return checkInManagerInstance;
    }

    private CheckInManager() {

    }

    /**
     * A new State is built on every call. For a time-based check-in the text is recomputed, so it
     * shows the minutes left at the moment of the call. When checked out, it gives the check-in
     * icon and text with an empty description.
     */
    public State getState() {
        State result = new State();

        result.checkedIn = checkOutFunction != null;
        if (checkOutFunction != null) {
            result.iconResId = checkOutFunction.getIconResId();
            result.text = checkOutFunction.getText();
            result.contentDescription = checkOutFunction.getContentDescription();
        } else {
            result.iconResId = R.drawable.image_check_in;
            result.text = LibraryInstance.getStringResource(R.string.checkIn);
            result.contentDescription = "";
        }

        return result;
    }

    public boolean isCheckedIn() {
        return checkOutFunction != null;
    }

    /**
     * A null option is ignored and sends no broadcast. An active check-in is ended first so its
     * Handler callbacks cannot fire later; that checkOut sends its own broadcast, so switching
     * options sends two.
     */
    public void checkIn(final CheckOutOption checkOutOption) {
        if (checkOutOption == null) {
            return;
        }
        if (isCheckedIn()) {
            checkOut();
        }
        switch (checkOutOption) {
            case AFTER_FIVE_MINUTES:
            case AFTER_TEN_MINUTES:
                checkOutFunction = new TimeBasedCheckOut(
                        checkOutOption == CheckOutOption.AFTER_FIVE_MINUTES ? 5 : 10);
                break;
            case DIFFERENT_LOCATION:
                checkOutFunction = new LocationBasedCheckOut();
                break;
            // An option not handled above leaves the manager checked out, yet a broadcast is still
            // sent.
            default:
                break;
        }

        sendCheckInStateChangedBroadcast();
    }

    public void checkOut() {
        // Does nothing when not checked in, so repeated calls send no extra broadcasts.
        if (this.checkOutFunction != null) {
            this.checkOutFunction.cleanUp();
            this.checkOutFunction = null;
            sendCheckInStateChangedBroadcast();
        }
    }

    public void newLocationFound(final Location location) {
        // Locations matter only to the location-based variant and are ignored otherwise.
        if (this.checkOutFunction instanceof LocationBasedCheckOut) {
            ((LocationBasedCheckOut) this.checkOutFunction).newLocationFound(location);
        }
    }

    /**
     * checkOut calls cleanUp and then drops the instance, so cleanUp must cancel everything the
     * variant has scheduled.
     */
    public static abstract class CheckOutFunction {
        public abstract int getIconResId();
        public abstract String getText();
        public String getContentDescription() {
            return getText();
        }

        public abstract void cleanUp();
    }

    public static class TimeBasedCheckOut extends CheckOutFunction {

        private Handler handler;
        private Runnable checkOutRunnable;
        private Runnable progressRunnable;
        /**
         * Absolute wall-clock deadline in milliseconds. The check-out delay and the remaining
         * minutes are both computed from it.
         */
        private long checkOutAt;

        public TimeBasedCheckOut(final int minutesInTheFuture) {
            // The 1000L literal makes the product a long. For example, 10 minutes becomes now plus
            // 600000 ms.
            this.checkOutAt = System.currentTimeMillis() + minutesInTheFuture * 60 * 1000L;
            this.handler = new Handler(Looper.getMainLooper());

            this.progressRunnable = new Runnable() {
                @Override
                public void run() {
                    sendCheckInStateChangedBroadcast();
                    // notify listeners once per minute so the remaining time can be refreshed
                    handler.postDelayed(progressRunnable, 60000L);
                }
            };
            // The progress runnable posts itself again each time it runs, so it repeats every
            // minute until cleanUp removes it.
            handler.postDelayed(progressRunnable, 60000L);

            this.checkOutRunnable = new Runnable() {
                @Override
                public void run() {
                    IntrosService.checkOut(true);
                }
            };
            handler.postDelayed(checkOutRunnable, checkOutAt - System.currentTimeMillis());
        }

        /**
         * Rounds up so that a started minute counts as a whole one. With 241000 ms left, 241000 /
         * 60000 is about 4.02, which becomes 5. At the deadline it gives 0.
         */
        private int getMinutesRemaining() {
            long timeRemainingMillis = checkOutAt - System.currentTimeMillis();
            double minutesRemainingExact = (double) timeRemainingMillis / (60 * 1000);
            return (int) Math.ceil(minutesRemainingExact);
        }

        @Override
        public int getIconResId() {
            return R.drawable.image_check_out_after_some_time;
        }

        @Override
        public String getText() {
            return LibraryInstance.getPluralResource(R.plurals.minuteLong, getMinutesRemaining());
        }

        @Override
        public void cleanUp() {
            handler.removeCallbacks(progressRunnable);
            handler.removeCallbacks(checkOutRunnable);
        }

        @Override
        public String getContentDescription() {
            // Joins the description prefix with the same minute text that getText returns.
            return String.format("%1$s %2$s",
                    LibraryInstance.getStringResource(R.string.timeBasedCheckOutContextDescription),
                    LibraryInstance.getPluralResource(R.plurals.minuteLong, getMinutesRemaining())
            );
        }
    }

    public static class LocationBasedCheckOut extends CheckOutFunction {

        /**
         * The first non-null location received after check-in; later locations are measured
         * against it.
         */
        private Location startLocation = null;
        private Handler handler;
        private Runnable noStartLocationRunnable;
        private Runnable fallbackCheckOutRunnable;

        public LocationBasedCheckOut() {
            this.startLocation = null;
            this.handler = new Handler(Looper.getMainLooper());
            // If no location arrives within the first minute, it requests a ten-minute time-based
            // check-in through IntrosService instead.
            this.noStartLocationRunnable = new Runnable() {
                @Override
                public void run() {
                    // if no start location was found, fall back to checking out after ten minutes

                    if (startLocation == null) {
                        IntrosService.checkIn(CheckOutOption.AFTER_TEN_MINUTES);
                    }
                }
            };
            handler.postDelayed(noStartLocationRunnable, 60 * 1000);

            this.fallbackCheckOutRunnable = new Runnable() {
                @Override
                public void run() {
                    // check out after one hour in case of not leaving the location
                    IntrosService.checkOut(true);
                }
            };
            // 60 * 60 * 1000 = 3600000 ms, so the check-out happens after one hour even without
            // movement.
            handler.postDelayed(fallbackCheckOutRunnable, 60 * 60 * 1000);
        }

        @Override
        public int getIconResId() {
            return R.drawable.image_check_out_different_location;
        }

        @Override
        public String getText() {
            return LibraryInstance.getStringResource(R.string.locationBasedCheckOutText);
        }

        @Override
        public void cleanUp() {
            handler.removeCallbacks(noStartLocationRunnable);
            handler.removeCallbacks(fallbackCheckOutRunnable);
        }

        @Override
        public String getContentDescription() {
            return LibraryInstance.getStringResource(R.string.locationBasedCheckOutContextDescription);
        }

        /**
         * Null locations are ignored. The first valid location becomes the start. Each later one
         * is measured from it in metres by distanceTo, and only a distance strictly above 100
         * triggers check-out, so exactly 100 m does not.
         */
        public void newLocationFound(final Location location) {
            if (location == null) {
                return;
            }

            if (this.startLocation == null) {
                Timber.d("start location set");
                this.startLocation = location;
            } else {
                float distance = startLocation.distanceTo(location);
                Timber.d("LocationBasedCheckOut: newLocationFound, distance=%1$f", distance);
                if (distance > 100f) {
                    Timber.d("checked out due to different location");
                    IntrosService.checkOut(true);
                }
            }

        }
    }

    /**
     * Plain public fields filled by getState; the values do not change when the check-in changes
     * later.
     */
    public static class State {
        public boolean checkedIn;
        public @DrawableRes int iconResId;
        public String text;
        public String contentDescription;
    }
}
