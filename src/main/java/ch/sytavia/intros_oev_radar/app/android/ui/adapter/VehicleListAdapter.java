/*
 * Lists the vehicles that the IntrosService has found and lets the user board one. The constructor
 * binds to the service and subscribes to its local vehicle-list-changed broadcast. Until the
 * binding connects the list is empty, and both the connection and each broadcast trigger a full
 * refresh plus an optional data-set listener. Counting and item lookup both read the service's
 * current list and drop repeated vehicle ids, so positions line up with the count. destroyAdapter
 * undoes the registration and the binding.
 */
package ch.sytavia.intros_oev_radar.app.android.ui.adapter;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import ch.sytavia.intros_oev_radar.app.android.R;
import ch.sytavia.intros_oev_radar.app.android.util.ApplicationInstance;
import ch.sytavia.intros_oev_radar.detector.android.data.vehicle.Vehicle;
import ch.sytavia.intros_oev_radar.detector.android.data.vehicle.VehicleAction;
import ch.sytavia.intros_oev_radar.detector.android.util.IntrosService;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class VehicleListAdapter extends RecyclerView.Adapter<VehicleListAdapter.ViewHolder> implements ServiceConnection {

    private final Context context;
    private OnVehicleItemClickListener clickListener;
    private OnVehicleDataSetChangedListener dataSetChangedListener;
    /**
     * Set and cleared together with isBound in every method that touches them, so it is non-null
     * exactly while isBound is true.
     */
    private IntrosService introsService = null;
    private boolean isBound = false;

    public VehicleListAdapter(Context context) {
        super();
        this.context = context;

        // Register broadcast receiver
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(IntrosService.ACTION_VEHICLE_LIST_CHANGED);
        // intentReceiver is a field initializer, which runs before this constructor body, so it
        // already exists when it is registered here.
        LocalBroadcastManager.getInstance(context).registerReceiver(intentReceiver, intentFilter);

        // Initialize bind to service
        Intent serviceIntent = new Intent(ApplicationInstance.getLibraryContext(), IntrosService.class);
        // The adapter is its own ServiceConnection; binding goes through the library context, and
        // destroyAdapter unbinds through that same context.
        ApplicationInstance.getLibraryContext().bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
    }

    // Code to be executed when adapter is not being used anymore
    public void destroyAdapter() {
        // Unregister broadcast receiver
        LocalBroadcastManager.getInstance(context).unregisterReceiver(intentReceiver);

        // Unbind service connection: the constructor always binds, so it is released whether or
        // not it has connected.
        ApplicationInstance.getLibraryContext().unbindService(this);
        introsService = null;
        isBound = false;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        // The binder is cast to IntrosService.LocalBinder, so a binder of another type would throw
        // a ClassCastException here.
        introsService = ((IntrosService.LocalBinder) service).getService();
        isBound = true;
        // Rows can appear only from now on, since getItemCount returned zero while unbound.
        notifyDataSetChanged();

        if (dataSetChangedListener != null) {
            dataSetChangedListener.onDataSetChanged();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        // Afterwards getItemCount returns zero and getItem returns null until a new connection
        // arrives.
        introsService = null;
        isBound = false;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.listitem_vehicle, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull VehicleListAdapter.ViewHolder holder, int position) {
        // Get current vehicle from the list
        Vehicle currentVehicle = getItem(position);

        // Set labels
        holder.labelVehicle.setText(currentVehicle.toString());
        // The button's spoken label inserts the vehicle's line into the buttonBoardVehicle string
        // resource.
        holder.buttonBoardVehicle.setContentDescription(String.format(this.context.getResources().getString(R.string.buttonBoardVehicle), currentVehicle.getLine().toString()));

        // Set the event of boarding button
        holder.buttonBoardVehicle.setTag(currentVehicle);
        holder.buttonBoardVehicle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                IntrosService.executeVehicleCommunicationRequest((Vehicle) view.getTag(), VehicleAction.BOARD);
            }
        });
    }

    @Override
    public int getItemCount() {
        if (isBound) {
            List<Vehicle> vehicles = introsService.getListOfFoundVehicles();
            // Duplicate removal uses removeIf, which exists only from API level 24; on older
            // levels, vehicles with repeated ids are counted as they come.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Drop vehicles whose id was already seen
                Set<String> seenVehicleIds = new HashSet<>();
                // HashSet.add returns false for an id already present, so for ids A, B, A the
                // second A is removed, the first is kept, and the count is 2.
                vehicles.removeIf(vehicle -> !seenVehicleIds.add(vehicle.getVehicleId()));
            }
            return vehicles.size();
        } else {
            return 0;
        }
    }

    /**
     * Repeats the filtering of getItemCount so that a position indexes the same deduplicated list
     * the count was based on; it returns null while unbound.
     */
    public Vehicle getItem(int position) {
        if (isBound) {
            List<Vehicle> vehicles = introsService.getListOfFoundVehicles();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Drop vehicles whose id was already seen
                Set<String> seenVehicleIds = new HashSet<>();
                vehicles.removeIf(vehicle -> !seenVehicleIds.add(vehicle.getVehicleId()));
            }
            return vehicles.get(position);
        } else {
            return null;
        }
    }

    public void setOnItemClickListener(OnVehicleItemClickListener vehicleItemClickListener) {
        this.clickListener = vehicleItemClickListener;
    }

    public void setOnDataSetChangedListener(OnVehicleDataSetChangedListener onVehicleDataSetChangedListener) {
        this.dataSetChangedListener = onVehicleDataSetChangedListener;
    }

    public interface OnVehicleItemClickListener {
        void onItemClick(View itemView, int position);
    }

    public interface OnVehicleDataSetChangedListener {
        void onDataSetChanged();
    }

    /**
     * Not static, so its click handler reads the adapter's clickListener at click time, and a
     * listener set after rows were created still takes effect.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView labelVehicle;
        ImageButton buttonBoardVehicle;

        public ViewHolder(final View itemView) {
            super(itemView);
            labelVehicle = itemView.findViewById(R.id.labelVehicle);
            buttonBoardVehicle = itemView.findViewById(R.id.buttonBoardVehicle);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (clickListener != null) {
                        final int position = getAdapterPosition();

                        // getAdapterPosition gives NO_POSITION while a row is being removed or the
                        // data is being refreshed; such clicks are ignored.
                        if (position != RecyclerView.NO_POSITION) {
                            clickListener.onItemClick(view, position);
                        }
                    }
                }
            });
        }
    }

    // Broadcast receiver to listen to events
    private BroadcastReceiver intentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // On this action every row is rebound through notifyDataSetChanged, and the data-set
            // listener, if one is set, is told as well.
            if (intent.getAction().equals(IntrosService.ACTION_VEHICLE_LIST_CHANGED)) {
                VehicleListAdapter.this.notifyDataSetChanged();

                if (dataSetChangedListener != null) {
                    dataSetChangedListener.onDataSetChanged();
                }
            }
        }
    };
}
