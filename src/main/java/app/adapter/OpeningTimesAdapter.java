/*
 * Shows opening times from two parallel lists, day labels and time spans, matched by index.
 * setData replaces both and redraws every row; before it is called, both lists are empty.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import res.LayoutIds;
import res.ViewIds;

/**
 * Lists a charging point's opening times, one row per day with its time span.
 */
public class OpeningTimesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<String> days = new ArrayList<>();
    private ArrayList<String> times = new ArrayList<>();

    /**
     * Looks up the two text views once, when the row is created, so binding a row only sets text.
     */
    private static class OpeningTimeViewHolder extends RecyclerView.ViewHolder {

        TextView dayText;
        TextView timeText;

        OpeningTimeViewHolder(@NonNull View itemView) {
            super(itemView);
            dayText = itemView.findViewById(ViewIds.day_text);
            timeText = itemView.findViewById(ViewIds.time_text);
        }
    }

    public void setData(ArrayList<String> days, ArrayList<String> times) {
        this.days = days;
        this.times = times;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.item_opening_time, parent, false);
        return new OpeningTimeViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates OpeningTimeViewHolder rows.
        OpeningTimeViewHolder timeHolder = (OpeningTimeViewHolder) holder;
        timeHolder.dayText.setText(days.get(position));
        timeHolder.timeText.setText(times.get(position));
    }

    @Override
    public int getItemCount() {
        // The row count comes from days alone, so times needs at least as many entries, or binding
        // a row past its end throws IndexOutOfBoundsException.
        return days.size();
    }
}
