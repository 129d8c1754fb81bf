package ch.sytavia.intros_oev_radar.app.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.RecyclerView;

import ch.sytavia.intros_oev_radar.app.android.R;
import ch.sytavia.intros_oev_radar.app.android.host.AndroidServices;
import ch.sytavia.intros_oev_radar.app.android.pt.PTHelper;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.Departure;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.Line;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.Station;
import ch.sytavia.intros_oev_radar.app.android.pt.provider.AbstractNetworkProvider;
import ch.sytavia.intros_oev_radar.app.android.ui.activity.MainActivity;
import ch.sytavia.intros_oev_radar.app.android.ui.adapter.DepartureListAdapter;
import ch.sytavia.intros_oev_radar.app.android.ui.adapter.TripStopListAdapter;
import ch.sytavia.intros_oev_radar.app.android.ui.dialog.SelectNetworkProviderDialog;
import ch.sytavia.intros_oev_radar.app.android.util.SettingsManager;
import ch.sytavia.intros_oev_radar.detector.android.util.IntrosSettings;

import com.google.android.material.search.SearchView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The departure board tab for the chosen network, with the offline KLA network's timetable: the
 * nearest station, boarding requests, trips and the station search; and choosing the network.
 */
@RunWith(RobolectricTestRunner.class)
public class DepartureBoardTest {
    /**
     * Beside the KLA network's stop "Bahnhof".
     */
    private static final double LATITUDE = 51.0001;
    private static final double LONGITUDE = 10.0001;
    /**
     * At the KLA network's stop "Marktplatz", where no trip starts, so its board is empty.
     */
    private static final double MARKTPLATZ_LATITUDE = 51.00400;
    private static final double MARKTPLATZ_LONGITUDE = 10.00300;

    /**
     * The launched MainActivity; every view lookup below goes through it.
     */
    private MainActivity activity;

    @Before
    public void startApp() throws Exception {
        // Only the location permissions are granted: the board needs a position, and no test here
        // starts the Bluetooth scan.
        shadowOf(App.device()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        // Clears the boarding requests kept in IntrosSettings, so the long-press test can expect
        // exactly one after its first toggle.
        IntrosSettings.getInstance().setBoardingRequestList(new ArrayList<>());
        activity = App.<MainActivity>launch().get();
    }

    @After
    public void closeApp() {
        // Runs after a failed test too, so the next test inherits no open activities and no
        // running scan.
        App.close();
    }

    @Test
    public void withoutANetworkTheBoardAsksForOneAndShowsTheNearestStationOfTheChosen() throws Exception {
        // No timetable is chosen, so opening the board and reporting a fix must bring up the
        // network dialog.
        SettingsManager.getInstance().setTimetable(null);
        openDepartureBoard();
        App.moveTo(LATITUDE, LONGITUDE);
        App.waitFor("the network dialog", () -> activity.getSupportFragmentManager().findFragmentByTag("SelectNetworkProviderDialog") != null);

        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SelectNetworkProviderDialog")).getDialog();
        // Relies on the dialog listing PTHelper.timeTables in the same order, so KLA's index in
        // that list is also its row in the dialog.
        int kla = PTHelper.timeTables.indexOf(timetable(AbstractNetworkProvider.NetworkId.KLA));
        dialog.getListView().performItemClick(null, kla, kla);
        // A second fix after the choice lets the board look up the nearest station of the newly
        // chosen network.
        App.moveTo(LATITUDE, LONGITUDE);

        assertEquals(AbstractNetworkProvider.NetworkId.KLA, SettingsManager.getInstance().getTimetable().getProvider().id());
        // The choice is stored in two places: as the provider in SettingsManager and as the key
        // "kla" in IntrosSettings.
        assertEquals("kla", IntrosSettings.getInstance().getSelectedTimetable());
        App.waitFor("the nearest station", () -> "Bahnhof".equals(text(R.id.labelHeading)));
    }

    @Test
    public void boardShowsTheNearestStationsDeparturesAndLongPressTogglesABoardingRequest() throws Exception {
        RecyclerView departures = showBoardOfTheNearestStation();
        assertTrue(departures.getAdapter().getItemCount() > 0);

        // Row 0 exists only because showBoardOfTheNearestStation laid the list out.
        View first = departures.getChildAt(0);
        first.performLongClick();
        // The long press on a departure adds one boarding request and confirms it with a toast.
        assertEquals(1, IntrosSettings.getInstance().getBoardingRequestList().size());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Einstiegswunsch für Linie"));
        // Lays the window out again so the rebound row shows its request label.
        layout();
        assertEquals(View.VISIBLE, departures.getChildAt(0).findViewById(R.id.departureBoardRequestLabel).getVisibility());

        // A second long press on the same departure removes the request, leaving the list empty.
        departures.getChildAt(0).performLongClick();
        assertTrue(IntrosSettings.getInstance().getBoardingRequestList().isEmpty());
    }

    @Test
    public void aDepartureOpensItsTripAndAStopOfTheTripOpensItsDepartures() throws Exception {
        RecyclerView departures = showBoardOfTheNearestStation();

        departures.getChildAt(0).performClick();
        // The trip must have at least two stops, because the stop in row 1 is opened below.
        App.waitFor("the trip", () -> currentDestination() == R.id.tripDetailsFragment && listSize(R.id.listViewTripStops) > 1);
        RecyclerView stops = activity.findViewById(R.id.listViewTripStops);
        layout();
        // The stop's name is read before the click, so the new board's heading can be compared
        // with it.
        String stopName = ((TextView) stops.getChildAt(1).findViewById(R.id.stopName)).getText().toString();

        stops.getChildAt(1).performClick();
        App.waitFor("the stop's departures", () -> currentDestination() == R.id.departureBoardFragment && stopName.equals(text(R.id.labelHeading)));
    }

    @Test
    public void menuChangesTheStationThroughTheSearchDialog() throws Exception {
        showBoardOfTheNearestStation();

        shadowOf(activity).clickMenuItem(R.id.menuItemChangeStation);
        App.waitFor("the station search", () -> currentDestination() == R.id.stationListFragment);
        View search = currentFragment().requireView();
        // The fix is reported again here and after the search; each moveTo also runs
        // AndroidServices so pending work gets done.
        App.moveTo(LATITUDE, LONGITUDE);
        SearchView searchView = search.findViewById(R.id.editInput);
        searchView.getEditText().setText("Klinikum");
        searchView.getEditText().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        App.moveTo(LATITUDE, LONGITUDE);
        RecyclerView stations = search.findViewById(R.id.listViewStations);
        App.waitFor("the found station", () -> stations.getAdapter() != null && stations.getAdapter().getItemCount() > 0);
        // Lays out the search screen's own root view at 480 by 800 so the station list creates its
        // rows.
        search.getRootView().measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        search.getRootView().layout(0, 0, 480, 800);
        assertEquals("Klinikum", ((TextView) stations.getChildAt(0).findViewById(R.id.stationName)).getText().toString());

        stations.getChildAt(0).performClick();
        App.waitFor("the station's departures", () -> currentDestination() == R.id.departureBoardFragment && "Klinikum".equals(text(R.id.labelHeading)));
    }

    @Test
    public void aPassedFirstDepartureReloadsTheBoardUnderOneTickWhichEndsWhenTheBoardIsLeft() throws Exception {
        RecyclerView departures = showBoardOfTheNearestStation();
        Fragment board = currentFragment();
        DepartureListAdapter adapter = (DepartureListAdapter) departures.getAdapter();
        // Planned one minute (60 000 ms) before now, so the board's first departure has already
        // passed.
        Departure passed = new Departure(new Date(System.currentTimeMillis() - 60_000), new Line("1", "Bus", "KLA"), new Station("103", "Klinikum", null));
        adapter.submitDepartures(List.of(passed));
        App.waitFor("the passed departure", () -> adapter.getItemCount() == 1);
        // Moves the main looper's clock 61 seconds ahead, so a refresh tick scheduled within that
        // span runs.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        // Compares by identity: after a reload the first departure is either absent or a different
        // object.
        App.waitFor("the fresh board", () -> adapter.getItemCount() == 0 || adapter.getFirstDeparture() != passed);
        // Exactly one tick still waits: the reload did not queue a second one beside it.
        assertEquals(1, pendingTicks(board));

        // a station whose board has no departures keeps its tick running
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(SelectNetworkProviderDialog.ACTION_NEW_NETWORK_PROVIDER));
        // After the broadcast announcing a new network, this fix makes the board look up
        // "Marktplatz", whose board is empty.
        App.moveTo(MARKTPLATZ_LATITUDE, MARKTPLATZ_LONGITUDE);
        App.waitFor("the empty board", () -> "Marktplatz".equals(text(R.id.labelHeading)) && adapter.getItemCount() == 0);
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        // Even with an empty board, one tick stays queued after another 61 seconds.
        assertEquals(1, pendingTicks(board));

        // a new network without a station here: its message shows, and leaving ends the tick
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(SelectNetworkProviderDialog.ACTION_NEW_NETWORK_PROVIDER));
        // One degree of latitude further north, so the board must show the message that no station
        // is nearby.
        App.moveTo(LATITUDE + 1, LONGITUDE);
        // The message resource is a format string, filled with the network id's toString().
        String noStation = String.format(activity.getString(R.string.messageNoStationsNearby), AbstractNetworkProvider.NetworkId.KLA.toString());
        App.waitFor("no station nearby", () -> noStation.equals(text(R.id.labelEmptyDepartures)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.labelEmptyDepartures).getVisibility());
        // Clicking the radar destination's view leaves the board, after which none of the board's
        // ticks may remain queued.
        activity.findViewById(R.id.detectorFragment).performClick();
        AndroidServices.run();
        assertEquals(0, pendingTicks(board));
    }

    @Test
    public void recycledDepartureRowsKeepNoOldDelayOrLongPressAndTripStopsStartEmpty() {
        // KLA is chosen as the network while the adapter is driven directly, with no board on
        // screen.
        SettingsManager.getInstance().setTimetable(AbstractNetworkProvider.NetworkId.KLA);
        List<Departure> longPressed = new ArrayList<>();
        DepartureListAdapter departures = new DepartureListAdapter(activity, new DepartureListAdapter.DepartureItemListener() {
            @Override
            public void onClick(Departure item) {
            }

            @Override
            public void onLongClick(Departure item) {
                longPressed.add(item);
            }
        });
        Station station = new Station("100", "Bahnhof", null);
        // Planned ten minutes ahead (600 000 ms); the first departure's real time is five minutes
        // (300 000 ms) later, which gives it a delay.
        Date planned = new Date(System.currentTimeMillis() + 600_000);
        Departure delayed = new Departure(planned, new Line("3", "Bus", "KLA"), station);
        delayed.setRealTimeDepartureTime(new Date(planned.getTime() + 300_000));
        departures.setStation(station);
        departures.submitDepartures(List.of(delayed, new Departure(planned, new Line("3", "Bus", "VGF"), station)));
        FrameLayout list = new FrameLayout(activity);
        DepartureListAdapter.ViewHolder departure = departures.onCreateViewHolder(list, 0);
        list.addView(departure.itemView);
        // One holder is bound to position 0 and then rebound to position 1, as happens when a
        // scrolled row is recycled.
        departures.onBindViewHolder(departure, 0);
        departures.onBindViewHolder(departure, 1);
        // The first departure's delay text must not remain after rebinding.
        assertEquals("", departure.getDepartureTimeDelay().getText().toString());
        // A long press on the rebound row must reach no listener.
        departure.getContainer().performLongClick();
        assertTrue(longPressed.isEmpty());

        // a trip's stop list has no rows before its stops arrive
        assertEquals(0, new TripStopListAdapter(activity, stop -> { }).getItemCount());
    }

    /**
     * The board's refresh ticks waiting in the main looper's queue.
     */
    private static int pendingTicks(Fragment board) {
        int ticks = 0;
        // Walks the main MessageQueue's private linked list of pending messages through its
        // mMessages and next fields.
        for (Message message = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages"); message != null; message = ReflectionHelpers.getField(message, "next")) {
            // The board posts itself as the Runnable, so each message whose callback is the
            // fragment counts as one of its ticks.
            if (message.getCallback() == board) {
                ticks++;
            }
        }
        return ticks;
    }

    private RecyclerView showBoardOfTheNearestStation() throws InterruptedException {
        SettingsManager.getInstance().setTimetable(AbstractNetworkProvider.NetworkId.KLA);
        openDepartureBoard();
        App.moveTo(LATITUDE, LONGITUDE);
        // Both the heading and at least one departure are needed before the rows are laid out.
        App.waitFor("the departures", () -> "Bahnhof".equals(text(R.id.labelHeading)) && listSize(R.id.listViewDepartures) > 0);
        layout();
        return activity.findViewById(R.id.listViewDepartures);
    }

    private void openDepartureBoard() {
        // Clicks the view that carries the board destination's id; run() then lets the navigation
        // finish.
        activity.findViewById(R.id.departureBoardFragment).performClick();
        AndroidServices.run();
    }

    private static ch.sytavia.intros_oev_radar.app.android.pt.timetable.Timetable timetable(AbstractNetworkProvider.NetworkId id) {
        // Throws NoSuchElementException when no timetable has that network id.
        return PTHelper.timeTables.stream().filter(timetable -> timetable.getProvider().id() == id).findFirst().orElseThrow();
    }

    private Fragment currentFragment() {
        NavHostFragment navHost = (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.navHostFragment);
        // Takes the last fragment in the nav host's child fragment list as the one on screen.
        return navHost.getChildFragmentManager().getFragments().get(navHost.getChildFragmentManager().getFragments().size() - 1);
    }

    private int currentDestination() {
        NavController navController = NavHostFragment.findNavController(activity.getSupportFragmentManager().findFragmentById(R.id.navHostFragment));
        // Id of the navigation destination now shown, which the waitFor conditions compare with
        // R.id values.
        return navController.getCurrentDestination().getId();
    }

    private String text(int id) {
        TextView view = activity.findViewById(id);
        // Null while the view is absent, so callers write "literal".equals(text(...)) and avoid a
        // NullPointerException while the screen changes.
        return view == null ? null : view.getText().toString();
    }

    private int listSize(int id) {
        RecyclerView list = activity.findViewById(id);
        // Zero while the list or its adapter does not exist yet, so waitFor conditions can poll
        // before the screen is built.
        return list == null || list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    private void layout() {
        View root = activity.getWindow().getDecorView();
        // Measures the whole window at exactly 480 by 800 pixels; a RecyclerView creates its child
        // rows only during layout, and getChildAt needs them.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
    }
}
