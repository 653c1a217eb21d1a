/*
 * Keeps three display settings in the shared preferences file from PepperUtils. Locations and
 * images count as enabled until they are turned off, and the theme falls back to Theme_PepperTalk
 * until one is set.
 */
package com.solnevex.peppertalk.util;

import android.content.Context;
import android.support.annotation.StyleRes;

import com.solnevex.peppertalk.R;
import com.solnevex.peppertalk.Settings;

class SettingsImpl implements Settings {

    private static final String ENABLE_LOCATIONS = "peppertalk_enable_locations";
    private static final String ENABLE_IMAGES = "peppertalk_enable_images";
    private static final String SET_THEME = "peppertalk_set_theme";

    @Override
    public void setEnableLocations(Context context, boolean enable) {
        PepperUtils.getSharedPreferences(context).edit().putBoolean(ENABLE_LOCATIONS, enable).apply();
    }

    @Override
    public boolean isLocationsEnabled(Context context) {
        return PepperUtils.getSharedPreferences(context).getBoolean(ENABLE_LOCATIONS, true);
    }

    @Override
    public void setEnableImages(Context context, boolean enable) {
        PepperUtils.getSharedPreferences(context).edit().putBoolean(ENABLE_IMAGES, enable).apply();
    }

    @Override
    public boolean isImagesEnabled(Context context) {
        return PepperUtils.getSharedPreferences(context).getBoolean(ENABLE_IMAGES, true);
    }

    @Override
    public void setTheme(Context context, @StyleRes int theme) {
        // Stores the style resource id itself.
        PepperUtils.getSharedPreferences(context).edit().putInt(SET_THEME, theme).apply();
    }

    @Override
    public int getTheme(Context context) {
        // Returns a style resource id, or the default theme when none has been stored.
        return PepperUtils.getSharedPreferences(context).getInt(SET_THEME, R.style.Theme_PepperTalk);
    }
}
