/*
 * Shows PlaceLabel items in a RecyclerView as single text rows inflated from list_item_simple.
 * Each row shows only the label's subtitle. The list is kept by reference, so changes to it need a
 * notify call on the adapter.
 */
package app.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.map.model.PlaceLabel;

import java.util.List;

import tr.gov.dalrolix.konyasehirhastanesi.R;

/**
 * Simple list adapter for RecycleView
 *
 */

public class SimpleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public class SimpleViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView;

        public SimpleViewHolder(View view) {
            super(view);
            nameView = (TextView) view.findViewById(R.id.textview_name);
        }
    }

    private List<PlaceLabel> items;

    public SimpleAdapter(List<PlaceLabel> items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SimpleViewHolder myHolder = (SimpleViewHolder) holder;
        PlaceLabel label = items.get(position);
        // A null entry is skipped, so a recycled row keeps the text of the item it last showed.
        if (label != null) {
            myHolder.nameView.setText(label.getSubtitle());
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_simple, parent, false);
        return new SimpleViewHolder(view);
    }
}
