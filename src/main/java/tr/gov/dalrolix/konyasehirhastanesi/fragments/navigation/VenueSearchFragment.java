/*
 * Shows a searchable, alphabetised list of points of interest in a RecyclerView. setPois keeps
 * only POIs whose category code is "search", splits them by whether their English custom field
 * mentions "service", and sorts them by their name in the chosen language. searchPois narrows the
 * shown list by name or keyword, and showAllPois restores the full list. A tap posts a PoiEvent on
 * the EventBus, hides the keyboard and appends the POI to the "latestSearch" list stored in Hawk.
 * The ready flag is set once the view exists, and the search and show methods refuse to run before
 * that.
 */
package tr.gov.dalrolix.konyasehirhastanesi.fragments.navigation;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import es.zaltaren.sdk.model.cartography.Poi;

import org.greenrobot.eventbus.EventBus;

import app.map.callback.ResultCallback;
import app.map.model.ResourceEntry;
import app.map.util.MapConstants;
import app.ui.adapter.PoiAdapter;
import app.ui.adapter.RecyclerTouchListener;
import com.orhanobut.hawk.Hawk;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;

import tr.gov.dalrolix.konyasehirhastanesi.R;
import tr.gov.dalrolix.konyasehirhastanesi.models.enums.ELanguage;
import tr.gov.dalrolix.konyasehirhastanesi.models.enums.EResourceType;
import tr.gov.dalrolix.konyasehirhastanesi.models.events.PoiEvent;

public class VenueSearchFragment extends Fragment{

    /**
     * Gives the custom-field key for names, the suffix of the keywords key, and the locale used
     * for lowercasing and collation.
     */
    private ELanguage language; //Selects the language of custom fields to read from
    /**
     * When true, setPois keeps only POIs whose English field contains "service"; when false, it
     * drops exactly those POIs.
     */
    private boolean showServices; //Show services

    private RecyclerView recyclerView;
    private PoiAdapter adapter;

    /**
     * allPois holds the filtered, sorted set; visiblePois is the one list instance every adapter
     * is built on, so it is cleared and refilled rather than replaced.
     */
    private List<Poi> allPois = new ArrayList<>();
    private List<Poi> visiblePois = new ArrayList<>();
    private AtomicBoolean ready = new AtomicBoolean(false);


    /**
     * Both values are set straight on the fields rather than passed through an arguments Bundle.
     */
    public static VenueSearchFragment newInstance(ELanguage language, boolean showServices){
        VenueSearchFragment fragment =  new VenueSearchFragment();
        fragment.language = language;
        fragment.showServices = showServices;
        return fragment;
    }

    private void setupRecyclerView(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview_venue);
        LinearLayoutManager mLayoutManager =  new LinearLayoutManager(getActivity().getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getContext(), recyclerView, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The position indexes visiblePois, which is the same list backing the current
                // adapter.
                Poi poi = visiblePois.get(position);
                if (poi != null){
                    EventBus.getDefault().post(new PoiEvent(poi));
                    //hides keyboard
                    View focusedView = getActivity().getCurrentFocus();
                    if (focusedView != null){
                        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(focusedView.getWindowToken(),
                                InputMethodManager.RESULT_UNCHANGED_SHOWN);
                    }
                    // Each tap reads the stored list, appends one entry and writes it back, so
                    // entries build up in tap order and repeat taps add duplicates.
                    List<ResourceEntry> resources = Hawk.get("latestSearch");
                    if (resources == null) {
                        resources = new ArrayList<>();
                    }
                    resources.add(new ResourceEntry(poi.getIdentifier(), EResourceType.POI));
                    Hawk.put("latestSearch", resources);
                }
            }
            @Override
            public void onItemLongClick(View view, int position) {
            }
        }));
        // Because the adapter wraps visiblePois, POIs given to setPois before the view existed
        // appear as soon as the view is built.
        adapter = new PoiAdapter(language, visiblePois);
        recyclerView.setAdapter(adapter);
        // Set last, so ready is only true once recyclerView and adapter are non-null.
        ready.set(true);
    }

    @Override
    public void onPause() {
        // Hides the soft keyboard when leaving the screen, the same way a tap on an item does.
        View focussedView = getActivity().getCurrentFocus();
        if (focussedView != null){
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(focussedView.getWindowToken(),
                    InputMethodManager.RESULT_UNCHANGED_SHOWN);
        }
        super.onPause();
    }

    public void showAllPois(ResultCallback<Void> result) {
        if (ready.get()){
            // Undoes any search filter by copying allPois, which is already sorted, back into the
            // shown list.
            visiblePois.clear();
            visiblePois.addAll(allPois);
            adapter = new PoiAdapter(language, visiblePois);
            recyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            result.onSuccess(null);
        }else{
            result.onError(MapConstants.ERROR_PARSE, "Venuetext content empty");
        }
    }


    public void setPois(Collection<Poi> pois) {
        allPois.clear();
        visiblePois.clear();
        allPois.addAll(pois);
        Iterator<Poi> iter = allPois.iterator();
        while (iter.hasNext()){
            Poi currentPoi = iter.next();
            // Example: a POI in category "search" with English field "Blood Services" lowercases
            // to "blood services" and contains "service", so it is kept only when showServices is
            // true; a POI in any other category is always removed.
            if (!"search".equals(currentPoi.getCategory().getCode())){
                iter.remove();
            }else if (showServices) {
                if (!currentPoi.getCustomFields().get(ELanguage.EN.toString()).toLowerCase(ELanguage.EN.getLocale()).contains("service")){
                    iter.remove();
                }
            } else if (currentPoi.getCustomFields().get(ELanguage.EN.toString()).toLowerCase(ELanguage.EN.getLocale()).contains("service")) {
                iter.remove();
            }
        }
        // POIs with no name in the chosen language sort last. For names "Ortopedi", null and
        // "Acil", the order becomes "Acil", "Ortopedi", null.
        Collections.sort(allPois, new Comparator<Poi>() {
            @Override
            public int compare(Poi o1, Poi o2) {
                String o1Name = o1.getCustomFields().get(language.toString());
                    String o2Name = o2.getCustomFields().get( language.toString());
                    java.text.Collator collator = java.text.Collator.getInstance(language.getLocale());
                if (o1Name == null){
                    return o2Name == null ? 0 : 1;
                }else if (o2Name == null){
                    return -1;
                }else{
                    return collator.compare(o1Name, o2Name);
                }
            }

        });
        visiblePois.addAll(allPois);
        // Before the view exists, only the lists are updated, and setupRecyclerView later shows
        // them.
        if (ready.get()){
            adapter = new PoiAdapter(language, visiblePois);
            recyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
    }


    public void searchPois(String inputText, ResultCallback<Void> result) {
        if (ready.get()){
            // The input is lowercased with the same locale as the fields, so matching is a
            // case-insensitive substring test.
            inputText = inputText.toLowerCase(language.getLocale());
            visiblePois.clear();
            // The set holds each POI once even if several of its keywords match, but it loses
            // order, so the result is sorted again below.
            Set<Poi> filteredPois = new HashSet<>();
            for (Poi currentPoi : allPois){
                // For example, a locale string of "tr" gives the key "keywords_tr".
                String keywordsField = currentPoi.getCustomFields().get("keywords_"+language.getLocale().toString());
                // Keywords are checked only when the name does not match.
                if (currentPoi.getCustomFields().get(language.toString()).toLowerCase(language.getLocale()).contains(inputText)){
                    filteredPois.add(currentPoi);
                }else if (keywordsField != null){
                    try {
                        // The field must be a JSON array of strings, and each element is cast to
                        // String.
                        JSONArray keywords = new JSONArray(keywordsField);
                        for (int i = 0; i < keywords.length(); i++){
                            if (((String)keywords.get(i)).toLowerCase(language.getLocale()).contains(inputText)){
                                filteredPois.add(currentPoi);
                            }
                        }
                    } catch (JSONException e) {
                        // A malformed keywords field is reported to the callback, that POI is
                        // skipped, and the loop continues.
                        result.onError(MapConstants.RESULT_DEPARTMENTS, e.getMessage());
                    }
                }
            }
            visiblePois.addAll(filteredPois);
            Collections.sort(visiblePois, new Comparator<Poi>() {
                @Override
                public int compare(Poi o1, Poi o2) {
                    String o1Name = o1.getCustomFields().get(language.toString());
                    String o2Name = o2.getCustomFields().get(language.toString());
                    java.text.Collator collator = java.text.Collator.getInstance(language.getLocale());
                    if (o1Name == null){
                        return o2Name == null ? 0 : 1;
                    }else if (o2Name == null){
                        return -1;
                    }else{
                        return collator.compare(o1Name, o2Name);
                    }
                }
            });
            adapter = new PoiAdapter(language, visiblePois);
            recyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            result.onSuccess(null);
        }else{
            // Called before onCreateView has run setupRecyclerView.
            result.onError(MapConstants.ERROR_PARSE, "Venuesearch fragment not ready");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_venuesearch_list, container, false);
        // Building the list here is what sets ready, so the search methods work only after the
        // fragment's view is created.
        setupRecyclerView(view);
        return view;
    }

}
