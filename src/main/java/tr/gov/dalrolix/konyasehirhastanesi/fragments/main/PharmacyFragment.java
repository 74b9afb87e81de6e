/*
 * Shows pharmacies either near the device's current location or for a chosen circle and place
 * label, in a two-tab pager whose list and map child fragments both receive each fetched result. A
 * refresh comes from onResume after a 250 ms delay, from the on-duty switch, from the map card or
 * from the list fragment's completion callback. It either requests one location fix and then
 * starts a nearby task, or starts a search task, or posts a navigation event when search inputs
 * are missing. Each new task first detaches and cancels currentTask, and its callbacks hop to the
 * UI thread to fill both children, relabel the map button and end the loading state. The last
 * successful result is cached, so a later resume redraws it without a new request.
 */
package tr.gov.dalrolix.konyasehirhastanesi.fragments.main;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.greenrobot.eventbus.EventBus;

import app.map.callback.CompletionCallback;
import app.map.callback.ResultCallback;
import app.map.model.CircleItem;
import app.map.model.MapLayer;
import app.map.model.PlaceLabel;
import app.map.model.PharmacyList;
import app.map.util.MapUtils;
import shared.app.core.lib.ui.showcase.NavigationController;
import shared.app.core.lib.ui.showcase.ShowcaseConfig;
import shared.app.core.lib.ui.showcase.ShowcaseSequence;
import com.orhanobut.hawk.Hawk;

import tr.gov.dalrolix.konyasehirhastanesi.R;
import tr.gov.dalrolix.konyasehirhastanesi.controllers.asynctasks.BaseTask;
import tr.gov.dalrolix.konyasehirhastanesi.controllers.asynctasks.PharmacyListTask;
import tr.gov.dalrolix.konyasehirhastanesi.layouts.views.DuoDialog;
import tr.gov.dalrolix.konyasehirhastanesi.models.events.MainPageEvent;

/**
 * Instances are built through the two static factories, which set apiKey, state and handler and,
 * for search, the circle and label.
 */
public class PharmacyFragment extends Fragment {

    /**
     * INRAGE drives refreshes from the device location and makes the back button leave the
     * activity; SEARCH drives them from circle and placeLabel and makes back post a PHARMACY page
     * event.
     */
    public enum PharmacyFragmentState {INRAGE, SEARCH}

    private static final String TAG = PharmacyFragment.class.getSimpleName();

    /**
     * Created by the factory methods and used only to post the delayed work in onResume and to
     * remove it in onDestroyView.
     */
    private Handler handler;
    /**
     * Spinner shown while a request is running; see setLoading for how it pairs with
     * progressContainer.
     */
    private View progressView;
    private SwitchCompat onDutySwitch;
    private View progressContainer;
    private View mapCardView;
    private TextView mapButtonText;

    private FragmentPagerAdapter pagerAdapter;

    private PharmacyListFragment listFragment;
    private PharmacyMapFragment mapFragment;

    private PharmacyFragmentState state;
    private CircleItem circle;
    private PlaceLabel placeLabel;

    /**
     * The one in-flight list task; it is set when a task is created and started, and either
     * callback sets it back to null, so a non-null value means a request may still report back.
     */
    private BaseTask currentTask;
    /**
     * Written by each onSuccess; when non-null, onResume replays it into both children instead of
     * refreshing.
     */
    private PharmacyList lastResult = null;

    private String apiKey;
    /**
     * The delayed work posted by onResume; it is nulled once it runs, and onDestroyView removes it
     * from handler while it is still pending.
     */
    private Runnable pendingRunnable = null;
    private ShowcaseSequence showcaseSequence;
    private ViewPager viewPager;

    private LocationManager locationManager;
    /**
     * The dialog this fragment last showed; dismissDialog is called before a new one is assigned,
     * so only one is tracked at a time.
     */
    private Dialog currentDialog = null;
    /**
     * Builds but does not start a task that queries pharmacies around the given coordinates. Any
     * earlier task first loses its callback and is then cancelled, so its response can no longer
     * overwrite the lists. Callers assign the result to currentTask and execute it on the thread
     * pool.
     */
    private PharmacyListTask createNearbyTask(double latitude, double longitude, boolean onDuty) {
        if (currentTask != null) {
            currentTask.clearCallback();
            currentTask.cancel(true);
        }

        ResultCallback<PharmacyList> callback = new ResultCallback<PharmacyList>() {

            @Override
            public void onError(int code, String message) {
                currentTask = null;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setLoading(false);
                        dismissDialog();
                        // MapUtils turns the error code into a MapLayer that supplies the dialog
                        // type plus the title and description string resources.
                        final MapLayer mapLayer = MapUtils.getErrorDialog(code);
                        DuoDialog dialog = new DuoDialog(getActivity(), mapLayer.getDialogType());
                        dialog.setDialogTitle(getString(mapLayer.getTitleRes()));
                        dialog.setDescription(getString(mapLayer.getDescriptionRes()));
                        dialog.setPositiveText(getString(R.string.dialog_button_ok));
                        dialog.setNegativeVisible(false);
                        dialog.setPositiveListener(new DuoDialog.ActionListener() {
                            @Override
                            public void onAction() {
                                // hide keeps the dialog object alive; the next dismissDialog call
                                // dismisses it only if it is still showing, then drops the
                                // reference.
                                currentDialog.hide();
                            }
                        });
                        currentDialog = dialog;
                        currentDialog.show();

                        setLoading(false);
                        // The switch is reset to off, so the check below takes the else branch and
                        // the button offers the on-duty map.
                        onDutySwitch.setChecked(false);
                        if (onDutySwitch.isChecked()) {
                            mapButtonText.setText(getString(R.string.button_pharmacy_map_all));
                        } else {
                            mapButtonText.setText(getString(R.string.button_pharmacy_map_duty));
                        }
                    }
                });
                Log.d(TAG, "code : " + code + ", reason : " + message);
            }

            @Override
            public void onSuccess(final PharmacyList result) {
                currentTask = null;
                // Stored before the UI hop so that onResume can replay this result later without a
                // new request.
                lastResult = result;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Both children get the same pharmacy list, keeping the list tab and the
                        // map tab in step.
                        listFragment.setPharmacies(result.getPharmacies());
                        mapFragment.setPharmacies(result.getPharmacies());
                        // The label names the opposite mode: with the switch on it offers all
                        // pharmacies, with it off the on-duty ones, which matches the map card
                        // toggling the switch when pressed.
                        if (onDutySwitch.isChecked()) {
                            mapButtonText.setText(getString(R.string.button_pharmacy_map_all));
                        } else {
                            mapButtonText.setText(getString(R.string.button_pharmacy_map_duty));
                        }

                        setLoading(false);
                    }
                });

            }
        };
        return new PharmacyListTask(getActivity(), apiKey, callback, latitude, longitude, onDuty);
    }

    /**
     * Same as createNearbyTask, including cancelling the previous task, except that the request is
     * built from the two codes instead of coordinates; both callbacks behave identically.
     */
    private PharmacyListTask createSearchTask(String circleCode, String placeCode, boolean onDuty) {
        if (currentTask != null) {
            currentTask.clearCallback();
            currentTask.cancel(true);
        }

        ResultCallback<PharmacyList> callback = new ResultCallback<PharmacyList>() {

            @Override
            public void onError(final int code, String message) {
                currentTask = null;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setLoading(false);
                        dismissDialog();
                        final MapLayer mapLayer = MapUtils.getErrorDialog(code);
                        DuoDialog dialog = new DuoDialog(getActivity(), mapLayer.getDialogType());
                        dialog.setDialogTitle(getString(mapLayer.getTitleRes()));
                        dialog.setDescription(getString(mapLayer.getDescriptionRes()));
                        dialog.setPositiveText(getString(R.string.dialog_button_ok));
                        dialog.setNegativeVisible(false);
                        dialog.setPositiveListener(new DuoDialog.ActionListener() {
                            @Override
                            public void onAction() {
                                currentDialog.hide();
                            }
                        });
                        currentDialog = dialog;
                        currentDialog.show();

                        setLoading(false);
                        onDutySwitch.setChecked(false);
                        if (onDutySwitch.isChecked()) {
                            mapButtonText.setText(getString(R.string.button_pharmacy_map_all));
                        } else {
                            mapButtonText.setText(getString(R.string.button_pharmacy_map_duty));
                        }
                    }
                });
                Log.d(TAG, "code : " + code + ", reason : " + message);
            }

            @Override
            public void onSuccess(final PharmacyList result) {
                currentTask = null;
                lastResult = result;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listFragment.setPharmacies(result.getPharmacies());
                        mapFragment.setPharmacies(result.getPharmacies());
                        if (onDutySwitch.isChecked()) {
                            mapButtonText.setText(getString(R.string.button_pharmacy_map_all));
                        } else {
                            mapButtonText.setText(getString(R.string.button_pharmacy_map_duty));
                        }

                        setLoading(false);
                    }
                });

            }
        };
        return new PharmacyListTask(getActivity(), apiKey, callback, circleCode, placeCode, onDuty);
    }

    /**
     * Handles a null field, dismisses only a dialog that is still showing (a hidden one is just
     * dropped), and clears the field in every case.
     */
    private void dismissDialog() {
        if (currentDialog != null) {
            if (currentDialog.isShowing()) {
                currentDialog.dismiss();
            }
        }
        currentDialog = null;
    }

    /**
     * Called from onCreateView, so the child fragments, the adapter and every listener are built
     * again each time the view is created.
     */
    private void initViews(View rootView) {
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        progressView = rootView.findViewById(R.id.progress);
        // The spinner is raised above the container on the Z axis (1500 against 1400) so it draws
        // over the dimmed overlay.
        progressView.setZ(1500);

        progressContainer = rootView.findViewById(R.id.progress_container);
        progressContainer.setZ(1400);

        // When the list fragment reports completion, it runs the same refresh path as the switch
        // and the map card.
        listFragment = PharmacyListFragment.newInstance(new CompletionCallback() {
            @Override
            public void onFinished() {
                refreshPharmacies();
            }
        });
        mapFragment = PharmacyMapFragment.newInstance();

        // Pages are fixed: position 0 is the list and position 1 the map, and the titles array
        // uses the same indices.
        pagerAdapter = new FragmentPagerAdapter(getChildFragmentManager()) {

            private final Fragment[] fragments = new Fragment[]{listFragment, mapFragment};
            private final String[] titles = new String[]{getString(R.string.tablayout_header_text_list),
                    getString(R.string.tablayout_header_text_map)};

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
        viewPager = (ViewPager) rootView.findViewById(R.id.container);
        viewPager.setAdapter(pagerAdapter);

        TabLayout tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        // Keeps one card visible per tab: selecting tab 0 shows the list card and any other tab
        // shows the map card, and unselecting a tab hides its card.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (tab.getPosition() == 0) {
                    listCard.setVisibility(View.VISIBLE);
                } else {
                    mapCard.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                if (tab.getPosition() == 0) {
                    listCard.setVisibility(View.GONE);
                } else {
                    mapCard.setVisibility(View.GONE);
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // A click listener rather than a checked-change listener, so the programmatic setChecked
        // calls in the callbacks and in the map card do not start a refresh by themselves.
        onDutySwitch = (SwitchCompat) rootView.findViewById(R.id.switch_onduty);
        onDutySwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshPharmacies();
            }
        });

        mapButtonText = (TextView) rootView.findViewById(R.id.textview_onduty_map);
        mapCardView = rootView.findViewById(R.id.cardview_onduty_map);
        // Flips the switch and then refreshes once; setChecked does not fire the switch's click
        // listener, so each press runs one refresh.
        mapCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDutySwitch.setChecked(!onDutySwitch.isChecked());
                refreshPharmacies();
            }
        });

        ImageButton backButton = (ImageButton) rootView.findViewById(R.id.imageButton_back);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In range, back leaves through the activity; in search it posts a PHARMACY page
                // event instead.
                if (state == PharmacyFragmentState.INRAGE) {
                    getActivity().onBackPressed();
                } else {
                    EventBus.getDefault().post(new MainPageEvent(MainPageEvent.MainPages.PHARMACY));
                }
            }
        });

        // Search always posts a CITYLIST page event with the true flag, whatever the current
        // state.
        searchButton = (ImageButton) rootView.findViewById(R.id.imageButton_search);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new MainPageEvent(MainPageEvent.MainPages.CITYLIST, true));
            }
        });
        // Looked up after the tab listener is registered; they are read only inside its callbacks.
        listCard = rootView.findViewById(R.id.cardview_onduty_list);
        mapCard = rootView.findViewById(R.id.cardview_onduty_map);
        // The showcase targets searchButton and onDutySwitch, so it has to run after both are
        // assigned above.
        setupShowcase();
    }

    /**
     * Set to the showcase step being shown and nulled when a step is dismissed.
     */
    private NavigationController currentShowcase;

    /**
     * Builds a two-step walkthrough, the search button first and then the on-duty switch, under
     * the sequence id "pharmacy_fragment" with a config delay of 500, and starts it at once.
     */
    private void setupShowcase() {
        ShowcaseConfig config = new ShowcaseConfig();
        config.setDelay(500);
        showcaseSequence = new ShowcaseSequence(getActivity(), "pharmacy_fragment");
        showcaseSequence.setConfig(config);
        NavigationController.Builder showcaseBuilder = new NavigationController.Builder(getActivity())
                .setTarget(searchButton)
                .setDismissText(getResources().getString(R.string.showcase_button_text))
                .setDismissColor(getResources().getColor(R.color.colorShowcaseDismiss))
                .setContentText(getResources().getString(R.string.showcase_pharmacy_search));
        showcaseBuilder.prepare();
        showcaseSequence.addShowcase(showcaseBuilder.build());
        showcaseBuilder = new NavigationController.Builder(getActivity())
                .setTarget(onDutySwitch)
                .setDismissText(getResources().getString(R.string.showcase_button_text))
                .setDismissColor(getResources().getColor(R.color.colorShowcaseDismiss))
                .setContentText(getResources().getString(R.string.showcase_pharmacy_onduty));
        showcaseBuilder.prepare();
        showcaseSequence.addShowcase(showcaseBuilder.build());
        showcaseSequence.setOnShowListener(new ShowcaseSequence.OnShowListener() {
            @Override
            public void onShow(NavigationController showcaseItem, int position) {
                currentShowcase = showcaseItem;
            }
        });
        showcaseSequence.setOnDismissListener(new ShowcaseSequence.OnDismissListener() {
            @Override
            public void onDismiss(NavigationController navigationController, int position) {
                currentShowcase = null;
            }
        });
        showcaseSequence.start();
    }

    private View listCard;
    private View mapCard;
    private ImageButton searchButton;

    /**
     * When loading, the spinner shows and the container fades to alpha 0.5 and ends visible. When
     * done, the spinner hides and the container fades to 0 and ends gone. Each call replaces the
     * animator's listener, so only the latest end action applies.
     */
    private void setLoading(final boolean loading) {

        // The system's short animation duration, used for the container fade.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        progressView.setVisibility(loading ? View.VISIBLE : View.GONE);
        progressContainer.setVisibility(loading ? View.GONE : View.VISIBLE);
        progressContainer.animate().setDuration(shortAnimTime).alpha(loading ? 0.5f
                : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                progressContainer.setVisibility(loading ? View.VISIBLE : View.GONE);
            }
        });
    }

    private LocationListener locationListener;

    /**
     * Asks for one location fix and, when it arrives, starts a nearby task using the switch state
     * at that moment.
     */
    private void requestLocation() {
        // With neither fine nor coarse permission granted, this returns with no dialog and leaves
        // the loading state that onResume entered.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            setLoading(false);
            return;
        }

        // The single fix below comes from the network provider, or from GPS when the network
        // provider is off; the enabled check reads the same provider.
        String provider = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
        boolean isProviderEnabled = locationManager
                .isProviderEnabled(provider);

        // With location off, the loading state ends and a warning dialog is shown instead of
        // waiting for a fix that cannot come.
        if (!isProviderEnabled) {
            setLoading(false);
            dismissDialog();
            DuoDialog dialog = new DuoDialog(getActivity(), DuoDialog.DialogType.WARNING);
            dialog.setDialogTitle(getString(R.string.dialog_header_location_setting_error));
            dialog.setDescription(getString(R.string.dialog_text_location_setting_error));
            dialog.setPositiveText(getString(R.string.dialog_button_ok));
            dialog.setNegativeVisible(false);
            dialog.setPositiveListener(new DuoDialog.ActionListener() {
                @Override
                public void onAction() {
                    currentDialog.hide();
                }
            });
            currentDialog = dialog;
            dialog.show();
            return;
        }

        // Loading is shown only once a fix is really requested; the task callbacks end it.
        setLoading(true);

        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Unregisters first so no further fixes arrive. The null check then lets only the
                // first delivery start a task, and a delivery after onDestroyView cleared the
                // field starts nothing.
                locationManager.removeUpdates(this);
                if (locationListener != null) {
                    locationListener = null;
                    // The coordinates of this one fix become the nearby query, together with the
                    // switch state read now, not at request time.
                    currentTask = createNearbyTask(location.getLatitude(), location.getLongitude(),
                            onDutySwitch.isChecked());
                    ((PharmacyListTask) currentTask).executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };

        // myLooper is the looper of the calling thread, so the fix is delivered on the thread that
        // asked for it; on the main thread that is the UI looper.
        Looper looper = Looper.myLooper();

        locationManager.requestSingleUpdate(provider, locationListener,
                looper);
    }

    /**
     * Dispatches on state. SEARCH with both a circle and a label fetches; with only a circle it
     * asks for the district list; with no circle it asks for the city list. Any other state value,
     * null included, does nothing.
     */
    private void refreshPharmacies() {
        if (state == PharmacyFragmentState.INRAGE) {
            requestLocation();
        } else if (state == PharmacyFragmentState.SEARCH) {
            if (circle != null && placeLabel != null) {
                // Loading starts before the task is created; its callbacks turn it off on success
                // or error.
                setLoading(true);
                // The circle's id and the label's title are what the search task receives as its
                // two codes.
                currentTask = createSearchTask(circle.getId(),
                        placeLabel.getTitle(),
                        onDutySwitch.isChecked());
                ((PharmacyListTask) currentTask).executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR);
            } else if (circle != null) {
                // Without a label the user is sent to pick a district within the known circle,
                // passing the circle along.
                EventBus.getDefault().post(
                        new MainPageEvent(MainPageEvent.MainPages.DISTRICTLIST, circle, true));
            } else {
                EventBus.getDefault().post(new MainPageEvent(MainPageEvent.MainPages.CITYLIST, true));
            }
        }
    }

    /**
     * apiKey is read from Hawk storage under "lbKey" with a fallback default, and new Handler()
     * binds to the looper of the thread that calls this factory.
     */
    public static PharmacyFragment newInRangeInstance() {
        PharmacyFragment pharmacyFragment = new PharmacyFragment();
        pharmacyFragment.apiKey = Hawk.get("lbKey", "");
        pharmacyFragment.state = PharmacyFragmentState.INRAGE;
        pharmacyFragment.handler = new Handler();
        return pharmacyFragment;
    }

    /**
     * Either argument may be null; refreshPharmacies then posts a picker event instead of
     * fetching.
     */
    public static PharmacyFragment newSearchInstance(CircleItem circleItem, PlaceLabel currentLabel) {
        PharmacyFragment pharmacyFragment = new PharmacyFragment();
        pharmacyFragment.apiKey = Hawk.get("lbKey", "");
        pharmacyFragment.state = PharmacyFragmentState.SEARCH;
        pharmacyFragment.circle = circleItem;
        pharmacyFragment.placeLabel = currentLabel;
        pharmacyFragment.handler = new Handler();
        return pharmacyFragment;
    }

    /**
     * Tears down what could touch the view after it is gone: the dialog, the delayed work, the
     * pending location request and the running task.
     */
    @Override
    public void onDestroyView() {
        dismissDialog();
        if (pendingRunnable != null) {
            handler.removeCallbacks(pendingRunnable);
        }
        if (locationListener != null) {
            locationManager.removeUpdates(locationListener);
            locationListener = null;
        }
        if (currentTask != null) {
            // The callback is detached before cancel so a result that is already on its way cannot
            // update the destroyed views.
            currentTask.clearCallback();
            currentTask.cancel(true);
            // Loading is reset only when a task was still running.
            setLoading(false);
        }
        super.onDestroyView();
    }

    /**
     * Both branches show loading and defer the work by 250 ms on handler. Without a cached result
     * the deferred step refreshes; with one it only replays it into both children. Each resume
     * overwrites pendingRunnable.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (lastResult == null) {
            setLoading(true);
            pendingRunnable = new Runnable() {
                @Override
                public void run() {
                    // runOnUiThread runs the block at once when handler's looper is the main
                    // thread and posts it there otherwise.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshPharmacies();
                            // Cleared after running so the field refers only to work that is still
                            // pending.
                            pendingRunnable = null;
                        }
                    });
                }
            };
            handler.postDelayed(pendingRunnable, 250);
        } else {
            setLoading(true);
            pendingRunnable = new Runnable() {
                @Override
                public void run() {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Replays the cached result; the map button label keeps whatever the
                            // last callback set.
                            listFragment.setPharmacies(lastResult.getPharmacies());
                            mapFragment.setPharmacies(lastResult.getPharmacies());
                            setLoading(false);
                            pendingRunnable = null;
                        }
                    });
                }
            };
            handler.postDelayed(pendingRunnable, 250);
        }
    }

    /**
     * Obtains the location service again only if the field is still null; onCreateView runs before
     * onStart, so initViews has normally set it already.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (locationManager == null) {
            locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        }
    }

    /**
     * Inflates without attaching to container, since the fragment manager adds the view itself,
     * then wires every view and child fragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_pharmacy, container, false);
        initViews(rootView);
        return rootView;
    }
}
