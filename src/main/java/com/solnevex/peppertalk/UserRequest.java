/*
 * Collects a new name and photo through chained setters, then update sends them as an update_user
 * request for the user's own id. The uuid given at construction travels with the request, so the
 * answer, or the early failure posted here when no name is set, reaches the callback TalkRequest
 * holds under that uuid.
 */
package com.solnevex.peppertalk;

import android.content.Context;

import com.solnevex.peppertalk.events.BusProvider;
import com.solnevex.peppertalk.events.ResponseEvent;
import com.solnevex.peppertalk.events.TalkMessageEvent;
import com.solnevex.peppertalk.io.IOUtils;
import com.solnevex.peppertalk.io.model.TalkPayload;
import com.solnevex.peppertalk.util.Utils;
import com.google.gson.JsonObject;

/**
 * Builds the update_user request for the registered user and posts it on the event bus. A missing
 * name is reported as a failed TalkUserEvent carrying this request's uuid.
 */
class UserRequest {
    private Context context;
    private String uuid;
    private String userId;
    private String name;
    private String image;

    UserRequest(Context context, String userId, String uuid) {
        this.context = context;
        this.uuid = uuid;
        // Encoded once here and used as both the sender and the recipient.
        this.userId = Utils.encode(userId);
    }

    public UserRequest name(String name) {
        this.name = name;
        return this;
    }

    public UserRequest image(String image) {
        this.image = image;
        return this;
    }

    /**
     * Sends the name and profile photo; the request goes from and to the user's own id.
     */
    public void update() {
        // The failure is posted on the bus like a server answer, so the caller's callback learns
        // of it the same way, and nothing is sent.
        if (name == null) {
            ResponseEvent.TalkUserEvent event = new ResponseEvent.TalkUserEvent(uuid, null, false);
            event.setError(new PepperTalkError(new NullPointerException("User Name is not set")));
            BusProvider.getEventBus().post(event);
            return;
        }

        JsonObject request = new JsonObject();
        request.addProperty("command", "update_user");
        request.addProperty("name", name);
        // The photo is optional; Gson writes a null one as JSON null.
        request.addProperty("profile_photo", image);

        TalkPayload payload = new TalkPayload.Builder()
                .setTo(userId)
                .setFrom(userId)
                .setType("request")
                .setText("Update a user")
                .setRequest(request)
                .setTimeStamp(IOUtils.getCurrentTimeInMillis())
                .setUuid(uuid).build();

        BusProvider.getEventBus().post(new TalkMessageEvent.Outgoing(payload));
    }
}
