/*
 * Shows one hospital or pharmacy: its name, address and phone, a map marker at its coordinates,
 * and a travel distance and time. The two factories fill the fields before the view exists.
 * initViews then binds them, wires the navigate, call, indoor and back buttons, and asks for the
 * map, whose onMapReady places the marker. For hospitals only, onResume asks for one network
 * location, and the first fix starts a DirectionsTask to the facility that fills the distance and
 * time views. The lifecycle methods and these callbacks share task, locationListener and
 * locationReceived to cancel work on pause and restart it on resume.
 */
package tr.gov.dalrolix.konyasehirhastanesi.fragments.main;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import app.map.callback.CompletionCallback;
import app.map.callback.ResultCallback;
import app.map.model.NavigationStep;
import app.map.model.PlaceInfo;
import app.map.model.DirectionsResult;
import app.map.util.MapUtils;
import com.orhanobut.hawk.Hawk;

import org.greenrobot.eventbus.EventBus;

import java.text.DecimalFormat;
import java.util.concurrent.atomic.AtomicBoolean;

import tr.gov.dalrolix.konyasehirhastanesi.R;
import tr.gov.dalrolix.konyasehirhastanesi.controllers.asynctasks.BaseTask;
import tr.gov.dalrolix.konyasehirhastanesi.controllers.asynctasks.DirectionsTask;
import tr.gov.dalrolix.konyasehirhastanesi.layouts.views.DuoDialog;
import tr.gov.dalrolix.konyasehirhastanesi.models.events.MainPageEvent;

public class FacilityDetailFragment extends Fragment implements OnMapReadyCallback {

    private String TAG = FacilityDetailFragment.class.getSimpleName();

    private GoogleMap map;
    /**
     * Receives onFinished when the back button is pressed. Both factories set it.
     */
    private CompletionCallback callback;

    private TextView distanceView;
    private TextView timeView;

    private LocationManager locationManager;
    /**
     * Non-null only while a single location update is pending; onPause and the first fix both set
     * it back to null.
     */
    private LocationListener locationListener;

    private String apiKey;

    private String phone;
    private String name;
    private String address;
    private String facilityId;
    /**
     * Set from the navigation step for pharmacies and to 0 for hospitals. initViews shows a
     * non-zero value as meters or kilometers and hides the distance view when it is zero.
     */
    private int distance;

    private double longitude;
    private double latitude;

    private boolean isPharmacy;

    /**
     * Holds the running DirectionsTask. Null means none is running or the last one finished, while
     * non-null without a callback means onPause cut it off.
     */
    private BaseTask task = null;

    /**
     * The single dialog kept at a time. dismissDialog closes it before a new one is built and on
     * pause.
     */
    private Dialog dialog = null;

    /**
     * One digit after the point, used for kilometer values.
     */
    private DecimalFormat distanceFormat = new DecimalFormat("#.0");
    /**
     * Becomes true only when a fix has started a distance request. While it is false, onResume asks for
     * a location again.
     */
    private AtomicBoolean locationReceived = new AtomicBoolean(false);

    /**
     * Works when no dialog exists or it is already hidden, and always drops the reference.
     */
    private void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        dialog = null;
    }

    /**
     * Hospitals start with distance 0, so the distance view stays hidden until a computed route
     * fills it. facilityId decides whether the indoor navigation button appears.
     */
    public static FacilityDetailFragment ofHospital(PlaceInfo info, CompletionCallback callback) {
        FacilityDetailFragment fragment = new FacilityDetailFragment();
        fragment.apiKey = Hawk.get("lbKey", "");

        fragment.name = info.getTitle();
        fragment.address = info.getDescription();
        fragment.distance = 0;
        fragment.phone = info.getPhone();
        fragment.latitude = info.getLatitude();
        fragment.longitude = info.getLongitude();
        fragment.isPharmacy = false;

        fragment.facilityId = info.getCategoryId();

        fragment.callback = callback;
        return fragment;
    }

    /**
     * Values are copied from the step getters as they stand. facilityId stays unset, which is fine
     * because only the hospital branch of initViews reads it. onResume requests no location for
     * pharmacies, so the given distance is the one shown.
     */
    public static FacilityDetailFragment ofPharmacy(NavigationStep info, CompletionCallback callback) {
        FacilityDetailFragment fragment = new FacilityDetailFragment();
        fragment.apiKey = Hawk.get("lbKey", "");

        fragment.name = info.getId();
        fragment.address = info.getTitle();
        fragment.distance = info.getFloor();
        fragment.phone = info.getSubtitle();
        fragment.latitude = info.getLatitude();
        fragment.longitude = info.getLongitude();
        fragment.isPharmacy = true;
        fragment.callback = callback;
        return fragment;
    }

    private void initViews(View root) {
        // The location manager is fetched here, so requestLocation and onPause rely on
        // onCreateView having run first.
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        TextView nameView = root.findViewById(R.id.textview_name);
        TextView addressView = root.findViewById(R.id.textview_address);
        distanceView = root.findViewById(R.id.textview_distance);
        timeView = root.findViewById(R.id.textview_time);
        Button callButton = root.findViewById(R.id.button_call);
        Button navigationOuterButton = root.findViewById(R.id.button_navigation_outher);
        Button navigationIndoorButton = root.findViewById(R.id.button_navigation_indoor);

        nameView.setText(name);
        addressView.setText(address);
        callButton.setText(phone);

        TextView fragmentHeader = root.findViewById(R.id.textViewFragmentHeader);

        if (distance != 0) {
            // The comparison is strictly above 1000 before switching to kilometers. For example,
            // 2500 becomes 2.5 with the #.0 format, while exactly 1000 is shown as 1000 meters.
            if (distance > 1000) {
                distanceView.setText(distanceFormat.format(distance / 1000.0) + " " + getString(R.string.info_text_km));
            }
            else {
                distanceView.setText(distance + " " + getString(R.string.info_text_meter));
            }
        }
        else {
            distanceView.setVisibility(View.INVISIBLE);
        }

        // LOKASYON GOOGLE MAPS NAVI YÖNLENDİRMESI
        navigationOuterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any open dialog is closed first, so the dialog field never loses track of a
                // showing one.
                dismissDialog();

                final String header;
                final String dialogText;

                if (isPharmacy) {
                    header = getString(R.string.dialog_header_navigatepharmacy);
                    dialogText = getString(R.string.dialog_text_navigatepharmacy);
                }
                else {
                    header = getString(R.string.dialog_header_navigatehospital);
                    dialogText = getString(R.string.dialog_text_navigatehospital);
                }

                dialog = new DuoDialog(getActivity(), DuoDialog.DialogType.QUESTION);
                ((DuoDialog) dialog).setDialogTitle(header);
                ((DuoDialog) dialog).setDescription(dialogText);
                ((DuoDialog) dialog).setPositiveText(getString(R.string.dialog_button_yes));
                ((DuoDialog) dialog).setNegativeText(getString(R.string.dialog_button_no));

                ((DuoDialog) dialog).setPositiveListener(new DuoDialog.ActionListener() {
                    @Override
                    public void onAction() {
                        dialog.hide();

                        // The coordinates go into a Google Maps navigation URI. For example,
                        // latitude 1.5 and longitude 2.25 give google.navigation:q=1.5,2.25.
                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                                Uri.parse("google.navigation:q=" + latitude + "," + longitude));
                        getActivity().startActivity(intent);
                    }
                });

                ((DuoDialog) dialog).setNegativeListener(new DuoDialog.ActionListener() {
                    @Override
                    public void onAction() {
                        dialog.hide();
                    }
                });

                dialog.show();
            }
        });
        if (isPharmacy) {
            fragmentHeader.setText(getString(R.string.fragment_header_text_detail_pharmacy));
            navigationOuterButton.setText(getString(R.string.button_text_pharmacy_navigate));
        }
        else {
            fragmentHeader.setText(getString(R.string.fragment_header_text_detail_hospital));
            navigationOuterButton.setText(getString(R.string.button_text_hospital_navigate));

            // Only a hospital whose category id is not "0" gets the indoor button; otherwise the
            // button keeps its layout state.
            if (!"0".equals(facilityId)) {
                navigationIndoorButton.setVisibility(View.VISIBLE);
                navigationIndoorButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Posts to the default EventBus with the NAVIGATION page, the facility id
                        // and the coordinates. This fragment does not change pages itself.
                        EventBus.getDefault().post(
                                new MainPageEvent(MainPageEvent.MainPages.NAVIGATION, facilityId, null, latitude, longitude)
                        );
                    }
                });
            }
        }

        // LOKASYONç ARAMA
        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without CALL_PHONE, the permission is requested with request code 4 and no
                // dialog opens, so the user has to tap again once it is granted.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CALL_PHONE}, 4);
                    return;
                }

                dismissDialog();

                final String header;
                final String dialogText;

                if (isPharmacy) {
                    header = getString(R.string.dialog_header_callpharmacy);
                    dialogText = getString(R.string.dialog_text_callpharmacy);
                }
                else {
                    header = getString(R.string.dialog_header_callhospital);
                    dialogText = getString(R.string.dialog_text_callhospital);
                }

                dialog = new DuoDialog(getActivity(), DuoDialog.DialogType.QUESTION);
                ((DuoDialog) dialog).setDialogTitle(header);
                ((DuoDialog) dialog).setDescription(dialogText);
                ((DuoDialog) dialog).setPositiveText(getString(R.string.dialog_button_yes));
                ((DuoDialog) dialog).setNegativeText(getString(R.string.dialog_button_no));

                ((DuoDialog) dialog).setPositiveListener(new DuoDialog.ActionListener() {
                    @Override
                    public void onAction() {
                        dialog.hide();

                        // The permission is checked again because ACTION_CALL needs it when the
                        // intent starts, and it may have been revoked while the dialog was open.
                        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CALL_PHONE}, 4);
                            return;
                        }
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
                        getActivity().startActivity(intent);
                    }
                });

                ((DuoDialog) dialog).setNegativeListener(new DuoDialog.ActionListener() {
                    @Override
                    public void onAction() {
                        dialog.hide();
                    }
                });

                dialog.show();
            }
        });
        ((ImageButton) root.findViewById(R.id.imageButton_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onFinished();
            }
        });

        ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
    }

    /**
     * Without fine or coarse location permission this returns at once and leaves locationReceived
     * as it was, so onResume tries again.
     */
    private void requestLocation() {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }

        // Reset before registering, so locationReceived becomes true only after this request's fix
        // arrives.
        locationReceived.set(false);
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // The listener removes itself, although requestSingleUpdate already delivers at
                // most one fix.
                locationManager.removeUpdates(this);

                // Only the first location update starts the distance request.
                if (locationListener != null) {
                    // A fix that arrives after onPause has nulled the field fails the check above,
                    // so no request starts while paused.
                    locationReceived.set(true);
                    locationListener = null;

                    // The route runs from the device fix to the facility coordinates held by this
                    // fragment.
                    task = createDistanceTask(location.getLatitude(), location.getLongitude(), latitude, longitude);
                    ((DirectionsTask) task).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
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
        // The update is delivered on the calling thread's looper. onResume calls this on the main
        // thread, so the listener can touch views.
        Looper looper = Looper.myLooper();
        locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, locationListener, looper);
    }

    @Override
    public void onPause() {
        dismissDialog();

        if (locationListener != null) {
            // Removing and nulling the pending listener leaves locationReceived false, so onResume
            // asks for a location again.
            locationManager.removeUpdates(locationListener);
            locationListener = null;
        }

        // task is kept non-null but without a callback, so onResume knows the request was cut off and
        // asks for a fresh location.
        if (task != null) {
            task.clearCallback();
            task.cancel(true);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Pharmacies keep the distance passed in and never request a location.
        if (!isPharmacy) {
            if (task != null && !task.hasCallback()) {
                // Trace: a pause during the directions request leaves task without a callback. It
                // is dropped here, and a new location, and then a new route, is requested.
                task = null;
                requestLocation();
            }
            else {
                // This covers a fix that never arrived, for example because permission was missing
                // or onPause removed the listener.
                if (!locationReceived.get()) {
                    requestLocation();
                }
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        LatLng latLng = new LatLng(latitude, longitude);
        // Zoom level 12, centered on the facility.
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 12.0f));
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        // map must be set before addMarker runs, because addMarker adds to this field.
        map = googleMap;
        googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getContext(), R.raw.google_map_style2));
        addMarker(latitude, longitude, name);

        // The my-location layer is enabled only with fine or coarse permission, since the call
        // throws a SecurityException without either.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            googleMap.setMyLocationEnabled(true);
        }
    }

    protected Marker addMarker(double lat, double lng, String name) {
        BitmapDescriptor icon;
        if (isPharmacy) {
            icon = MapUtils.vectorToBitmapDescriptor(getActivity(), R.drawable.pin_pharmacy);
        }
        else {
            icon = MapUtils.vectorToBitmapDescriptor(getActivity(), R.drawable.pin_hospital);
        }

        MarkerOptions markerOptions = new MarkerOptions();
        // An anchor of 0.5,0.5 puts the center of the icon, not its bottom, on the point.
        markerOptions.position(new LatLng(lat, lng)).anchor(0.5f, 0.5f).title(name).icon(icon);
        return map.addMarker(markerOptions);
    }

    public DirectionsTask createDistanceTask(double startLatitude, double startLongitude, double endLatitude, double endLongitude) {
        // The previous task loses its callback before it is cancelled, so its result cannot
        // overwrite the views or task.
        if (task != null) {
            task.clearCallback();
            task.cancel(true);
        }

        // Both views are made visible with a placeholder text, even for hospitals where they
        // started hidden. onError hides them again.
        timeView.setVisibility(View.VISIBLE);
        distanceView.setVisibility(View.VISIBLE);

        distanceView.setText(getString(R.string.info_text_calculating));
        timeView.setText(getString(R.string.info_text_calculating));

        ResultCallback<DirectionsResult> callback = new ResultCallback<DirectionsResult>() {
            @Override
            public void onError(int code, String reason) {
                Log.d(TAG, "code : " + code + ", reason" + reason);

                // Nulling task marks the request done. onResume then neither restarts it nor, with
                // locationReceived true, asks for a new location.
                task = null;

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        timeView.setVisibility(View.GONE);
                        distanceView.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void onSuccess(final DirectionsResult result) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The distance text comes ready-formatted from the result. The duration is
                        // shown as returned, followed by the minute label.
                        distanceView.setText(result.getDistanceText());
                        timeView.setText(result.getDuration() + " " + getString(R.string.info_text_minute));
                    }
                });

                // task is cleared after the UI update is posted, so onResume does not restart the
                // request, and with locationReceived true it asks for no new fix.
                task = null;
            }
        };

        // The caller starts the returned task; requestLocation runs it on the thread pool
        // executor.
        return new DirectionsTask(getActivity(), apiKey, callback, startLatitude, startLongitude, endLatitude, endLongitude);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_detail, container, false);

        // initViews needs the inflated root, and its getMapAsync call leads to onMapReady once the
        // map is ready.
        initViews(root);

        return root;
    }
}
