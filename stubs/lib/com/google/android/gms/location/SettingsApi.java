package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * Stand-in for the location settings check: it answers from the device's location providers.
 * A provider the device lacks cannot be fixed; a disabled one needs the user to turn it on in the
 * location settings, which the resolution opens.
 */
public final class SettingsApi {
    SettingsApi() {
    }

    public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
        Context context = client.getContext();
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Status status = new Status(LocationSettingsStatusCodes.SUCCESS);
        for (LocationRequest locationRequest : request.getRequests()) {
            String provider = locationRequest.provider();
            if (!manager.getAllProviders().contains(provider)) {
                status = new Status(LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE);
                break;
            }
            if (!manager.isProviderEnabled(provider)) {
                PendingIntent settings = PendingIntent.getActivity(context, 0,
                        new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE);
                status = new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, null, settings);
            }
        }
        return new PendingResult<>(new LocationSettingsResult(status));
    }
}
