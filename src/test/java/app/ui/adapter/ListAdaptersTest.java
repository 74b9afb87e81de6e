/*
 * Checks under Robolectric that the list adapters bind what the parsed service JSON holds.
 * Pharmacy rows show name, address and a formatted distance; city rows show code and name;
 * district rows show the name. Each test builds one holder with view type 0 inside a bare
 * FrameLayout and binds it directly, with no RecyclerView attached.
 */
package app.ui.adapter;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.map.model.CityList;
import app.map.model.DistrictList;
import app.map.model.PharmacyList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tr.gov.dalrolix.konyasehirhastanesi.R;

@RunWith(RobolectricTestRunner.class)
public class ListAdaptersTest {

    /**
     * Reads the text of the TextView with this id in the bound row; a missing view or one that is
     * not a TextView fails the test with an exception.
     */
    private static String text(RecyclerView.ViewHolder holder, int id) {
        return ((TextView) holder.itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void pharmacyRowsShowNameAddressAndDistanceEvenInARecycledRow() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PharmacyList list = new PharmacyList(new JSONObject("{\"status\":\"0\",\"pharmacies\":["
                + "{\"name\":\"Merkez\",\"address\":\"Adres 1\",\"distance\":1500,\"latitude\":37.8,\"longitude\":32.4},"
                + "{\"name\":\"Yeni\",\"address\":\"Adres 2\",\"distance\":0,\"latitude\":37.9,\"longitude\":32.5},"
                + "{\"name\":\"Son\",\"address\":\"Adres 3\",\"distance\":850,\"latitude\":37.7,\"longitude\":32.6}]}"));
        DetailedAdapter adapter = new DetailedAdapter(context, list.getPharmacies());
        // This one holder is bound to all three positions below, like a recycled row.
        RecyclerView.ViewHolder row = adapter.onCreateViewHolder(new FrameLayout(context), 0);

        adapter.onBindViewHolder(row, 0);
        assertEquals("Merkez", text(row, R.id.textview_name));
        assertEquals("Adres 1", text(row, R.id.textview_address));
        // 1500 metres shows in kilometres with one decimal.
        assertEquals("1.5 km", text(row, R.id.textview_distance));
        adapter.onBindViewHolder(row, 1);
        // A zero distance hides the distance field.
        assertEquals(View.GONE, row.itemView.findViewById(R.id.textview_distance).getVisibility());
        adapter.onBindViewHolder(row, 2);
        // Binding a nonzero distance into the same row must show the field again, so the binder
        // resets visibility on every bind; 850 stays in metres.
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.textview_distance).getVisibility());
        assertEquals("850 m", text(row, R.id.textview_distance));
    }

    @Test
    public void cityAndDistrictRowsShowWhatTheServiceSent() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CityList cities = new CityList(new JSONObject("{\"status\":\"0\",\"cities\":[{\"id\":\"42\",\"code\":\"42\",\"name\":\"KONYA\"}]}"));
        CircleAdapter circleAdapter = new CircleAdapter(cities.getCities());
        RecyclerView.ViewHolder cityRow = circleAdapter.onCreateViewHolder(new FrameLayout(context), 0);
        circleAdapter.onBindViewHolder(cityRow, 0);
        assertEquals("42", text(cityRow, R.id.textview_code));
        assertEquals("KONYA", text(cityRow, R.id.textview_name));

        DistrictList districts = new DistrictList(new JSONObject("{\"status\":\"0\",\"districts\":[{\"id\":\"7\",\"name\":\"SELÇUKLU\"}]}"));
        // A district's title is its id, while the row shows its name.
        assertEquals("7", districts.getDistricts().get(0).getTitle());
        SimpleAdapter adapter = new SimpleAdapter(districts.getDistricts());
        RecyclerView.ViewHolder districtRow = adapter.onCreateViewHolder(new FrameLayout(context), 0);
        adapter.onBindViewHolder(districtRow, 0);
        assertEquals("SELÇUKLU", text(districtRow, R.id.textview_name));
    }
}
