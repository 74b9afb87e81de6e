/*
 * Shows a tappable list of POI categories that the user can filter by keyword. setCategories fills
 * allCategories, which holds the full sorted set. searchCategories and showAllCategories rebuild
 * visibleCategories from allCategories and give the RecyclerView a new adapter over it. The ready
 * flag turns true only at the end of setupList, which runs from onCreateView; until then search
 * and show-all report an error through their callback and leave the lists alone. Tapping a row
 * posts a PoiEvent, closes the soft keyboard and appends the category code to the "latestSearch"
 * list stored with Hawk.
 */
package tr.gov.dalrolix.konyasehirhastanesi.fragments.navigation;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import es.zaltaren.sdk.model.cartography.Poi;
import es.zaltaren.sdk.model.cartography.PoiCategory;

import app.map.callback.ResultCallback;
import app.map.model.ResourceEntry;
import app.map.util.MapConstants;
import app.ui.adapter.PoiCategoryAdapter;
import app.ui.adapter.RecyclerTouchListener;
import app.zaltaren.map.MapManager;
import com.orhanobut.hawk.Hawk;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.gov.dalrolix.konyasehirhastanesi.R;
import tr.gov.dalrolix.konyasehirhastanesi.models.enums.ELanguage;
import tr.gov.dalrolix.konyasehirhastanesi.models.enums.EResourceType;
import tr.gov.dalrolix.konyasehirhastanesi.models.events.PoiEvent;

public class AmenitySearchFragment extends Fragment {

    private static final String TAG = AmenitySearchFragment.class.getSimpleName();
    /**
     * Full category list after the excluded codes are removed and the rest sorted; only
     * setCategories writes it.
     */
    private List<PoiCategory> allCategories = new ArrayList<>();
    /**
     * Backing list of the adapter; the click listener turns a tap position into an index here, so
     * it must hold what the current adapter shows.
     */
    private List<PoiCategory> visibleCategories = new ArrayList<>();

    private ELanguage language;
    /**
     * Set once setupList has created amenityList and amenityAdapter; the public methods check it
     * before touching either.
     */
    private AtomicBoolean ready = new AtomicBoolean(false);

    private RecyclerView amenityList;
    private PoiCategoryAdapter amenityAdapter;

    // Only the keywords of the first POI in the set are checked
    private boolean matchesKeyword(Set<Poi> pois, String targetKeyword, Locale locale){
        for(Poi poi : pois) {
            // The field key uses the fragment's language, while the locale parameter only
            // lowercases. The field holds a JSON array of strings, each lowercased and
            // prefix-matched against targetKeyword, which the caller has already lowercased. For
            // example, "caf" matches "Cafeteria". A malformed array is skipped and counts as no
            // match; an empty set returns false.
            String keywords = poi.getCustomFields().get("keywords_" + language.getLocale().toString());
            if (keywords != null) {
                try {
                    JSONArray keywordArray = new JSONArray(keywords);
                    for (int i = 0; i < keywordArray.length(); i++) {
                        String keyword = (String) keywordArray.get(i);
                        if (keyword.toLowerCase(locale).startsWith(targetKeyword)) {
                            return true;
                        }
                    }
                } catch (JSONException e) {
                }
            }
            // Reached whether or not the first POI had keywords, so the loop never looks past it.
            break;
        }
        return false;
    }

    /**
     * The language given here picks the keyword field, the sort locale and the adapter's display
     * language.
     */
    public static AmenitySearchFragment newInstance(ELanguage language) {
        AmenitySearchFragment fragment = new AmenitySearchFragment();
        fragment.language = language;
        return fragment;
    }

    private void setupList(View view) {
        amenityList = (RecyclerView) view.findViewById(R.id.recyclerview_amenity);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        amenityList.setLayoutManager(layoutManager);
        amenityList.setItemAnimator(new DefaultItemAnimator());
        amenityList.addOnItemTouchListener(new RecyclerTouchListener(getContext(),
                amenityList,
                new RecyclerTouchListener.ClickListener() {
                    @Override
                    public void onItemClick(View view, final int position) {
                        // Positions line up with visibleCategories because each adapter is built
                        // on that same list.
                        PoiCategory selectedCategory = visibleCategories.get(position);
                        if (selectedCategory != null) {
                            EventBus.getDefault().post(new PoiEvent(selectedCategory));
                            View focusedView = getActivity().getCurrentFocus();
                            if (focusedView != null) {
                                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
                            }

                            // Every tap appends an entry, even for a category already stored. The
                            // list is neither deduplicated nor trimmed. The category is stored
                            // by its code, which the latest-searches tab looks it up by.
                            List<ResourceEntry> latestSearches = Hawk.get("latestSearch");
                            // Hawk returns null when nothing has been stored under this key yet.
                            if(latestSearches == null) {
                                latestSearches = new ArrayList<>();
                            }
                            latestSearches.add(new ResourceEntry(selectedCategory.getCode(), EResourceType.POICATEGORY));
                            Hawk.put("latestSearch", latestSearches);
                        }
                    }
                    @Override
                    public void onItemLongClick(View view, int position) {
                    }
                }));
        amenityAdapter = new PoiCategoryAdapter(language, visibleCategories);
        amenityList.setAdapter(amenityAdapter);
        // Set last, so ready never reports true while the list or adapter is still null.
        ready.set(true);
    }

    @Override
    public void onPause() {
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        super.onPause();
    }

    /**
     * Drops any filter by copying every category back into the visible list, then calls onSuccess
     * with null. When the view is not set up yet, it calls onError with ERROR_PARSE and changes
     * nothing.
     */
    public void showAllCategories(ResultCallback<Void> callback) {
        if (ready.get()) {
            visibleCategories.clear();
            visibleCategories.addAll(allCategories);
            amenityAdapter = new PoiCategoryAdapter(language, visibleCategories);
            amenityList.setAdapter(amenityAdapter);
            amenityAdapter.notifyDataSetChanged();
            callback.onSuccess(null);
        } else {
            callback.onError(MapConstants.ERROR_PARSE, "Amenitysearch fragment not ready");
        }
    }

    /**
     * May run before the view exists. In that case visibleCategories is filled now and the adapter
     * created later in setupList is built on this same list object, so the data still shows.
     */
    public void setCategories(Collection<PoiCategory> categories) {
        allCategories.clear();
        visibleCategories.clear();

        allCategories.addAll(categories);

        Iterator<PoiCategory> it = allCategories.iterator();
        while(it.hasNext()){
            PoiCategory targetPoiCategory = it.next();
            if("search".equals(targetPoiCategory.getCode())||"mainentrance".equals(targetPoiCategory.getCode())||"elevator".equals(targetPoiCategory.getCode())
                    ||"escalator".equals(targetPoiCategory.getCode())||"name_label".equals(targetPoiCategory.getCode())){
                // Removing through the iterator avoids a ConcurrentModificationException from
                // changing the list inside a for-each loop.
                it.remove();
            }
        }

        // Sorts by the name in the app language, taken from the JSON object in getName() keyed by
        // language.toString(), and compared with a Collator for that locale. Names without that key
        // sort last. If a name is not valid JSON, the "spa" entry of the i18n name is compared
        // instead.
        Collections.sort(allCategories, new Comparator<PoiCategory>() {
            @Override
            public int compare(PoiCategory first, PoiCategory second) {
                try {
                    JSONObject category1 = new JSONObject(first.getName());
                    JSONObject category2 = new JSONObject(second.getName());
                    if(category1.isNull(language.toString())) {
                        return category2.isNull(language.toString()) ? 0 : 1;
                    } else if(category2.isNull(language.toString())) {
                        return -1;
                    } else {
                        return Collator.getInstance(language.getLocale()).compare(category1.getString(language.toString()), category2.getString(language.toString()));
                    }
                } catch (JSONException jex) {
                    Log.d(TAG, jex.getMessage());
                    return first.getNameAsI18n().get("spa").compareTo(second.getNameAsI18n().get("spa"));
                }
            }
        });

        // The visible list starts as a copy of the full sorted list.
        visibleCategories.addAll(allCategories);

        if (ready.get()) {
            amenityAdapter = new PoiCategoryAdapter(language, visibleCategories);
            amenityList.setAdapter(amenityAdapter);
            amenityAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The keyword is lowercased once with the app locale before matching. An empty keyword matches
     * every category whose first POI has a parsable, non-empty keyword list, because any string
     * starts with "". On success it calls onSuccess with null; if not ready, it calls onError with
     * ERROR_PARSE.
     */
    public void searchCategories(String searchKeyword, ResultCallback<Void> callback) {
        if (ready.get()) {
            Locale locale = language.getLocale();
            searchKeyword = searchKeyword.toLowerCase(locale);
            visibleCategories.clear();

            // A HashSet ignores duplicate categories, but it loses the order of allCategories,
            // which is why the list is sorted again below.
            Set<PoiCategory> filteredCategories = new HashSet<>();
            for(PoiCategory poiCategory : allCategories){
                if(matchesKeyword(MapManager.getInstance().getPoiSet(poiCategory), searchKeyword, locale))
                    filteredCategories.add(poiCategory);
            }
            visibleCategories.addAll(filteredCategories);

            Collections.sort(visibleCategories, new Comparator<PoiCategory>() {
                @Override
                public int compare(PoiCategory category1, PoiCategory category2) {
                    // Compares the whole getName() strings with a Collator for the app locale, not
                    // the per-language value that setCategories extracts.
                    return Collator.getInstance(language.getLocale()).compare(category1.getName(), category2.getName());
                }
            });

            amenityAdapter = new PoiCategoryAdapter(language, visibleCategories);
            amenityList.setAdapter(amenityAdapter);
            amenityAdapter.notifyDataSetChanged();
            callback.onSuccess(null);
        } else {
            callback.onError(MapConstants.ERROR_PARSE, "Amenitysearch fragment not ready");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_amenitysearch_list, container, false);
        setupList(view);
        return view;
    }
}
