/*
 * Builds a pharmacy query URL and fetches it with an HTTP GET; a status "0" reply becomes a
 * PharmacyList. The query is either by city and district ids or around a coordinate. In both
 * constructors onlyOnDuty picks the command: the Ex variant filtered by exType PHARMACYONDUTY, or
 * the plain variant filtered by category ECZANE. The command block is always appended last, after
 * the location parameters.
 */
package tr.gov.dalrolix.konyasehirhastanesi.controllers.asynctasks;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import app.map.callback.ResultCallback;
import app.map.model.PharmacyList;
import tr.gov.dalrolix.konyasehirhastanesi.R;
import tr.gov.dalrolix.konyasehirhastanesi.models.enums.EPharmacyCategory;

public class PharmacyListTask extends BaseTask<PharmacyList, String> {
    private final String url;

    public PharmacyListTask(Context context, String apiKey, ResultCallback<PharmacyList> callback, String ilId, String ilceId, boolean onlyOnDuty) {
        super(context, callback);
        // The enum constant is appended through its string form; for example, onlyOnDuty true
        // yields the PoiListEx string, then the exType string, then PHARMACYONDUTY.
        String poitype = onlyOnDuty
                ? getContext().getString(R.string.locationbox_command_PoiListEx) +
                getContext().getString(R.string.locationbox_parameter_exTypeParameter) +
                EPharmacyCategory.PHARMACYONDUTY
                : getContext().getString(R.string.locationbox_command_PoiList)+
                getContext().getString(R.string.locationbox_parameter_categoryParameter) +
                EPharmacyCategory.ECZANE;
        // Here typeParameter comes right after apiKey and cmdParameter comes last, unlike the city
        // and district tasks, which put cmdParameter first; ilId and ilceId are appended as is.
        url = getContext().getString(R.string.locationbox_services) +
                apiKey +
                getContext().getString(R.string.locationbox_parameter_typeParameter) +
                getContext().getString(R.string.locationbox_parameter_IlIdParameter) +
                ilId +
                getContext().getString(R.string.locationbox_parameter_IlceIdParameter) +
                ilceId +
                getContext().getString(R.string.locationbox_parameter_cmdParameter) +
                poitype;
    }

    @Override
    protected String doInBackground(Void... params) {
        return get(url, EConnectionType.HTTP);
    }

    @Override
    public PharmacyList parseResponse(JSONObject jObj) throws JSONException {
        return new PharmacyList(jObj);
    }

    /**
     * Same as the id constructor, but it uses the search commands, PoiSearchEx or PoiSearch,
     * around lat and lon.
     */
    public PharmacyListTask(Context context, String apiKey, ResultCallback<PharmacyList> callback, double lat, double lon, boolean onlyOnDuty) {
        super(context, callback);
        String poitype = onlyOnDuty
                ? getContext().getString(R.string.locationbox_command_PoiSearchEx) +
                getContext().getString(R.string.locationbox_parameter_exTypeParameter) +
                EPharmacyCategory.PHARMACYONDUTY
                : getContext().getString(R.string.locationbox_command_PoiSearch)+
                getContext().getString(R.string.locationbox_parameter_categoryParameter) +
                EPharmacyCategory.ECZANE;
        // Coordinates are written with Double.toString, so lat 37.87 gives "37.87". The radius
        // comes wholly from its resource string, so callers cannot set it.
        url = getContext().getString(R.string.locationbox_services) +
                apiKey +
                getContext().getString(R.string.locationbox_parameter_typeParameter) +
                getContext().getString(R.string.locationbox_parameter_latitudeParameter) +
                lat +
                getContext().getString(R.string.locationbox_parameter_longitudeParameter) +
                lon +
                getContext().getString(R.string.locationbox_parameter_radiusParameter) +
                getContext().getString(R.string.locationbox_parameter_cmdParameter) +
                poitype;
    }
}
