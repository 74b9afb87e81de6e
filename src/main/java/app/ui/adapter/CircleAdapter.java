/*
 * Shows CircleItem rows in a RecyclerView, each with the item's code and name in two text views.
 * onCreateViewHolder inflates list_item_circle into a CircleViewHolder, and onBindViewHolder fills
 * that holder for the item at a position. The list is kept by reference, so the caller must notify
 * the adapter after changing it.
 */
package app.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.map.model.CircleItem;

import java.util.List;

import tr.gov.dalrolix.konyasehirhastanesi.R;

/**
 * Circle list adapter for RecycleView
 *
 */

public class CircleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public class CircleViewHolder extends RecyclerView.ViewHolder {
        public TextView codeView;
        public TextView nameView;

        public CircleViewHolder(View view) {
            super(view);
            // Both views are found once per holder, so every later bind reuses them without a
            // lookup.
            codeView = (TextView) view.findViewById(R.id.textview_code);
            nameView = (TextView) view.findViewById(R.id.textview_name);
        }
    }

    private List<CircleItem> circles;

    public CircleAdapter(List<CircleItem> circles) {
        this.circles = circles;
    }

    @Override
    public int getItemCount() {
        return circles.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        CircleViewHolder myHolder = (CircleViewHolder) holder;
        CircleItem circle = circles.get(position);
        // A null entry is skipped, so a recycled row keeps the text of the item it last showed.
        if (circle != null) {
            myHolder.codeView.setText(circle.getCode());
            myHolder.nameView.setText(circle.getName());
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_circle, parent, false);
        return new CircleViewHolder(view);
    }
}
