/*
 * Shows one button per Floor and keeps one selected position highlighted. selectedIndex is the
 * shared state. Binding gives the row at that index a dark tint with white text, and gives every
 * other row the reverse. A tap or setSelectedIndex moves the index and rebinds the rows that
 * changed. Taps are reported to the optional FloorSelectListener with the tapped floor and whether
 * the selection moved.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import es.zaltaren.sdk.model.cartography.Floor;

import java.util.List;

import tr.gov.dalrolix.konyasehirhastanesi.R;

/**
 * Simple floor select adapter
 */

public class FloorSelectAdapter extends RecyclerView.Adapter<FloorSelectAdapter.FloorViewHolder> {

    /**
     * ViewHolder Class
     */
    public static class FloorViewHolder extends RecyclerView.ViewHolder {
        public Button button;

        public FloorViewHolder(View view) {
            super(view);
            button = (Button) view.findViewById(R.id.button_floor);
        }
    }

    /**
     * Floor select listener interface
     */
    public interface FloorSelectListener {
        /**
         * isChanged is false when the already selected floor is tapped again, so a listener can
         * tell a repeat tap from a real change.
         */
        void onFloorSelected(Floor floor, boolean isChanged);
    }

    private List<Floor> floors;
    private Context context;
    private FloorSelectListener listener = null;
    /**
     * Position in floors of the highlighted row; it is not checked against the list size.
     */
    private int selectedIndex;

    public FloorSelectAdapter(Context context, List<Floor> floors, int selectedIndex) {
        this.context = context;
        this.floors = floors;
        this.selectedIndex = selectedIndex;
    }

    /**
     * Set the new selected index
     * @param selectedIndex index
     */
    public void setSelectedIndex(int selectedIndex) {
        // Both the old and the new row are rebound, so the highlight moves.
        int oldIndex = this.selectedIndex;
        this.selectedIndex = selectedIndex;
        // If the new index equals the old one, that row is rebound twice.
        notifyItemChanged(oldIndex);
        notifyItemChanged(selectedIndex);
    }

    @Override
    public void onBindViewHolder(FloorViewHolder holder, int position) {
        final FloorViewHolder myHolder = holder;
        final Floor floor = floors.get(position);

        myHolder.button.setText(context.getString(R.string.floor) + " : " + String.valueOf(floor.getFloor()));

        // Both branches set the background and the text colour, because a recycled button may
        // still carry the other style from its last row.
        if (position == selectedIndex) {
            myHolder.button.setBackgroundTintList(context.getResources().getColorStateList(R.color.colorprimarydark));
            myHolder.button.setTextColor(ContextCompat.getColor(context, android.R.color.white));
        } else {
            myHolder.button.setBackgroundTintList(context.getResources().getColorStateList(android.R.color.white));
            myHolder.button.setTextColor(ContextCompat.getColor(context, R.color.colorprimarydark));
        }

        // A new listener is attached on every bind. It reads the holder's current adapter position
        // at tap time, not the position bound here.
        myHolder.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isChanged = false;
                // Example: with row 0 selected, tapping row 2 sets selectedIndex to 2, rebinds row
                // 0 to the plain style, styles row 2 directly here and reports floors.get(2) with
                // true. Tapping row 2 again reports it with false and changes no styling.
                if (myHolder.getAdapterPosition() != selectedIndex) {
                    isChanged = true;
                    int oldIndex = selectedIndex;
                    selectedIndex = myHolder.getAdapterPosition();
                    notifyItemChanged(oldIndex);
                    myHolder.button.setBackgroundTintList(context.getResources().getColorStateList(R.color.colorprimarydark));
                    myHolder.button.setTextColor(ContextCompat.getColor(context, android.R.color.white));
                }
                if (listener != null) {
                    listener.onFloorSelected(floors.get(myHolder.getAdapterPosition()), isChanged);
                }
            }
        });
    }

    @Override
    public FloorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_floor_select, parent, false);
        return new FloorViewHolder(view);
    }

    /**
     * Set floor select listener
     * @param listener FloorSelectListener
     */
    public void setListener(FloorSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return floors.size();
    }
}
