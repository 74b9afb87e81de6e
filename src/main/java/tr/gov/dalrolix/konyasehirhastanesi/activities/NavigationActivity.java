/*
 * Hosts a map page and a search page for indoor navigation in one hospital building, with a
 * location feed and spoken guidance behind them. onCreate picks the language from the intent, adds
 * both pages and asks MapManager to load the building; once it is ready, the activity joins the
 * EventBus and posts a BuildingInfoEvent. onStart loads the building's events and geofences per
 * floor, then starts BLE and GPS updates. Each fix is passed to the map page, and indoor fixes
 * near a stored event raise a notification. Text-to-speech is guarded by the shared ttsState
 * counter, which speak, stopSpeech, checkTtsLanguage and the utterance listener move between
 * states.
 */
package tr.gov.dalrolix.konyasehirhastanesi.activities;

import android.Manifest;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RemoteViews;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import es.zaltaren.sdk.ZaltarenSdk;
import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.location.LocationListener;
import es.zaltaren.sdk.location.LocationRequest;
import es.zaltaren.sdk.location.LocationStatus;
import es.zaltaren.sdk.model.cartography.Building;
import es.zaltaren.sdk.model.cartography.BuildingInfo;
import es.zaltaren.sdk.model.cartography.Geofence;
import es.zaltaren.sdk.model.location.BeaconFilter;
import es.zaltaren.sdk.model.location.Location;
import es.zaltaren.sdk.v1.ZaltarenEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

import app.map.callback.ResultCallback;
import app.map.util.MapConstants;
import app.map.util.MapUtils;
import app.zaltaren.map.BuildingInfoFetcher;
import app.zaltaren.map.MapManager;
import tr.gov.dalrolix.konyasehirhastanesi.R;
import tr.gov.dalrolix.konyasehirhastanesi.fragments.navigation.NavigationMapFragment;
import tr.gov.dalrolix.konyasehirhastanesi.fragments.navigation.NavigationSearchFragment;
import tr.gov.dalrolix.konyasehirhastanesi.layouts.views.DuoDialog;
import tr.gov.dalrolix.konyasehirhastanesi.models.enums.ELanguage;
import tr.gov.dalrolix.konyasehirhastanesi.models.events.BuildingInfoEvent;
import tr.gov.dalrolix.konyasehirhastanesi.models.events.NavigationPageEvent;
import tr.gov.dalrolix.konyasehirhastanesi.models.events.PoiEvent;
import tr.gov.dalrolix.konyasehirhastanesi.receivers.NavigationActionReceiver;

/**
 * Navigation activity with two fragments:
 * Map Fragment
 * Search Fragment
 * Map fragment is default.
 * When back is pressed on the search page, the map fragment is brought to front, otherwise the user is asked to close the activity.
 */
public class NavigationActivity extends AppCompatActivity implements TextToSpeech.OnInitListener {
    private final String logTag = NavigationActivity.class.getSimpleName();
    /**
     * Both coordinates fall back to 0 when the intent lacks them, and are only passed on to the
     * map fragment.
     */
    private double buildingLat, buildingLon;
    private ELanguage language;

    /**
     * Only events whose "category" custom field is "notification", keyed by the floor id as a
     * string; an event is removed once it has raised a notification, so each fires at most once
     * per building load.
     */
    private Map<String, Set<ZaltarenEvent>> eventsByFloor;
    /**
     * Rebuilt on each building load and handed out by getGeofences; null until the first load
     * finishes.
     */
    private Map<String, Set<Geofence>> geofencesByFloor;

    private NavigationMapFragment mapFragment;
    private NavigationSearchFragment searchFragment;

    /**
     * Starts as MAP; only showMapFragment and showSearchFragment change it, and back presses, page
     * events and location forwarding all branch on it.
     */
    private NavigationPageEvent.NavigationPages currentPage = NavigationPageEvent.NavigationPages.MAP;
    /**
     * Only dialogs stored here are closed by dismissDialog; the indoor info dialog is never
     * stored.
     */
    private Dialog currentDialog = null;
    public UtteranceProgressListener utteranceListener;
    /**
     * At most one delayed retry of speak waits here; a newer request replaces it.
     */
    private Runnable pendingSpeech;
    private TextToSpeech textToSpeech;
    public AtomicInteger ttsState = new AtomicInteger(-1); // -1: init 0: ready 1:speaking 2:interrupt
    /**
     * Routes speech to the notification audio stream; set once in onCreate and passed to every
     * speak call.
     */
    private Bundle ttsParams;

    /**
     * Set by loadBuilding and read by requestLocation for the beacon UUID and by
     * showEventNotification for the notification id, so both run only after a successful load.
     */
    private BuildingInfo buildingInfo;
    private String buildingIdentifier;
    private String poiIdentifier;
    /**
     * Non-null while updates are requested; stopLocationUpdates unregisters it and clears it, so
     * the SDK never holds two listeners from this activity.
     */
    private LocationListener locationListener;
    // Picasso holds a target only weakly; this keeps the event image's target until it loads.
    private Target eventImageTarget;

    /**
     * Built while the activity is constructed on the main thread, so speech retries posted to it
     * run there.
     */
    private Handler handler = new Handler();
    /**
     * Counts outdoor fixes in a row while the map page is shown; any indoor fix sets it back to 0.
     */
    private AtomicInteger locationMissCount = new AtomicInteger(0);
    /**
     * Set to true on the first indoor fix and never set back to false in this class.
     */
    private boolean indoor = false;

    /**
     * Safe to call repeatedly: with no listener registered it does nothing.
     */
    private void stopLocationUpdates() {
        if (locationListener != null) {
            ZaltarenSdk.locationManager().removeUpdates(locationListener);
            locationListener = null;
        }
    }

    /**
     * Only fine location is checked; coarse location alone counts as no permission.
     */
    private boolean hasLocationPermission() {
        Log.d(logTag, "permission check");

        return ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Builds the ongoing notification the location SDK shows while it runs as a foreground
     * service; its button sends a broadcast to NavigationActionReceiver carrying the building and
     * language.
     */
    private Notification buildForegroundNotification() {
        Configuration configuration = new Configuration();
        // The locale is applied again here so getString returns text in the chosen language even
        // if the system configuration changed since onCreate.
        Locale.setDefault(language.getLocale());
        configuration.locale = language.getLocale();
        getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());

        Intent broadcastIntent = new Intent(this, NavigationActionReceiver.class);
        broadcastIntent.putExtra("notificationId", Integer.valueOf("25353").intValue());
        broadcastIntent.putExtra("action", NavigationActionReceiver.ACTION_NAVIGATE);
        broadcastIntent.putExtra("buildingIdentifier", buildingIdentifier);
        broadcastIntent.putExtra("language", language.ordinal());

        // A fixed request code with FLAG_UPDATE_CURRENT makes each rebuild reuse one PendingIntent
        // and refresh its extras; a mutability flag is required from Android 12 on.
        PendingIntent actionIntent = PendingIntent.getBroadcast(this, 4001, broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification_navigation);
        contentView.setOnClickPendingIntent(R.id.button_navigate, actionIntent);

        // The channel id must match the one created in createNotificationChannels, or the
        // notification is not shown on Android 8 and later.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "navigation_channel")
                .setDefaults(NotificationCompat.DEFAULT_SOUND)
                .setDefaults(NotificationCompat.DEFAULT_VIBRATE)
                .setContentTitle(getString(R.string.notification_navigation_context))
                .setCustomContentView(contentView)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSmallIcon(R.drawable.ic_stat_name)
                .setWhen(System.currentTimeMillis());
        return builder.build();
    }

    /**
     * Pulls a header and an image from the event's HTML and shows them in a custom notification;
     * when either part is missing, or the image has no src or fails to load, a plain notification
     * with just the title is shown.
     */
    private void showEventNotification(ZaltarenEvent showEvent) {
        Locale.setDefault(language.getLocale());
        Configuration configuration = new Configuration();
        configuration.locale = language.getLocale();
        getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());

        // The header is the text between the "<p>L-START</p>" and "<p>L-END</p>" markers, L being
        // the language's toString; for "x<p>L-START</p>Hi<p>L-END</p>y" the first split gives
        // ["x", "Hi<p>L-END</p>y"] and the second ["Hi", "y"], so the header is "Hi".
        String html = showEvent.getHtml(), htmlHeader = "", htmlBody = "";

        if (!html.isEmpty()) {
            String[] split = html.split("<p>" + language.toString() + "-START</p>");
            if (split.length == 2) {
                split = split[1].split("<p>" + language.toString() + "-END</p>");
                if (split.length == 2)
                    htmlHeader = split[0];
            }
        }

        // Same two-step split with the IMG markers; the piece between them is parsed later for an
        // image source.
        html = showEvent.getHtml();
        if (!html.isEmpty()) {
            String[] split = html.split("<p>IMG-START</p>");
            if (split.length == 2) {
                split = split[1].split("<p>IMG-END</p>");
                if (split.length == 2)
                    htmlBody = split[0];
            }
        }

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        // The title is the event's custom field keyed by the language string, so each event needs
        // one per language.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "notification_channel")
                .setSound(soundUri)
                .setSmallIcon(R.drawable.ic_stat_name)
                .setContentTitle(showEvent.getCustomFields().get(language.toString()))
                .setAutoCancel(true);

        // Needs the building identifier to be digits: "1" is put in front and the result parsed as
        // an int, so identifier "42" gives id 142. All event notifications for a building share
        // this id, so a newer one replaces the older.
        int _notificationId = Integer.valueOf("1" + buildingInfo.getBuilding().getIdentifier()).intValue();

        if (htmlBody.isEmpty() || htmlHeader.isEmpty()) {
            notificationManager.notify(_notificationId, builder.build());
            return;
        }

        // Only the first element with a src attribute is used, whatever its tag.
        ArrayList<Element> elements = Jsoup.parse(htmlBody).select("[src]");

        if (elements.size() > 0) {
            final RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification_event);

            contentView.setTextViewText(R.id.text_view_header, Html.fromHtml(htmlHeader));
            String imageUrl = elements.get(0).attributes().get("src");

            // Every callback path ends in a notify with the same id, so an image failure still
            // shows the title-only notification.
            Target target = new Target() {
                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                    notificationManager.notify(_notificationId, builder.build());
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                }

                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    contentView.setImageViewBitmap(R.id.image_view_body, bitmap);
                    builder.setCustomContentView(contentView);

                    notificationManager.notify(_notificationId, builder.build());
                }
            };

            // Kept in a field because Picasso holds its target weakly; a target held only by this
            // local could be collected before the image arrives.
            eventImageTarget = target;
            Picasso.with(this).load(imageUrl).into(target);
        } else
            notificationManager.notify(_notificationId, builder.build());
    }

    /**
     * Creates only the channels that do not exist yet, in one batch; the ids match the builders in
     * buildForegroundNotification and showEventNotification. Called only on Android 8 and later,
     * where channels exist.
     */
    private void createNotificationChannels() {
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        List<NotificationChannel> channels = new ArrayList<NotificationChannel>();

        // The foreground location notification gets high importance.
        if (notificationManager.getNotificationChannel("navigation_channel") == null) {
            String name = getString(R.string.app_name) + "_navigation_channel";

            NotificationChannel channelNavigation = new NotificationChannel(
                    "navigation_channel",
                    name,
                    NotificationManager.IMPORTANCE_HIGH);
            channels.add(channelNavigation);
        }

        if (notificationManager.getNotificationChannel("notification_channel") == null) {
            String name = getString(R.string.app_name) + "_notification_channel";

            NotificationChannel channelNotification = new NotificationChannel(
                    "notification_channel",
                    name,
                    NotificationManager.IMPORTANCE_DEFAULT);
            channels.add(channelNotification);
        }
        // An empty list creates nothing, so repeat launches are harmless.
        notificationManager.createNotificationChannels(channels);

    }

    /**
     * Clears the stored reference even when the dialog was already hidden, so the next dialog
     * starts clean.
     */
    private void dismissDialog() {
        if (currentDialog != null) {
            if (currentDialog.isShowing()) {
                currentDialog.dismiss();
            }
        }
        currentDialog = null;
    }

    /**
     * Fetches the building's events and geofences by identifier, groups them by floor into fresh
     * maps and stores the BuildingInfo before calling back with the identifier, so requestLocation
     * can use buildingInfo right away.
     */
    private void loadBuilding(final ResultCallback callback, String buildingIdentifier) {
        Building building = new Building.Builder().identifier(buildingIdentifier).build();
        BuildingInfoFetcher.BuildingInfoCallback buildingCallback = new BuildingInfoFetcher.BuildingInfoCallback() {
            @Override
            public void onFailed() {
                Log.d(logTag, getString(R.string.dialog_text_no_internet_connection));
                callback.onError(MapConstants.RESULT_DOCTORS, getString(R.string.dialog_text_no_internet_connection));
            }

            @Override
            public void onLoaded(BuildingInfo buildingInfo) {
                // New maps on every load, so events that already fired are available again after a
                // reload.
                eventsByFloor = new HashMap<>();
                geofencesByFloor = new HashMap<>();

                // Events with any other category are left out and never raise a notification.
                for (ZaltarenEvent event : buildingInfo.getEvents()) {
                    if ("notification".equals(event.getCustomFields().get("category"))) {
                        String floor_id = String.valueOf(event.getFloor_id());

                        if (!eventsByFloor.containsKey(floor_id))
                            eventsByFloor.put(floor_id, new HashSet<ZaltarenEvent>());

                        eventsByFloor.get(floor_id).add(event);
                    }
                }

                // Every geofence is kept, grouped by its floor identifier as a string.
                for (Geofence geofence : buildingInfo.getGeofences()) {
                    String floor_id = String.valueOf(geofence.getFloorIdentifier());

                    if (!geofencesByFloor.containsKey(floor_id))
                        geofencesByFloor.put(floor_id, new HashSet<Geofence>());

                    geofencesByFloor.get(floor_id).add(geofence);
                }

                // Stored before the callback so the success path reads the new building, not a
                // previous one.
                NavigationActivity.this.buildingInfo = buildingInfo;
                callback.onSuccess(NavigationActivity.this.buildingInfo.getBuilding().getIdentifier());
            }

            @Override
            public void onError(String error) {
                Log.d(logTag, "code : " + MapConstants.RESULT_LOGIN + ", reason : " + error);
                callback.onError(MapConstants.RESULT_LOGIN, error);
            }
        };

        BuildingInfoFetcher buildingInfoFetcher = new BuildingInfoFetcher();
        buildingInfoFetcher.fetchBuildingInfo(this, building, buildingCallback);
    }

    /**
     * Shows the map page and hides the search page, adding the map fragment on first use. Before
     * it is added its tag is null, the lookup finds nothing and it is added under "map"; later
     * calls find it and just show it.
     */
    private void showMapFragment() {
        currentPage = NavigationPageEvent.NavigationPages.MAP;
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        if (fragmentManager.findFragmentByTag(mapFragment.getTag()) != null) {
            fragmentTransaction.show(mapFragment);
        } else {
            fragmentTransaction.add(R.id.contentFragment, mapFragment, "map");
        }

        if (fragmentManager.findFragmentByTag(searchFragment.getTag()) != null) {
            fragmentTransaction.hide(searchFragment);
        }

        // Committed at once, so the next page switch (also the second one in onCreate) finds the
        // fragment under its tag.
        fragmentTransaction.commitNow();
    }

    /**
     * Mirror of showMapFragment for the search page, tagged "search".
     */
    private void showSearchFragment() {
        currentPage = NavigationPageEvent.NavigationPages.SEARCH;
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        if (fragmentManager.findFragmentByTag(searchFragment.getTag()) != null) {
            fragmentTransaction.show(searchFragment);
        } else {
            fragmentTransaction.add(R.id.contentFragment, searchFragment, "search");
        }

        if (fragmentManager.findFragmentByTag(mapFragment.getTag()) != null) {
            fragmentTransaction.hide(mapFragment);
        }

        fragmentTransaction.commitNow();
    }

    /**
     * Forwards fixes only while the map page is shown. An indoor fix goes straight through and
     * clears the miss count; outdoor fixes 1 to 59 in a row are forwarded, and the 60th resets
     * navigation and starts the count again at 0.
     */
    private void broadcastLocation(Location location, boolean indoor) {
        Log.d(logTag, "location received and broadcasting...");

        if (currentPage.equals(NavigationPageEvent.NavigationPages.MAP)) {
            if (indoor) {
                if (mapFragment != null)
                    mapFragment.onLocationUpdate(location);

                locationMissCount.set(0);
            } else {
                // incrementAndGet returns the new count, so the reset happens on exactly the 60th
                // outdoor fix.
                if (locationMissCount.incrementAndGet() < 60)
                {
                    if(mapFragment != null)
                        mapFragment.onLocationUpdate(location);
                }
                else {
                    locationMissCount.set(0);

                    if (mapFragment != null)
                        mapFragment.resetNavigation();
                }
            }
        }
    }

    /**
     * Posted to the UI thread because onReady may run on another thread; the dialog is not kept in
     * currentDialog, so back presses and onPause leave it up.
     */
    private void showIndoorInfoDialog()
    {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DuoDialog dialog = new DuoDialog(NavigationActivity.this, DuoDialog.DialogType.WARNING);

                dialog.setDialogTitle("");
                dialog.setDescription(NavigationActivity.this.getString(R.string.dialog_text_indoor_info));
                dialog.setPositiveText(NavigationActivity.this.getString(R.string.dialog_button_ok));
                dialog.setNegativeVisible(false);
                dialog.show();
            }
        });
    }

    /**
     * With permission, loads the building and then requests location; without it, navigation is
     * reset and no updates start.
     */
    private void startLocationService() {
        Log.d(logTag, "buildingIdentifier ok : " + buildingIdentifier);

        if (hasLocationPermission()) {
            Log.d(logTag, "permission ok");
            loadBuilding(new ResultCallback<String>() {
                @Override
                public void onError(int code, String reason) {
                    Log.d(logTag, "code : " + code + ", reason : " + reason);

                    if(mapFragment != null)
                        mapFragment.resetNavigation();
                }

                @Override
                public void onSuccess(String buildingIdentifier) {
                    requestLocation(buildingIdentifier);
                }
            }, buildingIdentifier);

            return;
        }

        // Reached only when the permission is missing; onRequestPermissionsResult calls this
        // method again after request code 2.
        Log.d(logTag, "location service already running");
        if(mapFragment != null)
            mapFragment.resetNavigation();
    }

    /**
     * Requests BLE and GPS positioning for the building, filtered to the beacon UUID in the
     * building's "beacons_uuids" custom field, and installs the listener that drives notifications
     * and map updates.
     */
    private void requestLocation(String buildingIdentifier) {
        // Drops any earlier listener first, so a reload never leaves two listeners feeding the
        // map.
        stopLocationUpdates();

        LocationRequest.Builder locationRequestBuilder = new LocationRequest.Builder()
                .useWifi(false)
                .useBle(true)
                .addBeaconFilter(new BeaconFilter.Builder()
                        .uuid(this.buildingInfo.getBuilding().getCustomFields().get("beacons_uuids"))
                        .build())
                .useGps(true)
                .buildingIdentifier(buildingIdentifier)
                .motionMode(LocationRequest.MotionMode.BY_FOOT);

        // From Android 8 on, background location limits require the SDK to run as a foreground
        // service with its own notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            locationRequestBuilder.useForegroundService(true);
            locationRequestBuilder.foregroundServiceNotification(buildForegroundNotification());
        } else {
            locationRequestBuilder.useForegroundService(false);
        }

        // Request location updates
        LocationRequest locationRequest = locationRequestBuilder.build();
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // An indoor fix does three things: on the first one the camera starts following,
                // nearby events on the fix's floor raise notifications, and the fix goes to the
                // map.
                if (location.isIndoor()) {
                    if (!indoor) {
                        indoor = true;

                        mapFragment.updateCameraFollow();
                    }

                    // Events are grouped under the floor id as a string, so the fix's floor
                    // identifier must match that form to find any.
                    Set<ZaltarenEvent> events = eventsByFloor.get(location.getFloorIdentifier());

                    if (events != null) {
                        Iterator<ZaltarenEvent> itr = events.iterator();
                        while (itr.hasNext()) {
                            ZaltarenEvent event = itr.next();

                            // An event fires when the fix lies strictly inside its radius; for a
                            // radius of 10, a distance of 9.5 fires and 10 does not.
                            if (MapUtils.distanceToLocation(event.getX(), event.getY(), location) < event.getRadius()) {
                                showEventNotification(event);
                                // Removing through the iterator avoids a
                                // ConcurrentModificationException and keeps the event from firing
                                // again until the next building load.
                                itr.remove();
                            }
                        }
                    }

                    broadcastLocation(location, true);
                }
                else {
                    broadcastLocation(location, false);
                }
            }

            @Override
            public void onStatusChanged(LocationStatus status) {
                Log.d(logTag, status.name());

                // Leaving the building resets navigation and stops updates; onStart starts them
                // again the next time the activity starts.
                if (status == LocationStatus.USER_NOT_IN_BUILDING) {
                    if (mapFragment != null)
                        mapFragment.resetNavigation();

                    stopLocationUpdates();
                }
             }

            // SDK errors reset navigation but leave the listener registered.
            @Override
            public void onError(Error error) {
                Log.d(logTag, error.getMessage());

                if(mapFragment != null)
                    mapFragment.resetNavigation();
            }
        };

        ZaltarenSdk.locationManager().requestLocationUpdates(locationRequest, locationListener);
    }

    /**
     * Cancels any waiting retry, stops the engine and sets the state to 2; speak then ignores
     * requests until the utterance listener or checkTtsLanguage sets the state back to 0.
     */
    public void stopSpeech() {
        if (pendingSpeech != null) {
            handler.removeCallbacks(pendingSpeech);
            pendingSpeech = null;
        }

        if (textToSpeech != null) {
            textToSpeech.stop();
            ttsState.set(2);
        }
    }

    /**
     * True from the first indoor fix on.
     */
    public boolean isIndoor()
    {
        return indoor;
    }

    /**
     * Request code 5 is the voice-data check started in onInit: if it passes, the language is
     * checked; otherwise the system installer for voice data is opened.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(logTag, Integer.toString(resultCode));

        if (5 == requestCode) {
            if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                    checkTtsLanguage();
            } else {
                Intent installTTSIntent = new Intent();
                installTTSIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                startActivity(installTTSIntent);
            }
        }
    }

    /**
     * On the map page the user must confirm before the activity closes; on the search page back
     * returns to the map. Any open dialog is closed first.
     */
    @Override
    public void onBackPressed() {
        dismissDialog();

        if (currentPage == NavigationPageEvent.NavigationPages.MAP) {
            dismissDialog();
            DuoDialog dialog = new DuoDialog(this, DuoDialog.DialogType.QUESTION);
            dialog.setDialogTitle(getString(R.string.dialog_header_appclose));
            dialog.setDescription(getString(R.string.dialog_text_navigation_activityclose));
            dialog.setPositiveText(getString(R.string.dialog_button_yes));
            dialog.setNegativeText(getString(R.string.dialog_button_no));
            // The listeners read currentDialog when clicked, and it holds this dialog because it
            // is assigned just below.
            dialog.setPositiveListener(new DuoDialog.ActionListener() {
                @Override
                public void onAction() {
                    currentDialog.hide();
                    finish();
                }
            });
            dialog.setNegativeListener(new DuoDialog.ActionListener() {
                @Override
                public void onAction() {
                    currentDialog.hide();
                }
            });
            currentDialog = dialog;
            currentDialog.show();
        } else if (currentPage == NavigationPageEvent.NavigationPages.SEARCH) {
            // On the search page no dialog is shown; back returns to the map.
            showMapFragment();
        }
    }

    /**
     * The order matters: language and locale first so the layout inflates in that language, then
     * the building identifier check, the TTS engine, and both fragments before MapManager starts
     * loading.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The argument is null in both branches, so no saved fragment state is restored and only
        // the fragments created below are added.
        super.onCreate(savedInstanceState != null ? null : savedInstanceState);

        // The intent carries the language as an enum ordinal; a missing extra selects the first
        // value.
        language = ELanguage.values()[getIntent().getIntExtra("languageIndex", 0)];
        Locale.setDefault(language.getLocale());
        Configuration config = new Configuration();

        config.locale = language.getLocale();
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        setContentView(R.layout.activity_navigation);

        buildingLat = getIntent().getDoubleExtra("buildingLat", 0d);
        buildingLon = getIntent().getDoubleExtra("buildingLon", 0d);

        buildingIdentifier = getIntent().getStringExtra("buildingIdentifier");

        // Without a building there is nothing to load, so the activity closes before any fragment,
        // channel or TTS engine is created.
        if (buildingIdentifier == null) {
            finish();
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannels();
        }

        poiIdentifier = getIntent().getStringExtra("poiIdentifier");
        // The activity is its own init listener; onInit starts the voice-data check that leads to
        // checkTtsLanguage.
        textToSpeech = new TextToSpeech(this, this);
        ttsParams = new Bundle();
        // The stream is passed as a string, the form the TextToSpeech engine reads for
        // KEY_PARAM_STREAM.
        ttsParams.putString(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_NOTIFICATION));

        // Both finishing and failing put the state back to 0 so the next speak call can run.
        utteranceListener = new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
            }

            @Override
            public void onDone(String utteranceId) {
                ttsState.set(0);
            }

            @Override
            public void onError(String utteranceId) {
                ttsState.set(0);
            }
        };

        textToSpeech.setOnUtteranceProgressListener(utteranceListener);

        // The map fragment gets the POI from the intent, so it can target that point once the
        // building is ready.
        mapFragment = NavigationMapFragment.newInstance(this, language, poiIdentifier, buildingLat, buildingLon);
        searchFragment = NavigationSearchFragment.newInstance(language);

        // onFailed shows a blocking no-connection dialog whose only button closes the activity;
        // onError and a null BuildingInfo close it directly.
        MapManager.MapCallback mapCallBack = new MapManager.MapCallback() {
            @Override
            public void onFailed() {
                NavigationActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissDialog();
                        DuoDialog dialog = new DuoDialog(NavigationActivity.this, DuoDialog.DialogType.WARNING);
                        dialog.setDialogTitle(getString(R.string.dialog_header_no_internet_connection));
                        dialog.setDescription(getString(R.string.dialog_text_no_internet_connection));
                        dialog.setPositiveText(getString(R.string.dialog_button_ok));
                        dialog.setNegativeVisible(false);
                        dialog.setPositiveListener(new DuoDialog.ActionListener() {
                            @Override
                            public void onAction() {
                                currentDialog.hide();
                                finish();
                            }
                        });
                        currentDialog = dialog;
                        currentDialog.show();
                    }
                });
            }

            @Override
            public void onReady() {
                // The building is read back from the MapManager singleton, not passed into
                // onReady.
                BuildingInfo buildingInfo = MapManager.getInstance().getBuildingInfo();

                if (buildingInfo != null) {
                    // The activity joins the EventBus only here, so page and POI events posted
                    // before the building is ready are not received.
                    EventBus.getDefault().register(NavigationActivity.this);
                    EventBus.getDefault().post(new BuildingInfoEvent(buildingInfo));

                    Handler handler = new Handler();

                    // The indoor info dialog appears one second after the building is ready.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showIndoorInfoDialog();

                        }
                    }, 1000);
                }
                else {
                    Log.d(logTag, "Building info received null");
                    finish();
                }
            }

            @Override
            public void onError(String error) {
                Log.d(logTag, error);
                finish();
            }
        };

        // Map loading runs alongside the location start in onStart; the two load the building
        // separately.
        MapManager.getInstance().loadBuilding(this, buildingIdentifier, mapCallBack);

        // Search is added first and hidden again by showMapFragment, so both fragments exist and
        // the map is visible with currentPage set to MAP.
        showSearchFragment();
        showMapFragment();

    }

    /**
     * Releases the TTS engine, stops location updates and resets the MapManager singleton, so the
     * next launch loads its building from scratch.
     */
    @Override
    protected void onDestroy() {
        if (textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
        }

        stopLocationUpdates();
        MapManager.getInstance().reset();

        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Runs once the TTS engine is set up; on success it starts the voice-data check whose result
     * comes back to onActivityResult with request code 5.
     */
    @Override
    public void onInit(final int status) {
        Thread ttsDataCheck = new Thread(new Runnable() {
            @Override
            public void run() {
                if (status == TextToSpeech.SUCCESS) {
                    Intent checkTTSIntent = new Intent();
                    checkTTSIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
                    startActivityForResult(checkTTSIntent, 5);
                } else {
                    Log.d("TTS", "Initilization Failed");
                }
            }
        });
        ttsDataCheck.start();
    }

    /**
     * Closes the soft keyboard, then switches page only when the requested page differs from the
     * current one; MAINACTIVITY closes this activity.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(NavigationPageEvent evt) {
        View view = this.getCurrentFocus();

        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        if (evt.getPage() != currentPage) {
            switch (evt.getPage()) {
                case MAP: {
                    showMapFragment();
                    break;
                }

                case MAINACTIVITY: {
                    finish();
                    break;
                }

                case SEARCH: {
                    showSearchFragment();
                    break;
                }
            }
        }
    }

    /**
     * Closes any stored dialog so none stays up while the activity is paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        dismissDialog();
    }

    /**
     * After request code 2 the start is retried whatever the result; startLocationService checks
     * the permission again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 2) {
            startLocationService();
        }
    }

    /**
     * Starts location only with a building and while the SDK is not running, so coming back to the
     * activity during updates does not reload the building.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (buildingIdentifier == null ||
                ZaltarenSdk.locationManager().isRunning()) {
            return;
        }

        startLocationService();
    }

    /**
     * Returns the live map, not a copy, and null before the first building load ends.
     */
    public Map<String, Set<Geofence>> getGeofences() {
        return geofencesByFloor;
    }

    public AtomicInteger getTtsState() {
        return ttsState;
    }

    /**
     * Asks the SDK directly, so it reflects updates started or stopped anywhere.
     */
    public boolean isLocationRunning() {
        return ZaltarenSdk.locationManager().isRunning();
    }

    /**
     * Selects the app language on the engine; if the language is missing or unsupported it offers
     * to install voice data and leaves the state unchanged, so speak drops every request.
     * Otherwise it marks the engine ready with 0.
     */
    public void checkTtsLanguage() {
        int result = textToSpeech.setLanguage(language.getLocale());

        // The offer dialog is posted to the UI thread and kept in currentDialog, so back or
        // onPause closes it.
        if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissDialog();
                    DuoDialog dialog = new DuoDialog(NavigationActivity.this, DuoDialog.DialogType.WARNING);
                    dialog.setDialogTitle(getString(R.string.dialog_header_navigation_tts_nolanguagepackage));
                    dialog.setDescription(getString(R.string.toast_text_navigation_tts_nolanguagepackage));
                    dialog.setPositiveText(getString(R.string.dialog_button_yes));
                    dialog.setNegativeText(getString(R.string.dialog_button_no));
                    dialog.setPositiveListener(new DuoDialog.ActionListener() {
                        @Override
                        public void onAction() {
                            Intent installIntent = new Intent();
                            installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                            Intent intent = Intent.createChooser(installIntent, getString(R.string.dialog_header_navigation_tts_chooser));
                            startActivity(intent);
                        }
                    });

                    currentDialog = dialog;
                    currentDialog.show();
                }
            });

            return;
        }

        ttsState.set(0);
    }

    /**
     * In state 0 it switches to 1 and speaks, flushing any queued text; in state 1 it retries
     * after 500 ms, and only the newest request waits. In states -1 and 2 the text is dropped. id
     * must be non-null, since it becomes the utterance id.
     */
    public synchronized void speak(final String text, final Integer id) {
        if (ttsState.get() == 0) {
            ttsState.set(1);

            // A Handler with no arguments uses the calling thread's Looper, so callers must be on
            // a thread that has one, such as the main thread.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, ttsParams, id.toString());
                }
            });
        } else if (ttsState.get() == 1) {
            // Cancelling the older retry means that with three requests in a row during speech,
            // only the third is spoken.
            if (pendingSpeech != null) {
                handler.removeCallbacks(pendingSpeech);
            }

            // Retry after the current utterance has had time to finish
            pendingSpeech = new Runnable() {
                @Override
                public void run() {
                    pendingSpeech = null;
                    speak(text, id);
                }
            };
            handler.postDelayed(pendingSpeech, 500);
        }
    }

    /**
     * A POI or category chosen on another page is handed to the map fragment as a pending target
     * before the map is shown; when the map page is already showing, the event only closes the
     * keyboard.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(PoiEvent evt) {
        View view = this.getCurrentFocus();

        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        if (currentPage != NavigationPageEvent.NavigationPages.MAP) {
            // A category takes precedence when the event carries both.
            if (evt.getCategory() != null) {
                mapFragment.setPendingTarget(evt.getCategory());
            } else if (evt.getPoi() != null) {
                mapFragment.setPendingTarget(evt.getPoi());
            }
            showMapFragment();
        }
    }
}
