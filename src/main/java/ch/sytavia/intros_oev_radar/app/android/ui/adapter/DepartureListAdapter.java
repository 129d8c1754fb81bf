/*
 * Renders a station's departure board as rows showing the line label, direction, the minutes until
 * departure, the planned time, any delay, and icons for equipped, not-equipped and
 * already-requested departures. Callers push whole lists through submitDepartures. AsyncListDiffer
 * compares each new list with the current one and dispatches the row updates, and binding always
 * reads its current list. Equipment status comes from the SettingsManager timetable. Whether a
 * boarding request is active is checked against IntrosSettings, using a request built from the
 * station set with setStation and the departure. Clicks and long-clicks go to the
 * DepartureItemListener.
 */
package ch.sytavia.intros_oev_radar.app.android.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.AsyncListDiffer;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import ch.sytavia.intros_oev_radar.app.android.R;
import ch.sytavia.intros_oev_radar.app.android.pt.PTHelper;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.Departure;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.Station;
import ch.sytavia.intros_oev_radar.app.android.pt.timetable.Timetable;
import ch.sytavia.intros_oev_radar.app.android.util.SettingsManager;
import ch.sytavia.intros_oev_radar.detector.android.data.user.BoardingRequest;
import ch.sytavia.intros_oev_radar.detector.android.util.IntrosSettings;

import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class DepartureListAdapter extends RecyclerView.Adapter<DepartureListAdapter.ViewHolder> {

    /**
     * Holds the list that is shown; getItemCount and onBindViewHolder both read its current list,
     * so they never see a list that is only half diffed.
     */
    private final AsyncListDiffer<Departure> asyncListDiffer;
    private final SettingsManager settingsManagerInstance;
    private final DepartureItemListener departureItemListener;
    private final Context context;
    /**
     * Used only when binding, to build each row's boarding request; a new station affects only
     * rows bound after it is set.
     */
    private Station station;

    /**
     * Replaces the whole list; the diff is computed off the main thread, so the change shows up a
     * little later, not on return.
     */
    public void submitDepartures(List<Departure> departureList) {
        asyncListDiffer.submitList(departureList);
    }

    /**
     * Does not trigger a rebind; call it before submitting the departures for that station.
     */
    public void setStation(Station station) {
        this.station = station;
    }

    public DepartureListAdapter(Context context, DepartureItemListener departureItemListener) {
        this.context = context;
        this.departureItemListener = departureItemListener;

        this.asyncListDiffer = new AsyncListDiffer<>(this, new DiffUtilCallback());

        settingsManagerInstance = SettingsManager.getInstance();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_departure, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final Departure departure = asyncListDiffer.getCurrentList().get(position);

        String vehicleType = departure.getLine().getVehicle();
        // The label built below reads for example "Bus 33" for vehicle "Bus" and number "33", but
        // only "S12" for vehicle "S" and number "S12"; trim drops the leading space left by the
        // empty vehicle part.
        String lineNumber = PTHelper.removeLeadingZeros(departure.getLine().getNumber());
        // the vehicle type is omitted when the line number already contains it
        String departureTextLineLabel = String.format("%s %s",
                (lineNumber.contains(vehicleType)) ? "" : vehicleType,
                lineNumber).trim();

        Timetable timetable = settingsManagerInstance.getTimetable();
        // A missing timetable counts as not equipped, so every row then shows the not-equipped
        // icon and gets no long-click.
        boolean departureEquipped = (timetable != null && timetable.isLineEquipped(departure.getLine()));
        String equippedLabel = "";
        if (!departureEquipped) {
            equippedLabel = context.getString(R.string.departureNotEquipped);
        }

        holder.getContainer().setOnClickListener(view -> departureItemListener.onClick(departure));
        // Only equipped departures get a long-click; a recycled holder's listener for an earlier
        // equipped row is cleared.
        if (departureEquipped) {
            holder.getContainer().setOnLongClickListener(view -> {
                departureItemListener.onLongClick(departure);

                return true;
            });
        } else {
            holder.getContainer().setOnLongClickListener(null);
        }
        holder.getDepartureLineLabel().setText(departureTextLineLabel);

        // Built for every bind, so the request icon follows changes in IntrosSettings the next
        // time the row is bound.
        BoardingRequest boardingRequest = PTHelper.createBoardingRequest(station, departure);
        final boolean containsAlreadyActiveBoardingRequest = IntrosSettings.getInstance().containsAlreadyActiveBoardingRequest(boardingRequest);
        holder.getDepartureBoardRequestLabel().setVisibility((containsAlreadyActiveBoardingRequest ? View.VISIBLE : View.GONE));
        // Both icons are hidden first and one is then shown, so a recycled holder never shows
        // both.
        holder.getDepartureEquippedLabel().setVisibility(View.GONE);
        holder.getDepartureNotEquippedLabel().setVisibility(View.GONE);
        if (departureEquipped) {
            holder.getDepartureEquippedLabel().setVisibility(View.VISIBLE);
        } else {
            holder.getDepartureNotEquippedLabel().setVisibility(View.VISIBLE);
        }
        holder.getDepartureDirection().setText(departure.getDestination().getName());
        Date plannedDepartureTime = departure.getDepartureTime();
        Date realTimeDepartureTime = departure.getRealTimeDepartureTime();
        // The countdown uses the real-time estimate when there is one; the clock time below always
        // shows the planned time, and the delay text carries the difference.
        Date departureTime = (realTimeDepartureTime != null ? realTimeDepartureTime : plannedDepartureTime);
        holder.getDepartureInMinutes().setText(PTHelper.formatRelativeDepartureTime(context, departureTime, false));
        holder.getDepartureTime().setText(PTHelper.formatAbsoluteDepartureTime(context, plannedDepartureTime, false));

        // Cleared first, as a recycled holder may still show the delay of its previous row.
        holder.getDepartureTimeDelay().setText("");
        if (realTimeDepartureTime != null) {
            // Truncated to whole minutes: 90 seconds late gives 1 and shows a delay, 50 seconds
            // gives 0 and shows none, and an early departure gives a negative value, which is also
            // not shown.
            long delayMilliseconds = (realTimeDepartureTime.getTime() - plannedDepartureTime.getTime());
            long delayMinutes = TimeUnit.MILLISECONDS.toMinutes(delayMilliseconds);

            if (delayMinutes > 0) {
                holder.getDepartureTimeDelay().setText(context.getString(R.string.departureTimeDelay, delayMinutes));
            }
        }
        // The spoken description uses the long forms of both times and adds the not-equipped text
        // only for unequipped lines, where equippedLabel is non-empty.
        holder.getContainer().setContentDescription(String.format(context.getResources().getString(R.string.labelDepartureAdapterCD),
                departureTextLineLabel,
                departure.getDestination().getName(),
                PTHelper.formatRelativeDepartureTime(context, departureTime, true),
                PTHelper.formatAbsoluteDepartureTime(context, departureTime, true),
                equippedLabel
        ));
    }

    @Override
    public int getItemCount() {
        return asyncListDiffer.getCurrentList().size();
    }

    /**
     * Throws IndexOutOfBoundsException when the current list is empty; callers must check
     * getItemCount first.
     */
    public Departure getFirstDeparture() {
        return asyncListDiffer.getCurrentList().get(0);
    }

    public interface DepartureItemListener {
        void onClick(Departure item);
        void onLongClick(Departure item);
    }

    /**
     * Identity and content both rest on Departure.equals, so a departure that no longer equals its
     * old version is animated as a removal plus an insertion, not as an in-place change.
     */
    private static class DiffUtilCallback extends DiffUtil.ItemCallback<Departure> {

        @Override
        public boolean areItemsTheSame(@NonNull Departure oldItem, @NonNull Departure newItem) {
            return oldItem.equals(newItem);
        }

        @Override
        public boolean areContentsTheSame(@NonNull Departure oldItem, @NonNull Departure newItem) {
            return oldItem.equals(newItem);
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final View container;
        private final TextView departureLineLabel;
        private final ImageView departureBoardRequestLabel;
        private final TextView departureDirection;
        private final TextView departureInMinutes;
        private final TextView departureTime;
        private final TextView departureTimeDelay;
        private final ImageView departureEquippedLabel;
        private final ImageView departureNotEquippedLabel;

        public View getContainer() {
            return container;
        }

        public TextView getDepartureLineLabel() {
            return departureLineLabel;
        }

        public ImageView getDepartureBoardRequestLabel() {
            return departureBoardRequestLabel;
        }

        public TextView getDepartureDirection() {
            return departureDirection;
        }

        public TextView getDepartureInMinutes() {
            return departureInMinutes;
        }

        public TextView getDepartureTime() {
            return departureTime;
        }

        public TextView getDepartureTimeDelay() {
            return departureTimeDelay;
        }

        public ImageView getDepartureEquippedLabel() {
            return departureEquippedLabel;
        }

        public ImageView getDepartureNotEquippedLabel() {
            return departureNotEquippedLabel;
        }

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            container = itemView.findViewById(R.id.listItemDepartureContainer);
            departureLineLabel = itemView.findViewById(R.id.departureLineLabel);
            departureBoardRequestLabel = itemView.findViewById(R.id.departureBoardRequestLabel);
            departureDirection = itemView.findViewById(R.id.departureDirection);
            departureInMinutes = itemView.findViewById(R.id.departureInMinutes);
            departureTime = itemView.findViewById(R.id.departureTime);
            departureTimeDelay = itemView.findViewById(R.id.departureTimeDelay);
            departureEquippedLabel = itemView.findViewById(R.id.departureEquippedIcon);
            departureNotEquippedLabel = itemView.findViewById(R.id.departureNotEquippedIcon);
        }
    }
}
