/*
 * Hands out one shared Gson built at class load; Gson instances can be reused across threads.
 */
package com.solnevex.peppertalk.events;

import com.google.gson.Gson;

public class GsonProvider {

    private static final Gson GSON = new Gson();
    public static Gson getGson() {
        return GSON;
    }
}
