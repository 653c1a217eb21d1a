/*
 * Exposes in static methods what other packages need, most of it by forwarding to PepperUtils. It
 * also converts participant ids between their readable form and the escaped wire form, and offers
 * small theme and keyboard helpers. The id codec is pure string work, while the stored-state
 * methods all go through PepperUtils with the given Context.
 */
package com.solnevex.peppertalk.util;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.solnevex.peppertalk.Conversation;
import com.solnevex.peppertalk.Participant;
import com.solnevex.peppertalk.R;
import com.solnevex.peppertalk.Settings;

import java.util.Locale;

/**
 * Public helpers for every package: stored user and app state (kept by PepperUtils), participant
 * ids in their wire form, and small UI helpers.
 *
 * Wire ids: a user id is encoded by escaping the characters that address syntax reserves
 * (space " & ' / : < > @) as a backslash and two hex digits, so "ann@mail.example" travels as
 * "ann\40mail.example" and "alice" stays "alice". Encoding an encoded id changes nothing, and
 * decode reverses it. A group id keeps its "grp:" prefix and has the rest encoded the same way, so
 * isGroupId answers for both forms. Null stays null.
 */
public class Utils {

    private static final String GROUP_PREFIX = "grp:";
    /**
     * The set of characters that encode escapes and that decode will accept as escapes; the two
     * methods depend on sharing this exact set.
     */
    private static final String RESERVED = " \"&'/:<>@";

    public static String encode(String id) {
        if (id == null) return null;
        StringBuilder encoded = new StringBuilder();
        for (char c : id.toCharArray()) {
            if (RESERVED.indexOf(c) >= 0) {
                // Every reserved character is ASCII, so two lowercase hex digits always suffice:
                // ':' becomes "\3a" and '/' becomes "\2f".
                encoded.append('\\').append(String.format(Locale.US, "%02x", (int) c));
            } else {
                encoded.append(c);
            }
        }
        return encoded.toString();
    }

    public static String decode(String id) {
        if (id == null) return null;
        StringBuilder decoded = new StringBuilder();
        int i = 0;
        while (i < id.length()) {
            char c = id.charAt(i);
            // Needs two characters after the backslash; a backslash near the end of the string is
            // copied as it is.
            if (c == '\\' && i + 3 <= id.length()) {
                try {
                    char escaped = (char) Integer.parseInt(id.substring(i + 1, i + 3), 16);
                    // Only escapes of reserved characters are undone. "\41" stays as written, and
                    // so does a backslash that encode itself left alone, because backslash is not
                    // in RESERVED; this is why encode followed by decode gives back the input.
                    if (RESERVED.indexOf(escaped) >= 0) {
                        decoded.append(escaped);
                        i += 3;
                        continue;
                    }
                } catch (NumberFormatException e) {
                    // not an escape: kept as it is
                }
            }
            decoded.append(c);
            i++;
        }
        return decoded.toString();
    }

    public static boolean isGroupId(String participantId) {
        return participantId != null && participantId.startsWith(GROUP_PREFIX);
    }

    public static String getParticipantIdEncoded(String participantId) {
        if (isGroupId(participantId)) {
            // The prefix is added back verbatim because its ':' is reserved and would otherwise
            // turn into "\3a", after which isGroupId would no longer recognize the id.
            return GROUP_PREFIX + encode(participantId.substring(GROUP_PREFIX.length()));
        }
        return encode(participantId);
    }

    public static String getParticipantIdDecoded(String participantId) {
        if (isGroupId(participantId)) {
            return GROUP_PREFIX + decode(participantId.substring(GROUP_PREFIX.length()));
        }
        return decode(participantId);
    }

    /**
     * A copy of a User or Group with decoded ids; see PepperUtils.getDecodedParticipant.
     */
    public static Participant getParticipantDecoded(Participant participant) {
        return PepperUtils.getDecodedParticipant(participant);
    }

    /**
     * The participant's name, or its decoded id when it has none. Null for no participant.
     */
    public static String getParticipantName(Participant participant) {
        if (participant == null) return null;
        String name = participant.getName();
        // A name of only whitespace counts as missing, just like null or empty.
        if (name == null || name.trim().isEmpty()) {
            return getParticipantIdDecoded(participant.getId());
        }
        return name;
    }

    public static Settings getSettings() {
        // Builds a new SettingsImpl on every call; nothing here keeps the instance.
        return new SettingsImpl();
    }

    /**
     * The colorPrimary of the context's theme.
     */
    public static int getThemePrimaryColor(Context context) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
        return value.data;
    }

    /**
     * True when white text reads better on the color than black, by perceived brightness.
     */
    public static boolean isColorDark(int color) {
        // Weights the channels by perceived brightness and scales the sum to 0..1. Pure red
        // (255,0,0) gives 0.299, which is dark; yellow (255,255,0) gives 0.886, which is light.
        double brightness = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return brightness < 0.5;
    }

    /**
     * Shows or hides the soft keyboard for the view; a null view does nothing.
     */
    public static void setImeVisibility(View view, boolean visible) {
        if (view == null) return;
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) return;
        if (visible) {
            imm.showSoftInput(view, 0);
        } else {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * The registered user's JSON, or null.
     */
    public static String getUser(Context context) {
        return PepperUtils.getUserInfo(context);
    }

    /**
     * Stores the current user's encoded id and JSON. The id is stored first, so that the database
     * switch announced by setCurrentUser already finds the new user.
     */
    public static void setUser(Context context, String userId, String userInfo) {
        PepperUtils.setUserId(context, userId);
        PepperUtils.setCurrentUser(context, userId, userInfo);
    }

    public static boolean isApplicationBackground(Context context) {
        return PepperUtils.getApplicationBackground(context);
    }

    public static void setApplicationStatus(Context context, boolean isBackground) {
        PepperUtils.setApplicationBackground(context, isBackground);
    }

    public static void setGcmId(Context context, String gcmId) {
        PepperUtils.setGcmId(context, gcmId);
    }

    public static String getGcmId(Context context) {
        return PepperUtils.getGcmId(context);
    }

    public static void setGoogleServerKey(Context context, String key) {
        PepperUtils.setGoogleServerKey(context, key);
    }

    public static void setIsConnected(Context context, boolean isConnected) {
        PepperUtils.setIsConnected(context, isConnected);
    }

    public static boolean isConnected(Context context) {
        return PepperUtils.isConnected(context);
    }

    public static void setActiveConversation(Context context, Conversation conversation) {
        PepperUtils.setActiveConversation(context, conversation);
    }

    public static Conversation getActiveConversation(Context context) {
        return PepperUtils.getActiveConversation(context);
    }
}
