package com.solnevex.peppertalk;

import android.content.Context;
import android.support.annotation.StyleRes;

/**
 * Interface which defines client setting operations.
 *
 * @see com.solnevex.peppertalk.util.Utils#getSettings()
 */
public interface Settings {

    /**
     * Whether to send locations from the client application or not
     *
     * @param context  Context
     * @param isLocationsEnabled boolean
     */
    void setEnableLocations(Context context, boolean isLocationsEnabled);

    /**
     * Settings for locations enabled
     *
     * @param context Context
     * @return boolean
     */
    boolean isLocationsEnabled(Context context);

    /**
     * Whether to send images from the client application or not
     *
     * @param context  Context
     * @param isImageEnabled boolean
     */
    void setEnableImages(Context context, boolean isImageEnabled);

    /**
     * Settings for images enabled
     *
     * @param context Context
     * @return boolean
     */
    boolean isImagesEnabled(Context context);

    /**
     * Set the theme id for the library
     *
     * @param context Context
     * @param theme Theme resource id
     */
    void setTheme(Context context, @StyleRes int theme);

    /**
     * Get the theme id to be used in the library
     *
     * @param context Context
     * @return Theme resource id
     */
    int getTheme(Context context);
}
