/*
 * Static accessors for one private SharedPreferences file. Each pair stores and reads a single key
 * from Constants, and writes use apply, so they return before the data reaches disk. The active
 * conversation is kept as JSON through the shared Gson instance. getDecodedParticipant builds a
 * decoded copy of a user or group and does not touch the given object.
 */
package com.solnevex.peppertalk.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.solnevex.peppertalk.Conversation;
import com.solnevex.peppertalk.Group;
import com.solnevex.peppertalk.Participant;
import com.solnevex.peppertalk.User;
import com.solnevex.peppertalk.events.BusProvider;
import com.solnevex.peppertalk.events.GsonProvider;
import com.solnevex.peppertalk.events.UserChangedEvent;

import java.util.ArrayList;
import java.util.List;

class PepperUtils {

    /**
     * Every accessor here, and SettingsImpl, goes through this one file.
     */
    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences("com.solnevex.peppertalk.prefs.1001", Context.MODE_PRIVATE);
    }

    public static void setApplicationBackground(Context context, boolean isBackground) {
        getSharedPreferences(context).edit().putBoolean(Constants.PREF_APPLICATION_STATUS, isBackground).apply();
    }

    public static boolean getApplicationBackground(Context context) {
        // Reads false until a value has been stored.
        return getSharedPreferences(context).getBoolean(Constants.PREF_APPLICATION_STATUS, false);
    }

    public static void setUserId(Context context, String userId) {
        getSharedPreferences(context).edit().putString(Constants.PREF_DEFAULT_USER, userId).apply();
    }

    public static String getUserId(Context context) {
        // Returns null until an id has been stored; the other string getters behave the same way.
        return getSharedPreferences(context).getString(Constants.PREF_DEFAULT_USER, null);
    }

    /**
     * Only userInfo is stored; the user string is only posted on the bus, and only when it is not
     * null, before the info is written.
     */
    public static void setCurrentUser(Context context, String user, String userInfo) {
        if(user != null) {
            BusProvider.getEventBus().post(new UserChangedEvent(user));
        }

        getSharedPreferences(context).edit().putString(Constants.PREF_USER_INFO, userInfo).apply();
    }

    public static String getUserInfo(Context context) {
        return getSharedPreferences(context).getString(Constants.PREF_USER_INFO, null);
    }

    public static void setGcmId(Context context, String gcmId) {
        getSharedPreferences(context).edit().putString(Constants.PREF_GCM_ID, gcmId).apply();
    }

    public static String getGcmId(Context context) {
        return getSharedPreferences(context).getString(Constants.PREF_GCM_ID, null);
    }

    public static void setGoogleServerKey(Context context, String key) {
        getSharedPreferences(context).edit().putString(Constants.PREF_GOOGLE_MAPS_KEY, key).apply();
    }

    public static String getGoogleServerKey(Context context) {
        return getSharedPreferences(context).getString(Constants.PREF_GOOGLE_MAPS_KEY, null);
    }

    public static void setGcmSenderId(Context context, String gcmSenderId) {
        getSharedPreferences(context).edit().putString(Constants.PREF_GCM_SENDER_ID, gcmSenderId).apply();
    }

    public static String getGcmSenderId(Context context) {
        return getSharedPreferences(context).getString(Constants.PREF_GCM_SENDER_ID, null);
    }

    public static void setIsConnected(Context context, boolean isConnected) {
        // The connected flag is stored under the initialized key; isConnected reads the same key
        // and returns false when unset.
        getSharedPreferences(context).edit().putBoolean(Constants.PREF_INITIALIZED, isConnected).apply();
    }

    public static boolean isConnected(Context context) {
        return getSharedPreferences(context).getBoolean(Constants.PREF_INITIALIZED, false);
    }

    public static void setActiveConversation(Context context, Conversation conversation) {
        // Serialised with the same Gson that getActiveConversation parses with, so a stored
        // conversation reads back as a Conversation.
        getSharedPreferences(context).edit().putString(Constants.PREF_ACTIVE_CONVERSATION, GsonProvider.getGson().toJson(conversation)).apply();
    }

    public static Conversation getActiveConversation(Context context) {
        String conv = getSharedPreferences(context).getString(Constants.PREF_ACTIVE_CONVERSATION, null);
        if(conv == null) {
            return null;
        }

        // Nothing stored gives null and skips the parse.
        return GsonProvider.getGson().fromJson(conv, Conversation.class);
    }

    /**
     * Returns a new User or Group with its ids decoded; any other type, or null, gives null.
     * Example: a group yields a Group whose id, each member and owner have passed through
     * getParticipantIdDecoded, and an image URL of "undefined" becomes null.
     */
    public static Participant getDecodedParticipant(Participant participant) {
        Participant p = null;

        if(participant instanceof User) {
            User user = (User) participant;
            p = new User();
            p.setId(Utils.getParticipantIdDecoded(user.getId()));
            p.setName(user.getName());
            p.setImageUrl(user.getImageUrl());
            // The text "undefined" counts as no image.
            if(p.getImageUrl() != null && p.getImageUrl().equals("undefined")) {
                p.setImageUrl(null);
            }
        } else if(participant instanceof Group) {
            Group group = (Group) participant;
            p = new Group();
            p.setId(Utils.getParticipantIdDecoded(group.getId()));
            p.setName(group.getName());
            p.setImageUrl(group.getImageUrl());
            ((Group) p).setOpen(group.isOpen());
            ((Group) p).setPublic(group.isPublic());
            // A copy, so decoding below leaves the given group's members as they are.
            p.setMembers(new ArrayList<>(group.getMembers()));
            ((Group) p).setType(group.getType());
            p.setOwner(group.getOwner());

            if(p.getImageUrl() != null && p.getImageUrl().equals("undefined")) {
                p.setImageUrl(null);
            }

            List<String> members = p.getMembers();
            // Each id is decoded in place in the copied list.
            for (int i = 0; i < members.size(); i++) {
                members.set(i, Utils.getParticipantIdDecoded(members.get(i)));
            }
            // The owner copied above is replaced with its decoded form.
            p.setOwner(Utils.getParticipantIdDecoded(group.getOwner()));
        }

        return p;
    }
}
