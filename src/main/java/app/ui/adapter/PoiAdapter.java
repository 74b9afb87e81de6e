/*
 * Lists Poi objects by name in a RecyclerView, with each row inflated from list_item_simple. The
 * shown name is not a fixed field. It is looked up in the POI's custom fields under the key
 * language.toString(), so the same list shows different text for each ELanguage.
 */
package app.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import es.zaltaren.sdk.model.cartography.Poi;

import java.util.List;

import tr.gov.dalrolix.konyasehirhastanesi.R;
import tr.gov.dalrolix.konyasehirhastanesi.models.enums.ELanguage;

/**
 * POI list adapter for RecycleView
 *
 */

public class PoiAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public class PoiViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView;

        public PoiViewHolder(View view) {
            super(view);
            nameView = (TextView) view.findViewById(R.id.textview_name);
        }
    }

    private List<Poi> pois;
    private ELanguage language;

    public PoiAdapter(ELanguage language, List<Poi> pois) {
        this.language = language;
        this.pois = pois;
    }

    @Override
    public int getItemCount() {
        return pois.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PoiViewHolder myHolder = (PoiViewHolder) holder;
        Poi poi = pois.get(position);
        if (poi != null) {
            // The language's string form is the map key. A null list entry is skipped and keeps
            // the row's previous text.
            myHolder.nameView.setText(poi.getCustomFields().get(language.toString()));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_simple, parent, false);
        return new PoiViewHolder(view);
    }
}
