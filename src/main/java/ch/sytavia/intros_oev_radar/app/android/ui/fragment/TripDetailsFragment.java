/*
 * Shows the stops of one trip, the departure of a line from a station, and lets the user switch a
 * boarding request for that departure on or off. onViewCreated takes the station and departure
 * from saved state or from the navigation arguments. onResume asks TripManager for the trip, which
 * answers through tripRequestTaskSuccessful or tripRequestTaskFailed, and onPause removes the
 * pending refresh and invalidates the request. After a successful load, run() reposts itself on a
 * main-thread handler every 60 seconds to rebind the list. A scroll listener keeps listPosition
 * current so the first visible stop survives recreation and reloads, and tapping a stop navigates
 * to the departures at that stop.
 */
package ch.sytavia.intros_oev_radar.app.android.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ch.sytavia.intros_oev_radar.app.android.R;
import ch.sytavia.intros_oev_radar.app.android.pt.PTHelper;
import ch.sytavia.intros_oev_radar.app.android.pt.TripManager;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.Departure;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.Line;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.Station;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.Stop;
import ch.sytavia.intros_oev_radar.app.android.pt.provider.AbstractNetworkProvider;
import ch.sytavia.intros_oev_radar.app.android.pt.timetable.Timetable;
import ch.sytavia.intros_oev_radar.app.android.ui.activity.MainActivity;
import ch.sytavia.intros_oev_radar.app.android.ui.adapter.TripStopListAdapter;
import ch.sytavia.intros_oev_radar.app.android.util.SettingsManager;
import ch.sytavia.intros_oev_radar.detector.android.data.user.BoardingRequest;
import ch.sytavia.intros_oev_radar.detector.android.util.IntrosService;
import ch.sytavia.intros_oev_radar.detector.android.util.IntrosSettings;

import java.util.ArrayList;
import java.util.Date;

/**
 * Fragment for displaying the trip details associated with a certain {@link Departure}.
 * This fragment needs to be initialized with {@link #setArguments(Bundle)}.
 */
public class TripDetailsFragment extends Fragment implements TripManager.TripListener, Runnable {
    /**
     * Set in onAttach and used both to start trip requests and to invalidate them in onPause.
     */
    private TripManager tripManagerInstance;
    private SettingsManager settingsManagerInstance;
    private IntrosSettings introsSettingsInstance;

    private TripStopListAdapter tripStopListAdapter;
    private RecyclerView listViewTrip;
    private TextView labelHeading;
    private TextView labelEmptyListView;
    private RecyclerView.OnScrollListener listViewTripScrollListener;
    /**
     * Bound to the main looper, so run() executes on the UI thread, where it may touch the
     * adapter.
     */
    private Handler refreshStopsHandler;

    private Station station;
    private Departure departure;
    /**
     * Adapter position of the first visible stop. It is restored from saved state, reset to 0 for
     * fresh arguments, and updated whenever scrolling comes to rest.
     */
    private int listPosition;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // requireContext succeeds here because super.onAttach has already attached the fragment.
        this.tripManagerInstance = TripManager.getInstance(requireContext());
        this.introsSettingsInstance = IntrosSettings.getInstance();
        this.refreshStopsHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        return layoutInflater.inflate(R.layout.fragment_trip_details, viewGroup, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Saved state takes precedence over the arguments, so a recreated fragment gets back its
        // scroll position as well as its station and departure.
        if (savedInstanceState != null) {
            this.station = (Station) savedInstanceState.getSerializable("station");
            this.departure = (Departure) savedInstanceState.getSerializable("departure");
            this.listPosition = savedInstanceState.getInt("listPosition");
        } else if (getArguments() != null) {
            this.station = TripDetailsFragmentArgs.fromBundle(getArguments()).getStation();
            this.departure = TripDetailsFragmentArgs.fromBundle(getArguments()).getDeparture();
            this.listPosition = 0;
        }

        // The cast means the hosting activity must be MainActivity, or a ClassCastException is
        // thrown.
        this.settingsManagerInstance = ((MainActivity) requireActivity()).settingsManagerInstance;

        ActionBar actionBar = ((MainActivity) requireActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(String.format("%s %s",
                getTripLineAndNumber(this.departure.getLine()),
                this.departure.getDestination().getName()));
        }

        SwitchCompat switchBoardingRequest = view.findViewById(R.id.switchBoardingRequest);
        switchBoardingRequest.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The request is rebuilt from the current station and departure on every toggle. A
                // null result means nothing is added or removed.
                BoardingRequest boardingRequest = PTHelper.createBoardingRequest(station, departure);
                if (boardingRequest != null) {
                    // The code acts only when the switch disagrees with the stored state. The
                    // setChecked call below therefore writes nothing back, because it sets the
                    // stored state itself. Adding a request also starts the matching.
                    if (introsSettingsInstance.containsAlreadyActiveBoardingRequest(boardingRequest) != isChecked) {
                        if (isChecked) {
                            introsSettingsInstance.addOrReplaceBoardingRequest(boardingRequest);
                            IntrosService.startBoardingRequestMatching();
                        } else {
                            introsSettingsInstance.removeBoardingRequest(boardingRequest);
                        }
                    }
                }
            }
        });

        // Called after the listener is attached. The guard in the listener keeps this initial sync
        // from adding or removing anything.
        switchBoardingRequest.setChecked(introsSettingsInstance.containsAlreadyActiveBoardingRequest(
            PTHelper.createBoardingRequest(this.station, this.departure)));

        Timetable timetable = this.settingsManagerInstance.getTimetable();
        // The switch is shown only when a timetable is loaded and reports the departure's line as
        // equipped; otherwise it takes no space in the layout.
        switchBoardingRequest.setVisibility(timetable != null && timetable.isLineEquipped(this.departure.getLine()) ? View.VISIBLE : View.GONE);

        this.labelHeading = view.findViewById(R.id.labelHeading);
        this.listViewTrip = view.findViewById(R.id.listViewTripStops);
        this.labelEmptyListView = view.findViewById(R.id.labelEmptyTripStops);
        // Stays hidden until prepareTripRequest shows the waiting message.
        this.labelEmptyListView.setVisibility(View.GONE);
        this.tripStopListAdapter = new TripStopListAdapter(requireContext(), new TripStopListAdapter.StopItemListener() {
            @Override
            public void onClick(Stop stop) {
                Station station = stop.getStation();
                // Falls back to the arrival time when a stop has no departure time. If both are
                // null, the tap does nothing.
                Date departureTime = stop.getDepartureTime() != null ? stop.getDepartureTime() : stop.getArrivalTime();
                if (departureTime != null) {
                    TripDetailsFragmentDirections.ActionViewDepartures action = TripDetailsFragmentDirections.actionViewDepartures();
                    action.setStation(station);
                    action.setDepartureTime(departureTime);
                    NavHostFragment.findNavController(TripDetailsFragment.this).navigate(action);
                }
            }
        });

        this.listViewTripScrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // The position is recorded only once scrolling settles, not on every intermediate
                // scroll event.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    LinearLayoutManager layoutManager = (LinearLayoutManager) listViewTrip.getLayoutManager();
                    if (layoutManager != null) {
                        listPosition = layoutManager.findFirstVisibleItemPosition();
                    }
                }
            }
        };
    }

    private String getTripLineAndNumber(Line line) {
        String productCategory = line.getVehicleLabel();
        String lineNumber = PTHelper.removeLeadingZeros(line.getNumber());
        // Drops the label when it is null or already part of the number. For example, label "IR"
        // with number "15" gives "IR 15", label "S" with number "S3" gives "S3", and a null label
        // gives " 15", which trim turns into "15".
        if (productCategory == null || lineNumber.contains(productCategory)) {
            productCategory = "";
        }
        return String.format("%s %s", productCategory, lineNumber).trim();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Without both values no request is sent, and the list keeps its initial, empty state.
        if (this.station != null && this.departure != null) {
            prepareTripRequest();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (this.station != null && this.departure != null) {
            // Stops the one-minute refresh chain and tells TripManager to invalidate this
            // listener's request while the fragment is paused.
            this.refreshStopsHandler.removeCallbacks(TripDetailsFragment.this);
            tripManagerInstance.invalidateTripRequestTask(this);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // These keys match the ones onViewCreated reads back. listPosition is always written, even
        // when it is still 0.
        if (this.station != null) {
            outState.putSerializable("station", this.station);
        }
        if (this.departure != null) {
            outState.putSerializable("departure", this.departure);
        }
        outState.putInt("listPosition", listPosition);
    }

    private void prepareTripRequest() {
        // Resets the screen to a waiting state. The live regions are set to none so the
        // placeholder texts are not announced. The adapter and scroll listener are removed so
        // listPosition is not overwritten while the list is empty.
        ViewCompat.setAccessibilityLiveRegion(labelHeading, ViewCompat.ACCESSIBILITY_LIVE_REGION_NONE);
        // A quantity of 0 selects the zero-stations form of the heading.
        labelHeading.setText(getResources().getQuantityString(R.plurals.station, 0, 0));
        listViewTrip.setAdapter(null);
        listViewTrip.removeOnScrollListener(listViewTripScrollListener);
        labelEmptyListView.setVisibility(View.VISIBLE);
        ViewCompat.setAccessibilityLiveRegion(labelEmptyListView, ViewCompat.ACCESSIBILITY_LIVE_REGION_NONE);
        labelEmptyListView.setText(getResources().getString(R.string.messagePleaseWait));
        // Removing pending posts before a new request keeps only one refresh chain alive, because
        // tripRequestTaskSuccessful starts a new one.
        refreshStopsHandler.removeCallbacks(this);
        Timetable timetable = this.settingsManagerInstance.getTimetable();
        // Without a loaded timetable, a null provider is passed on to TripManager.
        AbstractNetworkProvider networkProvider = timetable != null ? timetable.getProvider() : null;
        tripManagerInstance.requestTrip(this, networkProvider, this.station, this.departure);
    }

    @Override
    public void tripRequestTaskSuccessful(ArrayList<Stop> stops) {
        // A polite live region makes screen readers announce the new stop count.
        ViewCompat.setAccessibilityLiveRegion(labelHeading, ViewCompat.ACCESSIBILITY_LIVE_REGION_POLITE);
        labelHeading.setText(getResources().getQuantityString(R.plurals.station, stops.size(), stops.size()));

        listViewTrip.setAdapter(this.tripStopListAdapter);
        this.tripStopListAdapter.submitStops(stops);

        labelEmptyListView.setText("");
        labelEmptyListView.setVisibility(View.GONE);

        // Restores the saved position first, then re-adds the listener that prepareTripRequest
        // removed.
        listViewTrip.scrollToPosition(this.listPosition);
        listViewTrip.addOnScrollListener(this.listViewTripScrollListener);

        // Starts the refresh chain with a delay of 60 × 1000 = 60,000 ms.
        refreshStopsHandler.postDelayed(this, 60 * 1000);
    }

    @Override
    public void tripRequestTaskFailed(int errorCode) {
        ViewCompat.setAccessibilityLiveRegion(labelEmptyListView, ViewCompat.ACCESSIBILITY_LIVE_REGION_POLITE);
        // The empty label stays visible and now shows the error text, announced politely. No
        // refresh is scheduled, so the next request comes only with the next onResume.
        labelEmptyListView.setText(PTHelper.getErrorMessageForReturnCode(requireContext(), errorCode));
    }

    /**
     * DO NOT CALL DIRECTLY!
     * A {@link Handler} instance of this listener additionally posts repeated runs of this method.
     * This interval is 60 seconds and only triggers a {@link TripStopListAdapter#notifyDataSetChanged()}.
     */
    @Override
    public void run() {
        // Rebinds the current stops without a new trip request. The repost keeps the chain going
        // until onPause or prepareTripRequest removes it.
        tripStopListAdapter.notifyDataSetChanged();
        refreshStopsHandler.postDelayed(this, 60 * 1000);
    }
}
