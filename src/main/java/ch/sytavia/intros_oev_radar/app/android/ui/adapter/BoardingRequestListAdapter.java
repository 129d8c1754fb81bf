/*
 * Shows the boarding requests stored in the shared IntrosSettings instance as rows, each with an
 * on/off switch and a remove button. The settings list is the only data source: counts and bound
 * items are both read from it on demand, and the adapter keeps no copy. The view refreshes in
 * three cases: at construction, when IntrosService broadcasts that the list changed, and after a
 * remove click. After each refresh the optional listener is told the new item count. The receiver
 * registered in the constructor stays registered until destroyAdapter is called.
 */
package ch.sytavia.intros_oev_radar.app.android.ui.adapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import ch.sytavia.intros_oev_radar.app.android.R;
import ch.sytavia.intros_oev_radar.detector.android.data.user.BoardingRequest;
import ch.sytavia.intros_oev_radar.detector.android.util.IntrosService;
import ch.sytavia.intros_oev_radar.detector.android.util.IntrosSettings;

public class BoardingRequestListAdapter extends RecyclerView.Adapter<BoardingRequestListAdapter.ViewHolder> {

    /**
     * Listens on the local broadcast channel, so it only sees broadcasts sent through
     * LocalBroadcastManager in this process; other actions are ignored.
     */
    private final BroadcastReceiver intentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(IntrosService.ACTION_BOARDING_REQUEST_LIST_CHANGED)) {
                notifyDataSetChanged();

                if (dataSetChangedListener != null) {
                    dataSetChangedListener.onDataSetChanged(getItemCount());
                }
            }
        }
    };

    private final IntrosSettings introsSettingsInstance;
    private final Context context;
    private final OnBoardingRequestDataSetChangedListener dataSetChangedListener;

    /**
     * Registration happens here, so every adapter built must later be released with
     * destroyAdapter, or the receiver and this adapter stay referenced by the manager.
     */
    public BoardingRequestListAdapter(Context context, OnBoardingRequestDataSetChangedListener dataSetChangedListener) {
        this.context = context;

        introsSettingsInstance = IntrosSettings.getInstance();

        this.dataSetChangedListener = dataSetChangedListener;
        IntentFilter filter = new IntentFilter();
        filter.addAction(IntrosService.ACTION_BOARDING_REQUEST_LIST_CHANGED);
        LocalBroadcastManager.getInstance(context).registerReceiver(intentReceiver, filter);

        // The listener gets the count at once, so a caller can size or hide the list before any
        // broadcast arrives.
        notifyDataSetChanged();

        if (dataSetChangedListener != null) {
            dataSetChangedListener.onDataSetChanged(getItemCount());
        }
    }

    /**
     * Must be called when the owning screen goes away; it balances the registration made in the
     * constructor.
     */
    public void destroyAdapter() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(intentReceiver);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_boarding_request, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The position indexes the live settings list directly, so the list must not shrink
        // between getItemCount and this bind without a refresh.
        BoardingRequest boardingRequest = introsSettingsInstance.getBoardingRequestList().get(position);

        holder.getSwitchBoardingRequest().setText(boardingRequest.toString());
        // The listener is replaced before setChecked below, so the programmatic check fires this
        // row's listener rather than one left over from a recycled row.
        holder.getSwitchBoardingRequest().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton view, boolean isChecked) {
                // The guard makes the setChecked call below a no-op, because then the switch state
                // already equals isActive; only a real user toggle writes the request back.
                if (boardingRequest.isActive() != isChecked) {
                    boardingRequest.setActive(isChecked);
                    introsSettingsInstance.addOrReplaceBoardingRequest(boardingRequest);

                    // Only switching on starts matching; switching off just saves the inactive
                    // state.
                    if (isChecked) {
                        IntrosService.startBoardingRequestMatching();
                    }
                }
            }
        });
        holder.getSwitchBoardingRequest().setChecked(boardingRequest.isActive());

        holder.getButtonRemoveBoardingRequest().setContentDescription(String.format(
                context.getResources().getString(R.string.buttonRemoveBoardingRequest),
                boardingRequest.getLineNumber(),
                boardingRequest.getLineDestination()
        ));
        // The request is stored on the button, so the click removes the item bound to this holder
        // at the time of the click, not one captured by a stale position.
        holder.getButtonRemoveBoardingRequest().setTag(boardingRequest);
        holder.getButtonRemoveBoardingRequest().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The adapter refreshes itself here rather than waiting for a broadcast, and then
                // reports the smaller count.
                introsSettingsInstance.removeBoardingRequest((BoardingRequest) view.getTag());
                notifyDataSetChanged();

                if (dataSetChangedListener != null) {
                    dataSetChangedListener.onDataSetChanged(getItemCount());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return introsSettingsInstance.getBoardingRequestList().size();
    }

    /**
     * Receives the item count after each refresh, for example to show an empty-state view when it
     * is 0.
     */
    public interface OnBoardingRequestDataSetChangedListener {
        void onDataSetChanged(int itemCount);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final SwitchCompat switchBoardingRequest;
        private final Button buttonRemoveBoardingRequest;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            switchBoardingRequest = itemView.findViewById(R.id.switchBoardingRequest);
            buttonRemoveBoardingRequest = itemView.findViewById(R.id.buttonRemoveBoardingRequest);
        }

        public SwitchCompat getSwitchBoardingRequest() {
            return switchBoardingRequest;
        }

        public Button getButtonRemoveBoardingRequest() {
            return buttonRemoveBoardingRequest;
        }
    }
}
