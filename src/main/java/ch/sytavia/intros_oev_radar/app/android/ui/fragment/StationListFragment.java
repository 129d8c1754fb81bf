/*
 * Full-screen dialog that lists public transport stations near the current location, optionally
 * filtered by a search term, and navigates on with the chosen station. A request runs in stages:
 * prepareStationRequest asks FragmentUtils for a location with this fragment as the
 * LocationListener, and onLocationChanged passes the position, timetable provider and search term
 * to StationManager. StationManager then answers through stationRequestTaskSuccessful or
 * stationRequestTaskFailed. A request starts on resume when the auto-request setting is on, and on
 * each search submit. onPause stops location updates, invalidates the running station request and
 * detaches the list.
 */
package ch.sytavia.intros_oev_radar.app.android.ui.fragment;

import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.DialogFragment;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.RecyclerView;

import ch.sytavia.intros_oev_radar.app.android.R;
import ch.sytavia.intros_oev_radar.app.android.pt.PTHelper;
import ch.sytavia.intros_oev_radar.app.android.pt.StationManager;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.Point;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.Station;
import ch.sytavia.intros_oev_radar.app.android.pt.provider.AbstractNetworkProvider;
import ch.sytavia.intros_oev_radar.app.android.pt.timetable.Timetable;
import ch.sytavia.intros_oev_radar.app.android.ui.adapter.StationListAdapter;
import ch.sytavia.intros_oev_radar.app.android.util.FragmentUtils;
import ch.sytavia.intros_oev_radar.app.android.util.SettingsManager;

import com.google.android.material.divider.MaterialDividerItemDecoration;
import com.google.android.material.search.SearchBar;
import com.google.android.material.search.SearchView;

import java.util.ArrayList;
import java.util.Date;

/**
 * Fragment to select a station.
 */

@SuppressWarnings({"unused", "FieldCanBeLocal"})
public class StationListFragment extends DialogFragment implements LocationListener, StationManager.StationListener {

    // Fetched in onAttach, so both are available before onResume can start a request.
    private StationManager stationManagerInstance;
    private SettingsManager settingsManagerInstance;

    private StationListAdapter stationListAdapter;

    private TextView labelEmptyListView;

    private RecyclerView listViewStations;

    // Current search text, where an empty string means no filter. It is saved and restored with
    // the instance state, so a recreated dialog repeats the same search.
    private String searchTerm;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        stationManagerInstance = StationManager.getInstance(context);
        settingsManagerInstance = SettingsManager.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_station_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Restores the term saved in onSaveInstanceState; on a first start the term is empty.
        if (savedInstanceState != null) {
            searchTerm = savedInstanceState.getString("searchTerm");
        } else {
            searchTerm = "";
        }

        Button buttonCloseDialog = view.findViewById(R.id.buttonCloseDialog);

        buttonCloseDialog.setOnClickListener(v -> {
            Dialog dialog = getDialog();

            if (dialog != null) {
                dialog.dismiss();
            }
        });

        SearchBar searchBar = view.findViewById(R.id.searchBar);
        SearchView searchView = view.findViewById(R.id.editInput);

        // Submitting a search stores the term, copies it into the collapsed search bar and closes
        // the expanded view before a new request starts.
        searchView.getEditText().setOnEditorActionListener((v, actionId, event) -> {
            searchTerm = v.getText().toString();

            searchBar.setText(searchView.getText());
            searchView.hide();

            // If there is a running request initiated by the previous search we have to cancel that before.
            if (stationManagerInstance.stationRequestTaskInProgress()) {
                stationManagerInstance.cancelStationRequestTask();
            }

            prepareStationRequest();

            // Returning false leaves the action unconsumed, so the editor's default handling still
            // runs.
            return false;
        });

        // Keeps the soft keyboard hidden when this screen opens.
        requireActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        listViewStations = view.findViewById(R.id.listViewStations);

        MaterialDividerItemDecoration dividerItemDecoration = new MaterialDividerItemDecoration(requireContext(), MaterialDividerItemDecoration.VERTICAL);

        // The start inset resource is used for both ends, so dividers are inset evenly, and the
        // last row gets no divider.
        dividerItemDecoration.setDividerInsetStartResource(requireContext(), R.dimen.dividerInsetStart);
        dividerItemDecoration.setDividerInsetEndResource(requireContext(), R.dimen.dividerInsetStart);
        dividerItemDecoration.setDividerThicknessResource(requireContext(), R.dimen.dividerThickness);
        dividerItemDecoration.setDividerColorResource(requireContext(), R.color.divider);
        dividerItemDecoration.setLastItemDecorated(false);

        listViewStations.addItemDecoration(dividerItemDecoration);

        // The adapter is created here but attached to the list only when results arrive, so the
        // list stays empty while a request runs.
        stationListAdapter = new StationListAdapter(requireContext(), new StationListAdapter.StationItemListener() {
            @Override
            public void onClick(Station station) {
                StationListFragmentDirections.ActionSelectStation directions = StationListFragmentDirections.actionSelectStation();

                // The selected station is passed on with the current time as its departure time.
                directions.setStation(station);
                directions.setDepartureTime(new Date());

                NavHostFragment.findNavController(StationListFragment.this).navigate(directions);
            }
        });

        labelEmptyListView = view.findViewById(R.id.labelEmptyStations);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved so that onViewCreated can restore it after recreation.
        outState.putString("searchTerm", searchTerm);
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();

        if (dialog != null) {
            // Done in onStart because the dialog window exists by then; the dialog fills the
            // screen instead of using the default dialog size.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Hide the dialog title.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public void onPause() {
        super.onPause();

        LocationManager locationManager = (LocationManager) requireActivity().getSystemService(Context.LOCATION_SERVICE);
        // Location updates registered for this fragment are removed, so no position arrives while
        // paused and starts a station request.
        locationManager.removeUpdates(this);

        // The running station request is invalidated for this listener.
        stationManagerInstance.invalidateStationRequestTask(this);

        // The list is emptied and is filled again only by a later successful request.
        listViewStations.setAdapter(null);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Without the auto-request setting, the list stays empty until the user submits a search.
        if (settingsManagerInstance.getAutoRequestListOfStations()) {
            prepareStationRequest();
        }
    }

    /**
     * Pre-configure empty list text view for station request.
     */
    private void prepareStationRequest() {
        // Clears earlier results and shows the status label, which the location status and later
        // the request outcome fill in.
        listViewStations.setAdapter(null);
        labelEmptyListView.setVisibility(View.VISIBLE);

        // No live region is set while the status text is changing, so intermediate messages are
        // not announced; the final outcome switches a region to polite.
        ViewCompat.setAccessibilityLiveRegion(labelEmptyListView, ViewCompat.ACCESSIBILITY_LIVE_REGION_NONE);

        FragmentUtils.requestCurrentLocation(this, this, new FragmentUtils.LocationRequestListener() {
            @Override
            public void onStatusChanged(FragmentUtils.LocationRequestStatus status) {
                // Show a message matching the status of the location request.
                switch (status) {
                    // On SUCCESS the label shows the requesting-location message until
                    // onLocationChanged replaces it. The two other listed statuses explain why no
                    // location will come, and any status not listed leaves the label unchanged.
                    case SUCCESS:
                        labelEmptyListView.setText(getResources().getString(R.string.messageRequestLocation));
                        break;
                    case PROVIDER_DISABLED:
                        labelEmptyListView.setText(getResources().getString(R.string.messageStationLocationProviderDisabled));
                        break;
                    case PERMISSION_REVOKED:
                        labelEmptyListView.setText(getResources().getString(R.string.messageStationLocationPermissionDenied));
                        break;
                }
            }
        });
    }

    @Override
    public void onLocationChanged(@NonNull Location location) {
        // Each location fix replaces the label text and starts a station request, so every update
        // delivered here issues a new request.
        labelEmptyListView.setText(getResources().getString(R.string.messageRequestPublicTransportProvider));

        Timetable timetable = settingsManagerInstance.getTimetable();

        // With no timetable selected, the provider passed on is null.
        AbstractNetworkProvider currentProvider = (timetable != null) ? timetable.getProvider() : null;

        // The fix is reduced to latitude and longitude in a Point. The search term is passed
        // unchanged and is empty when there is no filter.
        stationManagerInstance.requestStationList(this, currentProvider, new Point(location.getLatitude(), location.getLongitude()), searchTerm);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // Not used.
    }

    // Provider on/off changes are ignored here; a disabled provider is reported instead through
    // the status of FragmentUtils.requestCurrentLocation.
    @Override
    public void onProviderEnabled(@NonNull String provider) {
        // Not to be used.
    }

    @Override
    public void onProviderDisabled(@NonNull String provider) {
        // Not to be used.
    }

    @Override
    public void stationRequestTaskSuccessful(Point currentPosition, ArrayList<Station> stations) {
        // The adapter is attached only now, and it receives the request position along with the
        // stations.
        listViewStations.setAdapter(stationListAdapter);

        stationListAdapter.setPosition(currentPosition);
        stationListAdapter.submitStations(stations);

        labelEmptyListView.setVisibility(View.GONE);

        // The no-stations-nearby message appears only for an empty result, with no search term and
        // with a timetable selected. For example, 0 stations with term "" shows it with the
        // provider id filled in. 0 stations for a typed term, or no timetable, leaves the label
        // hidden and the list empty.
        if (stations.size() == 0 && TextUtils.isEmpty(searchTerm)) {
            Timetable timetable = settingsManagerInstance.getTimetable();

            if (timetable != null) {
                labelEmptyListView.setVisibility(View.VISIBLE);
                labelEmptyListView.setText(String.format(getResources().getString(R.string.messageNoStationsNearby), timetable.getProvider().id().toString()));

                ViewCompat.setAccessibilityLiveRegion(labelEmptyListView, ViewCompat.ACCESSIBILITY_LIVE_REGION_POLITE);
            }
        } else {
            // Otherwise the list itself becomes a polite live region, so screen readers announce
            // the new results.
            ViewCompat.setAccessibilityLiveRegion(listViewStations, ViewCompat.ACCESSIBILITY_LIVE_REGION_POLITE);
        }
    }

    @Override
    public void stationRequestTaskFailed(int returnCode) {
        // On failure the label is still visible from prepareStationRequest. It now shows the
        // message PTHelper maps from the return code and is announced politely.
        ViewCompat.setAccessibilityLiveRegion(labelEmptyListView, ViewCompat.ACCESSIBILITY_LIVE_REGION_POLITE);

        labelEmptyListView.setText(PTHelper.getErrorMessageForReturnCode(getActivity(), returnCode));
    }

}
