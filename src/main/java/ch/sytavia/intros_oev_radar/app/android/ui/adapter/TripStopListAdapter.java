/*
 * Feeds a RecyclerView with the stops of one trip, one row per stop. submitStops tags each stop as
 * start, destination or intermediate by its index and stores the tagged list, which getItemCount
 * and onBindViewHolder then read. The tag decides which times a row shows and whether its name is
 * bold. Each row also gets a spoken description and a click handler that hands its stop to the
 * StopItemListener given at construction.
 */
package ch.sytavia.intros_oev_radar.app.android.ui.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ch.sytavia.intros_oev_radar.app.android.R;
import ch.sytavia.intros_oev_radar.app.android.pt.PTHelper;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.Stop;

import java.util.stream.Collectors;
import java.util.stream.IntStream;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TripStopListAdapter extends RecyclerView.Adapter<TripStopListAdapter.ViewHolder> {

    private final Context context;
    /**
     * Replaced as a whole by submitStops and never changed in place; it starts empty.
     */
    private List<StopItem> stopItemList = new ArrayList<>();
    private final StopItemListener stopItemListener;

    public TripStopListAdapter(Context context, StopItemListener stopItemListener) {
        super();
        this.context = context;
        this.stopItemListener = stopItemListener;
        // Because getItemId returns the position, each row's stable id is simply its index in the
        // current list.
        setHasStableIds(true);
    }

    /**
     * Only the index decides the type: stops A, B, C become START, INTERMEDIATE, DESTINATION. A
     * single stop is START only, as the index 0 check comes first, and an empty list gives no
     * rows.
     */
    public void submitStops(List<Stop> stops) {
        stopItemList = IntStream.range(0, stops.size()).mapToObj(i -> {
            StopType stopType = StopType.INTERMEDIATE;
            if (i == 0) {
                stopType = StopType.START;
            } else if (i == stops.size() - 1) {
                stopType = StopType.DESTINATION;
            }

            return new StopItem(stops.get(i), stopType);
        }).collect(Collectors.toList());
    }

    @NonNull
    @Override
    public TripStopListAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.listitem_tripstop, parent, false);

        return new TripStopListAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TripStopListAdapter.ViewHolder holder, int position) {
        StopItem item = stopItemList.get(position);
        Stop stop = item.getStop();
        StopType stopType = item.getStopType();

        holder.getStopName().setText(stop.getStation().getName());
        // Reset first, as a holder may have shown another row of an earlier list.
        holder.getStopName().setTypeface(Typeface.DEFAULT);
        // Both time fields are made visible first so that the branches below only need to hide
        // what a row lacks.
        holder.getStopTimePrimary().setVisibility(View.VISIBLE);
        holder.getStopTimeSecondary().setVisibility(View.VISIBLE);
        // Start and destination rows show a single time, the departure for the start and the
        // arrival for the destination. That field is hidden when the time is null.
        if (stopType == StopType.START) {
            holder.getStopName().setTypeface(Typeface.DEFAULT_BOLD);
            holder.getStopTimeSecondary().setVisibility(View.GONE);
            if (stop.getDepartureTime() != null) {
                holder.getStopTimePrimary().setText(PTHelper.formatAbsoluteDepartureTime(context, stop.getDepartureTime(), false));
            } else {
                holder.getStopTimePrimary().setVisibility(View.GONE);
            }
        } else if (stopType == StopType.DESTINATION) {
            holder.getStopName().setTypeface(Typeface.DEFAULT_BOLD);
            holder.getStopTimeSecondary().setVisibility(View.GONE);
            if (stop.getArrivalTime() != null) {
                holder.getStopTimePrimary().setText(PTHelper.formatAbsoluteDepartureTime(context, stop.getArrivalTime(), false));
            } else {
                holder.getStopTimePrimary().setVisibility(View.GONE);
            }
        } else if (stopType == StopType.INTERMEDIATE) {
            // When both times exist, the primary field holds the departure and the secondary holds
            // the arrival. With only one time, it goes into the primary field and the secondary is
            // hidden; with neither, both are hidden.
            if (stop.getDepartureTime() != null && stop.getArrivalTime() != null) {
                holder.getStopTimePrimary().setText(PTHelper.formatAbsoluteDepartureTime(context, stop.getDepartureTime(), false));
                holder.getStopTimeSecondary().setText(PTHelper.formatAbsoluteDepartureTime(context, stop.getArrivalTime(), false));
            } else if (stop.getDepartureTime() != null) {
                holder.getStopTimePrimary().setText(PTHelper.formatAbsoluteDepartureTime(context, stop.getDepartureTime(), false));
                holder.getStopTimeSecondary().setVisibility(View.GONE);
            } else if (stop.getArrivalTime() != null) {
                holder.getStopTimePrimary().setText(PTHelper.formatAbsoluteDepartureTime(context, stop.getArrivalTime(), false));
                holder.getStopTimeSecondary().setVisibility(View.GONE);
            } else {
                holder.getStopTimePrimary().setVisibility(View.GONE);
                holder.getStopTimeSecondary().setVisibility(View.GONE);
            }
        }

        // The spoken description uses the departure time, or the arrival time where there is none,
        // as for the destination row.
        Date spokenTime = stop.getDepartureTime() != null ? stop.getDepartureTime() : stop.getArrivalTime();
        // The string resource is filled with the station name, then the relative time, then the
        // absolute time. Both are formatted with the flag set to true, unlike the visible times,
        // which pass false.
        holder.getContainer().setContentDescription(String.format(context.getResources().getString(R.string.labelTripAdapterCD),
                stop.getStation().getName(),
                PTHelper.formatRelativeDepartureTime(context, spokenTime, true),
                PTHelper.formatAbsoluteDepartureTime(context, spokenTime, true))
        );

        // A new listener is set on every bind, so a reused holder reports the stop it shows now
        // rather than an earlier one.
        holder.getContainer().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopItemListener.onClick(stop);
            }
        });
    }

    @Override
    public int getItemCount() {
        // Zero until submitStops is called, since the list starts out empty.
        return stopItemList.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so RecyclerView only hands a recycled holder back to
        // the same position.
        return position;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final View container;
        private final TextView stopName;
        private final TextView stopTimePrimary;
        private final TextView stopTimeSecondary;

        public ViewHolder(View itemView) {
            super(itemView);

            // The four views are looked up once per holder so that binding does not search the
            // layout again.
            container = itemView.findViewById(R.id.stopItemContainer);
            stopName = itemView.findViewById(R.id.stopName);
            stopTimePrimary = itemView.findViewById(R.id.stopTimePrimary);
            stopTimeSecondary = itemView.findViewById(R.id.stopTimeSecondary);
        }

        public View getContainer() {
            return container;
        }

        public TextView getStopName() {
            return stopName;
        }

        public TextView getStopTimePrimary() {
            return stopTimePrimary;
        }

        public TextView getStopTimeSecondary() {
            return stopTimeSecondary;
        }
    }

    /**
     * Pairs a stop with the role submitStops derived from its index, so binding a row needs no
     * access to its neighbours.
     */
    static class StopItem {
        private final Stop stop;
        private final StopType stopType;

        public StopItem(Stop stop, StopType stopType) {
            this.stop = stop;
            this.stopType = stopType;
        }

        public Stop getStop() {
            return this.stop;
        }

        public StopType getStopType() {
            return stopType;
        }
    }

    enum StopType {
        START,
        DESTINATION,
        INTERMEDIATE
    }

    /**
     * Implemented by the owner of the adapter; it receives the Stop of the row that was tapped.
     */
    public interface StopItemListener {
        void onClick(Stop stop);
    }
}
