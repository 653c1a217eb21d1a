/*
 * Stand-in for com.google.android.gms.location.places.ui.PlacePicker of play-services-places,
 * which no registry here serves. The real picker is a device service; this one only builds the
 * Intent that starts it and reads the picked place back from the result Intent.
 *
 * Result form: the result Intent carries the extras EXTRA_NAME (String), EXTRA_PLACE_ID (String),
 * EXTRA_LATITUDE and EXTRA_LONGITUDE (double). A result without both coordinates holds no place;
 * one without a name gives a place whose name is empty, as a place's name is never null.
 */
package com.google.android.gms.location.places.ui;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

public class PlacePicker {
    public static final String ACTION_PICK_PLACE = "com.google.android.gms.location.places.ui.PICK_PLACE";
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_PLACE_ID = "place_id";
    public static final String EXTRA_LATITUDE = "latitude";
    public static final String EXTRA_LONGITUDE = "longitude";

    /**
     * The place in a result Intent, or null when it holds none.
     */
    public static Place getPlace(Intent intent, Context context) {
        if (intent == null || !intent.hasExtra(EXTRA_LATITUDE) || !intent.hasExtra(EXTRA_LONGITUDE)) {
            return null;
        }
        LatLng latLng = new LatLng(intent.getDoubleExtra(EXTRA_LATITUDE, 0), intent.getDoubleExtra(EXTRA_LONGITUDE, 0));
        String name = intent.getStringExtra(EXTRA_NAME);
        return new Place(intent.getStringExtra(EXTRA_PLACE_ID), name == null ? "" : name, latLng);
    }

    public static class IntentBuilder {

        public IntentBuilder() {
        }

        /**
         * The Intent that starts the device's place picker. The real builder throws when Play
         * services are missing or need repair; this one never does.
         */
        public Intent build(Context context) throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            // Addressed to the calling app's own package, whereas the library's builder sets the
            // Play services package.
            return new Intent(ACTION_PICK_PLACE).setPackage(context.getPackageName());
        }
    }
}
