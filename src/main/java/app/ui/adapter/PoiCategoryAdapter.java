/*
 * Lists PoiCategory items in a RecyclerView, each with a localised name and an icon. Names are
 * stored as JSON text keyed by language. The adapter parses that text for the current ELanguage
 * and falls back to the "spa" entry of the category's i18n map when parsing or the lookup fails.
 * Icons come from the MapManager singleton.
 */
package app.ui.adapter;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.zaltaren.map.MapManager;

import es.zaltaren.sdk.model.cartography.PoiCategory;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tr.gov.dalrolix.konyasehirhastanesi.R;
import tr.gov.dalrolix.konyasehirhastanesi.models.enums.ELanguage;

public class PoiCategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = PoiCategoryAdapter.class.getSimpleName();

    public class CategoryViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        public ImageView iconView;

        public CategoryViewHolder(View view) {
            super(view);
            nameView = (TextView) view.findViewById(R.id.textview_name);
            iconView = (ImageView) view.findViewById(R.id.imageView_icon);
            // The shared list_item_image layout has a detail text that this list does not fill, so
            // it is hidden once when the holder is built.
            view.findViewById(R.id.textview_detail).setVisibility(View.GONE);
        }
    }

    private List<PoiCategory> categories;
    private ELanguage language;

    public PoiCategoryAdapter(ELanguage language, List<PoiCategory> categories) {
        this.language = language;
        this.categories = categories;
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        CategoryViewHolder myHolder = (CategoryViewHolder) holder;
        PoiCategory category = categories.get(position);
        if (category != null) {
            // JSONException covers both text that is not a JSON object and a missing language key,
            // since getString throws when the key is absent. Either case uses the "spa" fallback.
            try {
                JSONObject obj = new JSONObject(category.getName());
                myHolder.nameView.setText(obj.getString(language.toString()));
            } catch (JSONException e) {
                myHolder.nameView.setText(category.getNameAsI18n().get("spa"));
                Log.d(TAG, e.getMessage());
            }

            Bitmap bitmapPoiCategory = MapManager.getInstance().getIcon(category, false);
            // With no icon the image view is left as it is, so a recycled row may keep the icon of
            // its last category.
            if (bitmapPoiCategory != null) {
                myHolder.iconView.setImageBitmap(bitmapPoiCategory);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_image, parent, false);
        return new CategoryViewHolder(view);
    }
}
