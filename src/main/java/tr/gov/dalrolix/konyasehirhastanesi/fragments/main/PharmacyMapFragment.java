/*
 * Shows pharmacies as markers on a Google map with a swipeable card pager, keeping the camera, the
 * highlighted marker and the current page in step. The map arrives asynchronously through
 * onMapReady, and setPharmacies may come before or after it. The list is stored first, and
 * updateMarkers runs once both the list and the map exist. Markers and pager pages share indices,
 * so page i selects pharmacies.get(i) and markers.get(i).
 */
package tr.gov.dalrolix.konyasehirhastanesi.fragments.main;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import app.map.model.NavigationStep;
import app.map.util.MapUtils;
import app.ui.adapter.PharmacyPagerAdapter;

import java.util.ArrayList;
import java.util.List;

import tr.gov.dalrolix.konyasehirhastanesi.R;

public class PharmacyMapFragment extends Fragment implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener {

    private ViewPager                           viewPager;
    private PharmacyPagerAdapter                pagerAdapter;
    private List<NavigationStep>                pharmacies   = new ArrayList<>();
    private Marker                              selectedMarker;
    private GoogleMap                           map;
    /**
     * Runs parallel to pharmacies by index, and each marker's tag holds that index.
     */
    private ArrayList<Marker>                   markers    = new ArrayList<>();


    public static PharmacyMapFragment newInstance() {
        return new PharmacyMapFragment();
    }


    private void initViews(final View view) {
        viewPager = (ViewPager) view.findViewById(R.id.viewPager_pharmacydetail);
        // Puts an 18 dp gap, converted to pixels, between pager pages.
        viewPager.setPageMargin(MapUtils.dpToPx(getActivity(), 18));



        // We will initialize the map
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        // onMapReady is called later; until then map is null, and updateMarkers must not run.
        mapFragment.getMapAsync(this);
    }




    private void updateMarkers() {

        // Removes the drawn markers from the map. The markers list itself is emptied by
        // setPharmacies, not here.
        map.clear();

        for (int i = 0; i < pharmacies.size(); i++) {
            NavigationStep step = pharmacies.get(i);
            Marker marker = createMarker(step.getLatitude(), step.getLongitude(), step.getId());
            marker.setTag(i);
            markers.add(marker);
        }

        if (pharmacies.size() > 0) {
            NavigationStep step = pharmacies.get(0);
            // The camera target sits 0.009 degrees of latitude south of the first pharmacy at zoom
            // 14, so that pharmacy is drawn above the map centre.
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(step.getLatitude() - 0.009f, step.getLongitude()), 14f);
            map.animateCamera(cameraUpdate);

            // The first marker is highlighted at full opacity while the rest keep the 0.4 alpha
            // from createMarker, matching pager page 0.
            selectedMarker = markers.get(0);
            selectedMarker.showInfoWindow();
            selectedMarker.setAlpha(1.0f);
        }


        // The info cards are this fragment's children, so they go away with its view.
        pagerAdapter = new PharmacyPagerAdapter(getChildFragmentManager(), pharmacies);
        viewPager.setAdapter(pagerAdapter);
        pagerAdapter.notifyDataSetChanged();
        // Drops the listener from an earlier call so each page change is handled once.
        viewPager.clearOnPageChangeListeners();

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                NavigationStep step = pharmacies.get(position);
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(step.getLatitude() - 0.009f, step.getLongitude()), 14f);
                map.animateCamera(cameraUpdate);

                // The previous marker dims back to 0.4 and the new one gets alpha 1.0 and its info
                // window. For example, moving from page 0 to page 2 dims markers[0] and lights
                // markers[2].
                selectedMarker.setAlpha(0.4f);
                selectedMarker = markers.get(position);
                selectedMarker.showInfoWindow();
                selectedMarker.setAlpha(1.0f);
            }

            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });


    }

    /**
     * Markers are centred on their point, start dimmed at 0.4 alpha and use the pharmacy pin
     * drawable. updateMarkers passes the step's id as the title.
     */
    protected Marker createMarker(double latitude, double longitude, String title) {
        MarkerOptions options = new MarkerOptions();
        options.position(new LatLng(latitude, longitude));
        options.anchor(0.5f, 0.5f);
        options.title(title);
        options.alpha(0.4f);
        options.icon(MapUtils.vectorToBitmapDescriptor(getActivity(), R.drawable.pin_pharmacy));
        return map.addMarker(options);
    }


    public void setPharmacies(List<NavigationStep> pharmacies) {
        this.pharmacies.clear();
        this.markers.clear();
        // Uses viewPager, so this may only be called after onCreateView has run.
        this.viewPager.removeAllViews();
        this.pharmacies.addAll(pharmacies);

        if (map != null) {
            updateMarkers();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        // Starts from a fixed wide view at zoom 4.5 before any pharmacy is shown.
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(39.1667, 35.6667), 4.5f);
        googleMap.animateCamera(cameraUpdate);
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        googleMap.setOnMarkerClickListener(this);

        // Assigned before updateMarkers, which draws on map.
        map = googleMap;
        googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getContext(), R.raw.google_map_style2));

        // Draws a list that setPharmacies stored before the map was ready.
        if (pharmacies.size() > 0) {
            updateMarkers();
        }

        // The my-location layer is turned on only when fine or coarse location is granted; with
        // neither, the method returns here.
        if (androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
            androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ) {
            return;
        }
        googleMap.setMyLocationEnabled(true);
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning false keeps the map's default marker-click handling.
        return false;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pharmacy_map, container, false);
        initViews(view);

        return view;
    }
}
