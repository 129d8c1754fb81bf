/*
 * Keeps one departure request at a time for the whole app and answers its listener on the main
 * thread. The instance owns a cached thread pool and a Handler on the main looper.
 * requestDeparture cancels the pending RequestTask and starts a new one. The new task asks the
 * provider for departures on a pool thread and turns the result into one listener call.
 * RequestTask posts that call back through the Handler. invalidateDepartureRequestTask lets a
 * listener detach from the pending request without cancelling it for others.
 */
package ch.sytavia.intros_oev_radar.app.android.pt;

import android.content.Context;
import android.os.Handler;

import ch.sytavia.intros_oev_radar.app.android.pt.dto.Departure;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.DeparturesResult;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.NetworkResult;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.Station;
import ch.sytavia.intros_oev_radar.app.android.pt.provider.AbstractNetworkProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import timber.log.Timber;

/**
 * Requests the departures of a station after a time from a network provider, off the main
 * thread; the listener is answered on the main thread. A new request replaces the pending one.
 */
public class DepartureManager {
    /**
     * Created lazily by getInstance; the synchronized method makes concurrent first calls build
     * one instance.
     */
    private static DepartureManager managerInstance;

    /**
     * Cancelling a task does not stop its work: the query still runs to the end, and only its
     * answer is dropped.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Handler mainHandler;

    /**
     * Only the latest request is kept; it stays null until the first call.
     */
    private RequestTask<DepartureListener> departureRequestTask;

    public interface DepartureListener {
        void departureRequestTaskSuccessful(ArrayList<Departure> departureList);

        void departureRequestTaskFailed(int returnCode);
    }

    /**
     * Only the Context of the first call is used, and only for its main looper.
     */
    public static synchronized DepartureManager getInstance(Context context) {
        if (managerInstance == null)
            managerInstance = new DepartureManager(context);

        return managerInstance;
    }

    private DepartureManager(Context context) {
        mainHandler = new Handler(context.getMainLooper());
    }

    /**
     * A null provider answers {@link PTHelper#RETURN_CODE_NO_NETWORK_PROVIDER}.
     */
    public void requestDeparture(DepartureListener listener, AbstractNetworkProvider provider, Station station, Date departureTime) {
        // Clearing the old task's listener drops its answer if it arrives later; its network call
        // keeps running.
        if (departureRequestTask != null)
            departureRequestTask.cancel();

        // The lambda runs on a pool thread and returns a Consumer. Only computing the answer there
        // keeps every listener call on the main thread.
        departureRequestTask = new RequestTask<>(listener, executor, mainHandler, () -> {
            if (provider == null)
                return l -> l.departureRequestTaskFailed(PTHelper.RETURN_CODE_NO_NETWORK_PROVIDER);

            NetworkResult<DeparturesResult> result = provider.queryDepartures(station.getId(), departureTime);

            if (result instanceof NetworkResult.Error) {
                Timber.e(((NetworkResult.Error<DeparturesResult>) result).throwable, "departure request failed");

                return l -> l.departureRequestTaskFailed(PTHelper.RETURN_CODE_NETWORK_ERROR);
            }

            // Any result that is not an Error is cast to Success.
            DeparturesResult departuresResult = ((NetworkResult.Success<DeparturesResult>) result).data;

            switch (departuresResult.getStatus()) {
                case OK:
                    // Copied into an ArrayList on the pool thread because the listener takes an
                    // ArrayList.
                    ArrayList<Departure> departures = new ArrayList<>(departuresResult.getDepartures());
                    return l -> l.departureRequestTaskSuccessful(departures);
                case INVALID_STATION:
                    return l -> l.departureRequestTaskFailed(PTHelper.RETURN_CODE_INVALID_STATION);
                // Any other status maps to service down, including the SERVICE_DOWN that the HAFAS
                // providers give for an unsuccessful response.
                default:
                    return l -> l.departureRequestTaskFailed(PTHelper.RETURN_CODE_SERVICE_DOWN);
            }
        });
    }

    /**
     * The pending request no longer answers this listener.
     */
    public void invalidateDepartureRequestTask(DepartureListener listener) {
        // Clears only if this listener is the very instance the pending task answers; another
        // listener leaves it in place.
        if (departureRequestTask != null)
            departureRequestTask.invalidate(listener);
    }
}
