package tr.gov.dalrolix.konyasehirhastanesi.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import tr.gov.dalrolix.konyasehirhastanesi.activities.NavigationActivity;

/**
 * Receives the "navigate" button of the navigation foreground notification
 * (NavigationActivity.buildForegroundNotification) and brings the navigation screen of the
 * notification's building back: the open screen takes the intent; when none is open, a new one
 * opens in the notification's language and loads the building.
 */
public class NavigationActionReceiver extends BroadcastReceiver {
    public static final int ACTION_NAVIGATE = 3001;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getIntExtra("action", 0) != ACTION_NAVIGATE)
            return;

        Intent navigationIntent = new Intent(context, NavigationActivity.class);
        navigationIntent.putExtra("buildingIdentifier", intent.getStringExtra("buildingIdentifier"));
        navigationIntent.putExtra("languageIndex", intent.getIntExtra("language", 0));
        navigationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(navigationIntent);
    }
}
