/*
 * Groups the Gson shapes exchanged with the token endpoints as static nested classes, with
 * package-private fields that the io classes fill and read directly. AccessToken decides expiry on
 * the device from its stored start time and lifetime, without asking the server.
 */
package com.solnevex.peppertalk.io;

import com.google.gson.annotations.SerializedName;

/**
 * JSON models of the token endpoints. startTime is set by the client when a token arrives and is
 * stored with it, so expiry survives a restart.
 */
class PepperModel {

    /**
     * Body of add_user: the user id and the password derived from it.
     */
    static class User {
        @SerializedName("username")
        String userId;
        @SerializedName("password")
        String password;

        void setUserId(String userId) {
            this.userId = userId;
        }

        void setPassword(String password) {
            this.password = password;
        }
    }

    static class AccessToken {
        @SerializedName("access_token")
        String accessToken;
        /**
         * Lifetime in seconds, counted from startTime.
         */
        @SerializedName("expires_in")
        long expiresIn;
        @SerializedName("start_time")
        long startTime;

        String getAccessToken() {
            return accessToken;
        }

        boolean isExpired() {
            // Example: startTime 1,000,000 ms and expiresIn 3600 s expire at 4,600,000 ms; the
            // multiply turns seconds into milliseconds, and at that exact instant the token
            // already counts as expired.
            return IOUtils.getCurrentTimeInMillis() >= startTime + expiresIn * 1000;
        }
    }

    /**
     * A token issued to one user, named by its resource owner.
     */
    static class UserAccessToken extends AccessToken {
        @SerializedName("resource_owner")
        String resourceOwner;

        String getResourceOwner() {
            return resourceOwner;
        }
    }
}
