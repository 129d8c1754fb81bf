/*
 * Lists stations as rows with the name and, when a reference position is known, the distance to
 * it, and reports taps through StationItemListener. Callers push whole lists with submitStations,
 * and AsyncListDiffer computes the row changes and owns the list that is shown. The diff matches
 * stations by id and then compares them with equals to decide whether a row needs rebinding.
 * setPosition only stores the point, so distances update as rows are rebound.
 */
package ch.sytavia.intros_oev_radar.app.android.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.AsyncListDiffer;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import ch.sytavia.intros_oev_radar.app.android.R;
import ch.sytavia.intros_oev_radar.app.android.pt.PTHelper;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.Point;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.Station;

import java.util.ArrayList;
import java.util.List;

public class StationListAdapter extends RecyclerView.Adapter<StationListAdapter.ViewHolder> {

    private final AsyncListDiffer<Station> asyncListDiffer;
    private final StationItemListener stationItemListener;
    private final Context context;
    /**
     * Named like the bind parameter, so binding reads it through this.position; null means no
     * distance is shown.
     */
    private Point position;

    public void submitStations(List<Station> stationList) {
        asyncListDiffer.submitList(stationList);
    }

    /**
     * Does not rebind the visible rows; their distances change on their next bind or list update.
     */
    public void setPosition(Point position) {
        this.position = position;
    }

    public StationListAdapter(Context context, StationItemListener stationItemListener) {
        this.context = context;
        this.stationItemListener = stationItemListener;

         // Its current list is what getItemCount and onBindViewHolder read.
         this.asyncListDiffer = new AsyncListDiffer<>(this, new DiffUtilCallback());
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_station, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final Station station = asyncListDiffer.getCurrentList().get(position);

        String stationName = station.getName();
        String stationDistanceText = null;
        if (this.position != null) {
            // The whole number of meters picks both the plural form and the number shown, for
            // example "1 meter" against "250 meters" depending on the string resources.
            Integer distance = PTHelper.distanceBetweenTwoPoints(this.position, station.getCoord());
            stationDistanceText = context.getResources().getQuantityString(R.plurals.meter, distance, distance);
        }

        // Captures the station of this bind, so a recycled holder reports the station it shows
        // now.
        holder.getContainer().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stationItemListener.onClick(station);
            }
        });

        // The spoken description is the name alone, or the name and the distance on separate
        // lines.
        List<String> contentDescriptionList = new ArrayList<>();
        contentDescriptionList.add(stationName);
        if (stationDistanceText != null) {
            contentDescriptionList.add(stationDistanceText);
        }
        holder.getContainer().setContentDescription(TextUtils.join("\n", contentDescriptionList));

        holder.getStationName().setText(stationName);
        // With no position the distance view is emptied, as a recycled holder may still show the
        // distance of an earlier station.
        holder.getStationDistance().setText(stationDistanceText != null ? stationDistanceText : "");
    }

    @Override
    public int getItemCount() {
        return asyncListDiffer.getCurrentList().size();
    }

    public interface StationItemListener {
        void onClick(Station item);
    }

    private static class DiffUtilCallback extends DiffUtil.ItemCallback<Station> {

        /**
         * Same id means the same row, so a station whose details change is updated in place
         * instead of being removed and inserted again.
         */
        @Override
        public boolean areItemsTheSame(@NonNull Station oldItem, @NonNull Station newItem) {
            return oldItem.getId().equals(newItem.getId());
        }

        @Override
        public boolean areContentsTheSame(@NonNull Station oldItem, @NonNull Station newItem) {
            // Decides whether a row matched by id needs to be bound again.
            return oldItem.equals(newItem);
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final View container;
        private final TextView stationName;
        private final TextView stationDistance;

        public View getContainer() {
            return container;
        }

        public TextView getStationName() {
            return stationName;
        }

        public TextView getStationDistance() {
            return stationDistance;
        }

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            container = itemView.findViewById(R.id.stationItemContainer);
            stationName = itemView.findViewById(R.id.stationName);
            stationDistance = itemView.findViewById(R.id.stationDistance);
        }
    }
}
