package ch.sytavia.intros_oev_radar.detector.android.vehicles;

import static ch.sytavia.intros_oev_radar.detector.android.vehicles.VehicleTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ch.sytavia.intros_oev_radar.app.android.host.StandInVehicle;
import ch.sytavia.intros_oev_radar.detector.android.data.user.CheckOutOption;
import ch.sytavia.intros_oev_radar.detector.android.data.vehicle.Vehicle;
import ch.sytavia.intros_oev_radar.detector.android.util.IntrosService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"ch.sytavia.intros_oev_radar.detector.android.util", "ch.sytavia.intros_oev_radar.detector.android.data"})
public class ScanningTest {

    @Before
    public void setUp() throws ReflectiveOperationException {
        phone();
    }

    @Test
    public void scanningFindsTheVehicleAndLosesItWhenUnseen() {
        assertTrue(IntrosService.startScan(true));
        system();
        IntrosService.checkIn(CheckOutOption.AFTER_TEN_MINUTES);
        system();
        StandInVehicle vehicle = new StandInVehicle("00:11:22:33:44:01", 'b', "saar", "4711", "124", "1", "Univ", "Universität Campus", 60,
                "Rathaus", "Uni Mensa", "Universität Campus");
        vehicle.arrive();
        pass(2);

        assertEquals(1, service().getListOfFoundVehicles().size());
        Vehicle found = service().getListOfFoundVehicles().get(0);
        assertEquals("Universität Campus", found.getLine().getDestination());
        assertEquals("1", found.getStationSequenceId());
        System.out.println(notificationTexts());
        System.out.println(spoken());
        assertTrue(notificationTexts().contains(found.toString()));

        vehicle.leave();
        pass(31);
        assertTrue(service().getListOfFoundVehicles().isEmpty());
        System.out.println(notificationTexts());
    }
}
