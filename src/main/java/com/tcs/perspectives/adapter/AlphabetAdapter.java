/*
 * Shows a fixed array of TextValue entries as a clickable list, and tapping a row passes that
 * entry's text to a ResultListener. The listener is taken from the inflated view's context in
 * onCreateViewHolder, so it is set before any bind runs, and the hosting context must implement
 * ResultListener.
 */
package com.tcs.perspectives.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tcs.perspectives.R;
import com.tcs.perspectives.activity.ResultListener;
import com.tcs.perspectives.model.TextValue;

public class AlphabetAdapter extends RecyclerView.Adapter<AlphabetAdapter.AlphabetViewHolder> {

    private final TextValue[] items;

    /**
     * Reassigned on every onCreateViewHolder call and null until the first holder is created.
     */
    ResultListener activity;
    public AlphabetAdapter(TextValue[] items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.length;
    }

    @Override
    public void onBindViewHolder(final AlphabetViewHolder holder, int position) {
        // Final so the anonymous click listener can use it; each bind installs a new listener, so
        // a recycled row reports its current item.
        final TextValue item = items[position];
        holder.label.setText(items[position].getText());

        holder.childLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.onResult(item.getText());
            }


        });
    }

    @Override
    public AlphabetViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view =
                LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_alphabetical, parent, false);
        AlphabetViewHolder holder = new AlphabetViewHolder(view);
        // The cast throws ClassCastException if the parent's context does not implement
        // ResultListener.
        activity = (ResultListener) view.getContext();
        return holder;
    }

    public static class AlphabetViewHolder extends RecyclerView.ViewHolder {

        public final TextView label;
        public final LinearLayout childLayout;

        public AlphabetViewHolder(View view) {
            super(view);
            label = view.findViewById(R.id.lblListItem);
            childLayout = view.findViewById(R.id.linn_child);
        }
    }
}
