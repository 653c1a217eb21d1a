/*
 * Holds one incoming message as Gson reads it from payload JSON, each field filled from the key in
 * its annotation. Only from and to can be changed after parsing, which is how the sender and
 * recipient get replaced by decoded ids; everything else is read-only.
 */
package com.solnevex.peppertalk;

import com.google.gson.annotations.SerializedName;

/**
 * A message handed to a {@link PepperTalk.CustomDataListener}. It is read by Gson from the JSON of
 * an incoming payload, and its sender and recipient are set to their decoded ids.
 */
public class Message {

    @SerializedName("uuid")
    private String uuid;
    @SerializedName("from")
    private String from;
    @SerializedName("to")
    private String to;
    @SerializedName("text")
    private String text;
    @SerializedName("topic_id")
    private String topicId;
    /**
     * A number here, while TalkMessage keeps its timestamp as a String.
     */
    @SerializedName("timestamp")
    private long timestamp;

    public String getUuid() {
        return uuid;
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

    public String getTopicId() {
        return topicId;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
