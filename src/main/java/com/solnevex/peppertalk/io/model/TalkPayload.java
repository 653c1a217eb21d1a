/*
 * Carries one message exchanged between devices, mapped field by field to JSON keys through Gson
 * annotations, and printed as that JSON by toString. Besides plain chat fields, it can hold
 * system, status, response, request and plugin sections as raw JsonObjects, plus a nested
 * referenced payload. The Builder either starts empty or copies an existing payload, and lets
 * callers change fields. Its build method checks that the required fields are present before
 * creating a new instance. Two transient fields keep local state beside the JSON.
 */
package com.solnevex.peppertalk.io.model;

import com.solnevex.peppertalk.events.GsonProvider;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

/**
 * A class that holds data for messages communication between devices
 */
public class TalkPayload {
    @SerializedName("uuid")
    private String uuid;

    @SerializedName("from")
    private String from;

    @SerializedName("to")
    private String to;

    @SerializedName("text")
    private String text;

    @SerializedName("data")
    private JsonObject data;

    /**
     * A long, so a missing timestamp key leaves it at 0.
     */
    @SerializedName("timestamp")
    private long timestamp;

    @SerializedName("type")
    private String type;

    @SerializedName("topic_id")
    private String topicId;

    @SerializedName("topic_title")
    private String topicTitle;

    /**
     * Boxed so an absent value stays null, which isIdle reports as false.
     */
    @SerializedName("idle")
    private Boolean idle = null;

    //transient attributes

    private transient boolean isSent;

    /**
     * Transient like isSent, so Gson's default settings skip it and it lives only in memory.
     */
    private transient int topicUnReadCount;

    public String getTopicId() {
        return topicId;
    }

    public void setTopicId(String topicId) {
        this.topicId = topicId;
    }

    public String getTopicTitle() {
        return topicTitle;
    }

    public void setTopicTitle(String topicTitle) {
        this.topicTitle = topicTitle;
    }

    //system message
    @SerializedName("sys_msg")
    private JsonObject system;

    /**
     * Like sys_msg above, status stays an untyped JsonObject; this class fixes none of its inner
     * keys.
     */
    @SerializedName("status")
    private JsonObject status;

    //response message
    @SerializedName("response")
    private JsonObject response;

    /**
     * A whole payload nested under ref_msg, while ref_uuid carries only an id.
     */
    @SerializedName("ref_msg")
    private TalkPayload refMessage;

    @SerializedName("ref_uuid")
    private String refUuid;

    //request message
    @SerializedName("request")
    private JsonObject request;
    //plugin message
    @SerializedName("plugin")
    private JsonObject plugin;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public JsonObject getData() {
        return data;
    }

    public void setData(JsonObject data) {
        this.data = data;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public JsonObject getSystem() {
        return system;
    }

    public void setSystem(JsonObject system) {
        this.system = system;
    }

    public JsonObject getStatus() {
        return status;
    }

    public void setStatus(JsonObject status) {
        this.status = status;
    }

    public JsonObject getResponse() {
        return response;
    }

    public void setResponse(JsonObject response) {
        this.response = response;
    }

    public JsonObject getPlugin() {
        return plugin;
    }

    public void setPlugin(JsonObject plugin) {
        this.plugin = plugin;
    }

    public TalkPayload getRefMessage() {
        return refMessage;
    }

    public void setRefMessage(TalkPayload refMessage) {
        this.refMessage = refMessage;
    }

    public String getRefUuid() {
        return refUuid;
    }

    public void setRefUuid(String refUuid) {
        this.refUuid = refUuid;
    }

    /**
     * Returns null when data is null; otherwise passes data through the shared Gson from
     * GsonProvider and returns the resulting JsonObject.
     */
    public JsonObject getDataAsJsonObject() {
        return data == null ? null : GsonProvider.getGson().fromJson(data, JsonObject.class);
    }

    public JsonObject getRequest() {
        return request;
    }

    public void setRequest(JsonObject request) {
        this.request = request;
    }

    /**
     * Null and false both give false; only an explicit true gives true.
     */
    public boolean isIdle() {
        return idle != null && idle;
    }

    public void setIdle(boolean idle) {
        this.idle = idle;
    }

    public int getTopicUnReadCount() {
        return topicUnReadCount;
    }

    public void setTopicUnReadCount(int topicUnReadCount) {
        this.topicUnReadCount = topicUnReadCount;
    }

    public boolean isSent() {
        return isSent;
    }

    public void setSent(boolean sent) {
        isSent = sent;
    }
    /**
     * Create TalkPayload instances
     */
    public static class Builder {
        /**
         * Mirror the payload fields one to one; timeStamp stays 0 until set, and build rejects a
         * 0.
         */
        String uuid;
        String from;
        String to;
        String text;
        JsonObject data;
        long timeStamp;
        String type;
        String topicId;
        String topicTitle;
        JsonObject status;
        String refUuid;
        //request message
        JsonObject request;
        //plugin message
        JsonObject plugin;

        /**
         * Set only by the copying constructor, and left null when that constructor receives null.
         */
        TalkPayload oldPayload;
        /**
         * Constructor with an already built TalkPayload
         * @param oldPayload
         */
        public Builder(TalkPayload oldPayload) {
            // Copies the chat, topic, status, reference id, request and plugin fields, with data
            // taken through getDataAsJsonObject. system, response, refMessage, idle and the
            // transient fields are not carried over. A null argument leaves the builder as empty
            // as the no-argument constructor does.
            if (oldPayload != null) {
                this.oldPayload=oldPayload;
                uuid = oldPayload.getUuid();
                from = oldPayload.getFrom();
                to = oldPayload.getTo();
                text = oldPayload.getText();
                data = oldPayload.getDataAsJsonObject();
                topicId = oldPayload.getTopicId();
                topicTitle = oldPayload.getTopicTitle();
                type = oldPayload.getType();
                timeStamp = oldPayload.getTimestamp();
                status = oldPayload.getStatus();
                refUuid = oldPayload.getRefUuid();
                request = oldPayload.getRequest();
                plugin = oldPayload.getPlugin();
            }
        }
        public Builder() {
        }
        /**
         * Each setter returns this, so calls can be chained before build.
         */
        public Builder setUuid(String uuid) {
            this.uuid = uuid;
            return this;
        }

        public Builder setFrom(String from) {
            this.from = from;
            return this;
        }

        public Builder setTo(String to) {
            this.to = to;
            return this;
        }

        public Builder setText(String text) {
            this.text = text;
            return this;
        }

        public Builder setData(JsonObject data) {
            this.data = data;
            return this;
        }

        public Builder setType(String type) {
            this.type = type;
            return this;
        }
        //set timestamp
        public Builder setTimeStamp(long timeStamp) {
            this.timeStamp = timeStamp;
            return this;
        }

        public Builder setTopicId(String topicId) {
            this.topicId = topicId;
            return this;
        }

        public Builder setTopicTitle(String topicTitle) {
            this.topicTitle = topicTitle;
            return this;
        }
        //set message status
        public Builder setStatus(JsonObject status) {
            this.status = status;
            return this;
        }

        public Builder setRefUuid(String refUuid) {
            this.refUuid = refUuid;
            return this;
        }

        public Builder setRequest(JsonObject request) {
            this.request = request;
            return this;
        }

        public Builder setPlugin(JsonObject plugin) {
            this.plugin = plugin;
            return this;
        }
        //Build TalkPayload
        public TalkPayload build() {
            // The required fields are uuid, from, to, text, a nonzero timestamp and type, and each
            // missing one throws NullPointerException. The first failing check decides the
            // message; for example, a builder with only uuid set fails on from.
            if (uuid == null) {
                throw new NullPointerException("UUID cannot be null");
            }
            if (from == null) {
                throw new NullPointerException("From cannot be null");
            }
            if (to == null) {
                throw new NullPointerException("To cannot be null");
            }
            if (text == null) {
                throw new NullPointerException("text cannot be null");
            }
            // A timestamp of 0 counts as unset, because the primitive long cannot be null.
            if (timeStamp==0) {
                throw new NullPointerException("TimeStamp cannot be null");
            }
            if (type == null) {
                throw new NullPointerException("Type cannot be null");
            }

            // The optional fields data, topic id and title, status, request, ref uuid and plugin
            // are set as they are, null included.
            TalkPayload newPayload = new TalkPayload();
            newPayload.setUuid(uuid);
            newPayload.setFrom(from);
            newPayload.setTo(to);
            newPayload.setText(text);
            newPayload.setType(type);
            newPayload.setData(data);
            newPayload.setTimestamp(timeStamp);
            newPayload.setTopicId(topicId);
            newPayload.setTopicTitle(topicTitle);
            newPayload.setStatus(status);
            newPayload.setRequest(request);
            newPayload.setRefUuid(refUuid);
            newPayload.setPlugin(plugin);
            return newPayload;
        }
    }
    /**
     * Serializes this payload with the shared Gson, so the output uses the wire keys such as
     * ref_msg and sys_msg.
     */
    @Override
    public String toString() {
        return GsonProvider.getGson().toJson(this);
    }
}
