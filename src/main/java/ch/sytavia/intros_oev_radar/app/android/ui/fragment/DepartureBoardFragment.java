/*
 * Shows the departures of one station and keeps them current while the fragment is resumed. The
 * station comes from navigation arguments or saved state. Without one, onResume starts a location
 * request, onLocationChanged asks StationManager for stations at that point, and the first station
 * returned leads into prepareDepartureRequest. Departure results arrive in
 * departureRequestTaskSuccessful, which fills the RecyclerView, restores the scroll position and
 * posts the fragment itself, as a Runnable, on a main-thread handler to re-check once a minute.
 * onPause undoes what onResume starts: location updates, the broadcast receiver, pending manager
 * tasks and the tick.
 */
package ch.sytavia.intros_oev_radar.app.android.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.MenuProvider;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ch.sytavia.intros_oev_radar.app.android.R;
import ch.sytavia.intros_oev_radar.app.android.pt.DepartureManager;
import ch.sytavia.intros_oev_radar.app.android.pt.PTHelper;
import ch.sytavia.intros_oev_radar.app.android.pt.StationManager;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.Departure;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.Point;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.Station;
import ch.sytavia.intros_oev_radar.app.android.pt.provider.AbstractNetworkProvider;
import ch.sytavia.intros_oev_radar.app.android.pt.timetable.Timetable;
import ch.sytavia.intros_oev_radar.app.android.ui.activity.MainActivity;
import ch.sytavia.intros_oev_radar.app.android.ui.adapter.DepartureListAdapter;
import ch.sytavia.intros_oev_radar.app.android.ui.dialog.SelectNetworkProviderDialog;
import ch.sytavia.intros_oev_radar.app.android.util.FragmentUtils;
import ch.sytavia.intros_oev_radar.app.android.util.SettingsManager;
import ch.sytavia.intros_oev_radar.detector.android.data.user.BoardingRequest;
import ch.sytavia.intros_oev_radar.detector.android.util.IntrosService;
import ch.sytavia.intros_oev_radar.detector.android.util.IntrosSettings;

import com.google.android.material.divider.MaterialDividerItemDecoration;

import java.util.ArrayList;
import java.util.Date;

/**
 * Fragment with a list of departures for the selected {@link Station}.
 */
public class DepartureBoardFragment extends Fragment implements MenuProvider, DepartureManager.DepartureListener, StationManager.StationListener, LocationListener, Runnable {

    /**
     * The departure, station and intros instances are fetched in onAttach. settingsManagerInstance
     * is read from the hosting MainActivity in onViewCreated, so the host must be a MainActivity
     * or that cast fails.
     */
    private DepartureManager departureManagerInstance;
    private StationManager stationManagerInstance;
    private SettingsManager settingsManagerInstance;
    private IntrosSettings introsSettingsInstance;

    /**
     * Null until it is set from arguments, saved state or the first result of a station search;
     * onResume and onPause both branch on it.
     */
    private Station station;
    /**
     * Time the departure request starts from. It is reset to now on restore and after a station
     * search, so only navigation arguments can supply a different time.
     */
    private Date departureTime;
    private DepartureListAdapter departureListAdapter;
    private TextView labelEmptyListView;
    private TextView labelHeading;
    private RecyclerView listViewDepartures;

    /**
     * Index of the first visible row. It is recorded when scrolling stops and passed to
     * scrollToPosition after each successful departure load, and it is reset to 0 for new
     * arguments or a new network provider.
     */
    private int listPosition;
    private RecyclerView.OnScrollListener scrollListenerDeparture;

    /**
     * Main-looper handler on which this fragment posts itself as the minute tick;
     * removeCallbacks(this) cancels any pending tick.
     */
    private Handler nextDeparturesHandler;

    /**
     * Registered in onResume and unregistered in onPause, so provider changes are seen only while
     * the fragment is resumed. A new provider scrolls the list back to the top and starts again
     * from the location lookup.
     */
    private final BroadcastReceiver localIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(SelectNetworkProviderDialog.ACTION_NEW_NETWORK_PROVIDER))
            {
                listPosition = 0;

                prepareStationRequest();
            }
        }
    };

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        departureManagerInstance = DepartureManager.getInstance(context);
        stationManagerInstance = StationManager.getInstance(context);
        introsSettingsInstance = IntrosSettings.getInstance();

        nextDeparturesHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_departure_board, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        settingsManagerInstance = ((MainActivity) requireActivity()).settingsManagerInstance;

        // The menu is shown only while the view lifecycle is RESUMED and goes away with the view.
        requireActivity().addMenuProvider(this, getViewLifecycleOwner(), Lifecycle.State.RESUMED);

        // Saved state is read first and arguments second, so when both exist the arguments win. In
        // that case station and departureTime come from the arguments, even as null, and
        // listPosition goes back to 0.
        if (savedInstanceState != null)
        {
            station = (Station) savedInstanceState.getSerializable("station");
            // The departure time is not saved, so a restored board starts from the current time.
            departureTime = new Date();
            listPosition = savedInstanceState.getInt("listPosition");
        }

        if (getArguments() != null)
        {
            station = DepartureBoardFragmentArgs.fromBundle(getArguments()).getStation();
            departureTime = DepartureBoardFragmentArgs.fromBundle(getArguments()).getDepartureTime();
            listPosition = 0;
        }

        listViewDepartures = view.findViewById(R.id.listViewDepartures);

        var itemDecoration = new MaterialDividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL);
        itemDecoration.setDividerInsetStartResource(requireContext(), R.dimen.dividerInsetStart);
        itemDecoration.setDividerInsetEndResource(requireContext(), R.dimen.dividerInsetStart);
        itemDecoration.setDividerThicknessResource(requireContext(), R.dimen.dividerThickness);
        itemDecoration.setDividerColorResource(requireContext(), R.color.divider);
        itemDecoration.setLastItemDecorated(false);
        listViewDepartures.addItemDecoration(itemDecoration);

        // Hidden until the first successful departure load makes it visible.
        listViewDepartures.setVisibility(View.GONE);

        // A click opens trip details for that departure; a long press toggles a boarding request.
        departureListAdapter = new DepartureListAdapter(requireContext(), new DepartureListAdapter.DepartureItemListener() {
            @Override
            public void onClick(Departure departure) {
                final var directions = DepartureBoardFragmentDirections
                        .actionViewTripDetails()
                        .setStation(station)
                        .setDeparture(departure);

                NavHostFragment.findNavController(DepartureBoardFragment.this).navigate(directions);
            }

            @Override
            public void onLongClick(Departure departure) {
                String message;
                // Nothing happens when either the departure or the built request is null.
                var boardingRequest = PTHelper.createBoardingRequest(station, departure);

                if (departure != null && boardingRequest != null)
                {
                    Timetable timetable = settingsManagerInstance.getTimetable();

                    // Only lines that the current timetable marks as equipped can take a request.
                    // A matching active request is removed; otherwise the request is added or
                    // replaces an existing one, and matching is started.
                    if (timetable != null && timetable.isLineEquipped(departure.getLine())) {
                        if (introsSettingsInstance.containsAlreadyActiveBoardingRequest(boardingRequest)) {
                            introsSettingsInstance.removeBoardingRequest(boardingRequest);

                            message = String.format(getResources().getString(R.string.messageBoardingRequestRemoved), boardingRequest.getLineNumber(), boardingRequest.getLineDestination());
                        }
                        else
                        {
                            introsSettingsInstance.addOrReplaceBoardingRequest(boardingRequest);

                            IntrosService.startBoardingRequestMatching();

                            message = String.format(getResources().getString(R.string.messageBoardingRequestAdded), boardingRequest.getLineNumber(), boardingRequest.getLineDestination());
                        }

                        // All rows are rebound after the set of requests has changed.
                        var adapter = (DepartureListAdapter) listViewDepartures.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        message = getResources().getString(R.string.messageLineNotEquipped);
                    }

                    Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show();
                }
            }
        });

        scrollListenerDeparture = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // The position is recorded only in the idle state, so a fling is stored where it
                // comes to rest.
                if (newState == RecyclerView.SCROLL_STATE_IDLE)
                {
                    LinearLayoutManager layoutManager = ((LinearLayoutManager)listViewDepartures.getLayoutManager());

                    if (layoutManager != null)
                        listPosition = layoutManager.findFirstVisibleItemPosition();
                }
            }
        };

        labelEmptyListView = view.findViewById(R.id.labelEmptyDepartures);

        labelHeading = view.findViewById(R.id.labelHeading);
        // The heading is visible from the start only when a station is already known; otherwise
        // departureRequestTaskSuccessful shows it.
        labelHeading.setVisibility(View.GONE);

        if (station != null)
            labelHeading.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater)
    {
        menuInflater.inflate(R.menu.menu_fragment_departure_board, menu);
    }

    @Override
    public boolean onMenuItemSelected(@NonNull MenuItem menuItem)
    {
        // Other items return false so that other menu providers can handle them.
        if (menuItem.getItemId() == R.id.menuItemChangeStation)
        {
            NavHostFragment.findNavController(this).navigate(DepartureBoardFragmentDirections.actionChangeStation());

            return true;
        }

        return false;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Teardown mirrors onResume: location updates, the provider receiver and the pending
        // station task end here. Dropping the adapter detaches the list until the next successful
        // load sets it again.
        LocationManager locationManager = (LocationManager) requireActivity().getSystemService(Context.LOCATION_SERVICE);

        locationManager.removeUpdates(this);

        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(localIntentReceiver);

        stationManagerInstance.invalidateStationRequestTask(this);

        listViewDepartures.setAdapter(null);

        // The tick may still be pending after the station was dropped for a new network.
        nextDeparturesHandler.removeCallbacks(this);

        if (station != null)
        {
            // The departure task only exists once a station is known.
            departureManagerInstance.invalidateDepartureRequestTask(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The receiver is registered before any request starts, so a provider change during a
        // request is still received.
        IntentFilter filter = new IntentFilter();
        filter.addAction(SelectNetworkProviderDialog.ACTION_NEW_NETWORK_PROVIDER);

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(requireContext());
        localBroadcastManager.registerReceiver(localIntentReceiver, filter);

        // A known station goes straight to departures; otherwise the station is found from the
        // current location.
        if (station != null)
        {
            prepareDepartureRequest();
        }
        else
        {
            prepareStationRequest();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // The station is saved only when it is known, but listPosition is always saved, so
        // recreation keeps the scroll row.
        if (station != null)
            outState.putSerializable("station", station);

        outState.putInt("listPosition", listPosition);
    }

    /**
     * Puts the board into its loading state before asking for departures. The heading shows the
     * zero-count plural, the list is emptied and its scroll listener removed, the wait message
     * appears and any pending tick is cancelled. Live regions set to NONE keep these interim texts
     * from being announced.
     */
    private void prepareDepartureRequest() {
        ViewCompat.setAccessibilityLiveRegion(labelHeading, ViewCompat.ACCESSIBILITY_LIVE_REGION_NONE);

        labelHeading.setText(getResources().getQuantityString(R.plurals.departure, 0, 0));

        listViewDepartures.setAdapter(null);

        listViewDepartures.removeOnScrollListener(scrollListenerDeparture);

        ViewCompat.setAccessibilityLiveRegion(labelEmptyListView, ViewCompat.ACCESSIBILITY_LIVE_REGION_NONE);

        labelEmptyListView.setText(getResources().getString(R.string.messagePleaseWait));
        labelEmptyListView.setVisibility(View.VISIBLE);

        nextDeparturesHandler.removeCallbacks(this);

        Timetable timetable = settingsManagerInstance.getTimetable();

        // With no timetable, the request is made with a null provider.
        AbstractNetworkProvider provider = timetable != null ? timetable.getProvider() : null;

        // This fragment is the listener, so the reply comes back through
        // departureRequestTaskSuccessful or departureRequestTaskFailed.
        departureManagerInstance.requestDeparture(this, provider, station, departureTime);
    }

    /**
     * Switches to the loaded state with POLITE live regions, so the station name gets announced.
     * Hands the station and list to the adapter, then restores listPosition before re-adding the
     * scroll listener.
     */
    @Override
    public void departureRequestTaskSuccessful(ArrayList<Departure> departureList) {
        ViewCompat.setAccessibilityLiveRegion(labelHeading, ViewCompat.ACCESSIBILITY_LIVE_REGION_POLITE);

        labelHeading.setText(station.getName());

        labelEmptyListView.setText("");

        labelEmptyListView.setVisibility(View.GONE);

        labelHeading.setVisibility(View.VISIBLE);

        listViewDepartures.setVisibility(View.VISIBLE);
        listViewDepartures.setAdapter(departureListAdapter);
        departureListAdapter.setStation(station);
        departureListAdapter.submitDepartures(departureList);

        listViewDepartures.scrollToPosition(listPosition);
        listViewDepartures.addOnScrollListener(scrollListenerDeparture);

        // next refresh one second after the start of the next minute, in place of a pending tick
        nextDeparturesHandler.removeCallbacks(this);
        // Example: at 45000 ms past the minute, the delay is 61000 - 45000 = 16000 ms. At exactly
        // 0 ms past the minute, it is the full 61000 ms.
        nextDeparturesHandler.postDelayed(this, 61000 - (System.currentTimeMillis() % 60000));
    }

    /**
     * Only the empty-list label changes; the list and heading keep whatever state they had before.
     */
    @Override
    public void departureRequestTaskFailed(int returnCode) {
        ViewCompat.setAccessibilityLiveRegion(labelEmptyListView, ViewCompat.ACCESSIBILITY_LIVE_REGION_POLITE);

        labelEmptyListView.setText(PTHelper.getErrorMessageForReturnCode(requireContext(), returnCode));
        labelEmptyListView.setVisibility(View.VISIBLE);
    }

    /**
     * Minute tick. Rows are rebound every time, and the board is reloaded from the current time if
     * the adapter's first departure is already in the past. The first item is read only when the
     * adapter is non-empty.
     */
    @Override
    public void run() {
        departureListAdapter.notifyDataSetChanged();

        Departure firstDeparture = departureListAdapter.getItemCount() > 0 ? departureListAdapter.getFirstDeparture() : null;

        Date date = new Date(System.currentTimeMillis());

        Timetable timetable = settingsManagerInstance.getTimetable();

        if (timetable != null && firstDeparture != null && firstDeparture.getDepartureTime().before(date))
        {
            // Drop any pending tick before the new request; its success handler replaces the tick
            // posted below with its own aligned one.
            nextDeparturesHandler.removeCallbacks(this);
            departureManagerInstance.requestDeparture(this, timetable.getProvider(), station, date);
        }

        // Without a reload, or when the reload fails, this post keeps the tick running every 60 s.
        nextDeparturesHandler.postDelayed(this, 60000);
    }

    /**
     * Clears the list and shows the empty-list label, then asks for the current location with this
     * fragment as the location listener. The status callback only changes the label text.
     */
    private void prepareStationRequest()
    {
        listViewDepartures.setAdapter(null);

        listViewDepartures.removeOnScrollListener(scrollListenerDeparture);

        ViewCompat.setAccessibilityLiveRegion(labelEmptyListView, ViewCompat.ACCESSIBILITY_LIVE_REGION_NONE);
        labelEmptyListView.setVisibility(View.VISIBLE);

        FragmentUtils.requestCurrentLocation(this, this, new FragmentUtils.LocationRequestListener() {
            @Override
            public void onStatusChanged(FragmentUtils.LocationRequestStatus status) {
                switch (status) {
                    case SUCCESS ->
                            labelEmptyListView.setText(getResources().getString(R.string.messageRequestLocation));
                    case PROVIDER_DISABLED ->
                            labelEmptyListView.setText(getResources().getString(R.string.messageStationLocationProviderDisabled));
                    case PERMISSION_REVOKED ->
                            labelEmptyListView.setText(getResources().getString(R.string.messageStationLocationPermissionDenied));
                }
            }
        });
    }

    /**
     * departureTime resets to now for a newly found station, and the first entry of the list is
     * used. An empty list leaves station null. With a timetable, the no-stations message then
     * names the provider id; without one, the label stays as it was.
     */
    @Override
    public void stationRequestTaskSuccessful(Point position, ArrayList<Station> stationList) {
        departureTime = new Date();
        station = stationList.size() >= 1 ? stationList.get(0) : null;

        if (station != null)
        {
            prepareDepartureRequest();
        }
        else
        {
            Timetable timetable = settingsManagerInstance.getTimetable();

            if (timetable != null) {
                ViewCompat.setAccessibilityLiveRegion(labelEmptyListView, ViewCompat.ACCESSIBILITY_LIVE_REGION_POLITE);
                labelEmptyListView.setText(String.format(getResources().getString(R.string.messageNoStationsNearby), timetable.getProvider().id().toString()));
            }
        }
    }

    @Override
    public void stationRequestTaskFailed(int returnCode) {
        // When no network provider is set and the fragment is attached, the provider selection
        // dialog opens; localIntentReceiver listens for that dialog class's
        // ACTION_NEW_NETWORK_PROVIDER action. The error text is set on both paths.
        if (isAdded() && returnCode == PTHelper.RETURN_CODE_NO_NETWORK_PROVIDER) {
            SelectNetworkProviderDialog.newInstance().show(requireActivity().getSupportFragmentManager(), "SelectNetworkProviderDialog");
        } else
            ViewCompat.setAccessibilityLiveRegion(labelEmptyListView, ViewCompat.ACCESSIBILITY_LIVE_REGION_POLITE);

        labelEmptyListView.setText(PTHelper.getErrorMessageForReturnCode(requireActivity(), returnCode));
    }

    /**
     * Each fix shows the provider message and starts a station search at its latitude and
     * longitude, with an empty string as the last argument.
     */
    @Override
    public void onLocationChanged(@NonNull Location location) {
        labelEmptyListView.setText(getResources().getString(R.string.messageRequestPublicTransportProvider));

        Timetable timetable = settingsManagerInstance.getTimetable();

        AbstractNetworkProvider provider = timetable != null ? timetable.getProvider() : null;

        stationManagerInstance.requestStationList(this, provider, new Point(location.getLatitude(), location.getLongitude()), "");
    }

    /**
     * Provider status callbacks are not used; location problems are reported through the status
     * listener in prepareStationRequest.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    @Override
    public void onProviderEnabled(@NonNull String provider) {}

    @Override
    public void onProviderDisabled(@NonNull String provider) {}
}
