/*
 * Shows a list of pharmacies that the caller pushes in through setPharmacies, with an empty-state
 * view when the list has no entries. Tapping a row posts a MainPageEvent for the pharmacy detail
 * page on the default EventBus, and a swipe refresh calls the listener's onFinished. Data can
 * arrive before the views exist: setPharmacies copies into the pharmacies field in both cases and
 * redraws only once onActivityCreated has set the created flag. Otherwise initViews draws the
 * stored list.
 */
package tr.gov.dalrolix.konyasehirhastanesi.fragments.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.map.callback.CompletionCallback;
import app.map.model.NavigationStep;
import app.ui.adapter.DetailedAdapter;
import app.ui.adapter.RecyclerTouchListener;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import tr.gov.dalrolix.konyasehirhastanesi.R;
import tr.gov.dalrolix.konyasehirhastanesi.models.events.MainPageEvent;

public class PharmacyListFragment extends Fragment {

    /**
     * A single list object whose contents are replaced; the row-click handler reads it by
     * position.
     */
    private List<NavigationStep>   pharmacies = new ArrayList<>();
    private RecyclerView           pharmacyList;
    private DetailedAdapter        adapter;
    private SwipeRefreshLayout     swipeRefresh;
    private CompletionCallback     listener;
    /**
     * Set in onActivityCreated. Until then setPharmacies only stores the list, and initViews displays it later.
     */
    private AtomicBoolean          created = new AtomicBoolean(false);
    private View                   emptyView;



    public static PharmacyListFragment newInstance(CompletionCallback listener) {
        PharmacyListFragment fragment = new PharmacyListFragment();
        fragment.listener = listener;

        return fragment;
    }

    private void initViews(final View view) {

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setColorSchemeResources(R.color.colorwarning);

        adapter = new DetailedAdapter(getActivity(), pharmacies);
        pharmacyList = (RecyclerView) view.findViewById(R.id.recyclerview_pharmacy);

        LinearLayoutManager manager = new LinearLayoutManager(getActivity().getApplicationContext());
        pharmacyList.setLayoutManager(manager);
        pharmacyList.setItemAnimator(new DefaultItemAnimator());
        pharmacyList.setAdapter(adapter);

        pharmacyList.addOnItemTouchListener(new RecyclerTouchListener(getContext(), pharmacyList, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                NavigationStep step = pharmacies.get(position);
                EventBus.getDefault().post(new MainPageEvent(MainPageEvent.MainPages.PHARMACYDETAIL, step));
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        }));

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                listener.onFinished();
                // The spinner stops at once. The refresh itself is whatever the listener does, and
                // new data comes back through setPharmacies.
                swipeRefresh.setRefreshing(false);
            }
        });

        emptyView = view.findViewById(R.id.linearLayout_no_pharmacy);

        // Only a stored non-empty list is drawn here. With none, the list and empty view keep the
        // visibility they have in the layout.
        if (!pharmacies.isEmpty())
            showPharmacies(pharmacies);

    }


    private void showPharmacies(final List<NavigationStep> pharmacies) {
        // Posted to the UI thread so setPharmacies can be called from any thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (pharmacies.size() > 0) {
                    emptyView.setVisibility(View.GONE);
                    pharmacyList.setVisibility(View.VISIBLE);

                    // The adapter is rebuilt over the list passed in. When called from
                    // setPharmacies, that is the caller's list, not the pharmacies field.
                    adapter = new DetailedAdapter(getActivity(), pharmacies);
                    pharmacyList.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                }
                else {
                    emptyView.setVisibility(View.VISIBLE);
                    pharmacyList.setVisibility(View.GONE);
                }


            }
        });
    }

    public void setPharmacies(List<NavigationStep> pharmacies) {

        // The redraw is posted before the field is refilled, so it draws the argument list, not
        // the field.
        if (this.created.get()) {
            showPharmacies(pharmacies);
        }

        // Locks on the list object while its contents are replaced.
        synchronized (this.pharmacies) {
            this.pharmacies.clear();
            this.pharmacies.addAll(pharmacies);
        }
    }




    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        created.set(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pharmacy_list, container, false);
        initViews(view);
        return view;
    }


}
