/*
 * Lists NavigationStep items in a RecyclerView. Each row shows the step's id, its title and, when
 * the value is non-zero, a distance taken from the step's floor value. Rows are inflated from
 * list_item_detailed and bound per position. The stored context supplies the kilometre and metre
 * unit strings.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.map.model.NavigationStep;

import java.text.DecimalFormat;
import java.util.List;

import tr.gov.dalrolix.konyasehirhastanesi.R;

public class DetailedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public class DetailedViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        public TextView addressView;
        public TextView distanceView;

        public DetailedViewHolder(View view) {
            super(view);
            nameView = (TextView) view.findViewById(R.id.textview_name);
            addressView = (TextView) view.findViewById(R.id.textview_address);
            distanceView = (TextView) view.findViewById(R.id.textview_distance);
        }
    }

    private List<NavigationStep> items;
    private Context context;

    /**
     * Formats kilometres with one digit after the point. It only receives values above 1, since
     * smaller distances stay in metres.
     */
    private DecimalFormat distanceFormat = new DecimalFormat("#.0");

    public DetailedAdapter(Context context, List<NavigationStep> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        DetailedViewHolder myHolder = (DetailedViewHolder) holder;
        NavigationStep step = items.get(position);
        if (step != null) {
            myHolder.nameView.setText(step.getId());
            myHolder.addressView.setText(step.getTitle());
            // A value of 0 hides the distance view and any other value shows it. Both branches set
            // visibility because rows are recycled.
            if (step.getFloor() != 0) {
                myHolder.distanceView.setVisibility(View.VISIBLE);
                // Values above 1000 are shown in kilometres: 1500 becomes 1.5 and is printed as
                // "1.5" followed by the km string. Exactly 1000 or less, negatives included, goes
                // to the metre branch, so 1000 prints as "1000" followed by the metre string.
                if (step.getFloor() > 1000) {
                    double dist = (step.getFloor() / 1000.0);
                    myHolder.distanceView.setText(distanceFormat.format(dist) + " " + context.getString(R.string.info_text_km));
                }
                else {
                    myHolder.distanceView.setText(step.getFloor() + " " + context.getString(R.string.info_text_meter));
                }
            }
            else myHolder.distanceView.setVisibility(View.GONE);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_detailed, parent, false);
        return new DetailedViewHolder(view);
    }
}
