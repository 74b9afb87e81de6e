/*
 * Lists a mixed list of Resource objects by name in a RecyclerView, with list_item_simple rows.
 * The bind step picks the name source by runtime type. A Poi uses its custom field for the current
 * language. A PoiCategory parses its JSON name for that language and falls back to the "spa" entry
 * of its i18n map.
 */
package app.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import es.zaltaren.sdk.model.Resource;
import es.zaltaren.sdk.model.cartography.Poi;
import es.zaltaren.sdk.model.cartography.PoiCategory;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tr.gov.dalrolix.konyasehirhastanesi.R;
import tr.gov.dalrolix.konyasehirhastanesi.models.enums.ELanguage;

public class ResourceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public class ResourceViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView;

        public ResourceViewHolder(View view) {
            super(view);
            nameView = (TextView) view.findViewById(R.id.textview_name);
        }
    }

    private List<Resource> resources;
    private ELanguage language;

    public ResourceAdapter(ELanguage language, List<Resource> resources) {
        this.language = language;
        this.resources = resources;
    }

    @Override
    public int getItemCount() {
        return resources.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ResourceViewHolder myHolder = (ResourceViewHolder) holder;
        Resource resource = resources.get(position);
        // Any other Resource type, and a null entry, matches neither check and leaves the row's
        // text unchanged.
        if (resource instanceof Poi) {
            myHolder.nameView.setText(((Poi)resource).getCustomFields().get(language.toString()));
        }
        else if (resource instanceof PoiCategory)  {
            PoiCategory pc = (PoiCategory)resource;
            // As in PoiCategoryAdapter, a parse failure or a missing language key falls back to
            // "spa", but here nothing is logged.
            try {
                JSONObject obj = new JSONObject(pc.getName());
                myHolder.nameView.setText(obj.getString(language.toString()));
            } catch (JSONException e) {
                myHolder.nameView.setText(pc.getNameAsI18n().get("spa"));
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_simple, parent, false);
        return new ResourceViewHolder(view);
    }
}
