/*
 * Shows a list of recent search results and, when one is tapped, broadcasts the chosen point or
 * category on the default EventBus. updateResources refills the shared resources list and removes
 * unwanted entries. onCreateView builds the RecyclerView through setupRecyclerView, which binds an
 * adapter to that same list and then sets the initialized flag. Results pushed before the view
 * exists stay in the list and appear when the first adapter is built; results pushed later replace
 * the adapter. A tap and pausing both hide the soft keyboard.
 */
package tr.gov.dalrolix.konyasehirhastanesi.fragments.navigation;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.adapter.RecyclerTouchListener;
import app.ui.adapter.ResourceAdapter;
import es.zaltaren.sdk.model.Resource;
import es.zaltaren.sdk.model.cartography.Poi;
import es.zaltaren.sdk.model.cartography.PoiCategory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;

import tr.gov.dalrolix.konyasehirhastanesi.R;
import tr.gov.dalrolix.konyasehirhastanesi.models.enums.ELanguage;
import tr.gov.dalrolix.konyasehirhastanesi.models.events.PoiEvent;

public class LatestSearchFragment extends Fragment {
    private ELanguage language;
    private List<Resource> resources = new ArrayList<>();
    private RecyclerView recyclerView;
    private ResourceAdapter adapter;
    /**
     * Becomes true only after setupRecyclerView has assigned recyclerView and adapter, so
     * updateResources never touches those fields while they are still null.
     */
    private AtomicBoolean initialized = new AtomicBoolean(false);

    /**
     * The language is kept in a field rather than in arguments and is passed to every adapter this
     * fragment builds.
     */
    public static LatestSearchFragment newInstance(ELanguage language) {
        LatestSearchFragment fragment = new LatestSearchFragment();
        fragment.language = language;
        return fragment;
    }

    private void setupRecyclerView(View v) {

        recyclerView = (RecyclerView) v.findViewById(R.id.recyclerview_latest);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);

        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getContext(), recyclerView, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // position indexes the resources list directly, so it relies on the adapter
                // showing this list in the same order.
                Resource selectedResource = resources.get(position);

                if (selectedResource == null) {
                    return;
                }

                // A resource that is neither a Poi nor a PoiCategory posts no event but still
                // hides the keyboard.
                if (selectedResource instanceof Poi) {
                    Poi poi = (Poi) selectedResource;
                    EventBus.getDefault().post(new PoiEvent(poi));
                } else if (selectedResource instanceof PoiCategory) {
                    PoiCategory poiCategory = (PoiCategory) selectedResource;
                    EventBus.getDefault().post(new PoiEvent(poiCategory));
                }

                // Hides the keyboard after a selection, for example one made after typing a query,
                // using the window token of whichever view has focus.
                View focusedView = getActivity().getCurrentFocus();
                if (focusedView != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));

        // The adapter receives the resources field itself, which updateResources clears and
        // refills.
        adapter = new ResourceAdapter(language, resources);
        recyclerView.setAdapter(adapter);

        initialized.set(true);
    }

    @Override
    public void onPause() {
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        super.onPause();
    }

    public void updateResources(Collection<Resource> results) {
        // Clearing first means each call replaces the earlier results instead of appending to
        // them.
        resources.clear();
        resources.addAll(results);

        // Keep only POIs of the "search" category and drop special categories
        Iterator<Resource> iterator = resources.iterator();
        while (iterator.hasNext()) {
            Resource resourceElement = iterator.next();
            if (resourceElement instanceof Poi) {
                Poi poi = (Poi) resourceElement;
                // A Poi stays only if its category code is exactly "search"; a Poi in any other
                // category, such as "elevator", is removed.
                if (!"search".equals(poi.getCategory().getCode())) {
                    iterator.remove();
                }
            } else if (resourceElement instanceof PoiCategory) {
                PoiCategory category = (PoiCategory) resourceElement;
                // Categories follow the opposite rule: these four codes are removed and every
                // other category stays.
                if ("search".equals(category.getCode()) || "mainentrance".equals(category.getCode()) || "elevator".equals(category.getCode()) || "escalator".equals(category.getCode()))
                    iterator.remove();
            }
        }
        // Before the view exists, only the list changes; setupRecyclerView picks it up later.
        if (initialized.get()) {

            adapter = new ResourceAdapter(language, resources);
            recyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_latestsearch_list, container, false);

        // Must run here so that recyclerView and adapter exist before initialized becomes true.
        setupRecyclerView(view);

        return view;
    }

}
