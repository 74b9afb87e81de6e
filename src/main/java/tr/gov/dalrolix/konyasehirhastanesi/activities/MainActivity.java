/*
 * Runs a single-screen app that swaps fragments in one content container as MainPageEvent messages
 * arrive on the EventBus. currentPage records the page on screen, stops repeat transactions and
 * tells the back button where to go. At start it picks a language, stores a key from the native
 * library in Hawk, and downloads a certificate from Firebase Storage; the splash page appears only
 * once the download succeeds. It also checks location permission and device settings, and the
 * locationEnabled flag they set decides whether pharmacy pages and navigation open. A QR scan of a
 * kiosk code runs a KioskTask, whose result, joined with the hospital stored in Hawk, opens
 * NavigationActivity.
 */
package tr.gov.dalrolix.konyasehirhastanesi.activities;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.firebase.storage.FirebaseStorage;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import com.orhanobut.hawk.Hawk;
import app.map.callback.CompletionCallback;
import app.map.callback.ProgressCallback;
import app.map.model.CircleItem;
import app.map.model.NavigationStep;
import app.map.model.PlaceInfo;
import app.map.model.PlaceLabel;
import app.map.model.KioskResult;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import tr.gov.dalrolix.konyasehirhastanesi.R;
import tr.gov.dalrolix.konyasehirhastanesi.controllers.asynctasks.BaseTask;
import tr.gov.dalrolix.konyasehirhastanesi.controllers.asynctasks.KioskTask;
import tr.gov.dalrolix.konyasehirhastanesi.fragments.main.CityListFragment;
import tr.gov.dalrolix.konyasehirhastanesi.fragments.main.DistrictListFragment;
import tr.gov.dalrolix.konyasehirhastanesi.fragments.main.FacilityDetailFragment;
import tr.gov.dalrolix.konyasehirhastanesi.fragments.main.LanguageSplashFragment;
import tr.gov.dalrolix.konyasehirhastanesi.fragments.main.PharmacyFragment;
import tr.gov.dalrolix.konyasehirhastanesi.fragments.main.UsefulInformationFragment;
import tr.gov.dalrolix.konyasehirhastanesi.layouts.views.DuoDialog;
import tr.gov.dalrolix.konyasehirhastanesi.models.enums.ELanguage;
import tr.gov.dalrolix.konyasehirhastanesi.models.events.MainPageEvent;
import tr.gov.dalrolix.konyasehirhastanesi.services.SehirHastaneleriApp;

/**
 * Owns the dialog in currentDialog, the progress overlay and the one pending kiosk task; onPause
 * releases the dialog and the task.
 */
public class MainActivity extends AppCompatActivity {

    static {
        // Runs when the class is initialised, before any instance exists, so getAPIKey can be
        // bound. If the library cannot be loaded, class initialisation fails with an
        // UnsatisfiedLinkError.
        System.loadLibrary("native-lib");
    }
    /**
     * Implemented in the native library; onCreate writes its result to Hawk under "medricsKey" on
     * every creation.
     */
    public native String getAPIKey();

    private static final String TAG = MainActivity.class.getSimpleName();

    // Sayfa değişim kontrolü için bulunan sayfayı tutar
    private MainPageEvent.MainPages currentPage = null;

    // Lokasyon servislerin on/off durumunu tutuyor
    // Lokasyon açık ise tüm içerikleri açık diğer tekinde kapalı
    private AtomicBoolean locationEnabled = new AtomicBoolean(false);

    // Parametresiz açılacak fragmentlar için statik nesne
    private PharmacyFragment pharmacyFragment;
    /**
     * Cached splash fragment, built with the language in effect at creation. It is set to null
     * where no stored hospital is found, so the next showSplashScreen builds a fresh one.
     */
    private LanguageSplashFragment homeFragment;

    // switch progress
    private View progressView;
    /**
     * Dimming layer behind the spinner; onCreate gives it a lower Z (1400) than progressView
     * (1500) so the spinner draws on top.
     */
    private View progressContainer;

    /**
     * At most one kiosk task is tracked. Creating a new one or pausing the activity cancels the
     * old one, and both callbacks of a finished task set this back to null.
     */
    private BaseTask<?, ?> pendingTask;

    /**
     * Last city and district used for a pharmacy search, kept so that leaving the pharmacy detail
     * page can reopen the same search; showPharmacy resets both on each call.
     */
    private CircleItem savedCity = null;
    private PlaceLabel savedDistrict = null;

    // dialog
    private Dialog currentDialog = null;

    // language
    private ELanguage language;

    /**
     * Shows the language splash page, reusing homeFragment when it exists.
     */
    private void showSplashScreen() {
        // Each show method returns early when its page is already current, so repeated events do
        // not stack identical fragment transactions.
        if (currentPage != MainPageEvent.MainPages.SPLASH_SCREEN) {
            // Aktif sayfayı güncellemek ve geri tuşu için gerekli

            currentPage = MainPageEvent.MainPages.SPLASH_SCREEN;

            // Statik olarak tutulan açılış sayfasını  fragment nesnesini yarat
            if (homeFragment == null) {
                // The language is read only here, so a cached fragment keeps the language it was
                // created with.
                homeFragment = LanguageSplashFragment.newInstance(language);
            }

            // Contents align fragment
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.contentFragment, homeFragment);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            // commitAllowingStateLoss lets this run from late callbacks, such as the certificate
            // download, even after the activity state is saved, without an IllegalStateException;
            // the change may be lost if that state is restored.
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Shows the useful-information page and is the back target of the hospital detail and in-range
     * pharmacy pages.
     */
    private void showUsefulInformation() {
        if (currentPage != MainPageEvent.MainPages.USEFULINFORMATION) {
            // Aktif sayfayı güncellemek ve geri tuşu için gerekli
            currentPage =  MainPageEvent.MainPages.USEFULINFORMATION;

            // A new fragment is built every time, unlike the cached splash and in-range pharmacy
            // fragments.
            UsefulInformationFragment infoFragment = UsefulInformationFragment.newInstance();

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.contentFragment, infoFragment);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Uygulamaya gerekli olan location permission'u ister
     * */
    private void requestLocationPermission(){
        // 2: location permission request code, handled in onRequestPermissionsResult
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 2);
    }

    /**
     * Uygulamanın son bir kez daha permission sormasını sağlayan dialog
     * */
    private void showLocationRationale(){
        // Stores false under this Hawk key each time the rationale dialog is built.
        Hawk.put("shouldShowRequestPermissionRationale", false);
        DuoDialog dialog = new DuoDialog(MainActivity.this, DuoDialog.DialogType.QUESTION);
        dialog.setDialogTitle(getString(R.string.dialog_header_location_permission));
        dialog.setDescription(getString(R.string.dialog_text_location_permission));
        dialog.setPositiveText(getString(R.string.dialog_button_ok));
        dialog.setNegativeText(getString(R.string.dialog_button_cancel));
        // OK triggers the system permission prompt, whose answer reaches
        // onRequestPermissionsResult under request code 2.
        dialog.setPositiveListener(this::requestLocationPermission);
        // Shown 500 ms later on the main looper. The dialog is not assigned to currentDialog, so
        // dismissDialog does not close it.
        new Handler(Looper.getMainLooper()).postDelayed(dialog::show, 500);
    }

    /**
     * show progress spinner
     * @param show set
     */
    private void showProgress(final boolean show) {
        // System short animation duration in milliseconds, used for the fade.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // The spinner switches at once, while the dim layer fades.
        progressView.setVisibility(show ? View.VISIBLE : View.GONE);

        // On show the dim layer is hidden at once, fades toward 0.5 alpha and is made visible when
        // the animation ends. On hide it is made visible, fades to 0 and is set GONE at the end.
        progressContainer.setVisibility(show ? View.GONE : View.VISIBLE);
        progressContainer.animate().setDuration(shortAnimTime).alpha(
                show ? 0.5f : 0.0f).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                progressContainer.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * lokasyon izninin olup olmadığını kontrol eder
     * */
    private void checkLocationPermission(){
        // With the permission granted it goes straight to the device settings check; otherwise the
        // rationale dialog comes first instead of the system prompt.
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {

            checkLocationSettings();
        }else{
            showLocationRationale();
        }
    }

    /**
     * Create and show dialog
     *
     * @param header dialog header
     * @param description dialog subject
     * @param positiveText allow button text
     * @param negativeText deny button text
     * @param negativeVisible should show deny button
     * @param positiveListener allow button event listener
     * @param negativeListener deny button event listener
     * @param dialogType dialog type
     */
    private void showDialog(String header, String description, String positiveText, String negativeText,
                            boolean negativeVisible, DuoDialog.ActionListener positiveListener,
                            DuoDialog.ActionListener negativeListener, DuoDialog.DialogType dialogType) {
        // Closes any earlier dialog so that currentDialog always refers to the one on screen.
        dismissDialog();

        DuoDialog dialog = new DuoDialog(MainActivity.this, dialogType);

        dialog.setDialogTitle(header);
        dialog.setDescription(description);
        dialog.setPositiveText(positiveText);
        dialog.setNegativeText(negativeText);
        dialog.setNegativeVisible(negativeVisible);
        dialog.setPositiveListener(positiveListener);
        dialog.setNegativeListener(negativeListener);

        currentDialog = dialog;
        currentDialog.show();
    }

    /**
     * Clears the reference even when the dialog is already hidden, so later code never reuses a
     * stale dialog.
     */
    private void dismissDialog() {
        if (currentDialog != null && currentDialog.isShowing()) {
            currentDialog.dismiss();
        }
        currentDialog = null;
    }

    /**
     * Check if the device's location settings are adequate for the app's needs using the
     * location settings API of a {@link GoogleApiClient}, with the result delivered to a
     * {@link ResultCallback}.
     */
    private void checkLocationSettings() {

        /** SettingsAPI access for that we did a new client. */
        final GoogleApiClient mGoogleApiClient;

        // A new client is built on every call, held only in this local variable and disconnected
        // once the result is in.
        mGoogleApiClient = new GoogleApiClient.Builder(getApplicationContext())
                .addApi(LocationServices.API)
                .build();
        // connect() returns at once; the client is disconnected inside the result callback below.
        mGoogleApiClient.connect();

        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // The interval is 10 000 ms (10 s) and the fastest interval is 5 000 ms (5 s). This
        // request only tells the settings check how accurate and frequent location must be; no
        // updates are requested here.
        locationRequest.setInterval(1000 * 10);
        locationRequest.setFastestInterval(1000 * 5);

        /** Core model used in this access of SettingsAPI to settings location. */
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);
        // Asks for the resolution dialog to be shown whenever settings need changing.
        builder.setAlwaysShow(true);

        LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build()).setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult locationSettingsResult) {
                mGoogleApiClient.disconnect();
                final Status status = locationSettingsResult.getStatus();

                // Only SUCCESS sets locationEnabled to true; every other outcome leaves it false.
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        Log.d(TAG, "All location settings are satisfied.");
                        locationEnabled.set(true);
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        Log.d(TAG, "Location settings are not satisfied. Show the user a dialog to " +
                                "upgrade location settings ");

                        locationEnabled.set(false);
                        try {
                            // Request code 3 is matched in onActivityResult, which sets
                            // locationEnabled from whether the user accepted.
                            status.startResolutionForResult(MainActivity.this, 3);
                        } catch (IntentSender.SendIntentException e) {
                            Log.d(TAG, "PendingIntent unable to execute request.");
                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        Log.d(TAG, "Location settings are inadequate, and cannot be fixed here. Dialog not created.");
                        locationEnabled.set(false);
                        break;
                    default:
                        locationEnabled.set(false);
                        break;
                }
            }
        });
    }

    /**
     * Builds a kiosk lookup task for a scanned barcode but does not start it; onActivityResult
     * stores and executes it. Any earlier task is cancelled first, so only one lookup is live.
     */
    private KioskTask createBarcodeTask(String barcode) {
        if(pendingTask!=null){
            // The callback is detached before cancel(true) is called on the old task.
            pendingTask.clearCallback();
            pendingTask.cancel(true);
        }

        app.map.callback.ResultCallback<KioskResult> resultCallback = new app.map.callback.ResultCallback<KioskResult>() {
            @Override
            public void onError(int code, String description) {
                Log.d(TAG, "code : " + code + ", reason : " + description);
                // Cleared so that onPause does not try to cancel a task that has already reported.
                pendingTask = null;
                // Progress and dialog changes are posted with runOnUiThread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showProgress(false);
                        dismissDialog();

                        DuoDialog dialog = new DuoDialog(MainActivity.this, DuoDialog.DialogType.ERROR);
                        dialog.setDialogTitle(getString(R.string.dialog_header_constants_not_received));
                        dialog.setDescription(getString(R.string.dialog_text_constants_not_received));
                        dialog.setPositiveText(getString(R.string.dialog_button_ok));
                        dialog.setNegativeVisible(false);
                        dialog.setPositiveListener(new DuoDialog.ActionListener() {
                            @Override
                            public void onAction() {
                                // Hides the dialog through currentDialog, which still points at
                                // this dialog unless another has been shown since.
                                currentDialog.hide();
                            }
                        });
                        currentDialog = dialog;
                        currentDialog.show();
                    }
                });

            }

            @Override
            public void onSuccess(KioskResult kioskResult) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showProgress(false);
                    }
                });
                pendingTask = null;
                // The stored hospital supplies the building id (its category id) and coordinates,
                // and the kiosk result supplies the POI. Example: with a hospital stored,
                // openNavigation receives info.getCategoryId(), kioskResult.getPoiIdentifier(),
                // info.getLatitude() and info.getLongitude().
                PlaceInfo info = Hawk.get("hospital", null);
                if (info != null) {
                    openNavigation(info.getCategoryId(), kioskResult.getPoiIdentifier(), info.getLatitude(), info.getLongitude());
                } else {
                    // With no stored hospital, the splash fragment is rebuilt instead of
                    // navigating.
                    homeFragment = null;
                    showSplashScreen();
                }
            }
        };

        // The activity is passed as the task's context; the caller starts it with
        // executeOnExecutor.
        return new KioskTask(this, resultCallback, barcode);
    }

    /**
     * Shows the spinner and fetches the certificate at the string-resource path, accepting at most
     * 1 048 576 bytes (1 MiB). Success stores the bytes and shows the splash page; failure shows a
     * blocking error that ends the activity.
     */
    private void downloadCertificate() {
        showProgress(true);
        FirebaseStorage.getInstance().getReference()
                .child(getString(R.string.ssl_cert_path)).getBytes(1048576L)
                .addOnSuccessListener(this::storeCertificate)
                .addOnFailureListener(this::onCertificateError);
    }

    private void onCertificateReady() {
        showProgress(false);
        showSplashScreen();
    }

    private void storeCertificate(byte[] pemBytes) {
        // Stored in a static field of the application class, so it outlives this activity.
        SehirHastaneleriApp.sslCertificate = pemBytes;
        // UI must be updated on the main thread
        runOnUiThread(this::onCertificateReady);
    }

    private void closeActivity() {
        finish();
    }

    /**
     * Error used when the certificate cannot be fetched. It cannot be cancelled, so back or an
     * outside tap cannot close it, and its only button finishes the activity.
     */
    private void showGeneralError() {
        dismissDialog();
        showProgress(false);

        DuoDialog dialog = new DuoDialog(MainActivity.this, DuoDialog.DialogType.ERROR);
        dialog.setDialogTitle(getString(R.string.dialog_header_general_error));
        dialog.setDescription(getString(R.string.dialog_text_general_error));
        dialog.setPositiveText(getString(R.string.dialog_button_ok));
        dialog.setNegativeVisible(false);
        dialog.setPositiveListener(this::closeActivity);

        currentDialog = dialog;
        currentDialog.setCancelable(false);
        currentDialog.show();
    }

    private void onCertificateError(Exception e) {
        runOnUiThread(this::showGeneralError);
    }

    /**
     * Şehir listesini gösterir
     * */
    private void showCityList(final boolean showPharmacy) {
        if (currentPage != MainPageEvent.MainPages.CITYLIST) {
            // Aktif sayfayı güncellemek ve geri tuşu için gerekli
            currentPage =  MainPageEvent.MainPages.CITYLIST;

            // One CircleItem passed through onProgress means a city was chosen, which opens its
            // district list. onFinished returns to the in-range pharmacy page. Both act only when
            // showPharmacy is true.
            ProgressCallback callback = new ProgressCallback() {
                @Override
                public void onProgress(Object... params) {
                    if (params != null) {
                        if (params.length == 1) {
                            CircleItem city = (CircleItem) params[0];
                            if (showPharmacy) {
                                showDistrictList(city, showPharmacy);
                            }
                        }
                    }
                }

                @Override
                public void onFinished() {
                    if (showPharmacy) {
                        showPharmacy(null, null);
                    }
                }
            };

            CityListFragment cityListFragment = null;
            if (showPharmacy) {
                // The fragment is built only when showPharmacy is true.
                cityListFragment = CityListFragment.newInstance(callback);
            }

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.contentFragment, cityListFragment);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Seçilen şehrin ilçe listesini gösterir
     * */
    private void showDistrictList(CircleItem city, final boolean showPharmacy) {
        if (currentPage != MainPageEvent.MainPages.DISTRICTLIST) {
            // Aktif sayfayı güncellemek ve geri tuşu için gerekli
            currentPage =  MainPageEvent.MainPages.DISTRICTLIST;

            // A city and a district passed together through onProgress open the pharmacy search
            // for that pair; onFinished goes back to the city list.
            ProgressCallback callback = new ProgressCallback() {
                @Override
                public void onProgress(Object... params) {
                    if (params != null) {
                        if (params.length == 2) {
                            CircleItem city = (CircleItem) params[0];
                            PlaceLabel district = (PlaceLabel) params[1];
                            if (showPharmacy) {
                                showPharmacy(city, district);
                            }
                        }
                    }
                }

                @Override
                public void onFinished() {
                    showCityList(showPharmacy);
                }
            };

            DistrictListFragment districtListFragment = DistrictListFragment.newInstance(city, showPharmacy, callback);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.contentFragment, districtListFragment);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Shows the detail page of the hospital stored in Hawk under "hospital". Closing that page
     * returns to the splash page.
     */
    private void showHospitalDetail() {
        PlaceInfo hospital = Hawk.get("hospital", null);
        if (hospital != null) {
            if (currentPage != MainPageEvent.MainPages.HOSPITALDETAIL) {
                // Aktif sayfayı güncellemek ve geri tuşu için gerekli
                currentPage =  MainPageEvent.MainPages.HOSPITALDETAIL;

                FacilityDetailFragment detailFragment = FacilityDetailFragment.ofHospital(hospital, new CompletionCallback() {
                    @Override
                    public void onFinished() {
                        showSplashScreen();
                    }
                });

                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.contentFragment, detailFragment);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                ft.commitAllowingStateLoss();
            }
        } else {
            // no saved hospital
            homeFragment = null;
            showSplashScreen();
        }
    }

    /**
     * Starts NavigationActivity only when location is enabled. Otherwise it starts the permission
     * and settings flow and drops this request, so the user has to ask again.
     */
    private void openNavigation(String buildingIdentifier, String poiIdentifier, double latitude, double longitude) {
        if(locationEnabled.get()){
            Intent intent = new Intent(this, NavigationActivity.class);
            intent.putExtra("buildingIdentifier", buildingIdentifier);
            intent.putExtra("poiIdentifier", poiIdentifier);
            intent.putExtra("buildingLat", latitude);
            intent.putExtra("buildingLon", longitude);
            // Sent as the enum ordinal, so reordering the ELanguage constants changes the index
            // that is sent.
            intent.putExtra("languageIndex", language.ordinal());

            startActivity(intent);
        }else{
            checkLocationPermission();
        }
    }

    /**
     * Shows one pharmacy's details. Closing the page reopens the pharmacy list with the saved
     * search criteria.
     */
    private void showPharmacyDetail(NavigationStep item) {
        if (currentPage != MainPageEvent.MainPages.PHARMACYDETAIL) {
            // Aktif sayfayı güncellemek ve geri tuşu için gerekli
            currentPage =  MainPageEvent.MainPages.PHARMACYDETAIL;

            // Eczane detay sayfasını açar
            FacilityDetailFragment facilityDetailFragment = FacilityDetailFragment.ofPharmacy(item, new CompletionCallback() {
                @Override
                public void onFinished() {
                    // When savedCity and savedDistrict are null, showPharmacy falls back to the
                    // in-range list.
                    showPharmacy(savedCity, savedDistrict);
                }
            });
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.contentFragment, facilityDetailFragment);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Eczaneler sayfasını açar
     * */
    private void showPharmacy(CircleItem city, PlaceLabel district) {
        // Cleared first so that only the search branch sets them again. Callers passing savedCity
        // and savedDistrict are unaffected, because the arguments were read before this line.
        savedCity = null;
        savedDistrict = null;
        if(locationEnabled.get()){
            // Only PHARMACY is compared, so from PHARMACYSEARCH or PHARMACYDETAIL the page can
            // still switch, for example from a search back to the in-range list.
            if (currentPage != MainPageEvent.MainPages.PHARMACY) {
                // Aktif sayfayı güncellemek ve geri tuşu için gerekli
                PharmacyFragment pharmacyFragment;
                if (city != null && district != null) {
                    currentPage = MainPageEvent.MainPages.PHARMACYSEARCH;
                    savedCity = city;
                    savedDistrict = district;
                    pharmacyFragment = PharmacyFragment.newSearchInstance(city, district);
                } else {
                    currentPage = MainPageEvent.MainPages.PHARMACY;
                    // The in-range fragment is cached and reused, while search fragments are new
                    // each time.
                    if (this.pharmacyFragment == null) {
                        this.pharmacyFragment = PharmacyFragment.newInRangeInstance();
                    }
                    pharmacyFragment = this.pharmacyFragment;
                }

                // Contents align fragment
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.contentFragment, pharmacyFragment);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                ft.commitAllowingStateLoss();
            }
        }else{
            // Without location the pharmacy page is not shown; only the permission and settings
            // flow runs.
            checkLocationPermission();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.d(TAG, Integer.toString(resultCode));
        // Parsed before the request code is checked; it stays null for results that are not from
        // the barcode scanner.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        // Code 3 is the location settings resolution started in checkLocationSettings.
        if (3 == requestCode) {
            if (resultCode == Activity.RESULT_OK) {
                // All required changes were successfully made
                locationEnabled.set( true );
            } else {
                locationEnabled.set(false);
            }
        } else if (scanResult != null)
        {
            // Null contents means the scan was cancelled.
            if (scanResult.getContents() == null) {
                Log.d("MainActivity", "Cancelled scan");
            } else {
                Log.d("barcode=", scanResult.getContents());
                // Any earlier task is cancelled inside createBarcodeTask before the new one
                // replaces it here.
                pendingTask = createBarcodeTask(scanResult.getContents());
                // Runs on the shared thread pool rather than AsyncTask's serial executor.
                pendingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Back never calls super. It maps each page to a parent page and, on the splash page, asks
     * before exiting.
     */
    @Override
    public void onBackPressed() {
        // back to previous fragment
        dismissDialog();
        if (currentPage == MainPageEvent.MainPages.SPLASH_SCREEN) {
            // Ana sayfada execute et
            DuoDialog.ActionListener exitListener = new DuoDialog.ActionListener() {
                @Override
                public void onAction() {
                    currentDialog.dismiss();
                    finish();
                    // After finish(), System.exit(0) ends the whole process.
                    System.exit(0);
                }
            };

            showDialog(getString(R.string.dialog_header_appclose), getString(R.string.dialog_text_appclose),
                    getString(R.string.dialog_button_yes), getString(R.string.dialog_button_no),
                    true, exitListener, null, DuoDialog.DialogType.QUESTION);
        } else if (currentPage == MainPageEvent.MainPages.PHARMACYDETAIL) {
            // Returns to the list the detail page was opened from: the saved search if one exists,
            // otherwise the in-range list.
            showPharmacy(savedCity, savedDistrict);
        } else if (currentPage == MainPageEvent.MainPages.PHARMACYSEARCH) {
            showPharmacy(null, null);
        } else if (currentPage == MainPageEvent.MainPages.HOSPITALDETAIL) {
            showUsefulInformation();
        } else if (currentPage == MainPageEvent.MainPages.PHARMACY) {
            showUsefulInformation();
        } else if (currentPage == MainPageEvent.MainPages.CITYLIST || currentPage == MainPageEvent.MainPages.DISTRICTLIST) {
            // Leaving the city or district pickers goes back to the in-range pharmacy list.
            showPharmacy(null, null);
        } else {
            showSplashScreen();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The argument is always null: a non-null bundle becomes null, and a null one is passed
        // through. The super call therefore never receives saved state.
        super.onCreate(savedInstanceState != null ? null : savedInstanceState);

        EventBus.getDefault().register(this);

        // The key is removed and written again from getAPIKey on every creation.
        Hawk.delete("medricsKey");

        Hawk.put("medricsKey", getAPIKey());

        // A language saved in Hawk takes priority over the device locale.
        String langString = Hawk.get("hawkLanguage", null);
        // check language settings
        if (langString != null) {
            language =  ELanguage.valueOf(langString);
        } else {
            // check device language
            String lang;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The first two characters of the locale string are used. For example, "en_US"
                // gives "en", which becomes "EN"; valueOf succeeds only if ELanguage has a
                // constant with exactly that name.
                lang = this.getResources().getConfiguration().getLocales().get(0).toString().substring(0, 2);
            } else {
                //noinspection deprecation
                lang = this.getResources().getConfiguration().locale.toString().substring(0, 2);
            }

            try {
                // Any code with no matching constant falls back to TR.
                language = ELanguage.valueOf(lang.toUpperCase());
            } catch (IllegalArgumentException e) {
                // not found
                language = ELanguage.TR;
            }
        }

        setContentView(R.layout.activity_main);

        progressView = findViewById(R.id.progress);
        // The higher Z keeps the spinner above its dim layer (1400) and above content that has no
        // Z set.
        progressView.setZ(1500);
        progressContainer = findViewById(R.id.progress_container);
        progressContainer.setZ(1400);

        // The download finishes later, in its listeners; the permission check runs at once, so its
        // dialogs can appear while the spinner is shown.
        downloadCertificate();

        checkLocationPermission();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the register call in onCreate.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    // Called on the main thread when a MainPageEvent is posted
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(MainPageEvent msgEvt) {
        // hide keyboard if open

        View view = this.getCurrentFocus();
        // Hides the soft keyboard before any page change.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        // An event for the page already shown is ignored, and so is its payload.
        if(msgEvt.getPage()!=currentPage){
            Object[] info = msgEvt.getArgs();
            switch (msgEvt.getPage()) {
                case SPLASH_SCREEN:
                    showSplashScreen();
                    break;
                case PHARMACY:
                    showPharmacy(null, null);
                    break;
                case PHARMACYDETAIL:
                    // Expects exactly one NavigationStep; other payloads are ignored.
                    if (info!=null){
                        if(info.length==1 && info[0] instanceof NavigationStep) {
                            showPharmacyDetail((NavigationStep) info[0]);
                        }
                    }
                    break;
                case HOSPITALDETAIL:
                    showHospitalDetail();
                    break;
                case CITYLIST:
                    if (info!=null){
                        if(info.length==1){
                            // Expects one Boolean, which becomes showPharmacy.
                            showCityList((Boolean) info[0]);
                        }
                    }
                    break;
                case DISTRICTLIST:
                    if (info!=null){
                        if(info.length==2 && info[0] instanceof CircleItem){
                            // Expects a CircleItem and a Boolean, in that order.
                            showDistrictList((CircleItem) info[0], (Boolean) info[1]);
                        }
                    }
                    break;
                case NAVIGATION:
                    if(info!=null){
                        if(info.length==4){
                            // Expects two Strings followed by two Doubles (latitude, longitude),
                            // unboxed into the double parameters.
                            openNavigation((String) info[0], (String) info[1], (Double) info[2], (Double) info[3]);
                        }
                    }
                    break;
                case KIOSK:
                    // put barcode capture
                    IntentIntegrator integrator = new IntentIntegrator(this);
                    integrator.setDesiredBarcodeFormats("QR_CODE");
                    integrator.setPrompt(getString(R.string.info_text_scan_barcode));
                    integrator.setCameraId(0);
                    integrator.setBeepEnabled(false);
                    integrator.setBarcodeImageEnabled(false);
                    integrator.initiateScan();
                    break;
                case USEFULINFORMATION:
                    showUsefulInformation();
                    break;
            }
        }
    }

    @Override
    protected void onPause() {
        // Closes the current dialog and cancels any running kiosk lookup, so no result arrives
        // while the activity is paused; the spinner is hidden as well.
        dismissDialog();
        if (pendingTask != null) {
            pendingTask.clearCallback();
            pendingTask.cancel(true);
            showProgress(false);
        }
        super.onPause();
    }

    /**
     * Manage and decide permission result of user
     *
     * @param requestCode request code
     * @param permissions permission list
     * @param grantResults permission results
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);
        // Only request code 2, from requestLocationPermission, is handled; other codes are
        // ignored.
        switch (requestCode) {
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // Granted: the device location settings are checked next.
                        checkLocationSettings();
                    } else {
                        // Denied: location stays off, and the dialog only offers the app's system
                        // settings page.
                        locationEnabled.set(false);

                        dismissDialog();

                        // Kullanıcıya ayarlar sayfasına yönlendir
                        DuoDialog dialog = new DuoDialog(MainActivity.this, DuoDialog.DialogType.WARNING);
                        dialog.setDialogTitle(getString(R.string.dialog_header_location_permission));
                        dialog.setDescription(getString(R.string.dialog_text_location_permission_settings));
                        dialog.setPositiveText(getString(R.string.dialog_button_go_settings));
                        dialog.setNegativeVisible(false);

                        dialog.setPositiveListener(new DuoDialog.ActionListener() {
                            @Override
                            public void onAction() {
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                // Points the details screen at this app's own package.
                                Uri uri = Uri.fromParts("package", MainActivity.this.getPackageName(), null);
                                intent.setData(uri);
                                startActivity(intent);
                            }
                        });
                        currentDialog = dialog;
                        currentDialog.show();
                    }
                }
                return;
            }
            default:
                break;
        }
    }

    @Override
    protected void onStart() {
        // Runs on every start, before super.onStart(), setting the JVM default locale and the base
        // resources' configuration to the chosen language.
        Locale.setDefault(language.getLocale());
        Configuration config = new Configuration();
        config.locale = language.getLocale();

        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());
        super.onStart();
    }
}
