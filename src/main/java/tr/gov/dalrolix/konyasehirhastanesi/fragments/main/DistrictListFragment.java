/*
 * Shows the districts of one city, loaded in the background by a DistrictListTask keyed on the
 * city's id and an API key read once at creation. onStart launches a load through createTask,
 * which first cancels and detaches any earlier task. onPause detaches and cancels a running task,
 * and onResume relaunches it only if it was detached that way. The task callbacks reset the shared
 * task field and post list and progress updates to the UI thread. Row taps and the back button are
 * passed on to the ProgressCallback given by the caller.
 */
package tr.gov.dalrolix.konyasehirhastanesi.fragments.main;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.map.callback.ProgressCallback;
import app.map.callback.ResultCallback;
import app.map.model.CircleItem;
import app.map.model.PlaceLabel;
import app.map.model.DistrictList;
import app.ui.adapter.RecyclerTouchListener;
import app.ui.adapter.SimpleAdapter;
import com.orhanobut.hawk.Hawk;

import java.util.ArrayList;
import java.util.List;

import tr.gov.dalrolix.konyasehirhastanesi.R;
import tr.gov.dalrolix.konyasehirhastanesi.controllers.asynctasks.BaseTask;
import tr.gov.dalrolix.konyasehirhastanesi.controllers.asynctasks.DistrictListTask;

/**
 * Lists the districts for the city passed to newInstance. Tapping a row hands that city
 * and district to the listener, and the back button calls listener.onFinished().
 */
public class DistrictListFragment extends Fragment {

    private static final String TAG = DistrictListFragment.class.getSimpleName();
    private View                progressContainer;
    private View                progressView;
    private SimpleAdapter       adapter;
    private RecyclerView        districtList;
    /**
     * One list object is shared by the adapter and the row-click handler, so a clicked position
     * indexes the same list the adapter shows. Each successful load refills it in place.
     */
    private List<PlaceLabel>    districts = new ArrayList<>();
    private CircleItem          city;
    /**
     * Non-null while a load is pending. The callbacks set it back to null, and onResume tells a
     * finished load (null) from a paused one (non-null with no callback).
     */
    private BaseTask            task;
    private String              apiKey;
    private boolean             pharmacySearch;
    private ProgressCallback    listener;


    /**
     * State lives in plain fields, not in a Bundle. apiKey is read from Hawk under
     * "lbKey" and is empty when unset.
     */
    public static DistrictListFragment newInstance(CircleItem city, boolean pharmacySearch, ProgressCallback listener) {
        DistrictListFragment fragment = new DistrictListFragment();
        fragment.apiKey = Hawk.get("lbKey", "");
        fragment.city = city;
        fragment.pharmacySearch = pharmacySearch;
        fragment.listener = listener;

        return fragment;

    }

    private void initViews(final View view) {
        progressView = view.findViewById(R.id.progress);
        // These Z values put the spinner above its dimmed container, and both above the list, so
        // the overlay covers the rows while loading.
        progressView.setZ(1500f);
        progressContainer = view.findViewById(R.id.progress_container);
        progressContainer.setZ(1400f);

        // The adapter starts on the empty districts list, and onSuccess swaps in a new one once
        // data arrives.
        adapter = new SimpleAdapter(districts);
        districtList = (RecyclerView) view.findViewById(R.id.recyclerview_district);

        LinearLayoutManager manager = new LinearLayoutManager(getActivity().getApplicationContext());
        districtList.setLayoutManager(manager);
        districtList.setItemAnimator(new DefaultItemAnimator());
        districtList.setAdapter(adapter);



        districtList.addOnItemTouchListener(new RecyclerTouchListener(getContext(), districtList, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The listener receives the city given to newInstance together with the tapped
                // district.
                PlaceLabel place = districts.get(position);
                listener.onProgress(city, place);
            }

            @Override
            public void onItemLongClick(View view, int position) {}
        }));

        ImageButton button = (ImageButton) view.findViewById(R.id.imageButton_back);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onFinished();
            }
        });

        TextView textView = (TextView) view.findViewById(R.id.textViewFragmentHeader);
        // pharmacySearch only picks the header text here; createTask does not use it, so the load
        // is the same either way.
        if (pharmacySearch) {
            textView.setText(getString(R.string.fragment_header_text_pharmacy_search));
        }
        else {
            textView.setText(getString(R.string.fragment_header_text_hospital_search));
        }

    }

    private void showProgress(final boolean show) {
        // The fade uses the platform's short animation duration.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // The spinner toggles at once. The container is first set to the opposite visibility, then
        // faded, and its final visibility is applied in onAnimationEnd. With show=true it fades to
        // alpha 0.5 and ends VISIBLE; with show=false it fades to 0 and ends GONE.
        progressView.setVisibility(show ? View.VISIBLE : View.GONE);
        progressContainer.setVisibility(show ? View.GONE : View.VISIBLE);
        progressContainer.animate().setDuration(shortAnimTime).alpha(show ? 0.5f : 0f)
            .setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    progressContainer.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
    }


    @Override
    public void onPause() {
        // Only a running task is stopped. Clearing its callback is the mark that onResume checks
        // with hasCallback() to restart the load.
        if (task != null) {
            task.clearCallback();
            task.cancel(true);
            showProgress(false);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Restarts only a task whose callback was cleared by onPause. A task that finished sets task to
        // null and is not rerun.
        if (task != null && !task.hasCallback()) {
            // Nulling task before createTask keeps createTask from clearing and cancelling the
            // task that onPause already stopped.
            task = null;
            showProgress(true);
            task = createTask();
            ((DistrictListTask) task).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Every onStart starts a new load.
        showProgress(true);
        task = createTask();
        ((DistrictListTask) task).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Cancels and detaches any current task, then builds, but does not start, a new
     * DistrictListTask for the city's id. Callers must store it in task and execute it. The
     * callbacks close over this fragment, so results land in its districts and views.
     */
    public DistrictListTask createTask() {
        if (task != null) {
            task.clearCallback();
            task.cancel(true);
        }
        return new DistrictListTask(getActivity(), apiKey, new ResultCallback<DistrictList>() {
            @Override
            public void onError(int code, String message) {
                // The result may arrive off the main thread, so UI work is posted with
                // runOnUiThread. Nulling task keeps onResume from restarting a finished load.
                task = null;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showProgress(false);
                    }
                });
                // An error only hides the progress and logs; the list keeps whatever it showed
                // before.
                Log.d(TAG, "code : " + code + ", reason : " + message);
            }

            @Override
            public void onSuccess(final DistrictList result) {
                task = null;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // An empty result leaves the previous rows in place instead of clearing
                        // them. Progress is hidden in both cases.
                        if (result.getDistricts().size() != 0) {
                            districts.clear();
                            districts.addAll(result.getDistricts());
                            // A new adapter is attached over the same districts object, so the
                            // click handler's districts.get(position) matches what is displayed.
                            adapter = new SimpleAdapter(districts);
                            districtList.setAdapter(adapter);
                            adapter.notifyDataSetChanged();
                        }
                        showProgress(false);
                    }
                });

            }
        }, city.getId());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_district_list, container, false);
        // Views are wired here, before onStart starts the first load, so showProgress and the
        // callbacks find their views set.
        initViews(view);
        return view;
    }

}
