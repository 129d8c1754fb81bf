package ch.sytavia.intros_oev_radar.app.android.pt;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import ch.sytavia.intros_oev_radar.app.android.pt.dto.NetworkResult;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.Point;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.Station;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.StationsResult;
import ch.sytavia.intros_oev_radar.app.android.pt.provider.AbstractNetworkProvider;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import timber.log.Timber;

/**
 * Requests stations near a position or by name from a network provider, off the main thread; the
 * listener is answered on the main thread. A new request replaces the pending one.
 */
public class StationManager {
    /**
     * Created by the first getInstance call and kept for the rest of the process.
     */
    private static StationManager managerInstance;

    /**
     * A cached pool gives each request its own thread. A replaced request still runs to its end;
     * only its answer is dropped.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Handler mainHandler;

    private RequestTask<StationListener> stationRequestTask;

    public interface StationListener {
        void stationRequestTaskSuccessful(Point position, ArrayList<Station> stationList);

        void stationRequestTaskFailed(int returnCode);
    }

    /**
     * Synchronized so that two first calls from different threads get the same instance.
     */
    public static synchronized StationManager getInstance(Context context) {
        if (managerInstance == null)
            managerInstance = new StationManager(context);

        return managerInstance;
    }

    private StationManager(Context context) {
        // The answers are posted to the main looper, whichever thread created the manager.
        mainHandler = new Handler(context.getMainLooper());
    }

    /**
     * With an empty search term the stations near the position are requested, otherwise the
     * stations whose name matches the term. A null provider answers
     * {@link PTHelper#RETURN_CODE_NO_NETWORK_PROVIDER}.
     */
    public void requestStationList(StationListener listener, AbstractNetworkProvider provider, Point position, String searchTerm) {
        // The old task is silenced before the new one is stored, so its late answer reaches
        // nobody.
        cancelStationRequestTask();

        stationRequestTask = new RequestTask<>(listener, executor, mainHandler, () -> {
            if (provider == null)
                return l -> l.stationRequestTaskFailed(PTHelper.RETURN_CODE_NO_NETWORK_PROVIDER);

            // A null or empty term searches by position, so position must not be null in that
            // case.
            NetworkResult<StationsResult> result = TextUtils.isEmpty(searchTerm)
                    ? provider.queryNearbyStations(position.getLatitude(), position.getLongitude())
                    : provider.suggestStations(searchTerm);

            if (result instanceof NetworkResult.Error) {
                Timber.e(((NetworkResult.Error<StationsResult>) result).throwable, "station request failed");

                return l -> l.stationRequestTaskFailed(PTHelper.RETURN_CODE_NETWORK_ERROR);
            }

            StationsResult stationsResult = ((NetworkResult.Success<StationsResult>) result).data;

            // Every status other than OK is reported as the service being down. OK with an empty
            // list counts as a success.
            if (stationsResult.getStatus() != StationsResult.Status.OK)
                return l -> l.stationRequestTaskFailed(PTHelper.RETURN_CODE_SERVICE_DOWN);

            // The list is copied on the worker thread, so the listener gets a list of its own.
            ArrayList<Station> stations = new ArrayList<>(stationsResult.getStations());

            // The position that was asked for is handed back together with its stations.
            return l -> l.stationRequestTaskSuccessful(position, stations);
        });
    }

    public boolean stationRequestTaskInProgress() {
        // False when there was no request yet, once the answer has been posted, or after a cancel
        // or invalidate.
        return stationRequestTask != null && stationRequestTask.inProgress();
    }

    /**
     * The pending request, if any, answers nobody.
     */
    public void cancelStationRequestTask() {
        if (stationRequestTask != null)
            stationRequestTask.cancel();
    }

    /**
     * The pending request no longer answers this listener.
     */
    public void invalidateStationRequestTask(StationListener listener) {
        // The task is only silenced if this is the listener it was created with.
        if (stationRequestTask != null)
            stationRequestTask.invalidate(listener);
    }
}
