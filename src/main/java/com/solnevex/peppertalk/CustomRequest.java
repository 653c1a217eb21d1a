/*
 * Builds an outgoing "plugin" message and posts it on the event bus as a
 * TalkMessageEvent.Outgoing. The constructor encodes the sender and recipient ids; text and the
 * plugin JSON are set through chained calls before send or sendIntoChatStream. Both methods turn
 * the org.json plugin into a Gson JsonObject by reparsing its string, then stamp the current time
 * and the uuid. They differ in where the plugin sits in the payload and in how a missing plugin is
 * reported.
 */
package com.solnevex.peppertalk;

import android.content.Context;

import com.solnevex.peppertalk.events.BusProvider;
import com.solnevex.peppertalk.events.GsonProvider;
import com.solnevex.peppertalk.events.ResponseEvent;
import com.solnevex.peppertalk.events.TalkMessageEvent;
import com.solnevex.peppertalk.io.IOUtils;
import com.solnevex.peppertalk.io.model.TalkPayload;
import com.solnevex.peppertalk.util.Utils;
import com.google.gson.JsonObject;

import org.json.JSONObject;

class CustomRequest {
    private Context context;
    private String uuid;
    private JSONObject plugin;
    private String to, from, text;
    private String topicId = null, topicTitle = null;

    public CustomRequest(Context context, String from, String to, String uuid) {
        this.context = context;
        this.uuid = uuid;
        // The recipient goes through getParticipantIdEncoded, while the sender below uses plain
        // encode.
        this.to = Utils.getParticipantIdEncoded(to);
        this.from = Utils.encode(from);
    }


    public CustomRequest text(String text) {
        this.text = text;
        return this;
    }

    public CustomRequest topicId(String topicId) {
        this.topicId = topicId;
        return this;
    }

    public CustomRequest topicTitle(String topicTitle) {
        this.topicTitle = topicTitle;
        return this;
    }

    public CustomRequest plugin(JSONObject plugin) {
        this.plugin = plugin;
        return this;
    }


    public void send() {
        // With no plugin, send does not throw; it posts a failed TalkJsonEvent carrying this uuid
        // and the error, so the failure reaches the listener for this request.
        if (plugin == null) {
            ResponseEvent.TalkJsonEvent event = new ResponseEvent.TalkJsonEvent(uuid, null, false);
            event.setError(new PepperTalkError(new NullPointerException("Plugin data is null")));
            BusProvider.getEventBus().post(event);
            return;
        }
        // Reparsing the string converts org.json's JSONObject into Gson's JsonObject, which the
        // payload builder takes.
        JsonObject request = GsonProvider.getGson().fromJson(plugin.toString(), JsonObject.class);

        // In this form the plugin sits at the top level of the payload and data is left null.
        TalkPayload payload = new TalkPayload.Builder().setTo(to)
                .setFrom(from).setType("plugin")
                .setText(text).setUuid(uuid)
                .setTimeStamp(IOUtils.getCurrentTimeInMillis())
                .setData(null)
                .setPlugin(request).build();
        BusProvider.getEventBus().post(new TalkMessageEvent.Outgoing(payload));
    }

    public void sendIntoChatStream() {
        if (plugin == null) {
            // Unlike send, a missing plugin here surfaces to the caller as an exception, and
            // nothing is posted.
            throw new NullPointerException("Plugin Json is null");
        }
        JsonObject request = GsonProvider.getGson().fromJson(plugin.toString(), JsonObject.class);
        JsonObject data = new JsonObject();
        // Here the plugin is nested inside data as {"plugin": {...}}, and setPlugin is never
        // called.
        data.add("plugin", request);

        TalkPayload payload = new TalkPayload.Builder().setTo(to)
                .setFrom(from).setType("plugin")
                .setText(text).setUuid(uuid)
                .setTimeStamp(IOUtils.getCurrentTimeInMillis())
                .setData(data).build();
        BusProvider.getEventBus().post(new TalkMessageEvent.Outgoing(payload));
    }


}
