/*
 * Shows one month's DayItem cells in a grid and reacts to taps. setItems copies the supplied items
 * into the adapter's own list. Each bind maps an item's flags onto view states and installs a
 * click handler. That handler reports the day to the CalendarCallback, then marks it as the only
 * selected item and redraws every cell.
 */
package com.zenvotro.mtsplus.widget.calendar.adapter;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvotro.mtsplus.calendar.LayoutCalendarDayBinding;
import com.zenvotro.mtsplus.widget.calendar.model.DayItem;

import java.util.ArrayList;
import java.util.List;

public class DayAdapter extends RecyclerView.Adapter<DayAdapter.DayViewHolder> {
    private List<DayItem> items = new ArrayList<>();
    /**
     * Filled by the first setItems call that finds it empty; later calls leave it unchanged.
     */
    private List<DayItem> allItems = new ArrayList<>();
    private CalendarCallback listener;

    public DayAdapter(CalendarCallback listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public DayViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutCalendarDayBinding binding = LayoutCalendarDayBinding.inflate(
                LayoutInflater.from(parent.getContext())
                , parent
                , false
        );

        return new DayViewHolder(binding);
    }

    @SuppressLint("NotifyDataSetChanged")
    private void selectDay(DayItem d) {
        for (DayItem i: items) {
            // DayItem does not override equals, so this is an identity check: only the tapped
            // instance becomes selected, and the caller's shared DayItem objects change too.
            boolean selected = i.equals(d);
            i.isSelected = selected;
        }
        notifyDataSetChanged();
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setItems(List<DayItem> items) {
        if (allItems.isEmpty()) allItems.addAll(items);
        // The list is cleared and refilled instead of replaced, so the adapter never holds the
        // caller's list itself.
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull DayViewHolder holder, int position) {
        DayItem item = items.get(position);

        holder.bind(item);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class DayViewHolder extends RecyclerView.ViewHolder {
        LayoutCalendarDayBinding binding;

        public DayViewHolder(LayoutCalendarDayBinding binding) {
            super(binding.getRoot());

            this.binding = binding;

        }

        private void onDayClicked(DayItem d, View v) {
            if (listener != null) {
                listener.onDaySelected(d);
            }

            // The callback runs before the selection is redrawn, so it receives the item with its
            // old isSelected value.
            selectDay(d);
        }

        public void bind(DayItem item) {
            // Blank padding cells show no number.
            String txt = item.isBlank ? "" : String.valueOf(item.day);
            this.binding.dayText.setText(txt);
            // Flags map onto view states: activated for weekends, selected for today, hovered for
            // the chosen day and enabled for days not after today. A blank cell is disabled
            // because its isEnabled defaults to false.
            this.binding.dayText.setActivated(item.isWeekend);
            this.binding.dayText.setSelected(item.isToday);
            this.binding.dayText.setEnabled(item.isEnabled);
            this.binding.dayText.setHovered(item.isSelected);
            this.binding.getRoot().setEnabled(item.isEnabled);

            // The handler is set on every bind, so a recycled holder reports its current item and
            // not the one it showed first.
            this.binding.getRoot().setOnClickListener((v) -> onDayClicked(item, v));
        }
    }

}
