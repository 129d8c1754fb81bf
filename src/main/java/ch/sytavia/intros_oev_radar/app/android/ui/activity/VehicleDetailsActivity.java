/*
 * Shows one vehicle's next stops, status and an exit button, and keeps that data fresh through the
 * IntrosService. The vehicle comes from the launching intent or from saved state. onResume
 * registers a local broadcast receiver and binds the service; onPause undoes both, cancels pending
 * work and drops the list adapter. Once connected, the activity asks for vehicle details. Each
 * scanner event or details response for this vehicle replaces the stored copy, refreshes the views
 * and posts the activity itself on a handler, whose run sends the next details request while the
 * vehicle is in range, so requests repeat in a cycle.
 */
package ch.sytavia.intros_oev_radar.app.android.ui.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ch.sytavia.intros_oev_radar.app.android.R;
import ch.sytavia.intros_oev_radar.app.android.ui.adapter.NextStopListAdapter;
import ch.sytavia.intros_oev_radar.app.android.util.ApplicationInstance;
import ch.sytavia.intros_oev_radar.detector.android.data.vehicle.Vehicle;
import ch.sytavia.intros_oev_radar.detector.android.data.vehicle.VehicleAction;
import ch.sytavia.intros_oev_radar.detector.android.data.vehicle.details.NextStop;
import ch.sytavia.intros_oev_radar.detector.android.util.IntrosService;
import ch.sytavia.intros_oev_radar.detector.android.util.IntrosSettings;
import ch.sytavia.intros_oev_radar.detector.android.util.TTSWrapper;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;

import timber.log.Timber;

/**
 * The activity is its own ServiceConnection for the service binding and its own Runnable for the
 * delayed details request, so removeCallbacks(this) in cancelNextVehicleDetailsRequest clears
 * every pending request at once.
 */
public class VehicleDetailsActivity extends AbstractActivity implements ServiceConnection, Runnable
{

    /**
     * In milliseconds. It is the upper bound of the short random delay after a NEXT_STOP with an
     * empty list, and both the fixed part and the random span added to each delay after a details
     * response.
     */
    private static final long FIX_VEHICLE_DETAILS_REQUEST_DELAY = 4_000;

    /**
     * Null until onServiceConnected and again after a disconnect or onPause; vehicleInRange treats
     * null as out of range.
     */
    private IntrosService introsService = null;
    /**
     * Set in onResume right after bindService and cleared in onPause, so unbindService only runs
     * for a binding this activity made.
     */
    private boolean isBound = false;

    private ListView listViewNextStops;
    /**
     * Created in onCreate, so it posts to the main thread, where LocalBroadcastManager also
     * delivers the receiver's broadcasts; run and the receiver therefore share the fields without
     * locking.
     */
    private Handler nextVehicleDetailsRequestHandler;

    private MaterialButton buttonExit;

    private TextView labelStatus;
    private TextView labelEmptyListView;

    /**
     * Latest known copy of the shown vehicle; each matching broadcast replaces it, and it is saved
     * under the key "vehicle" for recreation. When it is null, onResume neither registers nor
     * binds, so nothing that dereferences it is reached.
     */
    private Vehicle vehicle;

    /**
     * Handler for received Intents.
     * <p>
     * Beware: Only registered Intents will reach here!
     */
    private final BroadcastReceiver localIntentReceiver = new BroadcastReceiver()
    {

        @Override public void onReceive(Context context, Intent intent)
        {
            // recreate passes through onPause and onSaveInstanceState, so the receiver is
            // unregistered, the service unbound and the vehicle kept; the new instance binds again
            // and requests fresh details.
            if (intent.getAction().equals(IntrosService.ACTION_SERVICE_RUNNING_STATE_CHANGED))
            {
                VehicleDetailsActivity.this.recreate();
            }
            else
            {
                if (intent.getAction().equals(IntrosService.ACTION_VEHICLE_SCANNER_EVENT))
                {
                    IntrosService.EventType eventType = (IntrosService.EventType) intent.getSerializableExtra(IntrosService.EXTRA_EVENT_TYPE);
                    Vehicle vehicle = (Vehicle) intent.getSerializableExtra(IntrosService.EXTRA_VEHICLE);

                    // Events about other vehicles, judged by Vehicle.equals, are ignored; a match
                    // replaces the stored copy with the one carried by the event.
                    if (eventType != null && vehicle != null && vehicle.equals(VehicleDetailsActivity.this.vehicle))
                    {
                        VehicleDetailsActivity.this.vehicle = vehicle;

                        // Cancel any pending vehicle communication requests, as we got new details anyway.
                        VehicleDetailsActivity.this.cancelNextVehicleDetailsRequest();

                        switch (eventType)
                        {
                            // A lost vehicle only refreshes the views. The pending request was
                            // cancelled above and none is posted, so the request cycle stops until
                            // another event or a new service connection.
                            case LOST -> VehicleDetailsActivity.this.updateVehicleData();

                            case FOUND, NEXT_STOP ->
                            {
                                Timber.d("found or next");
                                // Default upper bound in milliseconds, used for FOUND; NEXT_STOP
                                // below chooses its own.
                                long nextVehicleDetailsRequestDelay = 10_000;
                                if (eventType == IntrosService.EventType.NEXT_STOP)
                                {
                                    VehicleDetailsActivity.this.labelStatus.setText("");
                                    VehicleDetailsActivity.this.labelStatus.setVisibility(View.GONE);
                                    // Null when updateVehicleData never got a next-stop list, or
                                    // after onPause dropped the adapter; every use below checks
                                    // for that.
                                    NextStopListAdapter nextStopListAdapter = (NextStopListAdapter) VehicleDetailsActivity.this.listViewNextStops.getAdapter();
                                    if (VehicleDetailsActivity.this.vehicle.isOffCourse())
                                    {
                                        VehicleDetailsActivity.this.labelEmptyListView.setText(context.getResources().getString(R.string.messageNextStopsOffCourse));
                                        nextVehicleDetailsRequestDelay = 10_000;
                                    }
                                    else if (nextStopListAdapter != null && nextStopListAdapter.getCount() == 0)
                                    {
                                        // An empty list at a next-stop event uses the 4,000 ms
                                        // bound, so the details that should fill the list are
                                        // asked for sooner.
                                        Timber.d("probably end of indirection");
                                        nextVehicleDetailsRequestDelay = FIX_VEHICLE_DETAILS_REQUEST_DELAY;
                                    }
                                    else
                                    {
                                        nextVehicleDetailsRequestDelay = 10_000;
                                    }

                                    // Play feedback as announcement is close.
                                    if (nextStopListAdapter != null && nextStopListAdapter.getCount() > 0)
                                    {
                                        vibrate(context);
                                    }

                                    NextStop nextStop = null;
                                    if (nextStopListAdapter != null)
                                    {
                                        // The adapter updates its list from the vehicle's station
                                        // sequence id, and its first item afterwards is the stop
                                        // that gets announced. When no stop is found, an
                                        // off-course vehicle gets the short off-course message
                                        // instead.
                                        nextStopListAdapter.updateNextStopList(VehicleDetailsActivity.this.vehicle.getStationSequenceId());
                                        nextStop = nextStopListAdapter.getItem(0);
                                    }

                                    if (nextStop != null)
                                    {
                                        speak(nextStop.getStationName());
                                    }
                                    else if (VehicleDetailsActivity.this.vehicle.isOffCourse())
                                    {
                                        speak(context.getResources().getString(R.string.messageNextStopsOffCourseShort));
                                    }
                                }

                                // The result of this action might contain new details about the vehicle.
                                // Request new vehicle details with a short randomized delay, on
                                // the handler that cancelNextVehicleDetailsRequest clears.
                                // The delay is drawn from 2,000 to just under
                                // nextVehicleDetailsRequestDelay milliseconds, so a NEXT_STOP with
                                // an empty list yields 2,000–3,999 ms and every other case
                                // 2,000–9,999 ms. nextInt needs its upper bound above 2,000, so
                                // both delays chosen above must stay above that.
                                VehicleDetailsActivity.this.nextVehicleDetailsRequestHandler.postDelayed(VehicleDetailsActivity.this, java.util.concurrent.ThreadLocalRandom.current().nextInt(2_000, (int) nextVehicleDetailsRequestDelay));
                            }
                            default -> {
                            }
                        }
                    }
                }
                else if (intent.getAction().equals(IntrosService.ACTION_VEHICLE_COMMUNICATION_RESPONSE))
                {
                    // Responses answer requests made through executeVehicleCommunicationRequest
                    // from run, onServiceConnected or the exit button; only responses for this
                    // vehicle are handled.
                    VehicleAction vehicleAction = (VehicleAction) intent.getSerializableExtra(IntrosService.EXTRA_VEHICLE_ACTION);
                    Vehicle vehicle = (Vehicle) intent.getSerializableExtra(IntrosService.EXTRA_VEHICLE);

                    if (vehicleAction != null && vehicle != null && vehicle.equals(VehicleDetailsActivity.this.vehicle))
                    {
                        VehicleDetailsActivity.this.vehicle = vehicle;

                        if (vehicleAction == VehicleAction.GET_DETAILS)
                        {
                            // Fallback wait, used when the request failed or the returned
                            // next-stop data is missing or not up to date.
                            int nextPlannedVehicleDetailRequestSeconds = 30;
                            if (intent.getBooleanExtra(IntrosService.EXTRA_SUCCESS, false))
                            {
                                // Play feedback if announcement is close.
                                NextStopListAdapter nextStopListAdapter = (NextStopListAdapter) VehicleDetailsActivity.this.listViewNextStops.getAdapter();
                                // Feedback plays only when the shown list was empty and the
                                // response brings stops. This check runs before updateVehicleData
                                // below refills the adapter; when no adapter exists yet, no
                                // feedback plays.
                                if (nextStopListAdapter != null && nextStopListAdapter.getCount() == 0 && VehicleDetailsActivity.this.vehicle.nextStopListIsNotEmpty())
                                {
                                    vibrate(context);

                                    NextStop nextStop = VehicleDetailsActivity.this.vehicle.getNextStopContainer().getNextStopList().get(0);

                                    if (nextStop != null)
                                    {
                                        speak(nextStop.getStationName());
                                    }
                                }

                                // Get details from response.
                                VehicleDetailsActivity.this.updateVehicleData();

                                if (VehicleDetailsActivity.this.vehicle.getNextStopContainer() != null && VehicleDetailsActivity.this.vehicle.getNextStopContainer().upToDate())
                                {
                                    // When the next-stop data is present and current, it sets its
                                    // own refresh interval.
                                    nextPlannedVehicleDetailRequestSeconds = VehicleDetailsActivity.this.vehicle.getNextStopContainer().getNextUpdateInSeconds();
                                    Timber.d("info successful and details valid, refresh in %1$d seconds", nextPlannedVehicleDetailRequestSeconds);
                                }
                            }

                            // Request new vehicle details with a short randomized delay.
                            long delay = nextPlannedVehicleDetailRequestSeconds * 1_000L + FIX_VEHICLE_DETAILS_REQUEST_DELAY + java.util.concurrent.ThreadLocalRandom.current().nextInt(0, (int) FIX_VEHICLE_DETAILS_REQUEST_DELAY);
                            // With the 30-second fallback, the delay is 30,000 + 4,000 + 0–3,999,
                            // that is 34,000–37,999 ms. A failed response still reschedules, so
                            // the cycle keeps running while responses arrive.
                            VehicleDetailsActivity.this.nextVehicleDetailsRequestHandler.postDelayed(VehicleDetailsActivity.this, delay);
                            Timber.d("planNextVehicleDetailsRequest: %1$d", delay);
                        }
                        else
                        {
                            // Other actions, such as the EXIT request from the button, only
                            // refresh the views; for EXIT this switches the exit icon once
                            // getExitSuccessful turns true.
                            VehicleDetailsActivity.this.updateVehicleData();
                        }
                    }
                }
                else if (intent.getAction().equals(IntrosService.ACTION_SPAM_FILTER_WARNING_OR_ERROR))
                {
                    String spamFilterMessage = intent.getStringExtra(IntrosService.EXTRA_SPAM_FILTER_MESSAGE);

                    // The service's spam filter message is shown unchanged in a dialog whose only
                    // button dismisses it.
                    MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(VehicleDetailsActivity.this).setMessage(spamFilterMessage)
                            .setNeutralButton(VehicleDetailsActivity.this.getString(R.string.dialogOK), (dialog, which) -> dialog.cancel());
                    alertDialogBuilder.show();
                }
            }
        }

        // Announces the given text only when speech feedback is enabled in IntrosSettings.
        private void speak(String nextStopStationName)
        {
            if (IntrosSettings.getInstance().useSpeechFeedback())
            {
                TTSWrapper.getInstance().announce(nextStopStationName);
            }
        }

        // Vibrates once with the service's next-stop pattern, since a repeat index of -1 means no
        // repeat, and only when vibration feedback is enabled.
        private void vibrate(Context context)
        {
            if (IntrosSettings.getInstance().useVibrationFeedback())
            {
                Vibrator vibrator = (Vibrator) context.getSystemService(VIBRATOR_SERVICE);
                vibrator.vibrate(IntrosService.VIBRATION_PATTERN_NEXT_STOP, -1);
            }
        }
    };

    @Override public boolean onCreateOptionsMenu(Menu menu)
    {
        this.getMenuInflater().inflate(R.menu.menu_activity_vehicle_details, menu);
        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        // Refresh rebuilds the activity, which rebinds the service and requests details again
        // through onServiceConnected.
        if (item.getItemId() == R.id.menuItemRefresh)
        {
            this.recreate();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehicle_details);

        this.nextVehicleDetailsRequestHandler = new Handler();

        // After recreation the saved copy wins over the intent, so the latest details are shown
        // rather than the ones from launch time.
        if (savedInstanceState != null)
        {
            //Fetch data from saved instance state.
            this.vehicle = (Vehicle) savedInstanceState.getSerializable("vehicle");
        }
        else
        {
            Intent intent = this.getIntent();
            this.vehicle = (Vehicle) intent.getExtras().getSerializable(IntrosService.EXTRA_VEHICLE);
        }

        Toolbar toolbar = this.findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);

        if (this.getSupportActionBar() != null)
        {
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            // set label in actionbar
            if (this.vehicle != null)
            {
                this.getSupportActionBar().setTitle(this.vehicle.formatTypeAndLine());
            }
        }

        this.buttonExit = this.findViewById(R.id.buttonExit);
        // Exit is requested only while the bound service reports the vehicle in range. Before the
        // service connects, this also counts as lost and shows the toast. The outcome arrives
        // later as a communication response.
        this.buttonExit.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View view)
            {
                if (VehicleDetailsActivity.this.vehicleInRange())
                {
                    IntrosService.executeVehicleCommunicationRequest(VehicleDetailsActivity.this.vehicle, VehicleAction.EXIT);
                }
                else
                {
                    Toast.makeText(VehicleDetailsActivity.this, VehicleDetailsActivity.this.getResources().getString(R.string.messageVehicleLost), Toast.LENGTH_LONG).show();
                }
            }
        });

        this.labelStatus = this.findViewById(R.id.labelStatus);
        this.labelStatus.setText("");
        this.labelStatus.setVisibility(View.GONE);

        TextView labelHeading = this.findViewById(R.id.labelHeading);
        labelHeading.setText(this.getResources().getString(R.string.labelNextStops));
        labelHeading.setVisibility(View.GONE);

        this.labelEmptyListView = this.findViewById(R.id.labelEmptyListView);
        this.labelEmptyListView.setText(this.getResources().getString(R.string.messageNextStopsEmpty));
        this.labelEmptyListView.setVisibility(View.GONE);

        this.listViewNextStops = this.findViewById(R.id.listView);
        // With this empty view set, the ListView itself shows labelEmptyListView whenever there is
        // no adapter or the adapter has no items.
        this.listViewNextStops.setEmptyView(this.labelEmptyListView);
        this.listViewNextStops.setVisibility(View.GONE);

        // Without a vehicle, all list views stay hidden and onResume does nothing, leaving only
        // the toolbar and the button.
        if (this.vehicle != null)
        {
            labelHeading.setVisibility(View.VISIBLE);
            this.labelEmptyListView.setVisibility(View.VISIBLE);
            this.listViewNextStops.setVisibility(View.VISIBLE);
        }
    }

    @Override public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putSerializable("vehicle", this.vehicle);
    }

    @Override public void onPause()
    {
        // The receiver is removed before the pending request is cancelled, so no broadcast can
        // post a new request afterwards. The adapter dropped here is rebuilt by updateVehicleData
        // after the next connection.
        super.onPause();

        // unregister from local stuff
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.localIntentReceiver);

        // cancel any upcoming requests as we don't need them anymore.
        this.cancelNextVehicleDetailsRequest();

        // destroy list adapter
        this.destroyNextStopListAdapter();

        if (this.isBound)
        {
            // unbind from service
            ApplicationInstance.getLibraryContext().unbindService(this);
            // Cleared here because onServiceDisconnected is not called for an unbind, and
            // vehicleInRange must not see a stale service.
            this.introsService = null;
            this.isBound = false;
        }
    }

    @Override public void onResume()
    {
        super.onResume();

        // Registration and binding happen only with a vehicle, which keeps updateVehicleData, run
        // and the receiver from ever seeing a null vehicle.
        if (this.vehicle != null)
        {
            // Register to all local *interesting* events.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(IntrosService.ACTION_SERVICE_RUNNING_STATE_CHANGED);
            intentFilter.addAction(IntrosService.ACTION_VEHICLE_SCANNER_EVENT);
            intentFilter.addAction(IntrosService.ACTION_VEHICLE_COMMUNICATION_RESPONSE);
            intentFilter.addAction(IntrosService.ACTION_SPAM_FILTER_WARNING_OR_ERROR);
            LocalBroadcastManager.getInstance(this).registerReceiver(this.localIntentReceiver, intentFilter);

            // bind to service to be able to detect whether the vehicle is still in range
            Intent intent = new Intent(ApplicationInstance.getLibraryContext(), IntrosService.class);
            // Binds through the library context, which onPause also uses to unbind;
            // BIND_AUTO_CREATE creates the service if it is not running.
            ApplicationInstance.getLibraryContext().bindService(intent, this, Context.BIND_AUTO_CREATE);
            // The binding stands from here, connected or not, until onPause unbinds it.
            this.isBound = true;
        }
    }

    @Override public void onServiceConnected(ComponentName className, IBinder service)
    {
        // The cast holds only because the service hands back its LocalBinder within the same
        // process.
        IntrosService.LocalBinder binder = (IntrosService.LocalBinder) service;
        this.introsService = binder.getService();
        this.isBound = true;

        Timber.d("connected: %1$s", this.introsService.getStatusMessage());
        // Refreshes the status right away, then replaces any pending request with an immediate one
        // when the vehicle is in range; the response restarts the request cycle.
        this.updateVehicleData();

        this.cancelNextVehicleDetailsRequest();

        if (this.vehicleInRange())
        {
            IntrosService.executeVehicleCommunicationRequest(this.vehicle, VehicleAction.GET_DETAILS);
        }
    }

    @Override public void onServiceDisconnected(ComponentName className)
    {
        // The binding stays: the system connects it again when the service is back, and onPause
        // still unbinds it.
        this.introsService = null;
        Timber.d("disconnected");
    }

    private boolean vehicleInRange()
    {
        // False while no service is connected, so run, the exit button and onServiceConnected send
        // nothing then.
        return this.introsService != null && this.introsService.isVehicleInRange(this.vehicle);
    }

    private void destroyNextStopListAdapter()
    {
        NextStopListAdapter nextStopListAdapter = (NextStopListAdapter) this.listViewNextStops.getAdapter();

        if (nextStopListAdapter != null)
        {
            // destroyAdapter runs before the adapter is detached, so updateVehicleData creates a
            // fresh one after the next connection.
            nextStopListAdapter.destroyAdapter();

            this.listViewNextStops.setAdapter(null);
        }
    }

    private void updateVehicleData()
    {
        // The status label shows the first matching case in this order: no service, service not
        // running, vehicle out of range, boarding result, exit result. Otherwise the label is
        // hidden.
        if (this.introsService == null)
        {
            this.labelStatus.setText(this.getResources().getString(R.string.messageNoVehicleScanner));
            this.labelStatus.setVisibility(View.VISIBLE);
        }
        else if (!this.introsService.isRunning())
        {
            this.labelStatus.setText(this.introsService.getStatusMessage());
            this.labelStatus.setVisibility(View.VISIBLE);
        }
        else if (!this.vehicleInRange())
        {
            this.labelStatus.setText(this.getResources().getString(R.string.messageVehicleLost));
            this.labelStatus.setVisibility(View.VISIBLE);
        }
        else if (this.vehicle.getBoardingSuccessful() != null)
        {
            this.labelStatus.setText(this.vehicle.formatBoardingSuccessfulVariable());
            this.labelStatus.setVisibility(View.VISIBLE);
        }
        else if (this.vehicle.getExitSuccessful() != null)
        {
            this.labelStatus.setText(this.vehicle.formatExitSuccessfulVariable());
            this.labelStatus.setVisibility(View.VISIBLE);
        }
        else
        {
            this.labelStatus.setText("");
            this.labelStatus.setVisibility(View.GONE);
        }

        // getExitSuccessful is a Boolean; null and false both keep the plain exit icon, and only
        // true shows the success icon.
        boolean exitSuccessful = this.vehicle.getExitSuccessful() != null && this.vehicle.getExitSuccessful();

        this.buttonExit.setIcon(exitSuccessful ? ResourcesCompat.getDrawable(this.getResources(), R.drawable.exit_vehicle_successful, null) : ResourcesCompat.getDrawable(this.getResources(), R.drawable.exit_vehicle, null));

        //Extract NextStops
        if (this.vehicle.getNextStopContainer() != null && this.vehicle.getNextStopContainer().getNextStopList() != null)
        {
            ArrayList<NextStop> nextStopArrayList = this.vehicle.getNextStopContainer().getNextStopList();

            NextStopListAdapter nextStopListAdapter = (NextStopListAdapter) this.listViewNextStops.getAdapter();

            if (nextStopListAdapter != null)
            {
                nextStopListAdapter.updateNextStopList(nextStopArrayList);
            }
            else
            {
                nextStopListAdapter = new NextStopListAdapter(this, nextStopArrayList);
                this.listViewNextStops.setAdapter(nextStopListAdapter);
            }
        }

        // This text appears only when the list is empty, through the ListView's empty view.
        if (this.vehicle.isOffCourse())
        {
            this.labelEmptyListView.setText(this.getResources().getString(R.string.messageNextStopsOffCourse));
        }
        else
        {
            this.labelEmptyListView.setText(this.getResources().getString(R.string.messageNextStopsEmpty));
        }
    }

    @Override public void run()
    {
        Timber.d("execute runnable");

        // Out of range, no request is sent and nothing is reposted, so the cycle stops until a
        // scanner event or a new connection.
        if (this.vehicleInRange())
        {
            IntrosService.executeVehicleCommunicationRequest(this.vehicle, VehicleAction.GET_DETAILS);
        }
    }

    private void cancelNextVehicleDetailsRequest()
    {
        Timber.d("request cancelled");
        // Removes every pending post of this activity as Runnable; calling it with nothing pending
        // does nothing.
        nextVehicleDetailsRequestHandler.removeCallbacks(this);
    }
}
