/*
 * Loads a city list in the background and shows it in a RecyclerView backed by the shared cities
 * list, with a progress overlay while a request runs. The task field is the only request state:
 * createTask cancels whatever request it holds, the result callbacks set it back to null when a
 * request finishes, and the lifecycle methods read it to decide whether to restart. Results are
 * copied into cities, so the positions the click handler receives index the same data the adapter
 * draws. Taps and the back button report to the ProgressCallback passed to newInstance.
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
import app.map.model.CityList;
import app.ui.adapter.CircleAdapter;
import app.ui.adapter.RecyclerTouchListener;
import com.orhanobut.hawk.Hawk;

import java.util.ArrayList;
import java.util.List;

import tr.gov.dalrolix.konyasehirhastanesi.R;
import tr.gov.dalrolix.konyasehirhastanesi.controllers.asynctasks.BaseTask;
import tr.gov.dalrolix.konyasehirhastanesi.controllers.asynctasks.CityListTask;

/**
 * Shows the list of cities fetched by CityListTask and hands a tapped city to the
 * ProgressCallback. onStart starts the request, onPause detaches it, and onResume starts it again if onPause cut it
 * off.
 */
public class CityListFragment extends Fragment {
    private static final String TAG = CityListFragment.class.getSimpleName();

    private ProgressCallback listener;

    private List<CircleItem> cities = new ArrayList<>();

    private CircleAdapter adapter;
    private RecyclerView recyclerView;

    private View progressView;
    private View progressContainer;

    private String apiKey;

    private BaseTask task;

    /**
     * The key is read once from Hawk storage at creation, with an empty default when nothing is
     * stored. listener must be non-null before any list tap or back press, since both call it
     * without a check.
     */
    public static CityListFragment newInstance(ProgressCallback listener) {
        CityListFragment fragment = new CityListFragment();
        fragment.apiKey = Hawk.get("lbKey", "");
        fragment.listener = listener;
        return fragment;
    }

    private void initViews(View root) {
        progressView = root.findViewById(R.id.progress);
        // The spinner gets a higher Z than its container so it draws over the dimmed layer, and
        // both draw above siblings with a lower Z.
        progressView.setZ(1500);
        progressContainer = root.findViewById(R.id.progress_container);
        progressContainer.setZ(1400);

        // The adapter wraps the same cities list that the click handler and onSuccess use, so all
        // three see one set of items.
        adapter = new CircleAdapter(cities);
        recyclerView = root.findViewById(R.id.recyclerview_city);

        /**
         * Layout manager RecyclerView'e atanıyor.
         */
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());

        /**
         * LayoutManager, RecyclerView'e bağlanıyor.
         */
        recyclerView.setLayoutManager(mLayoutManager);

        /**
         * Animator, RecyclerView'e bağlanıyor.
         */
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        /**
         * Adapter, RecyclerView'e bağlanıyor.
         */
        recyclerView.setAdapter(adapter);

        /**
         * RecyclerView'e tıklanma işlemleri ekleniyor.
         */
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getContext(), recyclerView, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // position comes from the touch listener and indexes cities directly, which holds
                // because the adapter draws that same list.
                CircleItem item = cities.get(position);
                listener.onProgress(item);
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        }));

        ((ImageButton) root.findViewById(R.id.imageButton_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onFinished();
            }
        });

        ((TextView) root.findViewById(R.id.textViewFragmentHeader)).setText(getString(R.string.fragment_header_text_pharmacy_search));
    }


    private void showProgress(final boolean show) {
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // The spinner's visibility changes at once, while the container's final state is set only
        // when the fade ends: visible at alpha 0.5 after showing, gone at alpha 0 after hiding.
        progressView.setVisibility(show ? View.VISIBLE : View.GONE);

        progressContainer.setVisibility(show ? View.GONE : View.VISIBLE);
        progressContainer.animate()
                .setDuration(shortAnimTime)
                .alpha(show ? 0.5f : 0.0f)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        progressContainer.setVisibility(show ? View.VISIBLE : View.GONE);
                    }
                });
    }

    @Override
    public void onPause() {
        // The callback is cleared first so a late result cannot touch the views. task stays
        // non-null so onResume can tell the request was cut off.
        if (task != null) {
            task.clearCallback();
            task.cancel(true);

            // The overlay is hidden here because the cancelled request will never call back to
            // hide it.
            showProgress(false);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The callback was cleared while paused, so the request is started again.
        if (task != null && !task.hasCallback()) {
            // Trace: a pause during a request leaves task set but without a callback, so it is
            // replaced by a fresh request here. Right after onStart the new task still has its
            // callback, so the first onResume does nothing.
            task = null;

            showProgress(true);

            task = createTask();
            ((CityListTask) task).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        showProgress(true);

        // Each start begins a new request, and createTask cancels any task still held, so repeated
        // starts leave only one request running.
        task = createTask();
        ((CityListTask) task).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public CityListTask createTask() {
        // The old task loses its callback before it is cancelled, so only the newest callback can
        // write to task or to the views.
        if (task != null) {
            task.clearCallback();
            task.cancel(true);
        }

        ResultCallback<CityList> callback = new ResultCallback<CityList>() {
            @Override
            public void onError(int code, String reason) {
                // A finished request nulls task, so onResume does not start it again.
                task = null;

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showProgress(false);
                    }
                });

                Log.d(TAG, "code : " + code + ", reason : " + reason);
            }

            @Override
            public void onSuccess(final CityList result) {
                task = null;

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // An empty result keeps the list already shown. A non-empty one replaces
                        // the list contents in place, and a new adapter over the same list is set
                        // on the RecyclerView.
                        if (result.getCities().size() != 0) {
                            cities.clear();
                            cities.addAll(result.getCities());
                            adapter = new CircleAdapter(cities);
                            recyclerView.setAdapter(adapter);
                            adapter.notifyDataSetChanged();
                        }

                        showProgress(false);
                    }
                });
            }
        };

        // The task gets the activity, the stored key and this callback. The caller must start it,
        // as onStart and onResume do on the thread pool executor.
        return new CityListTask(getActivity(), apiKey, callback);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_city_list, container, false);

        initViews(root);

        return root;
    }
}
