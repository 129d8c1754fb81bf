/*
 * Drives the detector screen: a switch that starts and stops scanning, a list of nearby vehicles,
 * a bottom sheet of boarding requests and a check-in button in the app bar. Each onResume binds
 * IntrosService through the library context and registers a local broadcast receiver, and onPause
 * undoes both and tears down the list adapters. Service connection and broadcasts call scanEnabled
 * or scanDisabled, which swap the vehicle adapter and the placeholder views, and
 * updateCheckInButton, which mirrors the service's check-in state. Calls on the introsService
 * field happen only after isBound is true, because the field is null before connection and after
 * disconnection or pause.
 */
package ch.sytavia.intros_oev_radar.app.android.ui.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.view.MenuProvider;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ch.sytavia.intros_oev_radar.app.android.R;
import ch.sytavia.intros_oev_radar.app.android.ui.activity.VehicleDetailsActivity;
import ch.sytavia.intros_oev_radar.app.android.ui.adapter.BoardingRequestListAdapter;
import ch.sytavia.intros_oev_radar.app.android.ui.adapter.VehicleListAdapter;
import ch.sytavia.intros_oev_radar.app.android.util.ApplicationInstance;
import ch.sytavia.intros_oev_radar.detector.android.data.user.CheckOutOption;
import ch.sytavia.intros_oev_radar.detector.android.util.IntrosService;
import ch.sytavia.intros_oev_radar.detector.android.util.IntrosSettings;
import ch.sytavia.intros_oev_radar.detector.android.util.service.CheckInManager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.divider.MaterialDividerItemDecoration;

import java.util.Locale;

import timber.log.Timber;

// NOTE Menu methods use MenuProvider instead of Menu*, with all new methods having default implementations.
public class DetectorFragment extends Fragment implements MenuProvider, ServiceConnection {

  private RecyclerView listViewVehicles;
  private RecyclerView listViewBoardingRequests;
  private View viewEmptyVehicles;
  private View viewRadarDisabled;
  private View viewEmptyBoardingRequests;
  private Button buttonCheckIn;
  private SwitchCompat buttonStartStopScan;

  /**
   * Set in onServiceConnected; cleared in onServiceDisconnected and onPause.
   */
  private IntrosService introsService = null;
  private boolean isBound = false;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_detector, container, false);
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // NOTE Menu methods use MenuProvider instead of Menu**
    requireActivity().addMenuProvider(this, getViewLifecycleOwner(), Lifecycle.State.RESUMED);

    buttonStartStopScan = view.findViewById(R.id.buttonStartStopScan);
    // scanEnabled and scanDisabled also call setChecked, which fires this listener. Comparing with
    // isRunning keeps those calls from starting or stopping the scan again, and the isBound check
    // ignores toggles before the service connects.
    buttonStartStopScan.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isBound && (isChecked != introsService.isRunning())) {
          if (isChecked) {
            // When startScan reports failure, scanDisabled turns the switch back off and shows the
            // radar-disabled view.
            if (!IntrosService.startScan(true)) {
              scanDisabled();
            }
          } else {
            IntrosService.stopScan();
          }
        }
      }
    });

    // Set up recycler view for vehicle list.
    listViewVehicles = view.findViewById(R.id.listViewVehicles);
    listViewVehicles.setLayoutManager(new LinearLayoutManager(requireContext()));

    // One decoration object is added to both lists, so both get the same insets and thickness.
    MaterialDividerItemDecoration dividerItemDecoration = new MaterialDividerItemDecoration(requireContext(), LinearLayoutManager.VERTICAL);
    dividerItemDecoration.setDividerInsetStartResource(requireContext(), R.dimen.dividerInsetStart);
    dividerItemDecoration.setDividerInsetEndResource(requireContext(), R.dimen.dividerInsetStart);
    dividerItemDecoration.setDividerInsetEndResource(requireContext(), R.dimen.dividerInsetStart);
    dividerItemDecoration.setDividerThicknessResource(requireContext(), R.dimen.dividerThickness);
    dividerItemDecoration.setLastItemDecorated(false);
    listViewVehicles.addItemDecoration(dividerItemDecoration);

    viewEmptyVehicles = view.findViewById(R.id.viewEmptyVehicles);
    viewRadarDisabled = view.findViewById(R.id.viewRadarDisabled);

    // Set up recycler view for boarding request list.
    listViewBoardingRequests = view.findViewById(R.id.listViewBoardingRequests);
    listViewBoardingRequests.setLayoutManager(new LinearLayoutManager(requireContext()));
    listViewBoardingRequests.addItemDecoration(dividerItemDecoration);

    viewEmptyBoardingRequests = view.findViewById(R.id.viewEmptyBoardingRequests);

    // Set up boarding requests bottom sheet
    BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(view.findViewById(R.id.bottomSheet));

    Button buttonDragBoardingRequests = view.findViewById(R.id.buttonDragBoardingRequests);
    buttonDragBoardingRequests.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // Any state other than expanded, such as collapsed or settling, expands the sheet; only an
        // expanded sheet collapses.
        if (bottomSheetBehavior.getState() != BottomSheetBehavior.STATE_EXPANDED) {
          bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        } else {
          bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
      }
    });
  }

  @Override
  public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
    menuInflater.inflate(R.menu.menu_fragment_detector, menu);
  }

  @SuppressLint("ClickableViewAccessibility")
  @Override
  public void onPrepareMenu(@NonNull Menu menu) {

    // The click and long click listeners are hooked up on the action view.
    MenuItem menuItemCheckIn = menu.findItem(R.id.menuItemCheckIn);
    // The action view is looked up each time the menu is prepared and its listeners attached
    // again. buttonCheckIn stays null until then, which updateCheckInButton checks.
    View actionViewCheckIn = menuItemCheckIn.getActionView();

    buttonCheckIn = actionViewCheckIn.findViewById(R.id.buttonCheckIn);

    buttonCheckIn.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        // Do nothing if service not bound.
        if (!isBound) {
          return;
        }

        // A tap toggles: when checked in it checks out, otherwise it checks in, but only while a
        // scan is running.
        if (introsService.getCheckInState().checkedIn) {
          IntrosService.checkOut(false);
        } else {
          if (introsService.isRunning()) {
            // A plain tap checks in with the check-out option saved in IntrosSettings; the long
            // press below lets the user pick one instead.
            IntrosService.checkIn(IntrosSettings.getInstance().getCheckOutOption());
          } else {
            Toast.makeText(getActivity(), getResources().getString(R.string.messageMustStartScanBeforeCheckIn), Toast.LENGTH_LONG).show();
          }
        }
      }
    });

    buttonCheckIn.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View view) {
        // Do nothing if service not bound.
        if (!isBound) {
          return false;
        }

        if (introsService.getCheckInState().checkedIn) {
          Toast.makeText(getActivity(), getResources().getString(R.string.messageAlreadyCheckedIn), Toast.LENGTH_LONG).show();
        } else {
          openCheckInMenu(view);
        }
        // Returning true consumes the long press so no tap follows it; the unbound case returns
        // false and the tap handler then also returns early.
        return true;
      }
    });
  }

  // NOTE Menu methods use MenuProvider instead. Every menu item selection is consumed here.
  @Override
  public boolean onMenuItemSelected(@NonNull MenuItem item) {
    return true;
  }

  private void openCheckInMenu(View view) {
    // The popup is anchored to the pressed check-in button.
    PopupMenu menu = new PopupMenu(view.getContext(), view);

    // Item ids 1 to 3 are what onMenuItemClick maps to a check-out option; the order value equals
    // the id, so the items show in that order.
    menu.getMenu().add(0, 1, 1, ApplicationInstance.getInstance().getStringResource(R.string.menuItemCheckInForFiveMinutes));
    menu.getMenu().add(0, 2, 2, ApplicationInstance.getInstance().getStringResource(R.string.menuItemCheckInForTenMinutes));
    menu.getMenu().add(0, 3, 3, ApplicationInstance.getInstance().getStringResource(R.string.menuItemCheckInUntilDifferentLocation));

    menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

      @Override
      public boolean onMenuItemClick(MenuItem menuItem) {
        // An id outside 1 to 3 leaves the option null, so no check-in happens, yet the click still
        // counts as handled.
        CheckOutOption checkOutOption = null;
        if (menuItem.getItemId() == 1) {
          checkOutOption = CheckOutOption.AFTER_FIVE_MINUTES;
        } else if (menuItem.getItemId() == 2) {
          checkOutOption = CheckOutOption.AFTER_TEN_MINUTES;
        } else if (menuItem.getItemId() == 3) {
          checkOutOption = CheckOutOption.DIFFERENT_LOCATION;
        }
        if (checkOutOption != null) {
          IntrosService.checkIn(checkOutOption);
        }
        return true;
      }
    });
    menu.show();
  }

  // Update the view of the check in button.
  private void updateCheckInButton() {
    // Do nothing if we haven't initialized yet.
    if (buttonCheckIn == null) {
      return;
    }
    // Do nothing if service not bound.
    if (!isBound) {
      return;
    }

    // The state supplies the left icon, the text and the content description together, so all
    // three change at once.
    CheckInManager.State checkInState = introsService.getCheckInState();
    buttonCheckIn.setCompoundDrawablesWithIntrinsicBounds(checkInState.iconResId, 0, 0, 0);
    buttonCheckIn.setText(checkInState.text);
    // An empty content description is passed as null rather than as an empty string.
    buttonCheckIn.setContentDescription(TextUtils.isEmpty(checkInState.contentDescription) ? null : checkInState.contentDescription);
  }

  // Receives local service and check in events.
  private final BroadcastReceiver localIntentReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      Timber.d("onReceive: action=%1$s", intent.getAction());

      // Only the three actions added in onResume reach this receiver, so one of these branches
      // matches.
      if (intent.getAction().equals(IntrosService.ACTION_SERVICE_RUNNING_STATE_CHANGED)) {
        // A missing extra counts as not running.
        if (intent.getBooleanExtra(IntrosService.EXTRA_IS_RUNNING, false)) {
          scanEnabled();
        } else {
          scanDisabled();
        }
      } else if (intent.getAction().equals(CheckInManager.ACTION_CHECK_IN_STATE_CHANGED)) {
        // Raise change event for accessibility.
        ViewCompat.setAccessibilityLiveRegion(buttonCheckIn, ViewCompat.ACCESSIBILITY_LIVE_REGION_POLITE);
        // The live region is set before the text changes so that the update is announced.
        updateCheckInButton();
      } else if(intent.getAction().equals(IntrosService.ACTION_SPAM_FILTER_WARNING_OR_ERROR)) {
        String spamFilterErrorMessage = intent.getStringExtra(IntrosService.EXTRA_SPAM_FILTER_MESSAGE);
        // The receiver is registered only between onResume and onPause, while the fragment is
        // attached, so requireActivity has an activity to return.
        new MaterialAlertDialogBuilder(requireActivity())
                .setMessage(spamFilterErrorMessage)
                .setNeutralButton(getString(R.string.dialogOK), (dialog, id) -> {
                  dialog.cancel();
                })
                .show();
      }
    }
  };


  @Override
  public void onResume() {
    super.onResume();

    // Show the scan as disabled until the service reports its state.
    scanDisabled();

    // A new boarding request adapter is made on every resume because onPause destroys and detaches
    // the previous one.
    BoardingRequestListAdapter boardingRequestListAdapter = new BoardingRequestListAdapter(
        requireContext(),
        new BoardingRequestListAdapter.OnBoardingRequestDataSetChangedListener() {
          @Override
          public void onDataSetChanged(int itemCount) {
            viewEmptyBoardingRequests.setVisibility(boolToVisibility(itemCount == 0));
          }
        }
    );
    listViewBoardingRequests.setAdapter(boardingRequestListAdapter);

    // Register local event listeners.
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(IntrosService.ACTION_SERVICE_RUNNING_STATE_CHANGED);
    intentFilter.addAction(CheckInManager.ACTION_CHECK_IN_STATE_CHANGED);
    intentFilter.addAction(IntrosService.ACTION_SPAM_FILTER_WARNING_OR_ERROR);

    // Registered here and unregistered in onPause, so broadcasts reach the views only while the
    // fragment is resumed.
    LocalBroadcastManager.getInstance(requireContext()).registerReceiver(localIntentReceiver, intentFilter);

    // Bind the detector service.
    Intent serviceIntent = new Intent(ApplicationInstance.getLibraryContext(), IntrosService.class);
    // The library context is used for both bindService and unbindService; the binding has to be
    // released on the same context.
    ApplicationInstance.getLibraryContext().bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
  }

  @SuppressLint("NotifyDataSetChanged")
  @Override
  public void onPause() {
    super.onPause();
    // Broadcasts stop before the adapters are destroyed, so a late event cannot recreate or update
    // one afterwards.
    LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(localIntentReceiver);

    VehicleListAdapter vehicleListAdapter = (VehicleListAdapter) listViewVehicles.getAdapter();
    if (vehicleListAdapter != null) {
      vehicleListAdapter.destroyAdapter();
      listViewVehicles.setAdapter(null);
    }

    BoardingRequestListAdapter boardingRequestAdapter = (BoardingRequestListAdapter) listViewBoardingRequests.getAdapter();
    if (boardingRequestAdapter != null) {
      boardingRequestAdapter.destroyAdapter();
      listViewBoardingRequests.setAdapter(null);
    }

    // onResume always binds, so the binding is released whether or not it has connected.
    ApplicationInstance.getLibraryContext().unbindService(this);
    introsService = null;
    isBound = false;
  }

  @Override
  public void onServiceConnected(ComponentName className, IBinder service) {

    // The cast works only for a service running in this process that returns its LocalBinder.
    IntrosService.LocalBinder binder = (IntrosService.LocalBinder) service;
    introsService = binder.getService();
    isBound = true;

    // The check-in button may not exist yet if the menu has not been prepared; updateCheckInButton
    // then does nothing.
    updateCheckInButton();

    // Initialize the text to speech in the detector service with the current system language.
    if (!Locale.getDefault().equals(introsService.getTextToSpeechLanguage())) {
      introsService.setTextToSpeechLanguage(Locale.getDefault());
    }

    Timber.d("bound: isRunning=%1$s", introsService.isRunning());

    // Brings the switch and the vehicle list in line with the service, whatever state onResume
    // showed.
    if (introsService.isRunning()) {
      scanEnabled();
    } else {
      scanDisabled();
    }
  }

  @Override
  public void onServiceDisconnected(ComponentName className) {
    Timber.d("onServiceDisconnected");

    // After this, the click handlers and the switch listener ignore input until the next
    // connection.
    introsService = null;
    isBound = false;
  }

  /**
   * Replaces the list adapter with a new one each time, destroying one that is already attached.
   */
  private void scanEnabled() {

    // The switch listener sees that the service is already running and does not start it again.
    buttonStartStopScan.setChecked(true);

    // The old adapter is destroyed before it is replaced, so two adapters never stay live at once.
    if (listViewVehicles.getAdapter() != null) {
      ((VehicleListAdapter) listViewVehicles.getAdapter()).destroyAdapter();
    }

    VehicleListAdapter vehicleListAdapter = new VehicleListAdapter(requireContext());
    vehicleListAdapter.setOnItemClickListener(new VehicleListAdapter.OnVehicleItemClickListener() {
      @Override
      public void onItemClick(View view, int position) {
        Intent intent = new Intent(requireContext(), VehicleDetailsActivity.class);
        // The vehicle is taken from this adapter at the clicked position and passed to
        // VehicleDetailsActivity as an extra.
        intent.putExtra(IntrosService.EXTRA_VEHICLE, vehicleListAdapter.getItem(position));
        startActivity(intent);
      }
    });
    vehicleListAdapter.setOnDataSetChangedListener(new VehicleListAdapter.OnVehicleDataSetChangedListener() {
      @Override
      public void onDataSetChanged() {
        // The empty placeholder shows only once the adapter reports a change and has no items.
        viewEmptyVehicles.setVisibility(boolToVisibility(vehicleListAdapter.getItemCount() == 0));
      }
    });
    listViewVehicles.setAdapter(vehicleListAdapter);

    viewRadarDisabled.setVisibility(View.GONE);
  }

  @SuppressLint("NotifyDataSetChanged")
  private void scanDisabled() {

    // With no service bound, or with the service already stopped, the switch listener does nothing
    // with this change.
    buttonStartStopScan.setChecked(false);

    VehicleListAdapter vehicleListAdapter = (VehicleListAdapter) listViewVehicles.getAdapter();
    if (vehicleListAdapter != null) {
      vehicleListAdapter.destroyAdapter();
      listViewVehicles.setAdapter(null);
    }
    // The empty-list placeholder is hidden so that only the radar-disabled view shows while no
    // adapter is attached.
    viewEmptyVehicles.setVisibility(View.GONE);
    viewRadarDisabled.setVisibility(View.VISIBLE);
  }

  /**
   * Maps true to VISIBLE and false to GONE, so the hidden view takes no layout space.
   */
  private int boolToVisibility(boolean value) {
    return value ? View.VISIBLE : View.GONE;
  }
}
