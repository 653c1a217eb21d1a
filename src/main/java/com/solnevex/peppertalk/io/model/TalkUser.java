/*
 * Adds three Gson-mapped fields to User for another user's details: phone, online status and last
 * activity. Gson fills each field from the JSON key named in its annotation, and plain getters and
 * setters let other code read or change the values afterward.
 */
package com.solnevex.peppertalk.io.model;

import com.solnevex.peppertalk.User;
import com.google.gson.annotations.SerializedName;

/**
 * Wrapper for the User entity class, with the details stored locally for other users.
 */
public class TalkUser extends User {

    @SerializedName("phone")
    private String phone;
    @SerializedName("online")
    private boolean online;
    /**
     * Kept as the string the JSON carries; nothing here parses it into a time.
     */
    @SerializedName("last_activity")
    private String lastActivity;

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public String getLastActivity() {
        return lastActivity;
    }

    public void setLastActivity(String lastActivity) {
        this.lastActivity = lastActivity;
    }
}
