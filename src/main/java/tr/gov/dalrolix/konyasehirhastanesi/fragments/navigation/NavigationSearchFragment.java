/*
 * Runs a four-tab search screen for venues, inpatient services, amenity categories and recent
 * searches, each page backed by a child fragment. Typing in the search field is debounced through
 * a shared Handler. The search then runs on the three searchable child fragments, and a progress
 * overlay stays up until their callbacks report back. Building data arrives over EventBus and
 * reaches the child fragments at once if the view exists, or later when setupViews runs. The
 * instance registers with EventBus in onCreate and unregisters in onDetach.
 */
package tr.gov.dalrolix.konyasehirhastanesi.fragments.navigation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import es.zaltaren.sdk.model.Resource;
import es.zaltaren.sdk.model.cartography.BuildingInfo;
import es.zaltaren.sdk.model.cartography.Poi;
import es.zaltaren.sdk.model.cartography.PoiCategory;

import app.map.callback.ResultCallback;
import app.map.model.ResourceEntry;
import app.zaltaren.map.MapManager;
import com.orhanobut.hawk.Hawk;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import tr.gov.dalrolix.konyasehirhastanesi.R;
import tr.gov.dalrolix.konyasehirhastanesi.models.enums.ELanguage;
import tr.gov.dalrolix.konyasehirhastanesi.models.enums.EResourceType;
import tr.gov.dalrolix.konyasehirhastanesi.models.events.BuildingInfoEvent;
import tr.gov.dalrolix.konyasehirhastanesi.models.events.NavigationPageEvent;

public class NavigationSearchFragment extends Fragment {

    private static final String TAG = NavigationSearchFragment.class.getSimpleName();

    /**
     * Set only by newInstance and passed to every child fragment that setupViews creates.
     */
    private ELanguage language;

    /**
     * Debounced search task, built in setupViews, so it stays null until the view has been set up;
     * onPause checks for that.
     */
    private Runnable searchRunnable;
    private EditText searchEditText;
    private VenueSearchFragment inpatientFragment;
    private VenueSearchFragment venueFragment;
    private AmenitySearchFragment amenityFragment;
    private LatestSearchFragment latestFragment;

    private FragmentStatePagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private View progressView;
    private View progressContainer;

    /**
     * Becomes true at the end of setupViews; onMessage reads it so that it does not touch child
     * fragment fields before they are assigned.
     */
    private AtomicBoolean viewCreated = new AtomicBoolean(false);

    /**
     * Shared by the text watcher, the cancel button and onPause to post and cancel the single
     * debounced search task.
     */
    private Handler handler = new Handler();

    /**
     * Last building received over EventBus; null until the first BuildingInfoEvent, and compared
     * against new events to skip repeats.
     */
    private BuildingInfo buildingInfo = null;

    /**
     * Rebuilds the recent list from the entries stored under the latestSearch key. Each POI or
     * category entry is looked up by name in MapManager and kept only if found, and entries of any
     * other type are skipped. A missing list gives an empty one, so the latest page is refreshed
     * on every call.
     */
    private void loadLatestSearches() {
        final List<ResourceEntry> latest = Hawk.get("latestSearch");
        final List<Resource> resources = new ArrayList<>();
        if (latest != null) {
            for (final ResourceEntry resourceEntry : latest) {
                if (EResourceType.POI.equals(resourceEntry.getType())) {
                    final Poi poi = MapManager.getInstance().findPoi(resourceEntry.getName());
                    if (poi != null) {
                        resources.add(poi);
                    }
                } else if (EResourceType.POICATEGORY.equals(resourceEntry.getType())) {
                    final PoiCategory category = MapManager.getInstance().findCategory(resourceEntry.getName());
                    if (category != null) {
                        resources.add(category);
                    }
                }
            }
        }
        latestFragment.updateResources(resources);
    }

    /**
     * Stores the language directly on the new instance; setupViews later hands it to each child
     * fragment.
     */
    public static NavigationSearchFragment newInstance(final ELanguage language) {
        NavigationSearchFragment fragment = new NavigationSearchFragment();
        fragment.language = language;
        return fragment;
    }

    private void setupViews(final View rootView) {

        progressView = rootView.findViewById(R.id.progress);
        // Z values stack the spinner above the dimming container, and both above the pager
        // content, so the overlay covers the lists while a search runs.
        progressView.setZ(1500);

        progressContainer = rootView.findViewById(R.id.progress_container);
        progressContainer.setZ(1400);

        // Posted on the Handler after the debounce delay. It shows the overlay, then asks the
        // amenity, venue and inpatient pages to list everything when the text is empty, or to
        // filter by the text otherwise. The three requests share one callback.
        searchRunnable = new Runnable() {
            @Override
            public void run() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showProgress(true);
                    }
                });

                // Every completion, success or error, hides the overlay through runOnUiThread so
                // the view changes happen on the main thread whichever thread reports.
                ResultCallback<Void> callback = new ResultCallback<Void>() {
                    @Override
                    public void onError(int code, String reason) {
                        Log.d(TAG, "code : " + code + ", reason : " + reason);
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showProgress(false);
                            }
                        });
                    }

                    @Override
                    public void onSuccess(Void entity) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showProgress(false);
                            }
                        });
                    }
                };

                final String searchText = searchEditText.getText().toString();
                if (searchText.isEmpty()) {
                    amenityFragment.showAllCategories(callback);
                    venueFragment.showAllPois(callback);
                    inpatientFragment.showAllPois(callback);
                } else {
                    amenityFragment.searchCategories(searchText, callback);
                    venueFragment.searchPois(searchText, callback);
                    inpatientFragment.searchPois(searchText, callback);
                }

            }
        };

        searchEditText = rootView.findViewById(R.id.editText_search);
        // Debounce: each edit cancels the pending search before the text changes and reschedules
        // it 500 ms after. Typing "abc" quickly therefore runs a single search for "abc" half a
        // second after the last key.
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                handler.removeCallbacks(searchRunnable);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                handler.postDelayed(searchRunnable, 500);
            }
        });

        // The venue and inpatient pages are both VenueSearchFragment instances, told apart only by
        // the boolean flag.
        amenityFragment = AmenitySearchFragment.newInstance(language);
        venueFragment = VenueSearchFragment.newInstance(language, false);
        latestFragment = LatestSearchFragment.newInstance(language);
        inpatientFragment = VenueSearchFragment.newInstance(language, true);

        // Applies building data that arrived before the view was built; later arrivals are handled
        // in onMessage.
        if (buildingInfo != null) {
            amenityFragment.setCategories(MapManager.getInstance().getCategories());
            venueFragment.setPois(buildingInfo.getIndoorPOIs());
            inpatientFragment.setPois(buildingInfo.getIndoorPOIs());
        }

        // Page positions follow the array order below: 0 venues, 1 inpatient services, 2
        // amenities, 3 latest. The titles array must keep the same order, because the tab hint
        // check and the latest-page check use these indexes.
        pagerAdapter = new FragmentStatePagerAdapter(getChildFragmentManager()) {

            final String[] titles = new String[]{
                    getString(R.string.tablayout_header_navigation_search_venues),
                    getString(R.string.tablayout_header_navigation_search_inpatient_services),
                    getString(R.string.tablayout_header_navigation_search_amenities),
                    getString(R.string.tablayout_header_navigation_search_latest)
            };

            // Holds the instances created above, so getItem hands the pager the same objects that
            // the search runnable and onMessage update directly.
            final Fragment[] fragments = new Fragment[]{
                    venueFragment, inpatientFragment, amenityFragment, latestFragment
            };

            @Override
            public int getCount() {
                return fragments.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }

            @Override
            public Fragment getItem(int position) {
                return fragments[position];
            }
        };

        viewPager = rootView.findViewById(R.id.container);
        viewPager.setAdapter(pagerAdapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Index 3 is the latest-searches tab.
                if (position == 3 && buildingInfo != null) {
                    // Reloads only once building data is known; onMessage also reloads when a
                    // different building arrives.
                    loadLatestSearches();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        final TabLayout tabLayout = rootView.findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        // Selecting a tab shows the overlay and picks the amenity hint for index 2 or the venue
        // hint for the others. It then resets all three searchable pages to their full lists and
        // clears the search text.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showProgress(true);

                if (tab.getPosition() == 2) {
                    searchEditText.setHint(getString(R.string.hint_text_navigation_search_amenity));
                } else {
                    searchEditText.setHint(getString(R.string.hint_text_navigation_search_venue));
                }

                // Shared by the three reset requests; completedCount counts each success or error,
                // and the overlay is hidden only when the count reaches exactly 2.
                final ResultCallback<Void> callback = new ResultCallback<Void>() {
                    AtomicInteger completedCount = new AtomicInteger(0);

                    @Override
                    public void onError(int code, String reason) {
                        Log.d(TAG, "code : " + code + ", reason : " + reason);
                        if (completedCount.incrementAndGet() == 2) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showProgress(false);
                                }
                            });
                        }
                    }

                    @Override
                    public void onSuccess(Void entity) {
                        if (completedCount.incrementAndGet() == 2) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showProgress(false);
                                }
                            });
                        }
                    }
                };

                venueFragment.showAllPois(callback);
                amenityFragment.showAllCategories(callback);
                inpatientFragment.showAllPois(callback);
                // setText goes through the TextWatcher above, so a debounced empty-text search is
                // also scheduled after the reset.
                searchEditText.setText("");
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                //do nothing
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                //do nothing
            }
        });

        final Button cancelButton = rootView.findViewById(R.id.button_searchcancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pending search is cancelled first. If text is present, it is cleared, which
                // reschedules an empty-text search through the TextWatcher, and the keyboard is
                // hidden from the focused view. If the field is already empty, the tap posts a
                // request to go back to the map page.
                handler.removeCallbacks(searchRunnable);
                if (!searchEditText.getText().toString().isEmpty()) {
                    searchEditText.setText("");

                    final View view = getActivity().getCurrentFocus();
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity
                                .INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                } else {
                    EventBus.getDefault().post(new NavigationPageEvent(
                            NavigationPageEvent.NavigationPages.MAP)
                    );
                }

            }
        });

        // Set last, after every child fragment field is assigned, so onMessage can use them once
        // it sees true.
        viewCreated.set(true);
    }

    /**
     * On show, the spinner appears at once, and the dim layer is hidden, faded toward 0.5 alpha
     * and made visible when the fade ends. On hide, the layer is made visible, faded to 0 and then
     * set to GONE. The fade uses the platform short animation time.
     */
    private void showProgress(final boolean show) {
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        progressView.setVisibility(show ? View.VISIBLE : View.GONE);
        progressContainer.setVisibility(show ? View.GONE : View.VISIBLE);
        progressContainer.animate().setDuration(shortAnimTime).alpha(
                show ? 0.5f : 0.0f).setListener(
                new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        progressContainer.setVisibility(show ? View.VISIBLE : View.GONE);
                    }
                });
    }

    @Override
    public void onDetach() {
        // Pairs with the registration in onCreate.
        EventBus.getDefault().unregister(this);
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Drops a pending search so it does not run while the fragment is paused; the runnable is
        // null if setupViews never ran.
        if (searchRunnable != null) {
            handler.removeCallbacks(searchRunnable);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(final BuildingInfoEvent event) {
        // Only a building that differs from the stored one by equals triggers a refresh; a
        // repeated event changes nothing.
        if (!event.getBuildingInfo().equals(buildingInfo)) {
            buildingInfo = event.getBuildingInfo();
            // Until the view exists the building is only stored; afterwards all three searchable
            // pages and the recent list are refreshed for it.
            if (viewCreated.get()) {
                amenityFragment.setCategories(MapManager.getInstance().getCategories());
                venueFragment.setPois(buildingInfo.getIndoorPOIs());
                inpatientFragment.setPois(buildingInfo.getIndoorPOIs());
                loadLatestSearches();
            }
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registering here keeps BuildingInfoEvent delivery, on the main thread, active before the
        // view is created, so early building data is not lost.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstaceState) {

        final View rootView = inflater.inflate(R.layout.fragment_search, container, false);

        setupViews(rootView);

        return rootView;
    }
}
