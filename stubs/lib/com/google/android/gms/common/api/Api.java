package com.google.android.gms.common.api;

/**
 * Stand-in for a Play services API token (Google's host app is missing here): names the API
 * that a GoogleApiClient is built with.
 */
public final class Api {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
