/*
 * Sets up process-wide state once when the app process starts, before any activity runs. onCreate
 * initialises the Zaltaren SDK, builds Hawk storage with its log messages sent to Logcat, and pins
 * the app to the light theme. It then fills the static MapConstants.errorDialogsByCode table. Each
 * entry pairs a request, result or error code with a DuoDialog type and a header and text string
 * resource, so other code can look up the dialog for a code. Order matters here: Hawk's options
 * are set before build(), and the table is cleared before it is filled.
 */
package tr.gov.dalrolix.konyasehirhastanesi.services;

import android.app.Application;
import android.util.Log;

import androidx.appcompat.app.AppCompatDelegate;

import es.zaltaren.sdk.ZaltarenSdk;

import com.orhanobut.hawk.Hawk;
import com.orhanobut.hawk.HawkBuilder;
import com.orhanobut.hawk.LogInterceptor;
import app.map.model.MapLayer;
import app.map.util.MapConstants;

import tr.gov.dalrolix.konyasehirhastanesi.R;
import tr.gov.dalrolix.konyasehirhastanesi.layouts.views.DuoDialog;

/**
 * As an Application subclass, Android creates one instance per process when it is named as the
 * app's application class. Its onCreate then runs before any activity, service or receiver is
 * created, which lets the static state set here be read from anywhere afterwards.
 */
public class SehirHastaneleriApp extends Application {
    /**
     * Being static, one array is shared by the whole process. It starts as null, and onCreate
     * leaves it untouched, so readers must handle null until some code assigns it.
     */
    public static byte[] sslCertificate;

    /**
     * Runs once per process start on the main thread, so everything here adds to launch time
     * before the first screen appears.
     */
    @Override
    public void onCreate() {
        // Lets the base Application do its own setup before the rest of this method runs.
        super.onCreate();
        // Zaltaren is initialised first so that any later component can use the SDK once the process
        // is up.
        ZaltarenSdk.init(this);
        // The builder only collects settings. Storage is set up when build() runs below, so every
        // builder option has to be applied before that call.
        HawkBuilder hawkBuilder = Hawk.init(this);

        // Hawk hands its internal messages to this interceptor, which writes each one to Logcat at
        // debug level under the tag HAWK, so Hawk activity can be followed by filtering on that
        // tag.
        hawkBuilder.setLogInterceptor(new LogInterceptor() {
            @Override
            public void onLog(String message) {
                Log.d("HAWK", message);
            }
        });

        // build() creates the storage from the options set above. Hawk reads and writes should
        // come only after it returns, which holds for screens because this runs in
        // Application.onCreate.
        hawkBuilder.build();
        // Forces the light theme on every AppCompat screen, whatever the system dark mode setting
        // is. Setting it before any activity exists means no activity has to be recreated to apply
        // it.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        // Dialog type, header and text shown for each error code
        MapConstants.errorDialogsByCode.clear();
        // Because the table is cleared just above, it ends up holding exactly the entries put
        // below. Each entry passes its key code again as the first MapLayer argument, so a changed
        // code must be changed in both places to keep them equal. Example: looking up
        // REQUEST_LOGIN gives an ERROR dialog with the general error header and text.
        MapConstants.errorDialogsByCode.put(MapConstants.REQUEST_LOGIN, new MapLayer(MapConstants.REQUEST_LOGIN, DuoDialog.DialogType.ERROR, R.string.dialog_header_general_error, R.string.dialog_text_general_error));
        MapConstants.errorDialogsByCode.put(MapConstants.REQUEST_REGISTER, new MapLayer(MapConstants.REQUEST_REGISTER, DuoDialog.DialogType.ERROR, R.string.dialog_header_general_error, R.string.dialog_text_general_error));
        // Unlike the login and register entries above, REQUEST_ROUTE is a WARNING and uses the
        // session error header and text instead of the general error pair.
        MapConstants.errorDialogsByCode.put(MapConstants.REQUEST_ROUTE, new MapLayer(MapConstants.REQUEST_ROUTE, DuoDialog.DialogType.WARNING, R.string.dialog_header_session_error, R.string.dialog_text_session_error));
        MapConstants.errorDialogsByCode.put(MapConstants.REQUEST_LOCATION, new MapLayer(MapConstants.REQUEST_LOCATION, DuoDialog.DialogType.ERROR, R.string.dialog_header_general_error, R.string.dialog_text_general_error));
        MapConstants.errorDialogsByCode.put(MapConstants.REQUEST_BUILDINGS, new MapLayer(MapConstants.REQUEST_BUILDINGS, DuoDialog.DialogType.WARNING, R.string.dialog_header_image_error, R.string.dialog_text_image_error));
        MapConstants.errorDialogsByCode.put(MapConstants.REQUEST_POIS, new MapLayer(MapConstants.REQUEST_POIS, DuoDialog.DialogType.WARNING, R.string.dialog_header_recorded_user_error, R.string.dialog_text_recorded_user_error));
        MapConstants.errorDialogsByCode.put(MapConstants.REQUEST_FLOORS, new MapLayer(MapConstants.REQUEST_FLOORS, DuoDialog.DialogType.WARNING, R.string.dialog_header_usernotfound, R.string.dialog_text_usernotfound));
        MapConstants.errorDialogsByCode.put(MapConstants.REQUEST_NEWS, new MapLayer(MapConstants.REQUEST_NEWS, DuoDialog.DialogType.WARNING, R.string.dialog_header_email_not_match_error, R.string.dialog_text_email_not_match_error));
        MapConstants.errorDialogsByCode.put(MapConstants.REQUEST_FLOOR_PLAN, new MapLayer(MapConstants.REQUEST_FLOOR_PLAN, DuoDialog.DialogType.WARNING, R.string.dialog_header_phone_not_match_error, R.string.dialog_text_phone_not_match_error));
        MapConstants.errorDialogsByCode.put(MapConstants.REQUEST_MARKERS, new MapLayer(MapConstants.REQUEST_MARKERS, DuoDialog.DialogType.WARNING, R.string.dialog_header_sigin_error, R.string.dialog_text_sigin_error));
        // Entries differ only in dialog type and the two string resources; the code argument
        // always repeats the key, and several codes share the general error pair.
        MapConstants.errorDialogsByCode.put(MapConstants.REQUEST_SEARCH_RESULTS, new MapLayer(MapConstants.REQUEST_SEARCH_RESULTS, DuoDialog.DialogType.WARNING, R.string.dialog_header_general_error, R.string.dialog_text_general_error));
        MapConstants.errorDialogsByCode.put(MapConstants.REQUEST_ROUTE_STEPS, new MapLayer(MapConstants.REQUEST_ROUTE_STEPS, DuoDialog.DialogType.WARNING, R.string.dialog_header_wrong_confirmation_code_error, R.string.dialog_text_wrong_confirmation_code_error));
        MapConstants.errorDialogsByCode.put(MapConstants.REQUEST_BUILDING_INFO, new MapLayer(MapConstants.REQUEST_BUILDING_INFO, DuoDialog.DialogType.WARNING, R.string.dialog_header_confirmation_valid_util_error, R.string.dialog_text_confirmation_valid_util_error));
        MapConstants.errorDialogsByCode.put(MapConstants.REQUEST_PLACE_DETAILS, new MapLayer(MapConstants.REQUEST_PLACE_DETAILS, DuoDialog.DialogType.ERROR, R.string.dialog_header_general_error, R.string.dialog_text_general_error));
        MapConstants.errorDialogsByCode.put(MapConstants.REQUEST_CATEGORIES, new MapLayer(MapConstants.REQUEST_CATEGORIES, DuoDialog.DialogType.ERROR, R.string.dialog_header_doctor_not_found_error, R.string.dialog_text_doctor_not_found_error));
        MapConstants.errorDialogsByCode.put(MapConstants.REQUEST_ANNOUNCEMENTS, new MapLayer(MapConstants.REQUEST_ANNOUNCEMENTS, DuoDialog.DialogType.ERROR, R.string.dialog_header_appointment_not_found_error, R.string.dialog_text_appointment_not_found_error));
        MapConstants.errorDialogsByCode.put(MapConstants.REQUEST_APPOINTMENTS, new MapLayer(MapConstants.REQUEST_APPOINTMENTS, DuoDialog.DialogType.ERROR, R.string.dialog_header_slot_not_found_error, R.string.dialog_text_slot_not_found_error));
        MapConstants.errorDialogsByCode.put(MapConstants.REQUEST_PROFILE, new MapLayer(MapConstants.REQUEST_PROFILE, DuoDialog.DialogType.WARNING, R.string.dialog_header_slot_full_error, R.string.dialog_text_slot_full_error));
        MapConstants.errorDialogsByCode.put(MapConstants.REQUEST_DEPARTMENTS, new MapLayer(MapConstants.REQUEST_DEPARTMENTS, DuoDialog.DialogType.ERROR, R.string.dialog_header_hospital_not_found_error, R.string.dialog_text_hospital_not_found_error));
        MapConstants.errorDialogsByCode.put(MapConstants.REQUEST_DOCTORS, new MapLayer(MapConstants.REQUEST_DOCTORS, DuoDialog.DialogType.ERROR, R.string.dialog_header_hospital_group_not_found_error, R.string.dialog_text_hospital_group_not_found_error));
        // The RESULT_* entries from here through RESULT_LOGIN are ERROR dialogs with the general
        // error pair, except RESULT_DOCTORS, a WARNING showing the no internet connection strings.
        MapConstants.errorDialogsByCode.put(MapConstants.RESULT_ROUTE, new MapLayer(MapConstants.RESULT_ROUTE, DuoDialog.DialogType.ERROR, R.string.dialog_header_general_error, R.string.dialog_text_general_error));
        MapConstants.errorDialogsByCode.put(MapConstants.RESULT_POIS, new MapLayer(MapConstants.RESULT_POIS, DuoDialog.DialogType.ERROR, R.string.dialog_header_general_error, R.string.dialog_text_general_error));
        MapConstants.errorDialogsByCode.put(MapConstants.RESULT_FLOORS, new MapLayer(MapConstants.RESULT_FLOORS, DuoDialog.DialogType.ERROR, R.string.dialog_header_general_error, R.string.dialog_text_general_error));
        MapConstants.errorDialogsByCode.put(MapConstants.RESULT_DOCTORS, new MapLayer(MapConstants.RESULT_DOCTORS, DuoDialog.DialogType.WARNING, R.string.dialog_header_no_internet_connection, R.string.dialog_text_no_internet_connection));
        MapConstants.errorDialogsByCode.put(MapConstants.RESULT_DEPARTMENTS, new MapLayer(MapConstants.RESULT_DEPARTMENTS, DuoDialog.DialogType.ERROR, R.string.dialog_header_general_error, R.string.dialog_text_general_error));
        MapConstants.errorDialogsByCode.put(MapConstants.RESULT_BUILDINGS, new MapLayer(MapConstants.RESULT_BUILDINGS, DuoDialog.DialogType.ERROR, R.string.dialog_header_general_error, R.string.dialog_text_general_error));
        MapConstants.errorDialogsByCode.put(MapConstants.RESULT_SEARCH, new MapLayer(MapConstants.RESULT_SEARCH, DuoDialog.DialogType.ERROR, R.string.dialog_header_general_error, R.string.dialog_text_general_error));
        MapConstants.errorDialogsByCode.put(MapConstants.RESULT_LOGIN, new MapLayer(MapConstants.RESULT_LOGIN, DuoDialog.DialogType.ERROR, R.string.dialog_header_general_error, R.string.dialog_text_general_error));
        // RESULT_REGISTER, RESULT_NEWS, RESULT_PROFILE and RESULT_APPOINTMENT are all WARNING
        // dialogs with location-related strings. The last two share the same header and text, so
        // they show identical dialogs.
        MapConstants.errorDialogsByCode.put(MapConstants.RESULT_REGISTER, new MapLayer(MapConstants.RESULT_REGISTER, DuoDialog.DialogType.WARNING, R.string.dialog_header_location_setting_error, R.string.dialog_text_location_setting_error));
        MapConstants.errorDialogsByCode.put(MapConstants.RESULT_NEWS, new MapLayer(MapConstants.RESULT_NEWS, DuoDialog.DialogType.WARNING, R.string.dialog_header_location_permission_error, R.string.dialog_text_location_permission_error));
        MapConstants.errorDialogsByCode.put(MapConstants.RESULT_PROFILE, new MapLayer(MapConstants.RESULT_PROFILE, DuoDialog.DialogType.WARNING, R.string.dialog_header_no_location_error, R.string.dialog_text_no_location_error));
        MapConstants.errorDialogsByCode.put(MapConstants.RESULT_APPOINTMENT, new MapLayer(MapConstants.RESULT_APPOINTMENT, DuoDialog.DialogType.WARNING, R.string.dialog_header_no_location_error, R.string.dialog_text_no_location_error));
        // All four ERROR_* entries are WARNING dialogs. For example, ERROR_NO_CONNECTION gives a
        // WARNING whose header and text are both the no internet connection strings, the same pair
        // RESULT_DOCTORS uses.
        MapConstants.errorDialogsByCode.put(MapConstants.ERROR_UNKNOWN, new MapLayer(MapConstants.ERROR_UNKNOWN, DuoDialog.DialogType.WARNING, R.string.dialog_header_task_canceled_error, R.string.dialog_text_task_canceled_error));
        MapConstants.errorDialogsByCode.put(MapConstants.ERROR_TIMEOUT, new MapLayer(MapConstants.ERROR_TIMEOUT, DuoDialog.DialogType.WARNING, R.string.dialog_header_general_error, R.string.dialog_text_general_error));
        MapConstants.errorDialogsByCode.put(MapConstants.ERROR_PARSE, new MapLayer(MapConstants.ERROR_PARSE, DuoDialog.DialogType.WARNING, R.string.dialog_header_try_again_error, R.string.dialog_text_try_again_error));
        MapConstants.errorDialogsByCode.put(MapConstants.ERROR_NO_CONNECTION, new MapLayer(MapConstants.ERROR_NO_CONNECTION, DuoDialog.DialogType.WARNING, R.string.dialog_header_no_internet_connection, R.string.dialog_text_no_internet_connection));
        // RESULT_CANCEL and RESULT_RATING share one type, header and text, so the two codes
        // produce the same dialog.
        MapConstants.errorDialogsByCode.put(MapConstants.RESULT_CANCEL, new MapLayer(MapConstants.RESULT_CANCEL, DuoDialog.DialogType.WARNING, R.string.dialog_header_try_again_error, R.string.dialog_text_pharmacy_notfound));
        MapConstants.errorDialogsByCode.put(MapConstants.RESULT_RATING, new MapLayer(MapConstants.RESULT_RATING, DuoDialog.DialogType.WARNING, R.string.dialog_header_try_again_error, R.string.dialog_text_pharmacy_notfound));
    }

}
