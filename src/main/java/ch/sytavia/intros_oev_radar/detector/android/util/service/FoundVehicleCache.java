/*
 * Keeps scanned vehicles in two lists: visible vehicles, with new ones inserted at the front, and
 * inactive ones that recently left the visible list. addOrUpdate puts a vehicle into the visible
 * list and removes it from the inactive one. cleanUpAndReturnNotLongerVisibleVehicles moves stale
 * vehicles from visible to inactive and drops inactive ones whose last scan is older than
 * VEHICLE_INACTIVITY_DURATION. All lookups use indexOf, so matching follows Vehicle.equals.
 * isProbablyInsideVehicle reads creation times across both lists.
 */
package ch.sytavia.intros_oev_radar.detector.android.util.service;

import ch.sytavia.intros_oev_radar.detector.android.data.vehicle.Vehicle;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import timber.log.Timber;

public class FoundVehicleCache {

    private static FoundVehicleCache foundVehicleCacheInstance = null;

    /**
     * 120000 ms = 2 minutes after the last scan, after which an inactive vehicle is dropped.
     */
    private final static long VEHICLE_INACTIVITY_DURATION = 120000L;
    /**
     * 180000 ms = 3 minutes since creation, the age a vehicle needs to count in
     * isProbablyInsideVehicle.
     */
    private final static long INSIDE_VEHICLE_DURATION = 180000L;

    public static FoundVehicleCache getInstance() {
        if (foundVehicleCacheInstance == null) {
            foundVehicleCacheInstance = getInstanceSynchronized();
        }
        return foundVehicleCacheInstance;
    }

    private synchronized static FoundVehicleCache getInstanceSynchronized() {
        if (foundVehicleCacheInstance == null) {
            foundVehicleCacheInstance = new FoundVehicleCache();
        }
        return foundVehicleCacheInstance;
    }

    private ArrayList<Vehicle> visibleVehicleList;
    private ArrayList<Vehicle> inactiveVehicleList;

    private FoundVehicleCache() {
        visibleVehicleList = new ArrayList<>();
        inactiveVehicleList = new ArrayList<>();
    }

    /**
     * Returns the internal list itself, so changes made by a caller change the cache.
     */
    public ArrayList<Vehicle> getListOfVisibleVehicles() {
        return this.visibleVehicleList;
    }

    /**
     * Searches the visible list first and returns the stored instance that equals the argument,
     * which may be a different object. Inactive vehicles are searched only on request. Returns
     * null when nothing matches.
     */
    public Vehicle getCached(Vehicle vehicle, boolean searchInactiveVehicles) {
        int indexVisibleList = visibleVehicleList.indexOf(vehicle);
        if (indexVisibleList > -1) {
            return visibleVehicleList.get(indexVisibleList);
        }

        if (searchInactiveVehicles) {
            int indexInactiveList = inactiveVehicleList.indexOf(vehicle);
            Timber.d("getCached: %1$d / %2$d", indexInactiveList, inactiveVehicleList.size());
            if (indexInactiveList > -1) {
                return inactiveVehicleList.get(indexInactiveList);
            }
        }
        return null;
    }

    /**
     * True only when exactly one vehicle across both lists was created more than 3 minutes ago.
     * With one vehicle created 200 s ago and one 60 s ago, it returns true; with none, or with two
     * or more old ones, it returns false.
     */
    public boolean isProbablyInsideVehicle() {
        List<Vehicle> allVehicles = Stream.concat(visibleVehicleList.stream(), inactiveVehicleList.stream())
                .collect(Collectors.toList());

        Vehicle candidateEnterDateChanged = null;

        for (Vehicle vehicle : allVehicles) {
            if (System.currentTimeMillis() - vehicle.getCreated() > INSIDE_VEHICLE_DURATION) {
                if (candidateEnterDateChanged != null) {
                    // there are at least two vehicles for which the enter date was created more than INSIDE_VEHICLE_DURATION ago
                    return false;
                } else {
                    candidateEnterDateChanged = vehicle;
                }
            }
        }

        return candidateEnterDateChanged != null;
    }

    /**
     * A new vehicle goes to index 0. An equal one already present is replaced in place with the
     * given instance and keeps its position. Removing it from the inactive list afterwards keeps a
     * vehicle from being in both lists.
     */
    public synchronized void addOrUpdate(Vehicle vehicle) {
        int indexVisibleList = visibleVehicleList.indexOf(vehicle);
        if (indexVisibleList == -1) {
            visibleVehicleList.add(0, vehicle);
        } else {
            // replace with the updated instance
            visibleVehicleList.set(indexVisibleList, vehicle);
        }

        int indexInactiveList = inactiveVehicleList.indexOf(vehicle);
        if (indexInactiveList > -1) {
            inactiveVehicleList.remove(indexInactiveList);
            Timber.d("after add or update, remove %1$s from inactiveVehicleList", vehicle);
        }
    }

    /**
     * A visible vehicle whose last scan is older than the given threshold has its boarding and
     * exit flags reset to null and moves to the inactive list. Then any inactive vehicle not
     * scanned for 120 s is dropped. With a 30000 ms threshold, a vehicle last scanned 45 s ago is
     * moved and stays inactive until 120 s. A threshold above 120000 ms moves vehicles that are
     * dropped again in the same call, yet they are still returned.
     */
    public synchronized ArrayList<Vehicle> cleanUpAndReturnNotLongerVisibleVehicles(long timeUntilNotVisibleAnymore) {
        ArrayList<Vehicle> notLongerVisible = new ArrayList<>();

        ListIterator<Vehicle> itVisibleList = visibleVehicleList.listIterator();
        while (itVisibleList.hasNext()) {
            Vehicle vehicle = itVisibleList.next();
            if ((System.currentTimeMillis() - vehicle.getLastScanned()) > timeUntilNotVisibleAnymore) {
                Timber.d("cleanUp: remove from visible %1$s", vehicle);
                vehicle.setBoardingSuccessful(null);
                vehicle.setExitSuccessful(null);
                notLongerVisible.add(vehicle);
                // Removing through the iterator lets the list shrink during the loop without a
                // ConcurrentModificationException.
                itVisibleList.remove();
            }
        }

        for (Vehicle vehicle : notLongerVisible) {
            Timber.d("cleanUp: add no longer visible %1$s to inactive", vehicle);
            // Each vehicle is inserted at index 0, so the moved vehicles end up at the front in
            // reverse order.
            inactiveVehicleList.add(0, vehicle);
        }

        ListIterator<Vehicle> itInactiveList = inactiveVehicleList.listIterator();
        while (itInactiveList.hasNext()) {
            Vehicle vehicle = itInactiveList.next();
            if ((System.currentTimeMillis() - vehicle.getLastScanned()) > VEHICLE_INACTIVITY_DURATION) {
                Timber.d("cleanUp: remove from inactive %1$s", vehicle);
                itInactiveList.remove();
            }
        }

        if (!notLongerVisible.isEmpty()) {
            Timber.d("cleanUp: number of not longer visible = %1$d / %2$d", notLongerVisible.size(), inactiveVehicleList.size());
        }

        return notLongerVisible;
    }

    /**
     * Empties both lists, so lookups find nothing and isProbablyInsideVehicle returns false until
     * vehicles are added again.
     */
    public void clear() {
        this.visibleVehicleList.clear();
        this.inactiveVehicleList.clear();
    }
}
