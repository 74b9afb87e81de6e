/*
 * Feeds row touches through a GestureDetector. onInterceptTouchEvent reports a click when the
 * detector confirms a single tap, and the detector's long-press callback reports a long click. In
 * both cases the row under the touch point is found with findChildViewUnder and its adapter
 * position is passed on; that position can be RecyclerView.NO_POSITION.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Turns touches on RecyclerView rows into click and long-click callbacks with the row view and
 * its adapter position.
 */
public class RecyclerTouchListener implements RecyclerView.OnItemTouchListener{

    GestureDetector gestureDetector;
    private ClickListener listener;

    /**
     * Interface for clicking on recyclerview
     */
    public interface ClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }

    public RecyclerTouchListener(Context context, final RecyclerView recyclerView, final ClickListener listener){
        this.listener = listener;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true makes gestureDetector.onTouchEvent return true on the finger-up
                // of a tap, which is what triggers onItemClick below.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null && listener != null){
                    listener.onItemLongClick(child, recyclerView.getChildAdapterPosition(child));
                }
            }
        });
    }
    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {

        View child = rv.findChildViewUnder(e.getX(), e.getY());
        // Because of short-circuiting, the detector sees only events over a row while a listener
        // is set. Returning true on a tap intercepts that event from the RecyclerView.
        if (child != null && listener != null && gestureDetector.onTouchEvent(e)){
            listener.onItemClick(child, rv.getChildAdapterPosition(child));
            return true;
        }
        return false;
    }

    /**
     * Nothing is done here, since every callback is raised from onInterceptTouchEvent or the
     * detector.
     */
    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }
}
