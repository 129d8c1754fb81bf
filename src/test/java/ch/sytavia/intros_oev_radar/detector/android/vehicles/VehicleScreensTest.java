/*
 * Drives MainActivity and VehicleDetailsActivity against a StandInVehicle and checks what they
 * show and send. setUp opens the launcher activity, which starts the scan by itself, lets one
 * vehicle arrive and keeps the RecyclerView of found vehicles. row() is the view at position 0.
 * The details tests open the screen from the intent that a row click started. They then step time
 * with pass() so the stops, the off-course state and the loss reach the screen.
 */
package ch.sytavia.intros_oev_radar.detector.android.vehicles;

import static ch.sytavia.intros_oev_radar.detector.android.vehicles.VehicleTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import ch.sytavia.intros_oev_radar.app.android.R;
import ch.sytavia.intros_oev_radar.app.android.host.StandInVehicle;
import ch.sytavia.intros_oev_radar.app.android.ui.activity.MainActivity;
import ch.sytavia.intros_oev_radar.app.android.ui.activity.VehicleDetailsActivity;
import ch.sytavia.intros_oev_radar.detector.android.data.vehicle.details.NextStop;
import ch.sytavia.intros_oev_radar.detector.android.util.IntrosService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The radar's vehicle list and the vehicle details screen, on the stand-in vehicle.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"ch.sytavia.intros_oev_radar.detector.android.util", "ch.sytavia.intros_oev_radar.detector.android.data",
        "ch.sytavia.intros_oev_radar.app.android.ui"})
public class VehicleScreensTest {

    private StandInVehicle standIn;
    private RecyclerView list;

    @Before
    public void setUp() throws ReflectiveOperationException {
        phone();
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // the app starts scanning as it opens
        system();
        assertTrue(service().isRunning());
        standIn = new StandInVehicle("00:11:22:33:44:09", 'b', "saar", "21", "124", "1", "Univ", "Universität Campus", 60,
                "Rathaus", "Markt", "Universität Campus");
        standIn.arrive();
        // One second lets the vehicle be found before the list is read.
        pass(1);
        list = main.findViewById(R.id.listViewVehicles);
    }

    private View row() {
        return list.getLayoutManager().findViewByPosition(0);
    }

    @Test
    public void theRadarListsTheVehicleAndItsButtonBoardsItUntilTheSpamFilterBans() throws Exception {
        // The row's label shows the found vehicle's toString().
        assertEquals(service().getListOfFoundVehicles().get(0).toString(), ((TextView) row().findViewById(R.id.labelVehicle)).getText().toString());

        for (int request = 1; request <= 5; request++) {
            row().findViewById(R.id.buttonBoardVehicle).performClick();
            // Four clicks reach the vehicle and the fifth sends nothing, so the expected count is
            // capped at four; for example, request 5 gives 4. The ban then shows as a dialog
            // containing "1 Stunde".
            int sent = Math.min(request, 4);
            until(() -> standIn.getCommands().size() == sent && broadcasts(IntrosService.ACTION_VEHICLE_COMMUNICATION_RESPONSE).size() == sent);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("1 Stunde"));
    }

    @Test
    public void theDetailsShowTheNextStopsDropPassedOnesAndSayOffCourseAndLost() throws Exception {
        row().performClick();
        Intent opened = shadowOf(app()).getNextStartedActivity();
        VehicleDetailsActivity details = Robolectric.buildActivity(VehicleDetailsActivity.class, opened).setup().get();
        ListView stops = details.findViewById(R.id.listView);
        // The list starts with three stops; 60 s later Rathaus is passed and dropped, leaving two
        // with Markt first.
        until(() -> stops.getAdapter() != null && stops.getAdapter().getCount() == 3);
        assertEquals("Rathaus", ((NextStop) stops.getAdapter().getItem(0)).getStationName());

        pass(60);
        assertEquals(2, stops.getAdapter().getCount());
        assertEquals("Markt", ((NextStop) stops.getAdapter().getItem(0)).getStationName());
        // the screen asks again for the details soon after the vehicle reached the next station
        pass(10);
        until(() -> standIn.getDetailsRequests().size() == 2);
        assertEquals(2, stops.getAdapter().getCount());

        // The exit button sends the exit command, which the vehicle records as
        // "stop;open;service".
        details.findViewById(R.id.buttonExit).performClick();
        until(() -> standIn.getCommands().contains("stop;open;service"));

        // Off course, the list empties and the empty-list label shows the off-course message. 31 s
        // after leave(), the status label reads the lost message.
        standIn.setOffCourse(true);
        pass(2);
        assertEquals(0, stops.getAdapter().getCount());
        assertEquals(app().getString(R.string.messageNextStopsOffCourse), ((TextView) details.findViewById(R.id.labelEmptyListView)).getText().toString());

        standIn.leave();
        pass(31);
        assertEquals(app().getString(R.string.messageVehicleLost), ((TextView) details.findViewById(R.id.labelStatus)).getText().toString());
    }

    @Test
    public void eventsLeaveOneDetailsRefreshAndLeavingUnbindsAfterADisconnect() throws Exception {
        row().performClick();
        // The controller is kept so the screen can later be paused through its lifecycle.
        ActivityController<VehicleDetailsActivity> details = Robolectric.buildActivity(VehicleDetailsActivity.class, shadowOf(app()).getNextStartedActivity()).setup();
        ListView stops = details.get().findViewById(R.id.listView);
        until(() -> stops.getAdapter() != null && stops.getAdapter().getCount() == 3);

        // Two FOUND events for the same vehicle, followed by 10 s, lead to a single extra details
        // request. The count reaches 2 and is still 2 after a further real wait of 1.5 s.
        Intent found = new Intent(IntrosService.ACTION_VEHICLE_SCANNER_EVENT).putExtra(IntrosService.EXTRA_EVENT_TYPE, IntrosService.EventType.FOUND)
                .putExtra(IntrosService.EXTRA_VEHICLE, service().getListOfFoundVehicles().get(0));
        LocalBroadcastManager.getInstance(app()).sendBroadcast(found);
        LocalBroadcastManager.getInstance(app()).sendBroadcast(found);
        pass(10);
        until(() -> standIn.getDetailsRequests().size() == 2);
        Thread.sleep(1500);
        system();
        assertEquals(2, standIn.getDetailsRequests().size());

        // the service's connection drops, then the user leaves the screen
        details.get().onServiceDisconnected(null);
        details.pause();
        assertTrue(shadowOf(app()).getUnboundServiceConnections().contains(details.get()));
    }

    @Test
    public void theDetailsOpenWithoutAVehicle() {
        // Opened with a tab index but no vehicle extra, the screen hides its stop list.
        Intent withoutVehicle = new Intent(app(), VehicleDetailsActivity.class).putExtra("selectedTabIndex", 0);
        VehicleDetailsActivity details = Robolectric.buildActivity(VehicleDetailsActivity.class, withoutVehicle).setup().get();
        assertEquals(View.GONE, details.findViewById(R.id.listView).getVisibility());
    }
}
