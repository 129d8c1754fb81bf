/*
 * Keeps one trip request at a time for the whole app and hands the trip's stops, or a return code,
 * to its listener on the main thread. getInstance creates a shared instance that holds a cached
 * thread pool, a main-looper Handler and the pending RequestTask. requestTrip cancels that task
 * and starts another. The provider's TripResult status is mapped to the PTHelper return codes, and
 * the Handler delivers the answer. invalidateTripRequestTask detaches a single listener.
 */
package ch.sytavia.intros_oev_radar.app.android.pt;

import android.content.Context;
import android.os.Handler;

import ch.sytavia.intros_oev_radar.app.android.pt.dto.Departure;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.NetworkResult;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.Station;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.Stop;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.TripResult;
import ch.sytavia.intros_oev_radar.app.android.pt.provider.AbstractNetworkProvider;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import timber.log.Timber;

/**
 * Requests the stops of a departure's trip from a network provider, off the main thread; the
 * listener is answered on the main thread. A new request replaces the pending one.
 */
public class TripManager {
    /**
     * Lazily created on the first getInstance call and kept for the process.
     */
    private static TripManager managerInstance;

    /**
     * Work of a replaced request may still be running on a pool thread; new work gets its own
     * thread.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Bound to the main looper, so RequestTask answers on the main thread whatever thread asked.
     */
    private final Handler mainHandler;

    /**
     * Null before the first request; later it holds the most recent request.
     */
    private RequestTask<TripListener> tripRequestTask;

    public interface TripListener {
        void tripRequestTaskSuccessful(ArrayList<Stop> stops);

        void tripRequestTaskFailed(int errorCode);
    }

    /**
     * A Context passed after the first call is ignored.
     */
    public static synchronized TripManager getInstance(Context context) {
        if (managerInstance == null)
            managerInstance = new TripManager(context);

        return managerInstance;
    }

    private TripManager(Context context) {
        mainHandler = new Handler(context.getMainLooper());
    }

    /**
     * A null provider answers {@link PTHelper#RETURN_CODE_NO_NETWORK_PROVIDER}.
     */
    public void requestTrip(TripListener listener, AbstractNetworkProvider provider, Station station, Departure departure) {
        // The replaced task's answer is dropped once it arrives, but its query is not interrupted.
        if (tripRequestTask != null)
            tripRequestTask.cancel();

        // Work runs on a pool thread and only chooses which listener call to make; the call itself
        // happens later on the main thread.
        tripRequestTask = new RequestTask<>(listener, executor, mainHandler, () -> {
            if (provider == null)
                return l -> l.tripRequestTaskFailed(PTHelper.RETURN_CODE_NO_NETWORK_PROVIDER);

            NetworkResult<TripResult> result = provider.queryTrip(station, departure);

            if (result instanceof NetworkResult.Error) {
                Timber.e(((NetworkResult.Error<TripResult>) result).throwable, "trip request failed");

                return l -> l.tripRequestTaskFailed(PTHelper.RETURN_CODE_NETWORK_ERROR);
            }

            // Anything other than an Error is read as a Success.
            TripResult tripResult = ((NetworkResult.Success<TripResult>) result).data;

            switch (tripResult.getStatus()) {
                case OK:
                    // The stops are copied into an ArrayList off the main thread, in the order the
                    // trip lists them.
                    ArrayList<Stop> stops = new ArrayList<>(tripResult.getTrip().getStops());
                    return l -> l.tripRequestTaskSuccessful(stops);
                case UNKNOWN_FROM:
                    return l -> l.tripRequestTaskFailed(PTHelper.RETURN_CODE_UNKNOWN_FROM);
                case UNKNOWN_TO:
                    return l -> l.tripRequestTaskFailed(PTHelper.RETURN_CODE_UNKNOWN_TO);
                case NO_TRIPS:
                    return l -> l.tripRequestTaskFailed(PTHelper.RETURN_CODE_NO_TRIPS);
                // Statuses without a case of their own, such as SERVICE_DOWN, become service down.
                default:
                    return l -> l.tripRequestTaskFailed(PTHelper.RETURN_CODE_SERVICE_DOWN);
            }
        });
    }

    /**
     * The pending request no longer answers this listener.
     */
    public void invalidateTripRequestTask(TripListener listener) {
        // Compares by identity, so another listener does not clear the pending task.
        if (tripRequestTask != null)
            tripRequestTask.invalidate(listener);
    }
}
