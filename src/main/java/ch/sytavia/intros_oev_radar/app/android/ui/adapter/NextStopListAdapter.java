/*
 * Shows the upcoming stops of a vehicle as single-text rows, each with the station name, the
 * minutes until departure and the clock time. The list is held by reference, and the overridden
 * notifyDataSetChanged prunes it before every redraw, removing stops that departed more than a
 * minute ago. A Handler posts this adapter as a Runnable just after each full minute, so the
 * countdowns and the pruning advance even when no new data arrives. Position updates trim the
 * stops already passed. destroyAdapter stops the timer.
 */
package ch.sytavia.intros_oev_radar.app.android.ui.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ch.sytavia.intros_oev_radar.app.android.R;
import ch.sytavia.intros_oev_radar.detector.android.data.vehicle.Vehicle;
import ch.sytavia.intros_oev_radar.detector.android.data.vehicle.details.NextStop;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.ListIterator;
import java.util.Locale;

import timber.log.Timber;

public class NextStopListAdapter extends ArrayAdapter<NextStop> implements Runnable {
    /**
     * Kept here instead of in ArrayAdapter's own storage; getCount and getItem are overridden to
     * read it.
     */
    private ArrayList<NextStop> nextStopList;
    private Context context;
    Handler refreshListHandler = null;

    public NextStopListAdapter(Context context, ArrayList<NextStop> nextStopList) {
        super(context, R.layout.layout_single_text_view);
        this.context = context;
        this.nextStopList = nextStopList;
        // The no-argument Handler binds to the Looper of the constructing thread, so the adapter
        // has to be built on a thread that has one, normally the main thread.
        this.refreshListHandler = new Handler();
        // first refresh one second after the next full minute, then every minute
        this.refreshListHandler.postDelayed(this, 60000L + 1000L - System.currentTimeMillis() % 60000L);
    }

    /**
     * The new list itself is pruned in place by the refresh, not a copy of it.
     */
    public void updateNextStopList(ArrayList<NextStop> newNextStopList) {
        nextStopList = newNextStopList;
        notifyDataSetChanged();
    }

    /**
     * Drops the stops ahead of the given station, which stays first: for A, B, C and station B the
     * list becomes B, C. If no stop matches, the list ends up empty, and a null id just refreshes.
     */
    public void updateNextStopList(String stationId) {
        if (stationId != null) {
            // The off-course marker means none of the listed stops apply any longer, so all of
            // them are removed.
            if (stationId.equals(Vehicle.OFF_COURSE_STATION_SEQUENCE_ID)) {
                Timber.d("off-course: cleanup");
                nextStopList.clear();
            } else {
                ListIterator<NextStop> iterator = nextStopList.listIterator();
                while (iterator.hasNext()) {
                    if (stationId.equals(iterator.next().getStationId())) {
                        break;
                    }

                    iterator.remove();
                    Timber.d("removed %1$s", stationId);
                }
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Without this the run method keeps posting itself each minute and keeps the adapter reachable
     * from the Handler.
     */
    public void destroyAdapter() {
        this.refreshListHandler.removeCallbacks(this);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        EntryHolder entryHolder;
        View nextStopListView;
        final NextStop item = getItem(position);
        final Date departureTime = item.getDeparture();
        final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        // Seconds are dropped so the countdown changes at the full minute, in step with the timer.
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // For example, a departure at 10:07:30 with the time now 10:05:45 gives (10:07:30 −
        // 10:05:00) / 60000 = 2 minutes, since integer division drops the rest.
        int departureInMinutes = (int) ((departureTime.getTime() - calendar.getTime().getTime()) / 60000L);
        // Stops from up to a minute ago are still listed, because pruning allows a minute of
        // grace, and they show 0 rather than a negative count.
        if (departureInMinutes < 0) {
            departureInMinutes = 0;
        }

        // New rows cache their label in an EntryHolder tag; recycled rows reuse that tag instead
        // of searching the view tree again.
        if (view == null) {
            nextStopListView = LayoutInflater.from(context).inflate(R.layout.layout_single_text_view, parent, false);
            entryHolder = new EntryHolder();
            entryHolder.label = nextStopListView.findViewById(R.id.label);

            nextStopListView.setTag(entryHolder);
        } else {
            entryHolder = (EntryHolder) view.getTag();
            nextStopListView = view;
        }

        entryHolder.label.setText(String.format("%1$s\n%2$s, %3$s",
                item.getStationName(),
                context.getResources().getQuantityString(R.plurals.minuteShort, departureInMinutes, departureInMinutes),
                String.format(context.getResources().getString(R.string.contentDescriptionAbsoluteDepartureTime), timeFormat.format(departureTime))
        ));
        // Same layout as the visible text, but with the long minute plural and the relative-time
        // wording so screen readers speak full words.
        entryHolder.label.setContentDescription(String.format("%1$s\n%2$s, %3$s",
                item.getStationName(),
                String.format(context.getResources().getString(R.string.contentDescriptionRelativeDepartureTime), context.getResources().getQuantityString(R.plurals.minuteLong, departureInMinutes, departureInMinutes)),
                String.format(context.getResources().getString(R.string.contentDescriptionAbsoluteDepartureTime), timeFormat.format(departureTime))
        ));

        return nextStopListView;
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return (nextStopList != null ? nextStopList.size() : 0);
    }

    @Override
    public NextStop getItem(int index) {
        // Out-of-range indexes give null instead of throwing.
        if (nextStopList != null) {
            try {
                return nextStopList.get(index);
            } catch (IndexOutOfBoundsException e) {
                return null;
            }
        }
        return null;
    }

    @Override
    public void notifyDataSetChanged() {
        // stops departed more than a minute ago are dropped
        final Date oneMinuteAgo = new Date(System.currentTimeMillis() - 60000L);
        // Removes through the iterator, which is the safe way to delete while looping over an
        // ArrayList.
        ListIterator<NextStop> iterator = nextStopList.listIterator();
        while (iterator.hasNext()) {
            NextStop nextStop = iterator.next();
            if (nextStop.getDeparture().before(oneMinuteAgo)) {
                iterator.remove();
            }
        }

        super.notifyDataSetChanged();
    }

    @Override
    public void run() {
        Timber.d("FullMinuteStopListUpdate");
        notifyDataSetChanged();
        refreshListHandler.postDelayed(this, 60000L);
    }

    private class EntryHolder {
        public TextView label;

        private EntryHolder() {
        }
    }
}
