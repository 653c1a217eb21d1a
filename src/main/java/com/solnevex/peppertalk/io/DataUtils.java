/*
 * Keeps app settings and credentials in one private SharedPreferences file, and holds constant
 * header and endpoint strings. Every setter writes with apply() and every getter returns null when
 * its key was never written. The two token getters parse their stored text back into model objects
 * with the shared Gson instance. The content authority saved here is what getBaseContentUri later
 * turns into a URI.
 */
package com.solnevex.peppertalk.io;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.solnevex.peppertalk.events.GsonProvider;
import com.google.gson.JsonSyntaxException;

class DataUtils {

    /**
     * Name of the preferences file behind every getter and setter here; changing it points them
     * all at a different, initially empty file, so each getter then returns null.
     */
    private static String PREFS_NAME = "com.solnevex.peppertalk.prefs.1001";
    /**
     * The authority is whatever was last passed to saveAuthority.
     */
    private static String PREF_CONTENT_AUTHORITY = "com.esp.pep.talk.authority";
    /**
     * Each PREF_ key constant at the end of the class begins with this same text, while the
     * authority key above does not.
     */
    private static final String PREF_BASE = "pref_com_solnevex_pepper_kit";

    /**
     * Prefixes the scheme to the stored authority, so saveAuthority must have run first; with
     * nothing stored, string concatenation puts the text null after the scheme.
     */
    public static Uri getBaseContentUri(Context context) {
        return Uri.parse("content://"+getSharedPreferences(context).getString(PREF_CONTENT_AUTHORITY, null));
    }

    public static String getContentAuthority(Context context) {
        return getSharedPreferences(context).getString(PREF_CONTENT_AUTHORITY, null);
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * following getContentAuthority already sees the new value.
     */
    public static void saveAuthority(Context context, String authority){
        getSharedPreferences(context).edit().putString(PREF_CONTENT_AUTHORITY, authority).apply();
    }

    public static SharedPreferences getSharedPreferences(Context context){
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Stores the text as given; getAccessToken later parses it as JSON, so callers must pass the
     * serialized token object.
     */
    public static void setAccessToken(Context context, String accessToken){
        getSharedPreferences(context).edit().putString(PREF_ACCESS_TOKEN, accessToken).apply();
    }

    /**
     * Returns null both when nothing is stored and when the stored text is not valid JSON for the
     * token type; the JsonSyntaxException is only printed, never rethrown.
     */
    public static PepperModel.AccessToken getAccessToken(Context context){
        String accessToken = getSharedPreferences(context).getString(PREF_ACCESS_TOKEN, null);
        PepperModel.AccessToken token = null;
        try {
            token = accessToken == null ? null : GsonProvider.getGson().fromJson(accessToken, PepperModel.AccessToken.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        return token;
    }

    public static void setUserAccessToken(Context context, String userAccessToken){
        getSharedPreferences(context).edit().putString(PREF_USER_ACCESS_TOKEN, userAccessToken).apply();
    }

    /**
     * Same parse-or-null rule as getAccessToken, applied to the text stored by setUserAccessToken.
     */
    public static PepperModel.UserAccessToken getUserAccessToken(Context context){
        String userAccessToken = getSharedPreferences(context).getString(PREF_USER_ACCESS_TOKEN, null);
        PepperModel.UserAccessToken token = null;
        try {
            token = userAccessToken == null ? null : GsonProvider.getGson().fromJson(userAccessToken, PepperModel.UserAccessToken.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        return token;
    }

    public static void setApplicationId(Context context, String applicationId){
        getSharedPreferences(context).edit().putString(PREF_APPLICATION_ID, applicationId).apply();
    }

    public static String getApplicationId(Context context){
        return getSharedPreferences(context).getString(PREF_APPLICATION_ID, null);
    }

    public static String getClientId(Context context){
        return getSharedPreferences(context).getString(PREF_CLIENT_ID, null);
    }

    public static String getClientSecret(Context context){
        return getSharedPreferences(context).getString(PREF_CLIENT_SECRET, null);
    }

    public static void setClientId(Context context, String clientId){
        getSharedPreferences(context).edit().putString(PREF_CLIENT_ID, clientId).apply();
    }

    public static void setClientSecret(Context context, String clientSecret){
        getSharedPreferences(context).edit().putString(PREF_CLIENT_SECRET, clientSecret).apply();
    }

    public static void setUserId(Context context, String userId){
        getSharedPreferences(context).edit().putString(PREF_DEFAULT_USER, userId).apply();
    }

    /**
     * MessagesHandler compares this id with a message's sender to tell incoming from outgoing and
     * to pick the other participant.
     */
    public static String getUserId(Context context){
        return getSharedPreferences(context).getString(PREF_DEFAULT_USER, null);
    }

    /**
     * Writes the same key that getUserInfo reads, so the two form one pair despite their different
     * names.
     */
    public static void setCurrentUser(Context context, String userInfo){
        getSharedPreferences(context).edit().putString(PREF_USER_INFO, userInfo).apply();
    }

    public static String getUserInfo(Context context){
        return getSharedPreferences(context).getString(PREF_USER_INFO, null);
    }

    public static final String PREF_ACCESS_TOKEN = "pref_com_solnevex_pepper_kit_access_token";

    public static final String PREF_USER_ACCESS_TOKEN = "pref_com_solnevex_pepper_kit_user_access_token";

    public static final String PREF_APPLICATION_ID = "pref_com_solnevex_pepper_kit_application_id";

    public static final String PREF_CLIENT_ID = "pref_com_solnevex_pepper_kit_client_id";

    public static final String PREF_CLIENT_SECRET = "pref_com_solnevex_pepper_kit_client_secret";

    public static final String PREF_DEFAULT_USER = "pref_com_solnevex_pepper_kit_default_user";

    public static final String PREF_USER_INFO = "pref_com_solnevex_pepper_kit_current_user_info";

    public static final String AUTHORIZATION = "Authorization";

    public static final String BASE = "https://api.chatservice.example/api/v1";

    /**
     * The client-credentials grant travels as a query parameter here, whereas ACCESS_TOKEN_USER is
     * the same path with no query.
     */
    public static final String ACCESS_TOKEN_CLIENT = BASE+"/get_access_token?grant_type=client_credentials";

    public static final String ACCESS_TOKEN_USER = BASE+"/get_access_token";

    public static final String ADD_USER = BASE+"/add_user";
}
